package io.github.sylelor.wirelessautomate.client.tv.pixel;

import io.github.sylelor.wirelessautomate.client.tv.editor.TvHsv;

/** Shade ramps inside a four-entry row. Entry zero stays reserved for transparency. */
public final class TvPixelRamp {
    public static final int ROW = 4;
    private static final double MIN_VALUE = 0.07;
    public static final double HUE_STEP = 14.0;
    public static final double SATURATION_STEP = 0.08;
    public static final double VALUE_STEP = 0.17;
    public static final double DARK_HUE = 235.0;
    public static final double LIGHT_HUE = 55.0;

    private TvPixelRamp() {
    }

    /** Steps within the current ramp row; row boundaries and entry zero stop the step. */
    public static int step(int index, int dir) {
        int next = index + dir;
        // Stays put on entry zero, when the step would land on or below zero, or when it would
        // leave the row. With ROW 4, index 5 and dir -1 gives 4, but index 4 and dir -1 gives 4,
        // because 3 is in row 0.
        return index == 0 || next <= 0 || next / ROW != index / ROW ? index : next;
    }

    /**
     * Rebuilds the other entries of index's row from palette[index]. Entries below it get darker
     * and turn toward DARK_HUE, entries above get lighter and turn toward LIGHT_HUE. The shift
     * grows with the distance k. Entry zero and the source entry are never written.
     */
    public static void make(int[] palette, int index) {
        if (index == 0) {
            return;
        }
        int color = palette[index];
        float[] hsv = TvHsv.fromRgb(color & 0xffffff);
        double hue = hsv[0] * 360.0;
        // Every entry in the ramp takes the source color's alpha bits.
        int alpha = color & ~0xffffff;
        int row = index / ROW * ROW;
        for (int j = row; j < row + ROW; j++) {
            int k = j - index;
            if (j == 0 || k == 0) {
                continue;
            }
            double h = toward(hue, k < 0 ? DARK_HUE : LIGHT_HUE, HUE_STEP * Math.abs(k));
            double s = clamp(hsv[1] - SATURATION_STEP * k, 0.0, 1.0);
            // MIN_VALUE keeps the darkest shade from reaching pure black.
            double v = clamp(hsv[2] + VALUE_STEP * k, MIN_VALUE, 1.0);
            palette[j] = alpha | TvHsv.toRgb((float) (h / 360.0), (float) s, (float) v);
        }
    }

    /** Move along the shorter circular arc, so 350 → 10 passes through zero instead of sweeping backward. */
    static double toward(double from, double target, double max) {
        // The signed difference falls in [-180, 180). For example, from 350 toward 10: (10 - 350 +
        // 540) % 360 - 180 = 20, so the hue moves +20, capped at max.
        double d = ((target - from + 540.0) % 360.0) - 180.0;
        return (from + Math.signum(d) * Math.min(Math.abs(d), max) + 360.0) % 360.0;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
