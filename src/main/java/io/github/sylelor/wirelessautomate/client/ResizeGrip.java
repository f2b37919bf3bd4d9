package io.github.sylelor.wirelessautomate.client;

import org.jetbrains.annotations.Nullable;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Paints the resize grip in a window's bottom-right corner, and the hovered edge of
 * {@link ResizeHandle} in the accent colour.
 */
public final class ResizeGrip {

    private ResizeGrip() {}

    /** Three diagonal rows of dots. */
    public static void renderDotted(GuiGraphics g, int x, int y, int w, int h, @Nullable ResizeHandle.Edge hover,
            int accent) {
        edges(g, x, y, w, h, hover, accent);
        int color = hover == ResizeHandle.Edge.CORNER ? accent : GuiPaint.MUTED;
        int right = x + w - 2;
        int bottom = y + h - 2;
        for (int row = 0; row < 3; row++) {
            for (int i = 0; i <= row; i++) {
                int px = right - 1 - (row - i) * 2;
                int py = bottom - 1 - i * 2;
                g.fill(px, py, px + 1, py + 1, color);
            }
        }
    }

    /** A solid triangle. */
    public static void renderSolid(GuiGraphics g, int x, int y, int w, int h, @Nullable ResizeHandle.Edge hover,
            int accent) {
        edges(g, x, y, w, h, hover, accent);
        int color = hover == ResizeHandle.Edge.CORNER ? accent : GuiPaint.BUTTON_BORDER;
        int right = x + w - 2;
        int bottom = y + h - 2;
        for (int i = 0; i < 6; i++) {
            g.fill(right - i - 1, bottom - 1 - (5 - i), right - i, bottom, color);
        }
    }

    /** A hovered right or bottom edge lights up along its length. */
    private static void edges(GuiGraphics g, int x, int y, int w, int h, @Nullable ResizeHandle.Edge hover,
            int accent) {
        if (hover == ResizeHandle.Edge.RIGHT) g.fill(x + w - 1, y + 1, x + w, y + h - 1, accent);
        if (hover == ResizeHandle.Edge.BOTTOM) g.fill(x + 1, y + h - 1, x + w - 1, y + h, accent);
    }
}
