/*
 * Default per-tier radius and machine-cap tables, looked up by tier ordinal; index 0 gives zero
 * for both.
 */
package io.github.sylelor.wirelessautomate.range;

/**
 * Default range values, indexed by tier ordinal.
 */
public final class RangeTiers {
    public static final int MAX_RADIUS = 64;

    public static final int MAX_MACHINES = 512;

    // Index 0 has no range.
    private static final int[] RADIUS = {0, 6, 12, 16, 24, 32, 48, 64};
    private static final int[] MACHINES = {0, 8, 16, 32, 48, 64, 96, 128};

    private RangeTiers() {}

    /**
     * An ordinal outside 0 to 7 throws ArrayIndexOutOfBoundsException.
     */
    public static int defaultRadius(int tierOrdinal) {
        return RADIUS[tierOrdinal];
    }

    public static int defaultMaxMachines(int tierOrdinal) {
        return MACHINES[tierOrdinal];
    }
}
