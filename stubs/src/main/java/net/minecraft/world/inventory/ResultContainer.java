// Stand-in for Minecraft's ResultContainer: the one-slot crafting result with the recipe used.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public class ResultContainer implements Container, RecipeCraftingHolder {
    private final NonNullList<ItemStack> itemStacks = NonNullList.withSize(1, ItemStack.EMPTY);
    @Nullable private RecipeHolder<?> recipeUsed;

    @Override public int getContainerSize() { return 1; }
    @Override public boolean isEmpty() { return itemStacks.get(0).isEmpty(); }
    @Override public ItemStack getItem(int i) { return itemStacks.get(0); }
    @Override public ItemStack removeItem(int i, int n) { return ContainerHelper.takeItem(itemStacks, 0); }
    @Override public ItemStack removeItemNoUpdate(int i) { return ContainerHelper.takeItem(itemStacks, 0); }
    @Override public void setItem(int i, ItemStack s) { itemStacks.set(0, s); }
    @Override public void setChanged() {}
    @Override public boolean stillValid(Player p) { return true; }
    @Override public void clearContent() { itemStacks.clear(); }
    @Override public void setRecipeUsed(@Nullable RecipeHolder<?> recipe) { recipeUsed = recipe; }
    @Override @Nullable public RecipeHolder<?> getRecipeUsed() { return recipeUsed; }
}
