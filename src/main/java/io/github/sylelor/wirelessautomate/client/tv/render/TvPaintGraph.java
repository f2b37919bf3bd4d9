package io.github.sylelor.wirelessautomate.client.tv.render;

import io.github.sylelor.wirelessautomate.tv.TvGraphHistory;
import io.github.sylelor.wirelessautomate.tv.TvPartStyle;
import io.github.sylelor.wirelessautomate.tv.TvPiece;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Draws a GRAPH part of a piece: the source's recent history as a line or
 * columns. Where consecutive samples step by more than one row the run between
 * them is filled, so fast signals read as a solid shape rather than scattered
 * pixels.
 */
final class TvPaintGraph {
    /** An AREA graph's fill alpha, out of 255 of the line's own alpha. */
    private static final int AREA_ALPHA = 0x30;

    /** Below this column width a column draws flush — there is no room for a seam. */
    private static final int COLUMN_GAP_MIN_WIDTH = 3;

    private TvPaintGraph() {}

    static void paint(GuiGraphics g, TvPiece piece, TvPartStyle part, TvGraphHistory history, int color) {
        int w = piece.width();
        int h = piece.height();
        // At least 2 px wide, because the line mapping divides by w - 1.
        if (color >>> 24 == 0 || w < 2 || h < 1) return;
        int seconds = TvGraphHistory.seconds(part.window());
        // scale[0] is the span's bottom value and scale[1] its top.
        double[] scale = history.scale(seconds, part.min(), part.max());
        if (part.mode() == TvPartStyle.GraphMode.COLUMNS) {
            columns(g, piece, history, seconds, scale, color);
        } else {
            line(g, piece, part, history, seconds, scale, color);
        }
    }

    /** The row a value lands on: the span's top row is the span's {@code max}. */
    private static int rowOf(TvPiece piece, double value, double[] scale) {
        // Min lands on the bottom row and max on the top: h=20 with t=0.5 gives round(9.5), 10
        // rows down.
        double t = Math.max(0.0, Math.min(1.0, (value - scale[0]) / (scale[1] - scale[0])));
        return piece.y() + (int) Math.round((piece.height() - 1) * (1 - t));
    }

    /** One vertical stroke per column, plus an optional area fill. */
    private static void line(GuiGraphics g, TvPiece piece, TvPartStyle part, TvGraphHistory history,
                             int seconds, double[] scale, int color) {
        int w = piece.width();
        int bottom = piece.y() + piece.height();
        int areaColor = areaColor(color);
        int previous = Integer.MIN_VALUE;
        for (int col = 0; col < w; col++) {
            // Column 0 is the oldest.
            double age = (seconds - 1) * (1 - (double) col / (w - 1));
            double value = sample(history, age);
            if (Double.isNaN(value)) {
                // A missing sample breaks the line, so the next stroke does not bridge the gap.
                previous = Integer.MIN_VALUE;
                continue;
            }
            int row = rowOf(piece, value, scale);
            int x = piece.x() + col;
            // The area starts one row below the line so it never tints the line's own pixel.
            if (part.area()) g.fill(x, row + 1, x + 1, bottom, areaColor);
            int from = previous == Integer.MIN_VALUE ? row : Math.min(previous, row);
            int to = previous == Integer.MIN_VALUE ? row : Math.max(previous, row);
            // The stroke covers every row between the two samples, so a jump
            // across the graph reads as a slope and never as a gap in the line.
            g.fill(x, from, x + 1, to + 1, color);
            previous = row;
        }
    }

    /**
     * Bars over equal time buckets, each the average of its samples; at most one
     * bar per second and per two pixels of width.
     */
    private static void columns(GuiGraphics g, TvPiece piece, TvGraphHistory history,
                                int seconds, double[] scale, int color) {
        int w = piece.width();
        // seconds=60 with w=40 gives 20 bars, each a 3 s bucket.
        int bars = Math.max(1, Math.min(seconds, w / 2));
        double bucket = (double) seconds / bars;
        int bottom = piece.y() + piece.height();
        for (int bar = 0; bar < bars; bar++) {
            // Integer edges spread the leftover pixels: w=50 over 20 bars gives widths of 2 or 3.
            int x0 = piece.x() + bar * w / bars;
            int x1 = piece.x() + (bar + 1) * w / bars;
            double sum = 0;
            int n = 0;
            // The newest bucket sits at the right edge.
            double newest = (bars - 1 - bar) * bucket;
            // Each bar reads ceil(bucket) samples from its newest age, so fractional buckets (such
            // as 2.5) overlap their neighbour by one sample.
            for (int s = 0; s < Math.ceil(bucket); s++) {
                double v = history.ago((int) (newest + s));
                if (!Double.isNaN(v)) {
                    sum += v;
                    n++;
                }
            }
            // A bucket with no samples leaves its slot blank.
            if (n == 0) continue;
            int row = rowOf(piece, sum / n, scale);
            // Leave a seam between bars once they are wide enough for one.
            int gap = (x1 - x0) >= COLUMN_GAP_MIN_WIDTH ? 1 : 0;
            g.fill(x0, row, x1 - gap, bottom, color);
        }
    }

    /** Linear interpolation between the two whole seconds {@code age} sits in. */
    private static double sample(TvGraphHistory history, double age) {
        int lo = (int) Math.floor(age);
        double a = history.ago(lo);
        // A whole-second age reads its sample directly.
        if (lo == age) return a;
        double b = history.ago(lo + 1);
        // A missing older neighbour keeps the value at a, and a missing a stays NaN.
        if (Double.isNaN(a) || Double.isNaN(b)) return Double.isNaN(a) ? Double.NaN : a;
        double t = age - lo;
        return a * (1 - t) + b * t;
    }

    /** The line colour at {@link #AREA_ALPHA}, keeping its hue. */
    private static int areaColor(int color) {
        // The line's alpha is scaled, not replaced: alpha 255 gives 0x30, and alpha 128 gives 24.
        return (((color >>> 24) * AREA_ALPHA / 255) << 24) | (color & 0x00FFFFFF);
    }
}
