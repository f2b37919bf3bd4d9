package io.github.sylelor.wirelessautomate.client.tv.editor;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * A popup of the editor (colour picker, dropdown list), held by {@link TvPopups}. It draws over
 * everything and sees the mouse and keys first while it is open.
 */
interface TvPopup {
    void render(GuiGraphics g, int mouseX, int mouseY);

    /** Whether the point is on the popup; a click elsewhere closes it. */
    boolean contains(double mouseX, double mouseY);

    void mouseClicked(double mouseX, double mouseY, int button);

    default boolean mouseDragged(double mouseX, double mouseY) {
        return false;
    }

    default boolean mouseReleased(double mouseX, double mouseY) {
        return false;
    }

    default boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        return false;
    }

    boolean keyPressed(int keyCode, int scanCode, int modifiers);

    default boolean charTyped(char c, int modifiers) {
        return false;
    }

    /** Whether the popup has a text field that takes typed keys before the editor's shortcuts. */
    default boolean wantsKeys() {
        return false;
    }

    @Nullable
    default Component tooltip(double mouseX, double mouseY) {
        return null;
    }

    /** Called once when the popup is closed, by the user or by another popup opening. */
    default void closed() {
    }
}
