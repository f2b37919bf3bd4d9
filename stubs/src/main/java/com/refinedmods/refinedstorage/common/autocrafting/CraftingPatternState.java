// Stand-in for Refined Storage's CraftingPatternState: a crafting pattern's grid.
package com.refinedmods.refinedstorage.common.autocrafting;

import net.minecraft.world.item.crafting.CraftingInput;

public record CraftingPatternState(boolean fuzzyMode, CraftingInput.Positioned input) {
}
