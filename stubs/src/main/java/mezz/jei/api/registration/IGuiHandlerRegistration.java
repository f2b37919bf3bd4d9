// Stand-in for JEI's IGuiHandlerRegistration: plugins add screen handlers (ghost ingredient drops) here.
package mezz.jei.api.registration;

import mezz.jei.api.gui.handlers.IGhostIngredientHandler;

import net.minecraft.client.gui.screens.Screen;

public interface IGuiHandlerRegistration {
    <T extends Screen> void addGhostIngredientHandler(Class<T> guiClass, IGhostIngredientHandler<T> handler);
}
