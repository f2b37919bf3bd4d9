package io.github.sylelor.wirelessautomate.client.tv.render;

/** The painter's pure numbers - the alpha cut, the rounded mouth cut, and the clock the blink runs on - kept free of
 * render calls. */
public final class TvPaintMath {
    /** The blink half-period, in game ticks. */
    public static final int BLINK_TICKS = 10;
    /** The lowest alpha worth drawing text at. */
    public static final int MIN_TEXT_ALPHA = 4;

    private TvPaintMath() {}

    /** A color with its alpha byte scaled by {@code opacity} percent. At 100 or more the color comes back untouched;
     *  negative opacities count as 0. */
    public static int withOpacity(int argb, int opacity) {
        if (opacity >= 100) {
            return argb;
        }
        // Integer division floors: alpha 0xFF at opacity 50 becomes 255 * 50 / 100 = 127.
        int alpha = (argb >>> 24) * Math.max(opacity, 0) / 100;
        return (alpha << 24) | (argb & 0x00FFFFFF);
    }

    /** How far a rounded corner of radius {@code radius} cuts into row {@code row}, counted from the edge - i.e.
     *  {@code round(r - sqrt(r^2 - dy^2))} for a quarter circle; 0 for rows outside the corner. */
    public static int inset(int radius, int row) {
        if (row < 0 || row >= radius) {
            return 0;
        }
        // The row is sampled at its pixel center. With radius 4 and row 0, dy is 3.5, sqrt(16 -
        // 12.25) is about 1.94, and 4 - 1.94 rounds to 2.
        double dy = radius - row - 0.5;
        return (int) Math.round(radius - Math.sqrt((double) radius * radius - dy * dy));
    }

    /** Which blink slot a game-time tick falls in - the tick over {@link #BLINK_TICKS}, floor-divided so negative times
     *  land in real slots. */
    public static long blinkSlot(long gameTime) {
        return Math.floorDiv(gameTime, (long) BLINK_TICKS);
    }

    /** The blink's phase at a game-time tick: hidden during the odd slots. */
    public static boolean blinkOff(long gameTime) {
        // Ticks 0..9 are shown and 10..19 hidden. Tick -1 lands in slot -1, which is odd and
        // therefore hidden.
        return (blinkSlot(gameTime) & 1L) == 1L;
    }
}
