package io.github.sylelor.wirelessautomate.dock;

import java.util.function.IntUnaryOperator;

/**
 * Radius and machine capacity by tier ordinal; a negative ordinal reads the ultimate values.
 */
public final class DockReach {
    /** The ultimate radius. */
    public static final int ULTIMATE_RADIUS = 96;
    /** The cap applied to the ultimate radius. */
    public static final int MAX_ULTIMATE_RADIUS = 128;
    /** The ultimate machine count. */
    public static final int ULTIMATE_MACHINES = 256;

    private DockReach() {}

    /** The tier's radius; a negative ordinal reads {@code ultimateRadius}, capped. */
    public static int radius(int nextOrdinal, IntUnaryOperator routerRadius, int ultimateRadius) {
        // A negative ordinal never calls routerRadius; only an upper clamp applies, e.g. 200
        // becomes 128.
        return nextOrdinal < 0 ? Math.min(ultimateRadius, MAX_ULTIMATE_RADIUS) : routerRadius.applyAsInt(nextOrdinal);
    }

    /** The tier's machine capacity; a negative ordinal reads {@code ultimateMax}. */
    public static int max(int nextOrdinal, IntUnaryOperator routerMax, int ultimateMax) {
        // Unlike radius, the ultimate machine count is not clamped.
        return nextOrdinal < 0 ? ultimateMax : routerMax.applyAsInt(nextOrdinal);
    }
}
