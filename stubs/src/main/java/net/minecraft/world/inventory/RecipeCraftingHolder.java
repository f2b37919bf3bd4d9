// Stand-in for Minecraft's RecipeCraftingHolder: remembers the recipe that produced a result.
package net.minecraft.world.inventory;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public interface RecipeCraftingHolder {
    void setRecipeUsed(@Nullable RecipeHolder<?> recipe);
    @Nullable RecipeHolder<?> getRecipeUsed();
    default boolean setRecipeUsed(Level level, ServerPlayer player, RecipeHolder<?> recipe) { setRecipeUsed(recipe); return true; }
}
