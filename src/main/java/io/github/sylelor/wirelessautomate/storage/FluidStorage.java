/*
 * Keeps fluid amounts per variant in parallel key and amount lists, with a hash index from key to
 * slot and a per-Fluid sum across variants. Inserts are capped through StorageMath against the
 * supplied capacity. Extracts remove a slice that reaches zero and rebuild the index, so all four
 * structures stay in step. Changes bump version and notify the optional owner; save and load
 * round-trip one key and count entry per slot.
 */
package io.github.sylelor.wirelessautomate.storage;

import it.unimi.dsi.fastutil.Hash;
import it.unimi.dsi.fastutil.objects.Object2IntOpenCustomHashMap;
import it.unimi.dsi.fastutil.objects.Reference2LongOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.function.LongSupplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

/**
 * The tank's keyed fluid store: one slice per fluid variant (fluid and components) with a
 * {@code long} amount in mB. An emptied slice goes away at once.
 */
public final class FluidStorage implements BulkFluids {
    /**
     * Equality and hashing of FluidStack keys follow the strategy that StorageKind.TANK provides,
     * so the index groups variants the way that strategy does.
     */
    @SuppressWarnings("unchecked")
    private static final Hash.Strategy<FluidStack> KEYS = (Hash.Strategy<FluidStack>) StorageKind.TANK.strategy;

    private final List<FluidStack> keys = new ArrayList<>();
    private final List<Long> amounts = new ArrayList<>();
    /**
     * Maps each stored key to its position in keys and amounts, and must be rebuilt whenever those
     * positions shift.
     */
    private final Object2IntOpenCustomHashMap<FluidStack> index = new Object2IntOpenCustomHashMap<>(KEYS);
    /**
     * Holds the sum over every variant of a Fluid; an entry is dropped when it reaches zero, so
     * getLong falls back to 0.
     */
    private final Reference2LongOpenHashMap<Fluid> perFluid = new Reference2LongOpenHashMap<>();
    private long total;
    private int version;
    private final LongSupplier capacity;
    @Nullable private final StorageBlockEntity owner;

    public FluidStorage(LongSupplier capacity) {
        this(capacity, null);
    }

    FluidStorage(LongSupplier capacity, @Nullable StorageBlockEntity owner) {
        this.capacity = capacity;
        this.owner = owner;
        // A missing key reads as -1, which every lookup below treats as not stored.
        index.defaultReturnValue(-1);
    }

    public int slots() {
        return keys.size();
    }

    public FluidStack key(int slot) {
        return slot >= 0 && slot < keys.size() ? keys.get(slot) : FluidStack.EMPTY;
    }

    public long count(int slot) {
        return slot >= 0 && slot < amounts.size() ? amounts.get(slot) : 0L;
    }

    @Override
    public long count(FluidStack key) {
        if (key.isEmpty()) return 0L;
        // An empty stack is rejected before the index lookup, so it never matches a slot.
        int slot = index.getInt(key);
        return slot < 0 ? 0L : amounts.get(slot);
    }

    /** Every variant of the key's fluid together. */
    public long countFluid(FluidStack key) {
        // Answers from perFluid, so two variants of water with 300 and 200 mB give 500 here, while
        // count(key) gives only one of them.
        return key.isEmpty() ? 0L : perFluid.getLong(key.getFluid());
    }

    @Override
    public long total() {
        return total;
    }

    @Override
    public long capacity() {
        return capacity.getAsLong();
    }

    public int types() {
        return keys.size();
    }

    public boolean isEmpty() {
        return total <= 0;
    }

    public int version() {
        return version;
    }

    @Override
    public long insert(FluidStack key, long amount, boolean simulate) {
        if (key.isEmpty() || amount <= 0) return 0L;
        // Capped through StorageMath against the current total and the capacity; a negative result
        // is clamped to 0, and simulate returns before add runs.
        long accepted = StorageMath.accept(total, capacity(), amount);
        if (accepted <= 0 || simulate) return Math.max(0L, accepted);
        add(key, accepted);
        changed();
        if (owner != null) owner.inserted(key.getFluid(), accepted);
        return accepted;
    }

    /** Adds {@code amount} of {@code key}, opening a slot for a new fluid; no change is signalled. */
    private void add(FluidStack key, long amount) {
        // Shared by insert and load; it updates keys, amounts, index, total and perFluid, but
        // leaves version and owner to the caller.
        int slot = index.getInt(key);
        if (slot < 0) {
            slot = keys.size();
            // A copy is stored so later changes to the caller's stack cannot alter a key already
            // held in the index; its amount of 1 has no meaning, since the real amount sits in
            // amounts.
            FluidStack copy = key.copyWithAmount(1);
            keys.add(copy);
            amounts.add(0L);
            index.put(copy, slot);
        }
        amounts.set(slot, StorageMath.add(amounts.get(slot), amount));
        total = StorageMath.add(total, amount);
        perFluid.addTo(key.getFluid(), amount);
    }

    @Override
    public long extract(FluidStack key, long amount, boolean simulate) {
        if (key.isEmpty() || amount <= 0) return 0L;
        int slot = index.getInt(key);
        if (slot < 0) return 0L;
        long taken = Math.min(amount, amounts.get(slot));
        // A missing slot has already returned 0; a simulate call reports what could be taken
        // without changing anything.
        if (taken <= 0 || simulate) return Math.max(0L, taken);
        long left = amounts.get(slot) - taken;
        total -= taken;
        // perFluid shrinks by the same amount as the slice, and its entry is removed once nothing
        // of that fluid is left.
        long fluidLeft = perFluid.getLong(key.getFluid()) - taken;
        if (fluidLeft <= 0) perFluid.removeLong(key.getFluid());
        else perFluid.put(key.getFluid(), fluidLeft);
        if (left > 0) {
            amounts.set(slot, left);
        } else {
            keys.remove(slot);
            amounts.remove(slot);
            // Removal shifts the later slots down, so the index is rebuilt from scratch: with keys
            // [water, lava, milk], emptying water leaves lava at 0 and milk at 1.
            index.clear();
            for (int i = 0; i < keys.size(); i++) index.put(keys.get(i), i);
        }
        changed();
        if (owner != null) owner.extracted(key.getFluid(), taken);
        return taken;
    }

    public void clear() {
        keys.clear();
        amounts.clear();
        index.clear();
        perFluid.clear();
        total = 0;
        // Unlike load, clearing calls changed(), so the owner is notified.
        changed();
    }

    private void changed() {
        version++;
        if (owner != null) owner.contentsChanged();
    }

    public ListTag save(HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (int i = 0; i < keys.size(); i++) {
            CompoundTag entry = new CompoundTag();
            entry.put("key", keys.get(i).save(registries));
            entry.putLong("count", amounts.get(i));
            list.add(entry);
        }
        return list;
    }

    public void load(ListTag list, HolderLookup.Provider registries) {
        keys.clear();
        amounts.clear();
        index.clear();
        perFluid.clear();
        total = 0;
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            long count = entry.getLong("count");
            // The key is read from a "key" entry, or from a "fluid" entry when "key" is absent.
            Tag keyTag = entry.contains("key") ? entry.get("key") : entry.get("fluid");
            if (keyTag == null || count <= 0) continue;
            // A key that fails to parse becomes empty and is skipped, like a count of zero or
            // less.
            FluidStack key = FluidStack.parse(registries, keyTag).orElse(FluidStack.EMPTY);
            if (key.isEmpty()) continue;
            // Goes through add, so repeated keys are merged into one slice, and capacity is not
            // checked.
            add(key, count);
        }
        // Only version moves here; no owner is notified of a load.
        version++;
    }
}
