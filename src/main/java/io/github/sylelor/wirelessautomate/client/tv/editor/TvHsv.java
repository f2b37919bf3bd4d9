package io.github.sylelor.wirelessautomate.client.tv.editor;

/**
 * HSV and RGB conversion for the colour picker and the pixel ramps. Hue, saturation and value
 * are all in 0..1; colours are 0xRRGGBB without alpha.
 */
public final class TvHsv {
    private TvHsv() {
    }

    /** {hue, saturation, value} of an RGB colour; grey gives hue 0. */
    public static float[] fromRgb(int rgb) {
        float r = (rgb >> 16 & 0xFF) / 255f;
        float g = (rgb >> 8 & 0xFF) / 255f;
        float b = (rgb & 0xFF) / 255f;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float delta = max - min;
        float h = 0f;
        if (delta > 0f) {
            if (max == r) {
                h = (g - b) / delta;
            } else if (max == g) {
                h = 2f + (b - r) / delta;
            } else {
                h = 4f + (r - g) / delta;
            }
            h /= 6f;
            if (h < 0f) h += 1f;
        }
        return new float[]{h, max == 0f ? 0f : delta / max, max};
    }

    /** The RGB colour of a hue (wrapping), saturation and value (both clamped to 0..1). */
    public static int toRgb(float h, float s, float v) {
        s = Math.max(0f, Math.min(1f, s));
        v = Math.max(0f, Math.min(1f, v));
        float hue = (h - (float) Math.floor(h)) * 6f;
        int sector = (int) hue % 6;
        float f = hue - (int) hue;
        float p = v * (1f - s);
        float q = v * (1f - s * f);
        float t = v * (1f - s * (1f - f));
        float r, g, b;
        switch (sector) {
            case 0 -> { r = v; g = t; b = p; }
            case 1 -> { r = q; g = v; b = p; }
            case 2 -> { r = p; g = v; b = t; }
            case 3 -> { r = p; g = q; b = v; }
            case 4 -> { r = t; g = p; b = v; }
            default -> { r = v; g = p; b = q; }
        }
        return Math.round(r * 255f) << 16 | Math.round(g * 255f) << 8 | Math.round(b * 255f);
    }
}
