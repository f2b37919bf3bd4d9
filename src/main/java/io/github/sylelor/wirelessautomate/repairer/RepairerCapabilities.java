package io.github.sylelor.wirelessautomate.repairer;

import io.github.sylelor.wirelessautomate.registry.ModBlockEntities;
import io.github.sylelor.wirelessautomate.storage.BulkEnergy;

import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

public final class RepairerCapabilities {

    /**
     * The side is ignored: every face exposes the same three views, the same instance on each
     * query. The casts hold because each provider is registered for the repairer block entity type
     * alone.
     */
    public static void register(final RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModBlockEntities.CRYSTAL_REPAIRER.get(),
            (blockEntity, side) -> ((RepairerBlockEntity) blockEntity).itemView());
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, ModBlockEntities.CRYSTAL_REPAIRER.get(),
            (blockEntity, side) -> ((RepairerBlockEntity) blockEntity).energyView());
        event.registerBlockEntity(BulkEnergy.BLOCK, ModBlockEntities.CRYSTAL_REPAIRER.get(),
            (blockEntity, side) -> ((RepairerBlockEntity) blockEntity).bulkEnergyView());
    }

    private RepairerCapabilities() {
    }
}
