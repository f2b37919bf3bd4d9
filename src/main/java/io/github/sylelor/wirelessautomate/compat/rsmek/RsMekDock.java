/*
 * Tests whether a resource key is a chemical key, builds a Mekanism stack from a chemical key and
 * an amount, and turns such a stack back into a key. Stacks cross this API typed as Object, so
 * resource only accepts what chemical produced and casts it back.
 */
package io.github.sylelor.wirelessautomate.compat.rsmek;

import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.mekanism.ChemicalResource;

import mekanism.api.MekanismAPI;
import mekanism.api.chemical.ChemicalStack;

import org.jetbrains.annotations.Nullable;

// Converts between Refined Storage chemical resources and Mekanism chemical stacks.
public final class RsMekDock {
    private RsMekDock() {}

    public static boolean isChemical(ResourceKey resource) {
        return resource instanceof ChemicalResource;
    }

    @Nullable
    public static Object chemical(ResourceKey resource, long amount) {
        // Any non-chemical key gives null; otherwise the chemical is wrapped as a registry holder,
        // which is what the stack constructor takes.
        return resource instanceof ChemicalResource chem
                ? new ChemicalStack(MekanismAPI.CHEMICAL_REGISTRY.wrapAsHolder(chem.chemical()), amount)
                : null;
    }

    public static ResourceKey resource(Object stack, @Nullable ResourceKey last) {
        // A ClassCastException is thrown here if the object is not a ChemicalStack.
        ChemicalStack s = (ChemicalStack) stack;
        // Reuse the previous key when the chemical is unchanged
        return last instanceof ChemicalResource known && known.chemical() == s.getChemical()
                ? last
                : ChemicalResource.ofChemicalStack(s);
    }
}
