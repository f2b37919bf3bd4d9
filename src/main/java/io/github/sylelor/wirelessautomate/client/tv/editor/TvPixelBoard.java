/*
 * Draws the pixel canvas inside a screen rectangle and turns mouse input into pan and zoom on the
 * session's shared view. layout stores the box and refits only when the box changes. render refits
 * when the canvas size has changed, clips the canvas area to the box interior, and draws the
 * checker, the optional onion frame and the art with matching texture coordinates. It then draws
 * the grid, mirror guides, selection outline and brush cursor under a scissor. Panning needs
 * beginPan, then dragPan calls, then endPan. Cell lookups subtract the box origin before asking
 * the view.
 */
package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.tv.pixel.TvPixelBrush;
import io.github.sylelor.wirelessautomate.client.tv.pixel.TvPixelCanvas;
import io.github.sylelor.wirelessautomate.client.tv.pixel.TvPixelSelection;
import io.github.sylelor.wirelessautomate.client.tv.pixel.TvPixelSession;
import io.github.sylelor.wirelessautomate.client.tv.pixel.TvPixelView;

import net.minecraft.client.gui.GuiGraphics;

/**
 * The drawing area: the canvas texture over a checker, the pixel grid, mirror guides, selection
 * ants, onion frame and the brush-footprint cursor, plus the pan and zoom input.
 */
final class TvPixelBoard {

    /**
     * Grid lines are drawn only when each cell is at least this many screen pixels wide.
     */
    private static final int GRID_FROM = 6;
    private static final int CHECKER = 6;
    /**
     * Dash length in pixels; the pattern period is twice this, so 4 on and 4 off.
     */
    private static final int DASH = 4;
    private static final int GRID = 0x2E000000;
    private static final int CURSOR = 0x66FFFFFF;
    private static final int CURSOR_EDGE = 0x99000000;
    private static final float ONION_ALPHA = 0.35f;

    private final TvPixelSession session;
    private final TvPixelTexture texture;
    private TvRect box = TvRect.NONE;
    /**
     * Canvas size at the last fit; render compares the current size against it and refits after a
     * resize.
     */
    private int fittedW;
    private int fittedH;
    private boolean panning;
    /**
     * Mouse position and view pan captured by beginPan; dragPan adds the total mouse offset to
     * these origins, so rounding does not build up across drags.
     */
    private double panFromMouseX;
    private double panFromMouseY;
    private int panFromX;
    private int panFromY;

    TvPixelBoard(TvPixelSession session, TvPixelTexture texture) {
        this.session = session;
        this.texture = texture;
    }

    /**
     * Refits only when the rectangle differs, so a relayout with the same box keeps the user's
     * zoom and pan.
     */
    void layout(TvRect box) {
        boolean changed = !box.equals(this.box);
        this.box = box;
        if (changed) {
            fit();
        }
    }

    TvRect box() {
        return box;
    }

    /** Fits the whole canvas in the box. */
    void fit() {
        TvPixelCanvas canvas = session.canvas();
        fittedW = canvas.width();
        fittedH = canvas.height();
        session.view().fit(box.w(), box.h(), canvas.width(), canvas.height());
    }

    private TvPixelView view() {
        return session.view();
    }

    /**
     * The view works in box-local coordinates, so the box origin is subtracted first.
     */
    int cellX(double mouseX) {
        return view().cellX(mouseX - box.x());
    }

    int cellY(double mouseY) {
        return view().cellY(mouseY - box.y());
    }

    /** Screen center of a canvas cell. */
    int[] cellCenter(int x, int y) {
        // Example: box.x 10, panX 5, zoom 8, cell x 3 gives 10 + 5 + 24 + 4 = 43.
        int zoom = view().zoom();
        return new int[] {box.x() + view().panX() + x * zoom + zoom / 2,
                box.y() + view().panY() + y * zoom + zoom / 2};
    }

    boolean panning() {
        return panning;
    }

