package io.github.sylelor.wirelessautomate.client.tv.render;

import io.github.sylelor.wirelessautomate.tv.TvPiece;
import io.github.sylelor.wirelessautomate.tv.TvStyle;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Draws a BOX element: the filled rectangle wearing the piece's fill, radius
 * and border. The ring tints with the {@code border} the piece resolved
 * already. Border is INSET — a 1 px ring then costs 1 px, and the piece bounds
 * stay truth.
 */
final class TvPaintBox {
    private TvPaintBox() {}

    static void paint(GuiGraphics g, TvPiece piece, TvStyle style, int background, int border) {
        int x0 = piece.x();
        int y0 = piece.y();
        int w = piece.width();
        int h = piece.height();
        // Radius and border are both capped at half the shorter side, so corners and rings never
        // cross.
        int r = Math.min(style.radius(), Math.min(w, h) / 2);
        int b = Math.min(style.borderWidth(), Math.min(w, h) / 2);

        if (background >>> 24 != 0) {
            fillRounded(g, x0, y0, w, h, r, background);
        }
        if (b <= 0 || border >>> 24 == 0) return;

        // With square corners, top and bottom strips span the full width and the side strips only
        // the rows between them, so no pixel blends twice under a translucent border.
        if (r == 0) {
            int x1 = x0 + w;
            int y1 = y0 + h;
            g.fill(x0, y0, x1, y0 + b, border);
            g.fill(x0, y1 - b, x1, y1, border);
            g.fill(x0, y0 + b, x0 + b, y1 - b, border);
            g.fill(x1 - b, y0 + b, x1, y1 - b, border);
            return;
        }
        ring(g, x0, y0, w, h, r, b, border);
    }

    /** A rounded rectangle: one span per corner row, then one fill for the middle. */
    static void fillRounded(GuiGraphics g, int x0, int y0, int w, int h, int r, int color) {
        // Callers keep r at most half of min(w, h); otherwise corner rows and the middle band
        // overlap.
        if (r == 0) {
            g.fill(x0, y0, x0 + w, y0 + h, color);
            return;
        }
        for (int i = 0; i < r; i++) {
            int in = TvPaintMath.inset(r, i);
            g.fill(x0 + in, y0 + i, x0 + w - in, y0 + i + 1, color);
            g.fill(x0 + in, y0 + h - 1 - i, x0 + w - in, y0 + h - i, color);
        }
        // The middle band covers every row the corner spans skipped.
        g.fill(x0, y0 + r, x0 + w, y0 + h - r, color);
    }

    /** A rounded border ring of width {@code b}, drawn as horizontal spans. */
    private static void ring(GuiGraphics g, int x0, int y0, int w, int h, int r, int b, int color) {
        // The span loop covers the larger of radius and border, because a border thicker than the
        // radius still needs full-width rows.
        int k = Math.max(r, b);
        // The radius of the hole inside the ring; zero once the border is as thick as the radius.
        int inner = Math.max(r - b, 0);
        for (int i = 0; i < k; i++) {
            int out = TvPaintMath.inset(r, i);
            if (i < b) {
                // Within the border's thickness: full top and bottom rows.
                g.fill(x0 + out, y0 + i, x0 + w - out, y0 + i + 1, color);
                g.fill(x0 + out, y0 + h - 1 - i, x0 + w - out, y0 + h - i, color);
                continue;
            }
            // The ring's inner edge: the border width plus the hole's own corner inset, counted
            // from row b.
            int in = b + TvPaintMath.inset(inner, i - b);
            g.fill(x0 + out, y0 + i, x0 + in, y0 + i + 1, color);
            g.fill(x0 + w - in, y0 + i, x0 + w - out, y0 + i + 1, color);
            g.fill(x0 + out, y0 + h - 1 - i, x0 + in, y0 + h - i, color);
            g.fill(x0 + w - in, y0 + h - 1 - i, x0 + w - out, y0 + h - i, color);
        }
        // The straight left and right sides below the span rows.
        g.fill(x0, y0 + k, x0 + b, y0 + h - k, color);
        g.fill(x0 + w - b, y0 + k, x0 + w, y0 + h - k, color);
    }
}
