package io.github.sylelor.wirelessautomate.storage;

import io.github.sylelor.wirelessautomate.WirelessAutomate;

import net.minecraft.core.Direction;
import net.neoforged.neoforge.capabilities.BlockCapability;

import org.jetbrains.annotations.Nullable;

/** Ars Nouveau Source as a {@code long}, served by the source tank. Same contract as {@link BulkEnergy}. */
public interface BulkSource {
    BlockCapability<BulkSource, @Nullable Direction> BLOCK =
            BlockCapability.createSided(WirelessAutomate.id("bulk_source"), BulkSource.class);

    long stored();

    long capacity();

    long insert(long amount, boolean simulate);

    long extract(long amount, boolean simulate);
}
