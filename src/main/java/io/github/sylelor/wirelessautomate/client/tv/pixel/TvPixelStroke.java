/*
 * Draws one gesture, either a freehand stroke or a shape preview. begin copies the canvas pixels
 * into base, then freehand tools plot each cell and moveTo joins every new pointer position to the
 * last one with an integer line walk; shape tools restore base on every move and redraw from the
 * start point. The last three plotted cells are kept so pixel-perfect mode can remove the corner
 * of an L-step.
 */
package io.github.sylelor.wirelessautomate.client.tv.pixel;

/**
 * Freehand gestures are continuous paths, not mouse samples: every new pointer position is joined
 * to the last stamped cell with a line.
 */
final class TvPixelStroke {
    private final TvPixelCanvas canvas;
    private final TvPixelTools tools;
    /**
     * Pre-gesture pixels, reused across gestures while the canvas size stays the same.
     */
    private byte[] base = new byte[0];
    /**
     * Up to three most recently plotted cells, oldest first; recent counts them.
     */
    private final int[] recentX = new int[3];
    private final int[] recentY = new int[3];
    private int recent;
    private TvPixelTool tool = TvPixelTool.PEN;
    private int index;
    /**
     * +1 or -1, passed to shade to choose the step direction.
     */
    private int dir;
    private boolean perfect;
    private boolean filled;
    private int startX;
    private int startY;
    private int lastX;
    private int lastY;

    TvPixelStroke(TvPixelCanvas canvas, TvPixelTools tools) {
        this.canvas = canvas;
        this.tools = tools;
    }

    void begin(TvPixelTool tool, int index, int x, int y, int dir, boolean perfect, boolean filled) {
        this.tool = tool;
        this.index = index;
        this.dir = dir;
        this.perfect = perfect;
        this.filled = filled;

        byte[] pixels = canvas.pixels();
        if (base.length != pixels.length) {
            base = new byte[pixels.length];
        }
        System.arraycopy(pixels, 0, base, 0, pixels.length);
        startX = x;
        startY = y;
        lastX = x;
        lastY = y;
        recent = 0;

        if (tool.freehand()) {
            // The press itself paints, so SHADE steps on the initial click and continues along the path.
            tools.beginShade();
            plot(x, y);
        } else {
            // The press draws a one-cell shape with start and end equal.
            shape(x, y, false);
        }
    }

    void moveTo(int x, int y, boolean shift) {
        if (!tool.freehand()) {
            shape(x, y, shift);
            return;
        }
        // Line walk from (0,0) to (3,1): dx 3, dy -1, err 2; cells (0,0), (1,0), (2,1), (3,1).
        int dx = Math.abs(x - lastX);
        int dy = -Math.abs(y - lastY);
        int sx = lastX < x ? 1 : -1;
        int sy = lastY < y ? 1 : -1;
        int err = dx + dy;
        int px = lastX;
        int py = lastY;

        while (true) {
            // The first cell is the previous end, already plotted, which plot skips as a repeat.
            plot(px, py);
            if (px == x && py == y) {
                break;
            }
            int e2 = 2 * err;
            if (e2 >= dy) {
                err += dy;
                px += sx;
            }
            if (e2 <= dx) {
                err += dx;
                py += sy;
            }
        }
        lastX = x;
        lastY = y;
    }

    private void plot(int x, int y) {
        // Repeats of the last cell are skipped so SHADE and DITHER do not apply twice.
        if (recent > 0 && recentX[recent - 1] == x && recentY[recent - 1] == y) {
            return;
        }
        switch (tool) {
            case SHADE -> tools.shade(x, y, dir);
            case DITHER -> tools.stamp(x, y, index, true);
            default -> tools.stamp(x, y, index, false);
        }
        // When full, the window slides left to make room for the new cell.
        if (recent == 3) {
            recentX[0] = recentX[1];
            recentY[0] = recentY[1];
            recentX[1] = recentX[2];
            recentY[1] = recentY[2];
            recent = 2;
        }
        recentX[recent] = x;
        recentY[recent] = y;
        recent++;
        if (perfect && recent == 3) {
            unCorner();
        }
    }

    /** Remove the corner pixel of an L-shaped step so diagonal strokes stay one pixel thin. */
    private void unCorner() {
        int ax = recentX[0];
        int ay = recentY[0];
        int bx = recentX[1];
        int by = recentY[1];
        int cx = recentX[2];
        int cy = recentY[2];
        // For a (0,0), b (1,0), c (1,1), a and c are diagonal and b shares a row with a and a
        // column with c, so b is removed.
        boolean diagonal = Math.abs(ax - cx) == 1 && Math.abs(ay - cy) == 1;
        boolean corner = (bx == ax || by == ay) && (bx == cx || by == cy);
        if (diagonal && corner) {
            // The corner returns to its pre-stroke value from base, not to transparent.
            tools.restore(bx, by, base);
            recentX[1] = cx;
            recentY[1] = cy;
            recent = 2;
        }
    }

    private void shape(int x, int y, boolean shift) {
        // Restoring base each move erases the previous preview.
        canvas.copyFrom(base);
        int ex = x;
        int ey = y;
        // Line with shift from (0,0): cursor (10,3) snaps to (10,0), (4,3) snaps to the diagonal
        // end (4,4).
        if (shift && tool == TvPixelTool.LINE) {
            int dx = x - startX;
            int dy = y - startY;
            if (Math.abs(dx) > 2 * Math.abs(dy)) {
                ey = startY;
            } else if (Math.abs(dy) > 2 * Math.abs(dx)) {
                ex = startX;
            } else {
                int m = Math.max(Math.abs(dx), Math.abs(dy));
                ex = startX + Integer.signum(dx) * m;
                ey = startY + Integer.signum(dy) * m;
            }
        } else if (shift) {
            int dx = x - startX;
            int dy = y - startY;
            int m = Math.max(Math.abs(dx), Math.abs(dy));
            ex = startX + (dx < 0 ? -m : m);
            ey = startY + (dy < 0 ? -m : m);
        }
        switch (tool) {
            case LINE -> tools.line(startX, startY, ex, ey, index);
            case RECT -> tools.rect(startX, startY, ex, ey, index, filled);
            // Any non-freehand tool other than LINE and RECT draws an ellipse.
            default -> tools.ellipse(startX, startY, ex, ey, index, filled);
        }
    }
}
