/*
 * Bridges RefinedStorage 2 resource keys to chemical stacks only when chemical support is on and
 * the refinedstorage_mekanism_integration mod is loaded, passing each call on to RsMekDock.
 */
package io.github.sylelor.wirelessautomate.compat.refinedstorage;

import com.refinedmods.refinedstorage.api.resource.ResourceKey;

import io.github.sylelor.wirelessautomate.compat.rsmek.RsMekDock;
import io.github.sylelor.wirelessautomate.network.Chemicals;

import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

/** Optional RefinedStorage 2 / Mekanism chemical bridge. */
public final class Rs2Chemicals {
    /**
     * Computed once when the class is initialised; the null check on ModList.get() keeps this from
     * throwing when no mod list is available.
     */
    public static final boolean LOADED = Chemicals.LOADED && ModList.get() != null
            && ModList.get().isLoaded("refinedstorage_mekanism_integration");

    private Rs2Chemicals() {}

    public static boolean isChemical(ResourceKey key) {
        return LOADED && RsMekDock.isChemical(key);
    }

    @Nullable
    public static Object chemical(ResourceKey key, long amount) {
        // A null return makes Rs2DockSink.convert reject the whole pattern.
        return LOADED ? RsMekDock.chemical(key, amount) : null;
    }

    /** Resolves the resource key for a chemical stack, given the previously resolved key. */
    public static ResourceKey resource(Object stack, @Nullable ResourceKey cached) {
        return RsMekDock.resource(stack, cached);
    }
}
