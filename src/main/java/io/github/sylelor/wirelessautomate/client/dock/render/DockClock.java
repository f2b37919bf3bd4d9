package io.github.sylelor.wirelessautomate.client.dock.render;

/**
 * The animation clock's test override.
 */
public final class DockClock {
    /** When non-negative, every part of the dock holds this instant. */
    public static double freezeForTests = -1;

    /** Whether the work loop is in flight. */
    public static boolean workForTests;

    private DockClock() {
    }

    /**
     * Zero is a valid frozen instant; only negatives mean running.
     */
    public static boolean frozen() {
        return freezeForTests >= 0;
    }

    /**
     * Clears both overrides together.
     */
    public static void release() {
        freezeForTests = -1;
        workForTests = false;
    }
}
