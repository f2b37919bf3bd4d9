package io.github.sylelor.wirelessautomate.client;

import io.github.sylelor.wirelessautomate.packet.PanelNoticePayload;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * A panel notice drawn as a single band, measured to its text, that word-wraps onto up to
 * {@link #MAX_LINES} lines. A reversible notice also carries an "undo" link, which narrows the
 * text column.
 */
public final class NoticeBand {

    /** Lines a notice may take before the wrap clamps it. */
    public static final int MAX_LINES = 3;
    /** The band's height for a single line. */
    public static final int LINE_H = 13;

    private NoticeBand() {}

    /** The pixel width of the undo link, for leaving it room in the wrapped text. */
    public static int undoWidth(Font font) {
        // Leaves 4 px of padding on each side of the label, matching the 4 px inset in render.
        return font.width(undoLabel()) + 8;
    }

    /**
     * The band's height for {@code notice} at {@code width}. With {@code undo} the text column is
     * narrowed by the undo link.
     */
    public static int height(Font font, PanelNoticePayload notice, int width, boolean undo) {
        // Clamped to at least one line, so an empty message still gets a single-line band.
        int lines = Math.max(1, GuiText.lineCount(
                font, notice.message(), textRoom(font, width, undo), MAX_LINES));
        // Each extra line adds 10 px: one line is 13, three lines are 13 + 20 = 33.
        return LINE_H + (lines - 1) * 10;
    }

    /**
     * Draws the band at ({@code x}, {@code y}). {@code undoX} is the undo link's left edge inside
     * the band, or a negative number for a permanent notice; {@code undoHovered} brightens it.
     */
    public static void render(GuiGraphics g, Font font, PanelNoticePayload notice,
            int x, int y, int width, int undoX, boolean undoHovered) {
        boolean undo = undoX >= 0;
        // Uses the same text width as the wrap below, so the band's height matches the text drawn
        // in it.
        int h = height(font, notice, width, undo);

        g.pose().pushPose();
        // Raises the band to depth 350, so it draws over items and widgets rendered at lower
        // depth.
        g.pose().translate(0, 0, 350);
        g.fill(x, y, x + width, y + h, GuiPaint.FG);
        drawWrappedNotice(g, font, notice, x + 4, y + 3, textRoom(font, width, undo));
        if (undo) {
            Component label = undoLabel();
            int lx = undoX + 4;
            GuiPaint.text(g, font, label, lx, y + 3, undoHovered ? GuiPaint.ACCENT : GuiPaint.PANEL);
            // A 1 px underline just below the label, one pixel shorter than the label's width.
            g.fill(lx, y + 11, lx + font.width(label) - 1, y + 12, GuiPaint.ACCENT);
        }
        g.pose().popPose();
    }

    /** The text column's width: the band less its two pads, less the undo link's when reversible. */
    private static int textRoom(Font font, int width, boolean undo) {
        // With width 200 and an undo link 40 px wide: 200 - 8 - 42 = 150 px for text.
        return width - 8 - (undo ? undoWidth(font) + 2 : 0);
    }

    /** Word-wraps a notice onto the band's text column. */
    private static void drawWrappedNotice(GuiGraphics g, Font font, PanelNoticePayload notice,
            int x, int y, int textWidth) {
        GuiText.wrap(g, font, notice.message(), x, y, textWidth, MAX_LINES, GuiPaint.PANEL);
    }

    private static Component undoLabel() {
        return Component.translatable("gui.wirelessautomate.panel.notice.undo");
    }
}
