// Stand-in for JEI's IRecipeCatalystRegistration: plugins name the items that make a recipe type.
package mezz.jei.api.registration;

import mezz.jei.api.recipe.RecipeType;

import net.minecraft.world.item.ItemStack;

public interface IRecipeCatalystRegistration {
    void addRecipeCatalysts(RecipeType<?> recipeType, ItemStack... ingredients);

    default void addRecipeCatalyst(ItemStack ingredient, RecipeType<?>... recipeTypes) {
        for (RecipeType<?> type : recipeTypes) {
            addRecipeCatalysts(type, ingredient);
        }
    }
}
