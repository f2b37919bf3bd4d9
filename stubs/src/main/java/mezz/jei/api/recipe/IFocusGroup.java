// Stand-in for JEI's IFocusGroup: the focuses a recipe page was opened with.
package mezz.jei.api.recipe;

import java.util.List;
import java.util.stream.Stream;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.ingredients.ITypedIngredient;

import net.minecraft.world.item.ItemStack;

public interface IFocusGroup {
    List<IFocus<?>> getAllFocuses();

    default boolean isEmpty() {
        return getAllFocuses().isEmpty();
    }

    @SuppressWarnings("unchecked")
    default Stream<IFocus<ItemStack>> getItemStackFocuses() {
        return getAllFocuses().stream()
                .filter(f -> f.getTypedValue().getType() == VanillaTypes.ITEM_STACK)
                .map(f -> (IFocus<ItemStack>) f);
    }

    /**
     * EMPTY, of and focus exist only in this stub; JEI makes focuses and focus groups through its
     * focus factory helper.
     */
    IFocusGroup EMPTY = List::of;

    /** A group of the given focuses. */
    static IFocusGroup of(List<IFocus<?>> focuses) {
        List<IFocus<?>> copy = List.copyOf(focuses);
        return () -> copy;
    }

    /** A focus on one item stack. */
    static IFocus<ItemStack> focus(RecipeIngredientRole role, ItemStack stack) {
        ITypedIngredient<ItemStack> typed = ITypedIngredient.of(VanillaTypes.ITEM_STACK, stack);
        return new IFocus<>() {
            @Override
            public ITypedIngredient<ItemStack> getTypedValue() {
                return typed;
            }

            @Override
            public RecipeIngredientRole getRole() {
                return role;
            }
        };
    }
}
