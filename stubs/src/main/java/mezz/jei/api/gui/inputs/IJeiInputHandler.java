// Stand-in for JEI's IJeiInputHandler: a recipe area that takes mouse input.
package mezz.jei.api.gui.inputs;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.navigation.ScreenRectangle;

/**
 * Scrolling and dragging return false, unhandled, unless an implementation overrides them.
 */
public interface IJeiInputHandler {
    ScreenRectangle getArea();

    boolean handleInput(double mouseX, double mouseY, IJeiUserInput input);

    default boolean handleMouseScrolled(double mouseX, double mouseY, double scrollDeltaX, double scrollDeltaY) {
        return false;
    }

    default boolean handleMouseDragged(double mouseX, double mouseY, InputConstants.Key mouseKey,
                                       double dragX, double dragY) {
        return false;
    }
}
