package io.github.sylelor.wirelessautomate.storage;

import io.github.sylelor.wirelessautomate.WirelessAutomate;

import net.minecraft.core.Direction;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

/** Keyed fluids with {@code long} amounts: a storage tank read and moved without the int limit. */
public interface BulkFluids {
    BlockCapability<BulkFluids, @Nullable Direction> BLOCK =
            BlockCapability.createSided(WirelessAutomate.id("bulk_fluids"), BulkFluids.class);

    long total();

    long capacity();

    long insert(FluidStack key, long amount, boolean simulate);

    long extract(FluidStack key, long amount, boolean simulate);

    long count(FluidStack key);
}
