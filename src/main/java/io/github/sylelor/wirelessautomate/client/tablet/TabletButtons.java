package io.github.sylelor.wirelessautomate.client.tablet;

import io.github.sylelor.wirelessautomate.client.FlatButton;
import io.github.sylelor.wirelessautomate.client.GuiPaint;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** The tablet's button painters ({@link FlatButton.Painter} bodies). */
final class TabletButtons {
    private TabletButtons() {}

    /** A label centred in the button, cut to its width. */
    private static void label(GuiGraphics g, FlatButton b, Component label, int color) {
        Font font = Minecraft.getInstance().font;
        int w = Math.min(font.width(label), b.getWidth() - 4);
        GuiPaint.text(g, font, GuiPaint.ellipsize(font, label, b.getWidth() - 4),
                b.getX() + (b.getWidth() - w) / 2, b.getY() + (b.getHeight() - 8) / 2, color);
    }

    private static void plain(GuiGraphics g, FlatButton b, boolean hovered) {
        int border = hovered && b.active ? GuiPaint.BUTTON_HOVER_BORDER : GuiPaint.BUTTON_BORDER;
        GuiPaint.box(g, b.getX(), b.getY(), b.getWidth(), b.getHeight(), GuiPaint.BUTTON, border);
    }

    /** A tab of the tab bar, labelled with the button's message. */
    static void paintTab(GuiGraphics g, FlatButton b, boolean hovered, boolean selected) {
        GuiPaint.tab(g, b.getX(), b.getY(), b.getWidth(), b.getHeight(), selected, hovered);
        label(g, b, b.getMessage(), GuiPaint.tabText(selected, hovered));
    }

    /** A plain button. */
    static void paintText(GuiGraphics g, FlatButton b, boolean hovered, Component label) {
        plain(g, b, hovered);
        label(g, b, label, b.active ? GuiPaint.FG : GuiPaint.DISABLED);
    }

    /** A plain button whose label was already cut to fit; drawn from the left edge. */
    static void paintClipped(GuiGraphics g, FlatButton b, boolean hovered, Component label) {
        plain(g, b, hovered);
        Font font = Minecraft.getInstance().font;
        GuiPaint.text(g, font, GuiPaint.ellipsize(font, label, b.getWidth() - 8), b.getX() + 4,
                b.getY() + (b.getHeight() - 8) / 2, b.active ? GuiPaint.FG : GuiPaint.DISABLED);
    }

    /** A value that steps on each click: the label with a small arrow at the right. */
    static void paintCycle(GuiGraphics g, FlatButton b, boolean hovered, Component label) {
        GuiPaint.box(g, b.getX(), b.getY(), b.getWidth(), b.getHeight(), GuiPaint.INSET,
                hovered && b.active ? GuiPaint.BUTTON_HOVER_BORDER : GuiPaint.BUTTON_BORDER);
        Font font = Minecraft.getInstance().font;
        GuiPaint.text(g, font, GuiPaint.ellipsize(font, label, b.getWidth() - 14), b.getX() + 4,
                b.getY() + (b.getHeight() - 8) / 2, b.active ? GuiPaint.FG : GuiPaint.DISABLED);
        GuiPaint.arrowDown(g, b.getX() + b.getWidth() - 8, b.getY() + (b.getHeight() - 3) / 2, GuiPaint.MUTED);
    }

    /** The main action of a pane, accent filled while active. */
    static void paintPrimary(GuiGraphics g, FlatButton b, boolean hovered, Component label) {
        int fill = !b.active ? GuiPaint.INSET : hovered ? GuiPaint.ACCENT_DEEP : GuiPaint.ACCENT;
        int border = b.active ? GuiPaint.ACCENT_DEEP : GuiPaint.BUTTON_BORDER;
        GuiPaint.box(g, b.getX(), b.getY(), b.getWidth(), b.getHeight(), fill, border);
        label(g, b, label, b.active ? GuiPaint.SELECTED_TEXT : GuiPaint.DISABLED);
    }

    /** A destructive action; {@code armed} is the confirm state, filled in the danger colour. */
    static void paintDanger(GuiGraphics g, FlatButton b, boolean hovered, Component label, boolean armed) {
        int fill = armed ? GuiPaint.DANGER : GuiPaint.BUTTON;
        int border = armed || hovered && b.active ? GuiPaint.DANGER : GuiPaint.BUTTON_BORDER;
        GuiPaint.box(g, b.getX(), b.getY(), b.getWidth(), b.getHeight(), fill, border);
        label(g, b, label, !b.active ? GuiPaint.DISABLED : armed ? GuiPaint.SELECTED_TEXT : GuiPaint.DANGER);
    }

    /** One half of a two-way choice; the chosen half is filled. */
    static void paintSegment(GuiGraphics g, FlatButton b, boolean hovered, Component label, boolean selected) {
        int fill = selected ? GuiPaint.ACCENT : hovered ? GuiPaint.BUTTON : GuiPaint.INSET;
        int border = selected ? GuiPaint.ACCENT_DEEP : hovered ? GuiPaint.BUTTON_HOVER_BORDER : GuiPaint.BUTTON_BORDER;
        GuiPaint.box(g, b.getX(), b.getY(), b.getWidth(), b.getHeight(), fill, border);
        label(g, b, label, !b.active ? GuiPaint.DISABLED : selected ? GuiPaint.SELECTED_TEXT : GuiPaint.MUTED);
    }

    /** A button that stays pressed while its mode is on. */
    static void paintToggle(GuiGraphics g, FlatButton b, boolean hovered, Component label, boolean on) {
        int fill = on ? GuiPaint.SELECTED : GuiPaint.BUTTON;
        int border = on ? GuiPaint.ACCENT : hovered && b.active ? GuiPaint.BUTTON_HOVER_BORDER : GuiPaint.BUTTON_BORDER;
        GuiPaint.box(g, b.getX(), b.getY(), b.getWidth(), b.getHeight(), fill, border);
        label(g, b, label, !b.active ? GuiPaint.DISABLED : on ? GuiPaint.SELECTED_TEXT : GuiPaint.FG);
    }

    /** The "new network / new group" link: underlined text, accent while its box is open. */
    static void paintNew(GuiGraphics g, FlatButton b, boolean hovered, Component label, boolean open) {
        Font font = Minecraft.getInstance().font;
        int color = open ? GuiPaint.ACCENT : hovered ? GuiPaint.FG : GuiPaint.MUTED;
        GuiPaint.text(g, font, GuiPaint.ellipsize(font, label, b.getWidth()), b.getX() + 1,
                b.getY() + (b.getHeight() - 8) / 2, color);
        if (open || hovered) {
            int w = Math.min(font.width(label), b.getWidth() - 1);
            g.fill(b.getX() + 1, b.getY() + b.getHeight() - 1, b.getX() + 1 + w, b.getY() + b.getHeight(), color);
        }
    }
}
