package io.github.sylelor.wirelessautomate.storage;

import it.unimi.dsi.fastutil.objects.Reference2ObjectOpenHashMap;

import org.jetbrains.annotations.Nullable;

/**
 * One network's counts for the Item Watch: cumulative in/out totals for the
 * network, plus per-item rows for the watched groups, each with its own
 * rolling rate window.
 */
public final class StorageWatch {
    /** Cap on the number of watched items. */
    public static final int MAX_ITEMS = 256;

    /**
     * One watched row: its own cumulative totals plus its own rate window.
     */
    private static final class ItemCount {
        long in;
        long out;
        final RateWindow window = new RateWindow();
    }

    private long in;
    private long out;
    private final RateWindow total = new RateWindow();
    /** The watched set, keyed by identity. Allocated on first use, so a watch that never watches an item costs no map object. */
    @Nullable
    private Reference2ObjectOpenHashMap<Object, ItemCount> items;

    /** An insert applied to the network: the network total always moves; the item's own row moves only when it is watched. */
    void inserted(@Nullable Object group, long amount) {
        in += amount;
        // A null or unwatched group moves only the network total.
        if (items != null && group != null) {
            var itemCount = items.get(group);
            if (itemCount != null) itemCount.in += amount;
        }
    }

    /** An extract applied to the network: the network total always moves; the item's own row moves only when it is watched. */
    void extracted(@Nullable Object group, long amount) {
        out += amount;
        if (items != null && group != null) {
            var itemCount = items.get(group);
            if (itemCount != null) itemCount.out += amount;
        }
    }

    /** Watch a group: from here on its throughput counts. No-op past the cap or when already watched. */
    public void watchItem(Object group) {
        // Allocated on the first watch call, even if that call is then rejected.
        if (items == null) items = new Reference2ObjectOpenHashMap<>();
        // Past 256 items, or for a group already watched, nothing happens. This class never
        // removes a row.
        if (items.size() >= MAX_ITEMS || items.containsKey(group)) return;
        // A new row starts at zero, so its rate counts only from its own first samples.
        items.put(group, new ItemCount());
    }

    /** Sample the global window and every watched item's (the windows coalesce to once per second on their own). */
    public void sample(long tick) {
        // Safe to call every tick: each window drops samples taken less than a second apart.
        total.sample(tick, in, out);
        if (items != null) for (var itemCount : items.values()) {
            itemCount.window.sample(tick, itemCount.in, itemCount.out);
        }
    }

    /** items/s over the sampled window — {@code group} null for the global readout, a group for its row's (unwatched reads 0). */
    public double inPerSecond(@Nullable Object group) {
        var itemCount = itemOf(group);
        // A watched row wins. Otherwise a null group means the global rate, and an unwatched group
        // reads 0.
        return itemCount != null ? itemCount.window.inPerSecond() : group == null ? total.inPerSecond() : 0;
    }

    public double outPerSecond(@Nullable Object group) {
        var itemCount = itemOf(group);
        return itemCount != null ? itemCount.window.outPerSecond() : group == null ? total.outPerSecond() : 0;
    }

    @Nullable
    private ItemCount itemOf(@Nullable Object group) {
        // Lookup is by reference: an equal but distinct group object is a different, unwatched
        // key.
        return group == null || items == null ? null : items.get(group);
    }

    /**
     * Lifetime totals, not windowed.
     */
    public long totalIn() { return in; }
    public long totalOut() { return out; }

    /**
     * A null or unwatched group reads 0.
     */
    public long itemIn(Object group) {
        var itemCount = itemOf(group);
        return itemCount == null ? 0 : itemCount.in;
    }
    public long itemOut(Object group) {
        var itemCount = itemOf(group);
        return itemCount == null ? 0 : itemCount.out;
    }
}
