/*
 * Exposes a Repairer's scalar store through the NeoForge energy interface as receive-only.
 * receiveEnergy forwards to the store and calls the Repairer's wakeForEnergy hook only after a
 * real, non-simulated intake of at least one unit. Extraction always yields zero. The store's long
 * values are clamped into the int range the interface uses.
 */
package io.github.sylelor.wirelessautomate.repairer;

import io.github.sylelor.wirelessautomate.storage.ScalarStore;

import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * Receive-only energy view of a Repairer's store. Energy actually taken in wakes the Repairer;
 * nothing can be extracted from outside.
 */
public final class RepairerEnergy implements IEnergyStorage {
    private final RepairerBlockEntity repairer;
    private final ScalarStore store;

    RepairerEnergy(RepairerBlockEntity repairer, ScalarStore store) {
        this.repairer = repairer;
        this.store = store;
    }

    @Override
    public int receiveEnergy(int toReceive, boolean simulate) {
        // Zero and negative requests return 0 before the store is touched, so insert only ever
        // sees positive amounts.
        if (toReceive <= 0) {
            return 0;
        }
        int taken = (int) this.store.insert(toReceive, simulate);
        // Simulated probes and inserts into a full store (taken 0) leave the Repairer asleep.
        if (taken > 0 && !simulate) {
            this.repairer.wakeForEnergy();
        }
        return taken;
    }

    @Override
    public int extractEnergy(int toExtract, boolean simulate) {
        return 0;
    }

    @Override
    public int getEnergyStored() {
        // Clamps, so a stored amount of 3,000,000,000 reports as 2,147,483,647.
        return (int) Math.min(this.store.stored(), Integer.MAX_VALUE);
    }

    @Override
    public int getMaxEnergyStored() {
        long capacity = this.store.capacity();
        // A capacity of zero or less is reported as Integer.MAX_VALUE, not as zero.
        return capacity <= 0L ? Integer.MAX_VALUE : (int) Math.min(capacity, Integer.MAX_VALUE);
    }

    @Override
    public boolean canExtract() {
        return false;
    }

    @Override
    public boolean canReceive() {
        return true;
    }
}
