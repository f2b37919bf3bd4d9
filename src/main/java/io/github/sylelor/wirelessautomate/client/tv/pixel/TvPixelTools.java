/*
 * Applies drawing operations to a TvPixelCanvas, and every write first passes the canvas-bounds
 * and optional mask check in paintable. The mirror flags, brush and mask are shared settings that
 * every operation reads. They reflect each target pixel across the canvas centre and widen line
 * and outline shapes to the brush footprint. Flood fill reuses one index stack across calls.
 * Shading keeps a per-pixel pass marker, so beginShade must run before a series of shade calls: it
 * sizes the marker array and starts the pass.
 */
package io.github.sylelor.wirelessautomate.client.tv.pixel;

import java.util.Arrays;

/**
 * Ferramentas de desenho sobre um {@link TvPixelCanvas}: espelhamento,
 * tamanho do pincel, máscara e as formas (linha, retângulo, elipse, balde
 * e sombreamento).
 */
public final class TvPixelTools {
    private final TvPixelCanvas canvas;
    private boolean mirrorH, mirrorV;
    private int brushSize = 1;
    private boolean round;
    /**
     * A mask width of zero or less turns the mask off, and any pixel inside the canvas is then
     * paintable.
     */
    private int maskX, maskY, maskW, maskH;

    /* pilha do flood fill, reutilizada entre preenchimentos            */
    private int[] stack = new int[0];
    /* marca por pixel da passada de sombreamento atual                 */
    private int[] seen = new int[0];
    /**
     * Each pass raises this value, so older marks no longer match and the array never needs
     * clearing between passes.
     */
    private int seenMark;

    public TvPixelTools(TvPixelCanvas canvas) { this.canvas = canvas; }

    public void mirrors(boolean horizontal, boolean vertical) { mirrorH = horizontal; mirrorV = vertical; }

    public void brush(int size, boolean round) { brushSize = size; this.round = round; }

    public void mask(int x, int y, int w, int h) { maskX = x; maskY = y; maskW = w; maskH = h; }

    /**
     * The mask is half-open: mask(2, 2, 3, 3) accepts x and y from 2 to 4 only.
     */
    private boolean paintable(int x, int y) {
        return canvas.inside(x, y)
                && (maskW <= 0 || (x >= maskX && y >= maskY && x < maskX + maskW && y < maskY + maskH));
    }

    private void putOne(int x, int y, int index) {
        if (paintable(x, y)) canvas.set(x, y, index);
    }

    /* pixel único, espelhado */
    public void put(int x, int y, int index) {
        // The mirror of x is taken across the canvas width. With width 16, x = 3 gives mx = 12.
        // The diagonal copy is written only when both mirrors are on.
        int mx = canvas.width() - 1 - x, my = canvas.height() - 1 - y;
        putOne(x, y, index);
        if (mirrorH) putOne(mx, y, index);
        if (mirrorV) putOne(x, my, index);
        if (mirrorH && mirrorV) putOne(mx, my, index);
    }

    /**
     * Devolve o pixel e os seus espelhos ao valor de {@code base}, sem
     * respeitar a máscara.
     */
    void restore(int x, int y, byte[] base) {
        int mx = canvas.width() - 1 - x, my = canvas.height() - 1 - y;
        restoreOne(x, y, base);
        if (mirrorH) restoreOne(mx, y, base);
        if (mirrorV) restoreOne(x, my, base);
        if (mirrorH && mirrorV) restoreOne(mx, my, base);
    }

    private void restoreOne(int x, int y, byte[] base) {
        // base is read row-major with the canvas width, so it needs at least width × height
        // entries.
        if (canvas.inside(x, y)) canvas.set(x, y, base[y * canvas.width() + x]);
    }

    /** Estampa o pincel em (x,y), com espelhamento. */
    public void stamp(int x, int y, int index, boolean dither) {
        int[] offs = TvPixelBrush.offsets(brushSize, round);
        for (int i = 0; i < offs.length; i += 2) {
            int px = x + offs[i], py = y + offs[i + 1];
            // Dither skips cells whose coordinate sum is odd, giving a checkerboard: (0,0) is
            // painted and (1,0) is skipped.
            if (dither && ((px + py) & 1) != 0) continue;
            put(px, py, index);
        }
    }

    public void line(int x0, int y0, int x1, int y1, int index) {
        // Bresenham with dy kept negative so one error term covers both axes. From (0,0) to (2,1):
        // dx = 2, dy = -1, err = 1, and the brush is stamped at (0,0), (1,1) and (2,1).
        int dx = Math.abs(x1 - x0), dy = -Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1, sy = y0 < y1 ? 1 : -1;
        int err = dx + dy, x = x0, y = y0;
        while (true) {
            stamp(x, y, index, false);
            if (x == x1 && y == y1) break;
            int e2 = 2 * err;
            if (e2 >= dy) { err += dy; x += sx; }
            if (e2 <= dx) { err += dx; y += sy; }
        }
    }

    public void rect(int x0, int y0, int x1, int y1, int index, boolean filled) {
        int left = Math.min(x0, x1), right = Math.max(x0, x1);
        int top = Math.min(y0, y1), bottom = Math.max(y0, y1);
        if (filled) {
            // Filled rectangles write single pixels through put, so the brush size does not widen
            // them.
            for (int y = top; y <= bottom; y++) for (int x = left; x <= right; x++) put(x, y, index);
            return;
        }
        for (int x = left; x <= right; x++) { stamp(x, top, index, false); stamp(x, bottom, index, false); }
        for (int y = top; y <= bottom; y++) { stamp(left, y, index, false); stamp(right, y, index, false); }
    }

