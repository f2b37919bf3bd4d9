// Stand-in for JEI's IJeiRuntime: what plugins get once JEI is running.
package mezz.jei.api.runtime;

import mezz.jei.api.helpers.IJeiHelpers;

public interface IJeiRuntime {
    IIngredientManager getIngredientManager();

    IJeiHelpers getJeiHelpers();

    IIngredientListOverlay getIngredientListOverlay();
}
