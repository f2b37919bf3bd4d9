package io.github.sylelor.wirelessautomate.client.dev;

/**
 * As galerias de capturas que trocam o desenho do mundo (capa, blocos, giro). Cada galeria liga a
 * sua e desliga as outras antes das capturas dela.
 */
final class ScreenshotGalleries {

    /** A capa: a cena composta para a imagem de abertura. */
    static boolean coverGallery;
    /** Os blocos do mod, um por captura. */
    static boolean blockGallery;
    /** O giro de um bloco, quadro a quadro. */
    static boolean spinGallery;

    private ScreenshotGalleries() {
    }
}
