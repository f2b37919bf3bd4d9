package io.github.sylelor.wirelessautomate.tv;

import it.unimi.dsi.fastutil.objects.Object2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

// Values of a screen's bindings and the state around reading them.
public final class TvFeed {
    /**
     * Shared empty arrays, reused by clear() instead of allocating.
     */
    private static final double[] NONE = new double[0];
    static final long[] NO_STALE = new long[0];

    // One value per binding slot.
    double[] values = NONE;
    // Bitset of stale slots, parallel to values.
    long[] stale = NO_STALE;
    @Nullable Object2DoubleOpenHashMap<TvBinding> lastKnown;
    /**
     * clear() does not touch valuesVersion, lastKnown or packets.
     */
    int valuesVersion = 1;
    /**
     * MIN_VALUE and -1 are the "nothing read yet" markers that clear() restores.
     */
    long readSample = Long.MIN_VALUE;
    int readRevision = -1;
    // Per-player counter, keyed by player id.
    final Object2IntOpenHashMap<UUID> seen = new Object2IntOpenHashMap<>();
    // Packet count; it only grows.
    long packets;

    public double[] values() {
        return values;
    }

    public long[] stale() {
        return stale;
    }

    public int valuesVersion() {
        return valuesVersion;
    }

    public long packets() {
        return packets;
    }

    // Resets values, stale flags, read markers and the per-player counters.
    void clear() {
        values = NONE;
        stale = NO_STALE;
        readSample = Long.MIN_VALUE;
        readRevision = -1;
        seen.clear();
    }
}
