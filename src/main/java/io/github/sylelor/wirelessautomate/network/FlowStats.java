package io.github.sylelor.wirelessautomate.network;

import java.util.UUID;

/**
 * One network's throughput for one resource type, summed over the closed seconds.
 *
 * Produced and consumed are what pure sources gave and pure destinations took;
 * stored and released are what ports that are both took and gave.
 */
public record FlowStats(UUID network, ResourceType type, long produced, long consumed,
                        long stored, long released, int seconds, States states) {
    public double producedPerSecond() {
        return perSecond(produced);
    }

    public double consumedPerSecond() {
        return perSecond(consumed);
    }

    public double storedPerSecond() {
        return perSecond(stored);
    }

    public double releasedPerSecond() {
        return perSecond(released);
    }

    /** Positive when the network stores more than it releases. */
    public double balancePerSecond() {
        // Example: 50 stored and 20 released over 3 seconds gives +10 per second.
        return perSecond(stored - released);
    }

    public boolean filled() {
        // Five matches FlowWindow.SECONDS, the most seconds a window holds.
        return seconds == 5;
    }

    private double perSecond(long total) {
        // Zero seconds gives 0 instead of dividing by zero.
        return seconds == 0 ? 0D : (double) total / seconds;
    }

    /** Port state counts of the last closed second. */
    public record States(
            int sourcesMoving,
            int sourcesEmpty,
            int sourcesWaiting,
            int destinationsMoving,
            int destinationsFull,
            int redstoneStopped
    ) {
        public static final States NONE = new States(0, 0, 0, 0, 0, 0);
    }
}
