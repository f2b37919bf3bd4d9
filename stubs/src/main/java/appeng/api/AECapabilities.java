// Stand-in for AE2's AECapabilities: the block capabilities AE2 blocks expose.
package appeng.api;

import appeng.api.behaviors.GenericInternalInventory;
import appeng.api.implementations.blockentities.ICraftingMachine;
import appeng.api.networking.IInWorldGridNodeHost;
import appeng.api.storage.MEStorage;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.capabilities.BlockCapability;

/**
 * Unlike AE2's own class, loading this class also runs AeContent.boot() whenever a mod with id ae2
 * is loaded.
 */
public final class AECapabilities {
    public static final BlockCapability<MEStorage, Direction> ME_STORAGE =
            BlockCapability.createSided(id("me_storage"), MEStorage.class);
    public static final BlockCapability<ICraftingMachine, Direction> CRAFTING_MACHINE =
            BlockCapability.createSided(id("crafting_machine"), ICraftingMachine.class);
    public static final BlockCapability<GenericInternalInventory, Direction> GENERIC_INTERNAL_INV =
            BlockCapability.createSided(id("generic_internal_inv"), GenericInternalInventory.class);
    public static final BlockCapability<IInWorldGridNodeHost, Void> IN_WORLD_GRID_NODE_HOST =
            BlockCapability.createVoid(id("inworld_gridnode_host"), IInWorldGridNodeHost.class);

    static {
        // A loaded AE2 has its blocks and items registered before anyone asks for its capabilities.
        if (net.neoforged.fml.ModList.get().isLoaded("ae2")) appeng.standin.AeContent.boot();
    }

    private AECapabilities() {
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("ae2", path);
    }
}
