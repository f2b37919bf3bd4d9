package io.github.sylelor.wirelessautomate.client.tablet;

import java.util.Arrays;

/**
 * The pixels of the map's dashed lines, rasterised once per rebuild and clipped to a rect, so a
 * frame only paints the stored points.
 */
final class MapLines {
    /** Pixels drawn, then pixels skipped, along each line. */
    private static final int DASH = 2;
    private static final int GAP = 2;
    /** A cap so a runaway projection cannot fill memory. */
    private static final int MAX_POINTS = 1 << 16;

    private int[] xs = new int[64];
    private int[] ys = new int[64];
    private int size;

    void clear() {
        size = 0;
    }

    int size() {
        return size;
    }

    int x(int i) {
        return xs[i];
    }

    int y(int i) {
        return ys[i];
    }

    /**
     * Adds the dashed line from (x0, y0) to (x1, y1), keeping only the pixels inside
     * [minX, maxX] × [minY, maxY]. The dash pattern starts at (x0, y0).
     */
    void dashed(int x0, int y0, int x1, int y1, int minX, int minY, int maxX, int maxY) {
        int dx = Math.abs(x1 - x0);
        int dy = -Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1;
        int sy = y0 < y1 ? 1 : -1;
        int err = dx + dy;
        int x = x0;
        int y = y0;
        for (int step = 0; size < MAX_POINTS; step++) {
            if (step % (DASH + GAP) < DASH && x >= minX && x <= maxX && y >= minY && y <= maxY) add(x, y);
            if (x == x1 && y == y1) return;
            int e2 = 2 * err;
            if (e2 >= dy) {
                err += dy;
                x += sx;
            }
            if (e2 <= dx) {
                err += dx;
                y += sy;
            }
        }
    }

    private void add(int x, int y) {
        if (size == xs.length) {
            xs = Arrays.copyOf(xs, size * 2);
            ys = Arrays.copyOf(ys, size * 2);
        }
        xs[size] = x;
        ys[size] = y;
        size++;
    }
}
