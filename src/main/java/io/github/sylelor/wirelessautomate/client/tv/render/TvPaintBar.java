package io.github.sylelor.wirelessautomate.client.tv.render;

import io.github.sylelor.wirelessautomate.tv.TvPartStyle;
import io.github.sylelor.wirelessautomate.tv.TvPiece;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Draws a BAR part of a piece: the track (a plain rounded-rect bar) and the
 * fill, which grows from the chosen edge like a VU-meter.
 */
final class TvPaintBar {
    private TvPaintBar() {}

    /** Track then fill, in the piece's bounds with the style's corner radius. */
    static void paint(GuiGraphics g, TvPiece piece, TvPartStyle part, int radius,
                              double fraction, int rawFill, int rawTrack) {
        int x = piece.x();
        int y = piece.y();
        int w = piece.width();
        int h = piece.height();
        if (rawTrack >>> 24 != 0) {
            TvPaintBox.fillRounded(g, x, y, w, h,
                Math.min(radius, Math.min(w, h) / 2), rawTrack);
        }
        // A zero or negative fraction, or a transparent fill, leaves only the track.
        if (fraction <= 0 || rawFill >>> 24 == 0) return;

        boolean vertical = part.orientation() == TvPartStyle.Orientation.VERTICAL;
        // Any positive fraction shows at least 1 px: w=40 at 0.01 is 0.4 and rounds to 0, so it
        // becomes 1.
        int length = Math.max(1, Math.round((float) ((vertical ? h : w) * fraction)));
        int fx = x;
        int fy = y;
        int fw = w;
        int fh = h;
        if (vertical) {
            fh = length;
            // A battery fills upward from the bottom unless the part reverses it.
            fy = part.reverse() ? y : y + h - length;
        } else {
            fw = length;
            // Reversed, the horizontal fill grows from the right edge.
            fx = part.reverse() ? x + w - length : x;
        }
        // The radius is capped again against the fill's own size, so a short fill stays a small
        // pill.
        TvPaintBox.fillRounded(g, fx, fy, fw, fh,
            Math.min(radius, Math.min(fw, fh) / 2), rawFill);
    }
}
