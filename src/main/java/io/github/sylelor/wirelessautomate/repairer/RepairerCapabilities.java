/*
 * Binds the crystal repairer block entity to three capability lookups: item handler, energy
 * storage and bulk energy. Each returns a view the block entity owns, so all three act on the same
 * items and energy buffer.
 */
package io.github.sylelor.wirelessautomate.repairer;

import io.github.sylelor.wirelessautomate.registry.ModBlockEntities;
import io.github.sylelor.wirelessautomate.storage.BulkEnergy;

import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

public final class RepairerCapabilities {

    /**
     * The side is ignored: every face exposes the same three views, the same instance on each
     * query.
     */
    public static void register(final RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModBlockEntities.CRYSTAL_REPAIRER.get(),
            (blockEntity, side) -> blockEntity.itemView());
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, ModBlockEntities.CRYSTAL_REPAIRER.get(),
            (blockEntity, side) -> blockEntity.energyView());
        // Backed by the same ScalarStore as the energy storage view, so either path fills one
        // buffer.
        event.registerBlockEntity(BulkEnergy.BLOCK, ModBlockEntities.CRYSTAL_REPAIRER.get(),
            (blockEntity, side) -> blockEntity.bulkEnergyView());
    }

    private RepairerCapabilities() {
    }
}
