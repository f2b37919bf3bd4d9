package io.github.sylelor.wirelessautomate.client.tv.pixel;

/**
 * Rectangular picture mark. Its pixels can be lifted into a floating piece that is moved and
 * transformed until it is committed back to the canvas.
 */
public final class TvPixelSelection {
    /**
     * Pixels are palette indices in row-major order, width * height long.
     */
    public record Clip(int width, int height, byte[] pixels) {
    }

    private int x;
    private int y;
    private int w;
    private int h;
    /**
     * Row-major w * h indices. It only matches the current mark once it has been lifted or pasted.
     */
    private byte[] piece = new byte[0];
    private boolean floating;
    private int version;

    public boolean active() {
        return w > 0;
    }

    public boolean floating() {
        return floating;
    }

    public int x() {
        return x;
    }

    public int y() {
        return y;
    }

    public int width() {
        return w;
    }

    public int height() {
        return h;
    }

    public int version() {
        return version;
    }

    /**
     * Only meaningful while floating. The caller keeps px < width() and py < height().
     */
    public int pieceAt(int px, int py) {
        return piece[py * w + px];
    }

    public boolean contains(int px, int py) {
        return active() && px >= x && py >= y && px < x + w && py < y + h;
    }

    /** Clip the mark to the canvas; a mark with nothing left inside the canvas deselects. */
    public void select(TvPixelCanvas canvas, int left, int top, int width, int height) {
        int x0 = Math.max(0, left);
        int y0 = Math.max(0, top);
        int x1 = Math.min(canvas.width(), left + width);
        int y1 = Math.min(canvas.height(), top + height);
        // Selecting never stamps a floating piece: it simply stops floating. Callers commit first
        // if the piece should be kept.
        floating = false;
        if (x1 <= x0 || y1 <= y0) {
            w = 0;
            h = 0;
        } else {
            x = x0;
            y = y0;
            w = x1 - x0;
            h = y1 - y0;
        }
        // version changes on every visible change, even when the mark ends up empty.
        version++;
    }

    public void clear() {
        if (active()) {
            w = 0;
            h = 0;
            floating = false;
            version++;
        }
    }

    /** Detach the marked piece and leave its hole; the caller owns the history snapshot around it. */
    public void lift(TvPixelCanvas canvas) {
        if (floating || !active()) {
            return;
        }
        piece = new byte[w * h];
        for (int py = 0; py < h; py++) {
            for (int px = 0; px < w; px++) {
                piece[py * w + px] = (byte) canvas.get(x + px, y + py);
                // The lifted area is left as index zero.
                canvas.set(x + px, y + py, 0);
            }
        }
        floating = true;
        version++;
    }

    /** Stamp the floating piece back onto the canvas, skipping transparent pixels, and keep it marked. */
    public void commit(TvPixelCanvas canvas) {
        if (!floating) {
            return;
        }
        for (int py = 0; py < h; py++) {
            for (int px = 0; px < w; px++) {
                int index = piece[py * w + px];
                // A moved piece may hang off the canvas. Its off-canvas pixels and its zero pixels
                // are dropped, so what lies underneath shows through.
                if (index != 0 && canvas.inside(x + px, y + py)) {
                    canvas.set(x + px, y + py, index);
                }
            }
        }
        // This re-clips the mark to the canvas and ends floating. A piece moved wholly off the
        // canvas ends deselected.
        select(canvas, x, y, w, h);
    }

    public void moveTo(int left, int top) {
        // Only a floating piece moves. A plain mark has to be lifted first.
        if (floating && (left != x || top != y)) {
            x = left;
            y = top;
            version++;
        }
    }

    /** Copy the floating piece or the marked canvas pixels; null without a mark. */
    public Clip grab(TvPixelCanvas canvas) {
        if (!active()) {
            return null;
        }
        if (floating) {
            // The piece is cloned so later transforms don't change a grabbed clip.
            return new Clip(w, h, piece.clone());
        }
        byte[] out = new byte[w * h];
        for (int py = 0; py < h; py++) {
            for (int px = 0; px < w; px++) {
                out[py * w + px] = (byte) canvas.get(x + px, y + py);
            }
        }
        return new Clip(w, h, out);
    }

    /** Empty the marked area of the canvas. */
    public void erase(TvPixelCanvas canvas) {
        // A floating piece has already left its hole, so there is nothing here to erase.
        if (!active() || floating) {
            return;
        }
        for (int py = y; py < y + h; py++) {
            for (int px = x; px < x + w; px++) {
                canvas.set(px, py, 0);
            }
        }
    }

    /** Live paste: keyboard nudges and later transforms move this piece until it is committed. */
    public void paste(Clip clip, int left, int top) {
        x = left;
        y = top;
        w = clip.width();
        h = clip.height();
        // The piece is cloned so the same clip can be pasted again unchanged.
        piece = clip.pixels().clone();
        floating = true;
        version++;
    }

    public void transform(TvPixelTransform kind) {
        if (!floating) {
            return;
        }
        piece = kind.apply(piece, w, h);
        // Only ROTATE swaps the dimensions. The other transforms keep w and h.
        if (kind == TvPixelTransform.ROTATE) {
            int old = w;
            w = h;
            h = old;
        }
        version++;
    }
}
