// Stand-in for Mekanism's Capabilities: the chemical handler capability of blocks; registers Mekanism's content when loaded.
package mekanism.common.capabilities;

import mekanism.api.chemical.IChemicalHandler;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.capabilities.BlockCapability;

public final class Capabilities {
    public static final MultiTypeCapability<IChemicalHandler> CHEMICAL = new MultiTypeCapability<>(
            BlockCapability.createSided(ResourceLocation.fromNamespaceAndPath("mekanism", "chemical_handler"),
                    IChemicalHandler.class));

    static {
        // A loaded Mekanism has its blocks registered before anyone asks for its capabilities.
        if (net.neoforged.fml.ModList.get().isLoaded("mekanism")) mekanism.standin.MekContent.boot();
    }

    private Capabilities() {
    }

    /** A handler capability as Mekanism groups it; the block one is what blocks expose. */
    public record MultiTypeCapability<H>(BlockCapability<H, Direction> block) {
    }
}
