// Stand-in for Refined Storage's ProcessingPatternState: a processing pattern's inputs and outputs.
package com.refinedmods.refinedstorage.common.autocrafting;

import java.util.List;
import java.util.Optional;

import com.refinedmods.refinedstorage.api.resource.ResourceAmount;

import net.minecraft.resources.ResourceLocation;

public record ProcessingPatternState(List<Optional<ProcessingIngredient>> ingredients,
                                     List<Optional<ResourceAmount>> outputs) {
    /** One input with the tag ids it may also be taken from. */
    public record ProcessingIngredient(ResourceAmount input, List<ResourceLocation> allowedAlternativeIds) {
    }
}
