// Stand-in for JEI's IPlaceable: a widget that can be positioned inside a recipe.
package mezz.jei.api.gui.placement;

public interface IPlaceable<THIS extends IPlaceable<THIS>> {
    THIS setPosition(int xPos, int yPos);

    int getWidth();

    int getHeight();
}
