/*
 * Adapts a ScalarStore's long amount to the int-based Forge Energy interface. Non-positive
 * requests return 0 without touching the store; the rest go straight through. Stored and capacity
 * readings are clamped to Integer.MAX_VALUE. amountTag builds the one-record list that scalar
 * blocks use as their stash layout.
 */
package io.github.sylelor.wirelessautomate.storage;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.neoforged.neoforge.energy.IEnergyStorage;

/** A {@link ScalarStore} as Forge Energy, clamped to {@code int}. */
final class ScalarEnergy implements IEnergyStorage {
    private final ScalarStore store;

    ScalarEnergy(ScalarStore store) {
        this.store = store;
    }

    /** A scalar amount in the stash's list layout: one record with {@code count}. */
    static ListTag amountTag(long amount) {
        ListTag list = new ListTag();
        CompoundTag entry = new CompoundTag();
        entry.putLong("count", amount);
        list.add(entry);
        return list;
    }

    @Override
    public int receiveEnergy(int toReceive, boolean simulate) {
        return toReceive <= 0 ? 0 : (int) store.insert(toReceive, simulate);
    }

    @Override
    public int extractEnergy(int toExtract, boolean simulate) {
        // ScalarStore.extract takes at most the requested amount, so the result fits back into an
        // int.
        return toExtract <= 0 ? 0 : (int) store.extract(toExtract, simulate);
    }

    @Override
    public int getEnergyStored() {
        // A store holding 3,000,000,000 reads as 2,147,483,647 here.
        return (int) Math.min(store.stored(), Integer.MAX_VALUE);
    }

    @Override
    public int getMaxEnergyStored() {
        long capacity = store.capacity();
        // A capacity of 0 or less means unbounded, so it is reported as the int maximum.
        return capacity <= 0 ? Integer.MAX_VALUE : (int) Math.min(capacity, Integer.MAX_VALUE);
    }

    @Override
    public boolean canExtract() {
        return true;
    }

    @Override
    public boolean canReceive() {
        return true;
    }
}
