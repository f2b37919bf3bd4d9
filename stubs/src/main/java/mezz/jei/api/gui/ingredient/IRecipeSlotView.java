// Stand-in for JEI's IRecipeSlotView: the ingredients of one laid-out recipe slot.
package mezz.jei.api.gui.ingredient;

import java.util.Optional;
import java.util.stream.Stream;

import mezz.jei.api.recipe.RecipeIngredientRole;

import net.minecraft.world.item.ItemStack;

public interface IRecipeSlotView {
    Stream<ItemStack> getItemStacks();

    Optional<ItemStack> getDisplayedItemStack();

    RecipeIngredientRole getRole();

    Optional<String> getSlotName();

    default boolean isEmpty() {
        return getItemStacks().findAny().isEmpty();
    }
}
