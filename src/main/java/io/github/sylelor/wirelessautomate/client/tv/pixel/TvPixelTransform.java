package io.github.sylelor.wirelessautomate.client.tv.pixel;

/**
 * Transformações da arte inteira.
 */
public enum TvPixelTransform {
    FLIP_H, FLIP_V, ROTATE;

    /** Devolve um buffer novo; {@link #ROTATE} troca largura e altura. */
    public byte[] apply(byte[] src, int width, int height) {
        // Rotation keeps the pixel count, so out has the same length for every case.
        byte[] out = new byte[src.length];
        int outW = this == ROTATE ? height : width, outH = this == ROTATE ? width : height;
        for (int y = 0; y < outH; y++) for (int x = 0; x < outW; x++) {
            // For ROTATE, src is read with the old width. Example with width 3 and height 2:
            // out(0,0) takes src[3], the bottom-left pixel.
            int i = y * outW + x;
            out[i] = switch (this) {
                case FLIP_H -> src[y * width + (width - 1 - x)];
                case FLIP_V -> src[(height - 1 - y) * width + x];
                /* 90° horário em coord. de tela (y para baixo)         */
                case ROTATE -> src[(height - 1 - x) * width + y];
            };
        }
        return out;
    }
}
