// Stand-in for NeoForge's IEnergyStorage: the FE energy capability.
package net.neoforged.neoforge.energy;

public interface IEnergyStorage {
    /** Adds up to {@code toReceive}; returns what was (or, simulated, would be) accepted. */
    int receiveEnergy(int toReceive, boolean simulate);

    /** Removes up to {@code toExtract}; returns what was (or, simulated, would be) removed. */
    int extractEnergy(int toExtract, boolean simulate);

    int getEnergyStored();

    int getMaxEnergyStored();

    boolean canExtract();

    boolean canReceive();
}