    public void ellipse(int x0, int y0, int x1, int y1, int index, boolean filled) {
        int left = Math.min(x0, x1), right = Math.max(x0, x1);
        int top = Math.min(y0, y1), bottom = Math.max(y0, y1);
        double cx = (left + right) / 2.0, cy = (top + bottom) / 2.0;
        // The extra half pixel puts the edge pixel centres inside. For left 0 and right 4, cx = 2
        // and rx = 2.5, so x = 0 gives nx = -0.8 and is drawn. A one-pixel span still gets rx =
        // 0.5, so there is no division by zero.
        double rx = (right - left) / 2.0 + 0.5, ry = (bottom - top) / 2.0 + 0.5;
        for (int y = top; y <= bottom; y++) for (int x = left; x <= right; x++) {
            if (!inEllipse(x, y, cx, cy, rx, ry)) continue;
            if (filled) put(x, y, index);
            /* contorno = algum vizinho de 4 fora da elipse */
            else if (!inEllipse(x - 1, y, cx, cy, rx, ry) || !inEllipse(x + 1, y, cx, cy, rx, ry)
                    || !inEllipse(x, y - 1, cx, cy, rx, ry) || !inEllipse(x, y + 1, cx, cy, rx, ry))
                stamp(x, y, index, false);
        }
    }

    private static boolean inEllipse(int x, int y, double cx, double cy, double rx, double ry) {
        double nx = (x - cx) / rx, ny = (y - cy) / ry;
        return nx * nx + ny * ny <= 1.0;
    }

    /**
     * Balde. {@code global} troca todos os pixels do canvas com a cor do
     * ponto clicado, sem espelhamento. Sem {@code global}, cada semente
     * espelhada preenche sua própria região conectada com a cor que essa
     * semente tem no momento em que começa.
     */
    public void fill(int x, int y, int to, boolean global) {
        // A seed outside the canvas also cancels its mirrored seeds.
        if (!canvas.inside(x, y)) return;
        if (global) {
            int from = canvas.get(x, y);
            for (int py = 0; py < canvas.height(); py++)
                for (int px = 0; px < canvas.width(); px++)
                    if (canvas.get(px, py) == from && paintable(px, py)) canvas.set(px, py, to);
            return;
        }
        // Each mirrored flood reads its own starting colour. If an earlier flood already
        // recoloured that seed, from equals to and that flood does nothing.
        int mx = canvas.width() - 1 - x, my = canvas.height() - 1 - y;
        flood(x, y, to);
        if (mirrorH) flood(mx, y, to);
        if (mirrorV) flood(x, my, to);
        if (mirrorH && mirrorV) flood(mx, my, to);
    }

    private void flood(int x, int y, int to) {
        if (!paintable(x, y)) return;
        int from = canvas.get(x, y);
        // Without this check, recoloured pixels would still match from and be pushed again and
        // again.
        if (from == to) return;
        int w = canvas.width();
        // Every pixel is recoloured before it is pushed, so it stops matching from and is pushed
        // at most once. A stack of width × height entries is therefore enough.
        if (stack.length < w * canvas.height()) stack = new int[w * canvas.height()];
        int top = 0;
        canvas.set(x, y, to);
        stack[top++] = y * w + x;
        while (top > 0) {
            // Indices are stored as y × width + x and split back into coordinates here.
            int k = stack[--top], px = k % w, py = k / w;
            top = visit(px + 1, py, from, to, top);
            top = visit(px - 1, py, from, to, top);
            top = visit(px, py + 1, from, to, top);
            top = visit(px, py - 1, from, to, top);
        }
    }

    /**
     * Returns the new stack height, which is one higher only when the neighbour was recoloured and
     * pushed.
     */
    private int visit(int x, int y, int from, int to, int top) {
        if (paintable(x, y) && canvas.get(x, y) == from) {
            canvas.set(x, y, to);
            stack[top++] = y * canvas.width() + x;
        }
        return top;
    }

    /* ============ passada de sombreamento: 1 degrau por pixel ========= */

    /** Abre uma passada: cada pixel escurece/clareia no máximo uma vez. */
    public void beginShade() {
        int size = canvas.width() * canvas.height();
        if (seen.length < size) seen = new int[size];
        // Before the counter overflows, every mark is reset to 0 and the pass restarts at 1, so no
        // old mark can match.
        if (++seenMark == Integer.MAX_VALUE) { Arrays.fill(seen, 0); seenMark = 1; }
    }

    public void shade(int x, int y, int dir) {
        int[] offs = TvPixelBrush.offsets(brushSize, round);
        for (int i = 0; i < offs.length; i += 2) {
            int px = x + offs[i], py = y + offs[i + 1];
            // Mirrors are computed for each brush pixel, so the whole footprint is reflected.
            int mx = canvas.width() - 1 - px, my = canvas.height() - 1 - py;
            shadeOne(px, py, dir);
            if (mirrorH) shadeOne(mx, py, dir);
            if (mirrorV) shadeOne(px, my, dir);
            if (mirrorH && mirrorV) shadeOne(mx, my, dir);
        }
    }

    private void shadeOne(int x, int y, int dir) {
        if (!paintable(x, y)) return;
        int k = y * canvas.width() + x;
        // A pixel already stepped in this pass is skipped, so overlapping stamps along a drag
        // change each pixel only once.
        if (seen[k] == seenMark) return;
        seen[k] = seenMark;
        canvas.set(x, y, TvPixelRamp.step(canvas.get(x, y), dir));
    }
}
