package io.github.sylelor.wirelessautomate.client.guide.layout;

/**
 * O layout nunca toca numa fonte diretamente: mede texto contra esta
 * interface, o que o torna testavel fora do cliente.
 */
public interface TextMeasure {
    /** Largura em pixels do trecho na fonte do estilo. */
    int width(String text, TextStyle style);

    /** Altura de linha da grade de texto. */
    int lineHeight();

    /** Tamanho nativo de uma imagem externa. Default: 32x32. */
    default Size imageSize(String path) {
        // Every path reports 32x32 unless an implementation overrides this with real sizes.
        return new Size(32, 32);
    }

    record Size(int w, int h) {}
}
