// Stand-in for JEI's IIngredientListOverlay: the ingredient list beside a screen (hovered entry, search focus).
package mezz.jei.api.runtime;

import mezz.jei.api.ingredients.IIngredientType;

import org.jetbrains.annotations.Nullable;

public interface IIngredientListOverlay {
    boolean isListDisplayed();

    /** True while JEI's search field takes the keys. */
    boolean hasKeyboardFocus();

    /** The entry of that type under the mouse, or null. */
    @Nullable
    <T> T getIngredientUnderMouse(IIngredientType<T> ingredientType);
}
