// Stand-in for JEI's IFocus: the ingredient the player looks up and its role.
package mezz.jei.api.recipe;

import mezz.jei.api.ingredients.ITypedIngredient;

public interface IFocus<V> {
    ITypedIngredient<V> getTypedValue();

    RecipeIngredientRole getRole();
}