    void render(GuiGraphics g, int mouseX, int mouseY) {
        TvPixelCanvas canvas = session.canvas();
        // A resized canvas would otherwise keep the old fit and could sit off-screen.
        if (canvas.width() != fittedW || canvas.height() != fittedH) {
            fit();
        }
        GuiPaint.inset(g, box.x(), box.y(), box.w(), box.h());
        texture.sync(canvas, session.selection());

        int zoom = view().zoom();
        int ax = box.x() + view().panX();
        int ay = box.y() + view().panY();
        int aw = canvas.width() * zoom;
        int ah = canvas.height() * zoom;
        // The drawn area is the canvas rectangle clipped to the box minus its 1-pixel border; if
        // nothing overlaps, x0 >= x1 or y0 >= y1 and the images are skipped.
        int x0 = Math.max(ax, box.x() + 1);
        int y0 = Math.max(ay, box.y() + 1);
        int x1 = Math.min(ax + aw, box.right() - 1);
        int y1 = Math.min(ay + ah, box.bottom() - 1);
        if (x0 < x1 && y0 < y1) {
            texture.drawChecker(g, x0, y0, x1, y1, ax, ay, CHECKER);
            // Texture coordinates are the visible fraction of the canvas: with ax 0, aw 160 and x0
            // 40, u0 is 0.25, so only the visible part of the texture is stretched over the
            // clipped area.
            float u0 = (x0 - ax) / (float) aw;
            float v0 = (y0 - ay) / (float) ah;
            float u1 = (x1 - ax) / (float) aw;
            float v1 = (y1 - ay) / (float) ah;
            // A negative index means no onion frame; it is drawn before the art so the art lies
            // over it.
            int onion = session.frames().onionFrame();
            if (onion >= 0) {
                texture.drawFrame(g, canvas, onion, ONION_ALPHA, x0, y0, x1, y1, u0, v0, u1, v1);
            }
            texture.drawArt(g, x0, y0, x1, y1, u0, v0, u1, v1);
        }

        // Everything after this is clipped to the box interior, so guides, outlines and the cursor
        // can run past the canvas edge safely.
        g.enableScissor(box.x() + 1, box.y() + 1, box.right() - 1, box.bottom() - 1);
        if (session.grid() && zoom >= GRID_FROM && x0 < x1 && y0 < y1) {
            grid(g, canvas, ax, ay, zoom, x0, y0, x1, y1);
        }
        int mirror = GuiPaint.alpha(GuiPaint.ACCENT, 0xD9);
        if (session.mirrorH()) {
            // Each mirror guide is a 2-pixel line through the canvas middle in screen space.
            int mid = ax + aw / 2;
            g.fill(mid - 1, ay, mid + 1, ay + ah, mirror);
        }
        if (session.mirrorV()) {
            int mid = ay + ah / 2;
            g.fill(ax, mid - 1, ax + aw, mid + 1, mirror);
        }
        TvPixelSelection selection = session.selection();
        if (selection.active()) {
            dashed(g, ax + selection.x() * zoom, ay + selection.y() * zoom,
                    selection.width() * zoom, selection.height() * zoom);
        }
        // The cursor is shown only while hovering, not panning, using a brush tool and not
        // mid-drag in the session.
        if (box.contains(mouseX, mouseY) && !panning && session.tool().brushed()
                && !session.dragging()) {
            cursor(g, cellX(mouseX), cellY(mouseY), ax, ay, zoom);
        }
        g.disableScissor();
    }

    private void grid(GuiGraphics g, TvPixelCanvas canvas, int ax, int ay, int zoom,
                      int x0, int y0, int x1, int y1) {
        int strong = GuiPaint.alpha(GuiPaint.ACCENT, 0x73);
        // Lines start at the first visible cell; every eighth line is drawn stronger.
        for (int x = Math.max(1, (x0 - ax) / zoom); x < canvas.width(); x++) {
            int px = ax + x * zoom;
            // Stops once a line would lie past the visible right edge, even though later columns
            // exist.
            if (px >= x1) {
                break;
            }
            // Canvas columns 8, 16, 24 and so on get the stronger accent line.
            g.fill(px, y0, px + 1, y1, x % 8 == 0 ? strong : GRID);
        }
        for (int y = Math.max(1, (y0 - ay) / zoom); y < canvas.height(); y++) {
            int py = ay + y * zoom;
            if (py >= y1) {
                break;
            }
            g.fill(x0, py, x1, py + 1, y % 8 == 0 ? strong : GRID);
        }
    }

    /**
     * A white outline first, then accent dashes over it, giving the marching-ants look.
     */
    private void dashed(GuiGraphics g, int x, int y, int w, int h) {
        GuiPaint.outline(g, x, y, w, h, 0xFFFFFFFF);
        // Each edge is dashed only across its part inside the box, starting on the dash period.
        int from = Math.max(x, box.x());
        int to = Math.min(x + w, box.right());
        // The start is pulled back into phase with x: with x -20 and box.x 0, floorMod(20, 8) is
        // 4, so dashes start at -4 exactly as if drawn from x.
        for (int px = from - Math.floorMod(from - x, DASH * 2); px < to; px += DASH * 2) {
            g.fill(px, y, px + DASH, y + 1, GuiPaint.ACCENT);
            g.fill(px, y + h - 1, px + DASH, y + h, GuiPaint.ACCENT);
        }
        from = Math.max(y, box.y());
        to = Math.min(y + h, box.bottom());
        for (int py = from - Math.floorMod(from - y, DASH * 2); py < to; py += DASH * 2) {
            g.fill(x, py, x + 1, py + DASH, GuiPaint.ACCENT);
            g.fill(x + w - 1, py, x + w, py + DASH, GuiPaint.ACCENT);
        }
    }

