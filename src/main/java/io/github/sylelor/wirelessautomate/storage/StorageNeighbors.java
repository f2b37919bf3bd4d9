package io.github.sylelor.wirelessautomate.storage;

import java.util.ArrayList;

/**
 * The once-per-tick flush point for storage neighbor cascades: a group
 * mutation enqueues the mutated front instead of notifying its neighbors
 * inline, and {@link #tick} drains the queue.
 *
 * <p>Double buffered: the flush swaps the live queue with the (reused,
 * already-clear) spare, so re-enqueues caused by the cascades land on a
 * fresh batch and are left for the NEXT flush.
 */
public final class StorageNeighbors {
    /** The mutated fronts awaiting their cascade round. */
    private static ArrayList<StorageBlockEntity> pending = new ArrayList<>();
    /** The swap partner — empty whenever {@link #tick} is not mid-flush. */
    private static ArrayList<StorageBlockEntity> flushing = new ArrayList<>();

    /**
     * No deduplication here: the same front can be queued several times, and queued() counts them.
     */
    static void enqueue(StorageBlockEntity storage) {
        pending.add(storage);
    }

    /** Flush every enqueued cascade round. */
    public static void tick() {
        // Nothing queued means the buffers are not swapped.
        if (pending.isEmpty()) return;
        // Swap buffers first: neighbor notifies can re-enqueue, and those
        // belong to the NEXT flush — without the swap they would join this
        // batch and could spin forever on a self-feeding unit.
        ArrayList<StorageBlockEntity> batch = pending;
        pending = flushing;
        flushing = batch;
        // After the swap nothing can be added to batch, so n covers the whole batch.
        int n = batch.size();
        for (int i = 0; i < n; i++) batch.get(i).flushNeighbors();
        // Cleared so it becomes the empty spare for the next swap.
        batch.clear();
    }

    /** How many of {@code storage}'s cascades currently wait. */
    public static int queued(StorageBlockEntity storage) {
        int count = 0;
        // Compares by identity and counts only pending entries, not ones being flushed.
        for (StorageBlockEntity queued : pending) if (queued == storage) count++;
        return count;
    }

    /** Fresh queues per session, so a stale entry from a torn-down world can never flush into the next. */
    public static void reset() {
        // Each pending front's neighborsQueued flag is cleared before its entry is dropped.
        for (StorageBlockEntity storage : pending) storage.neighborsQueued = false;
        pending.clear();
        // Also releases the grown backing arrays.
        pending.trimToSize();
        flushing.clear();
        flushing.trimToSize();
    }

    private StorageNeighbors() {}
}
