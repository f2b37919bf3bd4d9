package io.github.sylelor.wirelessautomate.storage;

import io.github.sylelor.wirelessautomate.network.Chemicals;
import io.github.sylelor.wirelessautomate.network.Sources;
import io.github.sylelor.wirelessautomate.registry.ModBlockEntities;

import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

/**
 * The place storage blocks are exposed to the world as NeoForge
 * capabilities. Faces are ignored: every face is the same interior.
 */
public final class StorageCapabilities {
    /**
     * The side argument is ignored by every provider, so all faces expose the same object.
     */
    public static void register(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModBlockEntities.CHEST.get(),
                (be, side) -> be.handler());
        // Chests, tanks and batteries are each registered twice: the standard NeoForge capability
        // and the bulk one, both served by the same block entity.
        event.registerBlockEntity(BulkItems.BLOCK, ModBlockEntities.CHEST.get(),
                (be, side) -> be.storage());

        event.registerBlockEntity(Capabilities.FluidHandler.BLOCK, ModBlockEntities.TANK.get(),
                (be, side) -> be.handler());
        event.registerBlockEntity(BulkFluids.BLOCK, ModBlockEntities.TANK.get(),
                (be, side) -> be.storage());

        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, ModBlockEntities.BATTERY.get(),
                (be, side) -> be.handler());
        event.registerBlockEntity(BulkEnergy.BLOCK, ModBlockEntities.BATTERY.get(),
                (be, side) -> be.store());

        // The source tank is registered here only through the bulk capability.
        event.registerBlockEntity(BulkSource.BLOCK, ModBlockEntities.SOURCE_TANK.get(),
                (be, side) -> be.store());

        // The chemical and source storage registrations run on the same event.
        Chemicals.registerStorage(event);
        Sources.registerStorage(event);
    }

    private StorageCapabilities() {}
}
