package io.github.sylelor.wirelessautomate.client.filter;

import io.github.sylelor.wirelessautomate.client.FlatButton;
import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** The filter screen's button painters ({@link FlatButton.Painter} bodies) and wrapped text. */
final class FilterPaint {

    private FilterPaint() {}

    private static Font font() {
        return Minecraft.getInstance().font;
    }

    /** A label centred in the button, cut to its width. */
    private static void label(GuiGraphics g, FlatButton b, Component label, int color) {
        Font font = font();
        int w = Math.min(font.width(label), b.getWidth() - 4);
        GuiPaint.text(g, font, GuiPaint.ellipsize(font, label, b.getWidth() - 4),
                b.getX() + (b.getWidth() - w) / 2, b.getY() + (b.getHeight() - 8) / 2, color);
    }

    /** A plain button; {@code selected} shows it pressed. */
    static void paintTextButton(GuiGraphics g, FlatButton b, boolean hovered, Component label, boolean selected) {
        int fill = selected ? GuiPaint.SELECTED : GuiPaint.BUTTON;
        int border = hovered ? GuiPaint.BUTTON_HOVER_BORDER : GuiPaint.BUTTON_BORDER;
        GuiPaint.box(g, b.getX(), b.getY(), b.getWidth(), b.getHeight(), fill, border);
        label(g, b, label, !b.active ? GuiPaint.DISABLED : selected ? GuiPaint.SELECTED_TEXT : GuiPaint.FG);
    }

    /** One half of a two-way toggle; the chosen half is filled. */
    static void paintSegment(GuiGraphics g, FlatButton b, boolean hovered, Component label, boolean selected) {
        int fill = selected ? GuiPaint.ACCENT : hovered ? GuiPaint.BUTTON : GuiPaint.INSET;
        int border = selected ? GuiPaint.ACCENT_DEEP : hovered ? GuiPaint.BUTTON_HOVER_BORDER : GuiPaint.BUTTON_BORDER;
        GuiPaint.box(g, b.getX(), b.getY(), b.getWidth(), b.getHeight(), fill, border);
        label(g, b, label, selected ? GuiPaint.SELECTED_TEXT : GuiPaint.MUTED);
    }

    static void paintTab(GuiGraphics g, FlatButton b, boolean hovered, Component label, boolean selected) {
        GuiPaint.tab(g, b.getX(), b.getY(), b.getWidth(), b.getHeight(), selected, hovered);
        label(g, b, label, GuiPaint.tabText(selected, hovered));
    }

    /** A destructive action; {@code armed} is the confirm state, filled in the danger colour. */
    static void paintDangerButton(GuiGraphics g, FlatButton b, boolean hovered, Component label, boolean armed) {
        int fill = armed ? GuiPaint.DANGER : GuiPaint.BUTTON;
        int border = armed || hovered ? GuiPaint.DANGER : GuiPaint.BUTTON_BORDER;
        GuiPaint.box(g, b.getX(), b.getY(), b.getWidth(), b.getHeight(), fill, border);
        label(g, b, label, !b.active ? GuiPaint.DISABLED : armed ? GuiPaint.SELECTED_TEXT : GuiPaint.DANGER);
    }

    /** The main action of a pane, accent filled while active. */
    static void paintPrimary(GuiGraphics g, FlatButton b, boolean hovered, Component label) {
        int fill = !b.active ? GuiPaint.INSET : hovered ? GuiPaint.ACCENT_DEEP : GuiPaint.ACCENT;
        int border = b.active ? GuiPaint.ACCENT_DEEP : GuiPaint.BUTTON_BORDER;
        GuiPaint.box(g, b.getX(), b.getY(), b.getWidth(), b.getHeight(), fill, border);
        label(g, b, label, b.active ? GuiPaint.SELECTED_TEXT : GuiPaint.DISABLED);
    }

    /** A check box with its label to the right. */
    static void paintCheck(GuiGraphics g, FlatButton b, boolean hovered, Component label, boolean checked) {
        GuiPaint.checkbox(g, b.getX(), b.getY() + (b.getHeight() - 8) / 2, checked, GuiPaint.ACCENT);
        if (hovered) GuiPaint.outline(g, b.getX(), b.getY() + (b.getHeight() - 8) / 2, 8, 8, GuiPaint.ACCENT);
        Font font = font();
        GuiPaint.text(g, font, GuiPaint.ellipsize(font, label, b.getWidth() - 12), b.getX() + 12,
                b.getY() + (b.getHeight() - 8) / 2, checked ? GuiPaint.FG : GuiPaint.MUTED);
    }

    /**
     * One cell of a three-way choice. The chosen cell is filled: in the danger colour for a
     * {@code negative} choice, muted for the {@code neutral} one, the accent otherwise.
     */
    static void paintTri(GuiGraphics g, FlatButton b, boolean hovered, Component label, boolean selected,
                         boolean negative, boolean neutral) {
        int on = negative ? GuiPaint.DANGER : neutral ? GuiPaint.MUTED : GuiPaint.ACCENT;
        int fill = selected ? on : hovered ? GuiPaint.BUTTON : GuiPaint.INSET;
        int border = selected ? on : hovered ? GuiPaint.BUTTON_HOVER_BORDER : GuiPaint.BUTTON_BORDER;
        GuiPaint.box(g, b.getX(), b.getY(), b.getWidth(), b.getHeight(), fill, border);
        label(g, b, label, selected ? GuiPaint.SELECTED_TEXT : GuiPaint.MUTED);
    }

    /** Word-wrapped text, at most {@code maxLines} lines; returns the lines drawn. */
    static int wrapped(GuiGraphics g, Component text, int x, int y, int w, int maxLines, int color) {
        if (maxLines <= 0) return 0;
        return GuiText.wrap(g, font(), text, x, y, w, maxLines, color) / 10;
    }
}
