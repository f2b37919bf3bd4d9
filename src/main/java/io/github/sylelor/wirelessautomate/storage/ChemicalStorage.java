/*
 * Keeps chemical amounts per id in two parallel lists, where a slot number is the position in
 * both, plus a running total. Inserts are capped through StorageMath against the supplied
 * capacity, and a slice is dropped as soon as it empties. Each real change bumps version and, when
 * an owner exists, tells it about the content change and the moved amount. save and load write and
 * read one id and count entry per slot.
 */
package io.github.sylelor.wirelessautomate.storage;

import java.util.ArrayList;
import java.util.List;
import java.util.function.LongSupplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * The chemical tank's keyed store: one slice per chemical id with a {@code long} amount in mB.
 * Free of Mekanism types; {@code network/Chemicals} serves it as Mekanism tanks.
 */
public final class ChemicalStorage {
    /**
     * keys.get(i) and amounts.get(i) describe the same slice; every add or removal changes both
     * lists at the same index.
     */
    private final List<ResourceLocation> keys = new ArrayList<>();
    private final List<Long> amounts = new ArrayList<>();
    /**
     * The sum of amounts, updated on each change rather than recounted.
     */
    private long total;
    /**
     * Goes up on every change, load included, so a reader can detect that the contents moved.
     */
    private int version;
    private final LongSupplier capacity;
    @Nullable private final StorageBlockEntity owner;

    ChemicalStorage(LongSupplier capacity, @Nullable StorageBlockEntity owner) {
        this.capacity = capacity;
        this.owner = owner;
    }

    public int slots() {
        return keys.size();
    }

    @Nullable
    public ResourceLocation key(int slot) {
        return slot >= 0 && slot < keys.size() ? keys.get(slot) : null;
    }

    public long count(int slot) {
        return slot >= 0 && slot < amounts.size() ? amounts.get(slot) : 0L;
    }

    public long count(ResourceLocation key) {
        // An unknown key gives indexOf -1, which count(int) turns into 0.
        return count(keys.indexOf(key));
    }

    public long total() {
        return total;
    }

    public long capacity() {
        return capacity.getAsLong();
    }

    public int types() {
        // Equals slots(), because an emptied slice is removed at once.
        return keys.size();
    }

    public int version() {
        return version;
    }

    public long insert(ResourceLocation key, long amount, boolean simulate) {
        // The amount is capped by StorageMath against the total and the capacity read now; a
        // negative result is clamped to 0, and a simulate call stops before anything changes.
        long accepted = StorageMath.accept(total, capacity(), amount);
        if (accepted <= 0 || simulate) return Math.max(0L, accepted);
        int slot = keys.indexOf(key);
        // A new id is appended, so existing slot numbers stay where they are.
        if (slot < 0) {
            keys.add(key);
            amounts.add(accepted);
        } else {
            amounts.set(slot, StorageMath.add(amounts.get(slot), accepted));
        }
        total = StorageMath.add(total, accepted);
        changed();
        if (owner != null) owner.inserted(key, accepted);
        return accepted;
    }

    public long extract(ResourceLocation key, long amount, boolean simulate) {
        int slot = keys.indexOf(key);
        // A missing key or a non-positive amount takes nothing; otherwise no more than the slice
        // holds is taken.
        long taken = slot < 0 || amount <= 0 ? 0L : Math.min(amount, amounts.get(slot));
        if (taken <= 0 || simulate) return taken;
        long left = amounts.get(slot) - taken;
        total -= taken;
        // Removing a slice shifts the later ones down: with keys [a, b, c], emptying b moves c
        // from slot 2 to slot 1.
        if (left > 0) {
            amounts.set(slot, left);
        } else {
            keys.remove(slot);
            amounts.remove(slot);
        }
        changed();
        if (owner != null) owner.extracted(key, taken);
        return taken;
    }

    private void changed() {
        version++;
        // The owner is told after version moves, and only when an owner was given.
        if (owner != null) owner.contentsChanged();
    }

    public ListTag save() {
        ListTag list = new ListTag();
        for (int i = 0; i < keys.size(); i++) {
            CompoundTag entry = new CompoundTag();
            entry.putString("id", keys.get(i).toString());
            entry.putLong("count", amounts.get(i));
            list.add(entry);
        }
        return list;
    }

    public void load(ListTag list) {
        keys.clear();
        amounts.clear();
        total = 0;
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            ResourceLocation id = ResourceLocation.tryParse(entry.getString("id"));
            long count = entry.getLong("count");
            // Entries with an unparsable id, a count of zero or less, or an id already loaded are
            // skipped, so the first entry for an id wins.
            if (id == null || count <= 0 || keys.contains(id)) continue;
            keys.add(id);
            amounts.add(count);
            total = StorageMath.add(total, count);
        }
        // A load bumps version but does not call changed(), so no owner is notified here.
        version++;
    }
}
