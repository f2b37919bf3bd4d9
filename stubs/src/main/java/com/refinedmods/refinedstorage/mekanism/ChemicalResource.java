// Stand-in for Refined Storage Mekanism Integration's ChemicalResource: a Mekanism chemical as a resource.
package com.refinedmods.refinedstorage.mekanism;

import com.refinedmods.refinedstorage.api.resource.ResourceKey;

import mekanism.api.chemical.Chemical;
import mekanism.api.chemical.ChemicalStack;

public record ChemicalResource(Chemical chemical) implements ResourceKey {
    public static ResourceKey ofChemicalStack(ChemicalStack stack) {
        return new ChemicalResource(stack.getChemical());
    }

    public ChemicalStack toChemicalStack(long amount) {
        return new ChemicalStack(chemical, amount);
    }
}
