package io.github.sylelor.wirelessautomate.dock;

/**
 * Per-face colors, indexed by Direction ordinal.
 */
public final class DockColors {
    private DockColors() {}

    /**
     * All values lie above -16777216, so each has an alpha byte of 0xFF.
     */
    private static final int[] SIDE = {
            -4044693, // Down
            -7450679, // Up
            -4883910, // North
            -13668394, // South
            -10577365, // West
            -2518246, // East
    };

    public static int side(int directionOrdinal) {
        // Indexes outside 0 to 5 throw ArrayIndexOutOfBoundsException.
        return SIDE[directionOrdinal];
    }

    /**
     * Ordinals in North, South, East, West, Up, Down order.
     */
    public static final int[] ORDER = {2, 3, 5, 4, 1, 0};
}
