package io.github.sylelor.wirelessautomate.client.tv.editor;

/**
 * O tamanho desejado da janela, lembrado entre aberturas.
 */
public final class TvEditorSize {

    public static final int DEFAULT_W = 560;

    public static final int DEFAULT_H = 340;

    /**
     * Static, so the size lasts across openings only for the life of the process.
     */
    private static int wantedW = DEFAULT_W;

    private static int wantedH = DEFAULT_H;

    private TvEditorSize() {
    }

    /** A dimensão encaixada: o desejado, limitado ao espaço e acima do mínimo; nunca abaixo de 1. */
    public static int fit(final int wanted, final int min, final int max) {
        // When max < min, the available space wins over the minimum. Examples: (600, 200, 500) →
        // 500, (100, 400, 300) → 300, (50, 10, 0) → 1.
        return Math.max(1, max < min ? max : Math.max(min, Math.min(max, wanted)));
    }

    /** Número par mais próximo. */
    public static int even(final double wanted) {
        // Halves round upward. Examples: even(5) = 6, even(7) = 8, even(-3) = -2.
        return (int) Math.round(wanted / 2) * 2;
    }

    public static int wantedWidth() {
        return wantedW;
    }

    public static int wantedHeight() {
        return wantedH;
    }

    /** Lembra a dimensão desejada. */
    public static void remember(final int width, final int height) {
        // Stored unclamped; limits apply only through fit().
        wantedW = width;
        wantedH = height;
    }
}
