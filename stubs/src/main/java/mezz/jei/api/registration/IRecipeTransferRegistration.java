// Stand-in for JEI's IRecipeTransferRegistration: plugins add recipe transfer handlers here.
package mezz.jei.api.registration;

import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;

import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * JEI also registers handlers by menu class and slot range; this stub cannot.
 */
public interface IRecipeTransferRegistration {
    IJeiHelpers getJeiHelpers();

    IRecipeTransferHandlerHelper getTransferHelper();

    <C extends AbstractContainerMenu, R> void addRecipeTransferHandler(IRecipeTransferHandler<C, R> recipeTransferHandler,
                                                                       RecipeType<R> recipeType);
}
