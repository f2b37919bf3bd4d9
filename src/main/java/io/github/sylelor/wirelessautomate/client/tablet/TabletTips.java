package io.github.sylelor.wirelessautomate.client.tablet;

import io.github.sylelor.wirelessautomate.client.FlatButton;
import io.github.sylelor.wirelessautomate.client.GuiText;

import java.util.List;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The tool tips, in priority order: the resize grip's, a hovered button's own tip, the tab body's
 * explanation, else the full text of a clipped label.
 */
final class TabletTips {

    private final TabletResize resize;
    private final List<FlatButton> buttons;
    private final TabletBody body;

    TabletTips(TabletResize resize, List<FlatButton> buttons, TabletBody body) {
        this.resize = resize;
        this.buttons = buttons;
        this.body = body;
    }

    @Nullable
    Component at(TabletScreen.Tab tab, int mouseX, int mouseY) {
        // The grip's tip outranks everything, even a button under the mouse.
        if (this.resize.hover(mouseX, mouseY) != null) return Component.translatable("gui.wirelessautomate.resize.tooltip");
        // Only visible widgets count, and a tab's buttons are hidden elsewhere — so the visible
        // hovered one belongs to the active tab.
        for (FlatButton b : this.buttons)
            if (b.visible && b.isHovered()) return b.currentTooltip();
        Component tooltip = this.body.tooltip(tab, mouseX, mouseY);
        if (tooltip != null) return tooltip;
        // the full text of a clipped label under the mouse, if any
        return GuiText.clipAt(mouseX, mouseY);
    }
}
