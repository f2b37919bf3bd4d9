package io.github.sylelor.wirelessautomate.tv;

import org.jetbrains.annotations.Nullable;

public record TvArea(int width, int height, int anchorCol, int anchorRow) {

    public static final TvArea SINGLE = new TvArea(1, 1, 0, 0);

    /** Um bloco completo vira este tanto de pixels nas duas dimensões. */
    public static final int PIXELS_PER_BLOCK = 32;

    public enum Grow {
        /** Âncora no canto de baixo à esquerda; cresce pra direita e pra cima. */
        UP_RIGHT,
        /** Âncora no canto de baixo à direita; cresce pra esquerda e pra cima. */
        UP_LEFT,
        /** Âncora no centro. */
        CENTER
    }

    /**
     * The anchor must lie inside the area, and both sides must be at least 1.
     */
    public TvArea {
        if (width < 1 || height < 1 || anchorCol < 0 || anchorCol >= width
                || anchorRow < 0 || anchorRow >= height) {
            throw new IllegalArgumentException("área inválida: " + width + "x" + height
                    + " em " + anchorCol + "," + anchorRow);
        }
    }

    /** Área com a âncora posicionada conforme o crescimento. */
    public static TvArea grown(int width, int height, Grow grow) {
        return switch (grow) {
            case UP_RIGHT -> new TvArea(width, height, 0, 0);
            case UP_LEFT -> new TvArea(width, height, width - 1, 0);
            // CENTER rounds down: width 4 gives anchor column 1, and width 3 also gives 1.
            case CENTER -> new TvArea(width, height, (width - 1) / 2, (height - 1) / 2);
        };
    }

    /** Que crescimento produz esta área, ou null se nenhum produz. */
    @Nullable
    public Grow grow() {
        // The first match in declaration order wins, so a 1x1 area reports UP_RIGHT.
        for (var grow : Grow.values()) {
            if (grown(this.width, this.height, grow).equals(this)) {
                return grow;
            }
        }
        return null;
    }

    public static boolean fits(int width, int height, int maxWidth, int maxHeight) {
        return width >= 1 && height >= 1 && width <= maxWidth && height <= maxHeight;
    }

    public int cells() {
        return this.width * this.height;
    }

    /** Coluna da célula relativa à âncora; células seguem da esquerda pra direita, linha a linha de baixo pra cima. */
    public int rightOf(int cell) {
        // Example: width 3 with anchor column 1 puts cell 5 at column 5 % 3 - 1 = 1 and row 5 / 3
        // - 0 = 1.
        return cell % this.width - this.anchorCol;
    }

    public int upOf(int cell) {
        return cell / this.width - this.anchorRow;
    }

    public int pixelWidth() {
        // Example: 3 blocks wide gives 96 pixels.
        return this.width * PIXELS_PER_BLOCK;
    }

    public int pixelHeight() {
        return this.height * PIXELS_PER_BLOCK;
    }
}
