// Stand-in for JEI's IRecipeRegistration: plugins add recipes and info pages here.
package mezz.jei.api.registration;

import java.util.List;

import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.RecipeType;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public interface IRecipeRegistration {
    <T> void addRecipes(RecipeType<T> recipeType, List<T> recipes);

    void addItemStackInfo(ItemStack ingredient, Component... descriptionComponents);

    IJeiHelpers getJeiHelpers();
}
