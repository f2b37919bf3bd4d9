package io.github.sylelor.wirelessautomate.client.linker;

import io.github.sylelor.wirelessautomate.client.FlatButton;
import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.menu.LinkerSnapshot;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** The Linker screen's button painters ({@link FlatButton.Painter} bodies). */
final class LinkerPaint {
    private LinkerPaint() {}

    /** A label centred in the button, cut to its width. */
    private static void label(GuiGraphics g, FlatButton b, Component label, int color) {
        Font font = Minecraft.getInstance().font;
        int w = Math.min(font.width(label), b.getWidth() - 4);
        GuiPaint.text(g, font, GuiPaint.ellipsize(font, label, b.getWidth() - 4),
                b.getX() + (b.getWidth() - w) / 2, b.getY() + (b.getHeight() - 8) / 2, color);
    }

    /** One half of the link | unlink toggle; the chosen half is filled. */
    static void paintChoice(GuiGraphics g, FlatButton b, boolean hovered, Component label, boolean selected) {
        int fill = selected ? GuiPaint.ACCENT : hovered ? GuiPaint.BUTTON : GuiPaint.INSET;
        int border = selected ? GuiPaint.ACCENT_DEEP : hovered ? GuiPaint.BUTTON_HOVER_BORDER : GuiPaint.BUTTON_BORDER;
        GuiPaint.box(g, b.getX(), b.getY(), b.getWidth(), b.getHeight(), fill, border);
        label(g, b, label, selected ? GuiPaint.SELECTED_TEXT : GuiPaint.MUTED);
    }

    /** The main action: accent while it can act, danger-tinted in unlink mode. */
    static void paintLink(GuiGraphics g, FlatButton b, boolean hovered, LinkerSnapshot s) {
        int accent = s.unlink() ? GuiPaint.DANGER : GuiPaint.ACCENT;
        int fill = !b.active ? GuiPaint.INSET : hovered ? GuiPaint.mix(accent, GuiPaint.ACCENT_DEEP, 0.5f) : accent;
        int border = b.active ? GuiPaint.ACCENT_DEEP : GuiPaint.BUTTON_BORDER;
        GuiPaint.box(g, b.getX(), b.getY(), b.getWidth(), b.getHeight(), fill, border);
        label(g, b, b.getMessage(), b.active ? GuiPaint.SELECTED_TEXT : GuiPaint.DISABLED);
    }

    /** A plain button with its label in the given colour. */
    static void paintText(GuiGraphics g, FlatButton b, boolean hovered, Component label, int color) {
        int border = hovered && b.active ? GuiPaint.BUTTON_HOVER_BORDER : GuiPaint.BUTTON_BORDER;
        GuiPaint.box(g, b.getX(), b.getY(), b.getWidth(), b.getHeight(), GuiPaint.BUTTON, border);
        label(g, b, label, color);
    }
}
