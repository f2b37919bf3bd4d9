// Stand-in for JEI's IRecipeExtrasBuilder: adds widgets and input handlers to a laid-out recipe.
package mezz.jei.api.gui.widgets;

import mezz.jei.api.gui.inputs.IJeiInputHandler;
import mezz.jei.api.gui.placement.IPlaceable;

public interface IRecipeExtrasBuilder {
    IPlaceable<?> addRecipeArrowWidget();

    IPlaceable<?> addAnimatedRecipeArrowWidget(int ticksPerCycle);

    IPlaceable<?> addRecipePlusSignWidget();

    void addInputHandler(IJeiInputHandler inputHandler);
}
