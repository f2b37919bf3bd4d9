// Stand-in for JEI's IRecipeSlotsView: all slots of one laid-out recipe.
package mezz.jei.api.gui.ingredient;

import java.util.List;
import java.util.Optional;

import mezz.jei.api.recipe.RecipeIngredientRole;

/**
 * Lookups filter getSlotViews; a name finds the first matching slot.
 */
public interface IRecipeSlotsView {
    List<IRecipeSlotView> getSlotViews();

    default List<IRecipeSlotView> getSlotViews(RecipeIngredientRole role) {
        return getSlotViews().stream().filter(v -> v.getRole() == role).toList();
    }

    default Optional<IRecipeSlotView> findSlotByName(String slotName) {
        return getSlotViews().stream().filter(v -> v.getSlotName().filter(slotName::equals).isPresent()).findFirst();
    }
}