    /**
     * The brush footprint plus each mirror image. Cells are merged into runs per row, then the
     * brush's square is outlined.
     */
    private void cursor(GuiGraphics g, int cx, int cy, int ax, int ay, int zoom) {
        // Offsets are flat (dx, dy) pairs, read two at a time below.
        int[] offsets = TvPixelBrush.offsets(session.brush(), session.round());
        TvPixelCanvas canvas = session.canvas();
        int w = canvas.width();
        int h = canvas.height();
        for (int i = 0; i < offsets.length;) {
            int dy = offsets[i + 1];
            int left = offsets[i];
            int right = left;
            // Consecutive pairs in the same row whose dx grows by one are merged into one run, so
            // a row is one fill instead of many.
            for (i += 2; i < offsets.length && offsets[i + 1] == dy && offsets[i] == right + 1; i += 2) {
                right = offsets[i];
            }
            int y = cy + dy;
            run(g, ax, ay, zoom, cx + left, cx + right, y);
            if (session.mirrorH()) {
                // Horizontal mirroring maps x to w - 1 - x, which swaps the run's ends: with w 16,
                // cells 2 to 4 become 11 to 13.
                run(g, ax, ay, zoom, w - 1 - (cx + right), w - 1 - (cx + left), y);
            }
            if (session.mirrorV()) {
                run(g, ax, ay, zoom, cx + left, cx + right, h - 1 - y);
            }
            // With both mirrors on, the fourth copy is the point reflection through the canvas
            // center.
            if (session.mirrorH() && session.mirrorV()) {
                run(g, ax, ay, zoom, w - 1 - (cx + right), w - 1 - (cx + left), h - 1 - y);
            }
        }
        int size = session.brush() * zoom;
        // The shift centers the square on the cell: brush 3 gives shift 1 and spans cx-1 to cx+1;
        // brush 4 also gives shift 1 and spans cx-1 to cx+2. The outline sits one pixel outside
        // the square on each side.
        int shift = (session.brush() - 1) / 2;
        GuiPaint.outline(g, ax + (cx - shift) * zoom - 1, ay + (cy - shift) * zoom - 1,
                size + 2, size + 2, CURSOR_EDGE);
    }

    /**
     * Fills cells x0 to x1 inclusive on row y.
     */
    private static void run(GuiGraphics g, int ax, int ay, int zoom, int x0, int x1, int y) {
        g.fill(ax + x0 * zoom, ay + y * zoom, ax + (x1 + 1) * zoom, ay + (y + 1) * zoom, CURSOR);
    }

    void beginPan(double mouseX, double mouseY) {
        panning = true;
        panFromMouseX = mouseX;
        panFromMouseY = mouseY;
        panFromX = view().panX();
        panFromY = view().panY();
    }

    /**
     * Returns false when no pan is active, so the caller can try painting instead.
     */
    boolean dragPan(double mouseX, double mouseY) {
        if (!panning) {
            return false;
        }
        // Example: pan started at 10 and the mouse moved 7.6 pixels right, so the pan becomes 10 +
        // 8 = 18.
        view().panTo(panFromX + (int) Math.round(mouseX - panFromMouseX),
                panFromY + (int) Math.round(mouseY - panFromMouseY));
        return true;
    }

    /**
     * Reports whether a pan was active, so the release counts as used.
     */
    boolean endPan() {
        boolean was = panning;
        panning = false;
        return was;
    }

    /** Wheel zoom at the cursor. */
    boolean scrolled(double mouseX, double mouseY, double delta) {
        // Only the sign of delta matters: each scroll event is one zoom step in or out.
        if (!box.contains(mouseX, mouseY) || delta == 0) {
            return false;
        }
        view().zoomAt(mouseX - box.x(), mouseY - box.y(), delta > 0 ? 1 : -1);
        return true;
    }

    /**
     * Zooms around the box center, given in box-local coordinates.
     */
    void zoomCenter(int dir) {
        view().zoomAt(box.w() / 2.0, box.h() / 2.0, dir);
    }

    /** The canvas cell at the top-left of the view. */
    int viewCornerX() {
        // Box-local 0 is the top-left corner of the board.
        return view().cellX(0);
    }

    int viewCornerY() {
        return view().cellY(0);
    }
}
