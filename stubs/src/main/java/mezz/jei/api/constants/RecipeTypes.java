// Stand-in for JEI's RecipeTypes: the vanilla recipe types JEI shows.
package mezz.jei.api.constants;

import mezz.jei.api.recipe.RecipeType;

import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;

public final class RecipeTypes {
    public static final RecipeType<RecipeHolder<CraftingRecipe>> CRAFTING =
            RecipeType.createFromVanilla("minecraft", "crafting");

    private RecipeTypes() {
    }
}
