// Stand-in for Ars Nouveau's CapabilityRegistry: the Source block capability.
package com.hollingsworth.arsnouveau.setup.registry;

import com.hollingsworth.arsnouveau.api.source.ISourceCap;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.capabilities.BlockCapability;

public final class CapabilityRegistry {
    public static final BlockCapability<ISourceCap, Direction> SOURCE_CAPABILITY =
            BlockCapability.createSided(ResourceLocation.fromNamespaceAndPath("ars_nouveau", "source"), ISourceCap.class);

    static {
        // A loaded Ars Nouveau has its source jar registered before anyone asks for its capability.
        if (ModList.get().isLoaded("ars_nouveau")) com.hollingsworth.arsnouveau.standin.ArsContent.boot();
    }

    private CapabilityRegistry() {
    }
}
