package io.github.sylelor.wirelessautomate.storage;

import io.github.sylelor.wirelessautomate.WirelessAutomate;

import net.minecraft.core.Direction;
import net.neoforged.neoforge.capabilities.BlockCapability;

import org.jetbrains.annotations.Nullable;

/** Energy as a {@code long}: the mod's storages and machines move it without the int limit of FE. */
public interface BulkEnergy {
    BlockCapability<BulkEnergy, @Nullable Direction> BLOCK =
            BlockCapability.createSided(WirelessAutomate.id("bulk_energy"), BulkEnergy.class);

    long stored();

    /** The most it holds; 0 or less reads as unbounded. */
    long capacity();

    /** Adds up to {@code amount}; returns what was (or would be) accepted. */
    long insert(long amount, boolean simulate);

    /** Removes up to {@code amount}; returns what was (or would be) removed. */
    long extract(long amount, boolean simulate);
}
