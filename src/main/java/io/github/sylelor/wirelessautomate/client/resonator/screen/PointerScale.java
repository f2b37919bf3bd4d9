package io.github.sylelor.wirelessautomate.client.resonator.screen;

import io.github.sylelor.wirelessautomate.resonator.TuneSignal;

/**
 * The detune pointer's horizontal scale: maps MHz offsets from the centre to x positions
 * inside a scope of the given width, leaving an {@code EDGE} margin on both sides.
 */
final class PointerScale {

    /** MHz from the centre to either edge. */
    static final double RANGE_MHZ = 2.0;

    /** The plateau's half-width in MHz: plateau steps of 0.05 MHz each. */
    static final double PLATEAU_MHZ = (TuneSignal.PLATEAU_STEPS) * 0.05;

    private static final int EDGE = 16;

    /** Tolerance when checking whether an MHz value lies on a tick. */
    private static final double EPSILON = 1e-9;

    private PointerScale() {
    }

    static double pixelsPerMhz(int scopeWidth) {
        // For a 200px scope: (100 - 16) / 2 = 42px per MHz, so ±2 MHz lands at x 16 and 184.
        return (scopeWidth / 2.0 - EDGE) / RANGE_MHZ;
    }

    /** X offset within the scope for an MHz offset from the centre. */
    static int x(int scopeWidth, double mhz) {
        return (int) Math.round(scopeWidth / 2.0 + mhz * pixelsPerMhz(scopeWidth));
    }

    /**
     * The MHz position the pointer shows for a step offset; the "no signal" value 999 is pinned
     * to the right edge.
     */
    static double pointerMhz(int steps) {
        // 999 is the no-signal step value. It is pinned to +RANGE_MHZ, the right edge.
        if (steps == 999) {
            return RANGE_MHZ;
        }
        // One step is 0.05 MHz, and positive steps go left: 10 steps gives -0.5 MHz.
        return -steps * 0.05;
    }

    /** The plateau band's x extent within the scope. */
    static int[] plateau(int scopeWidth) {
        return new int[]{x(scopeWidth, -PLATEAU_MHZ), x(scopeWidth, PLATEAU_MHZ)};
    }

    static boolean isTick(double mhz) {
        return isMultiple(mhz, 0.5);
    }

    static boolean isMajor(double mhz) {
        return isMultiple(mhz, 1.0);
    }

    private static boolean isMultiple(double mhz, double step) {
        double ratio = mhz / step;
        // Multiples of 0.05 are not exact in binary, so a value on a tick is matched within
        // EPSILON instead of by equality.
        return Math.abs(ratio - Math.rint(ratio)) < EPSILON;
    }
}
