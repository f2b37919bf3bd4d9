/*
 * Turns a signed value into a trend direction and draws it in a box using one-pixel-high fills.
 * sign maps NaN or any value within the dead zone to 0, and otherwise to ±1. paint draws 0 as a
 * centred level bar and ±1 as a triangle head with a stem.
 */
package io.github.sylelor.wirelessautomate.client.tv.render;

import net.minecraft.client.gui.GuiGraphics;

/** ARROW — a trend indicator reduced to the sign of a value. */
final class TvPaintArrow {
    private TvPaintArrow() {}

    /** -1 pointing down, 0 level, +1 pointing up; {@code reverse} flips the sign. */
    static int sign(double value, double deadZone, boolean reverse) {
        // NaN counts as level; for example, value 0.05 with deadZone 0.1 gives 0.
        if (Double.isNaN(value) || Math.abs(value) <= deadZone) return 0;
        // Acts as an XOR, so value -2 with reverse set gives up.
        boolean up = (value > 0) != reverse;
        return up ? 1 : -1;
    }

    static void paint(GuiGraphics g, int x, int y, int w, int h, int sign, int color) {
        // A zero alpha byte means nothing would show, so nothing is drawn.
        if ((color >>> 24) == 0) return;
        if (sign == 0) {
            int bar = Math.max(1, Math.round(h * 0.2f));
            int inset = Math.max(0, Math.round(w * 0.1f));
            int top = y + (h - bar) / 2;
            g.fill(x + inset, top, x + w - inset, top + bar, color);
            return;
        }
        int head = Math.max(1, Math.round(h * 0.65f));
        float half = w / 2f;
        float cx = x + half;
        for (int row = 0; row < head; row++) {
            // The head widens linearly from its tip; with head 10 and half 10, row 0 reaches 1 px
            // each side and row 9 reaches the full half-width.
            int reach = Math.max(1, (int) Math.ceil(half * (row + 1) / head));
            int ry = sign > 0 ? (y + row) : (y + h - 1 - row);
            g.fill(Math.round(cx - reach), ry, Math.round(cx + reach), ry + 1, color);
        }
        int stem = Math.max(1, Math.round(w * 0.3f));
        int sx = Math.round(cx - stem / 2f);
        // The stem fills the h - head rows left over, below an up head or from the top for a down
        // head.
        int sy = sign > 0 ? (y + head) : y;
        g.fill(sx, sy, sx + stem, sy + (h - head), color);
    }
}
