// Stand-in for Minecraft's CraftingContainer: a width x height crafting grid.
package net.minecraft.world.inventory;

import java.util.List;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;

public interface CraftingContainer extends Container, StackedContentsCompatible {
    int getWidth();
    int getHeight();
    List<ItemStack> getItems();
    default CraftingInput asCraftInput() { return CraftingInput.of(getWidth(), getHeight(), getItems()); }
    default CraftingInput.Positioned asPositionedCraftInput() { return CraftingInput.ofPositioned(getWidth(), getHeight(), getItems()); }
}
