// Stand-in for JEI's IDrawable: something of a size that can be drawn (draws nothing here).
package mezz.jei.api.gui.drawable;

import net.minecraft.client.gui.GuiGraphics;

public interface IDrawable {
    int getWidth();

    int getHeight();

    default void draw(GuiGraphics guiGraphics, int xOffset, int yOffset) {
    }

    default void draw(GuiGraphics guiGraphics) {
        draw(guiGraphics, 0, 0);
    }
}
