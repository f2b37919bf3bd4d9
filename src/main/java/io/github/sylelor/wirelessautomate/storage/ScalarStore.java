package io.github.sylelor.wirelessautomate.storage;

import java.util.function.LongSupplier;

import org.jetbrains.annotations.Nullable;

/**
 * One {@code long} amount with a live capacity (a supplier, so it follows the config) and a
 * change callback. Serves the battery as {@link BulkEnergy} and the source tank as
 * {@link BulkSource}; the repairer wraps it.
 */
public final class ScalarStore implements BulkEnergy, BulkSource {
    private final Runnable onChange;
    private final LongSupplier capacity;
    /** The storage block whose watch counts the moves; null outside storage blocks. */
    @Nullable
    private final StorageBlockEntity owner;
    private long stored;

    public ScalarStore(Runnable onChange, LongSupplier capacity) {
        this(onChange, capacity, null);
    }

    ScalarStore(Runnable onChange, LongSupplier capacity, @Nullable StorageBlockEntity owner) {
        this.onChange = onChange;
        this.capacity = capacity;
        this.owner = owner;
    }

    @Override
    public long stored() {
        return stored;
    }

    /** 0 or less is unbounded. */
    @Override
    public long capacity() {
        return capacity.getAsLong();
    }

    @Override
    public long insert(long amount, boolean simulate) {
        long accepted = StorageMath.accept(stored, capacity(), amount);
        if (accepted > 0 && !simulate) {
            stored = StorageMath.add(stored, accepted);
            if (owner != null) owner.inserted(null, accepted);
            onChange.run();
        }
        return accepted;
    }

    @Override
    public long extract(long amount, boolean simulate) {
        long taken = Math.max(0L, Math.min(amount, stored));
        if (taken > 0 && !simulate) {
            stored -= taken;
            if (owner != null) owner.extracted(null, taken);
            onChange.run();
        }
        return taken;
    }

    /** Sets the amount directly (load, set-up); negative reads as 0. */
    public void set(long amount) {
        long next = Math.max(0L, amount);
        if (next == stored) return;
        stored = next;
        onChange.run();
    }
}
