package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.tv.pixel.TvPixelCanvas;

import net.minecraft.client.gui.GuiGraphics;

/**
 * The preview row: one, two and three tiles side by side, and, when the row
 * cannot hold all three, a stacked or shrunk 3x tile instead. Drawing and
 * hit-testing share this layout, so a click inside a tile lands on the
 * texel the preview shows under the pointer.
 */
final class TvPixelPreview {

    private static final int GAP = 4;
    /** Smallest width or height the 3x tile is given before the row is split. */
    private static final int MIN_TILE = 16;
    /** Checker square size behind the tiles. */
    private static final int CHECKER = 4;

    private final TvPixelTexture texture;

    /** Draw scale of each slot; shared by drawing and hit-testing. */
    private final float[] scales = {1, 2, 1};
    /**
     * Copies of the image across each slot; slot 2 shows a 3x3 mosaic.
     */
    private static final int[] TILES = {1, 1, 3};

    /** How the preview row is degrading, for the caption. */
    private static final String LABEL_ALL = "pixel.preview";
    private static final String LABEL_NO_DOUBLE = "pixel.preview.no_double";
    private static final String LABEL_TILED = "pixel.preview.tiled";
    private final TvRect[] slots = new TvRect[3];
    private TvRect area = TvRect.NONE;
    private int builtW = -1;
    private int builtH = -1;
    private String labelKey = LABEL_ALL;

    TvPixelPreview(TvPixelTexture texture) {
        this.texture = texture;
    }

    /** The band the row may use; the slots themselves are (re)placed on the next paint. */
    void layout(TvRect area) {
        this.area = area;
        // Forces place() on the next paint even when the canvas size has not changed.
        builtW = -1;
    }

    private void place(int aw, int ah) {
        builtW = aw;
        builtH = ah;
        int x = area.x(), y = area.y();
        slots[0] = new TvRect(x, y, Math.min(aw, area.w()), Math.min(ah, area.h()));
        int x2 = slots[0].right() + GAP;
        // Clamped at 0 because x2 can fall past the area's right edge.
        slots[1] = new TvRect(x2, y, Math.max(0, Math.min(2 * aw, area.right() - x2)), Math.min(2 * ah, area.h()));
        int x3 = slots[1].right() + GAP;
        scales[1] = 2f;
        scales[2] = 1f;
        if (area.right() - x3 >= MIN_TILE) {
            slots[2] = new TvRect(x3, y, Math.min(3 * aw, area.right() - x3), Math.min(3 * ah, area.h()));
        } else {
            // No room beside the doublings: stack the 3x tile under them.
            int y3 = y + Math.max(slots[0].h(), slots[1].h()) + GAP;
            int h3 = Math.min(3 * ah, area.bottom() - y3);
            // A negative or too-small remaining height hides the 3x tile.
            slots[2] = h3 >= MIN_TILE ? new TvRect(x, y3, Math.min(3 * aw, area.w()), h3) : TvRect.NONE;
        }
        // Any clipping of the 3x tile gives up the doubling rather than showing a cropped mosaic.
        if (slots[2].w() < 3 * aw || slots[2].h() < 3 * ah)
            split(aw, ah);
        // After a split, slot 1 is always NONE, so the caption is either no_double or tiled.
        labelKey = visible(slots[0]) ? visible(slots[1]) ? LABEL_ALL : LABEL_NO_DOUBLE : LABEL_TILED;
    }

    private static boolean visible(TvRect r) {
        return r.w() > 0 && r.h() > 0;
    }

    /**
     * Too little room for all three at full size: the doubling goes, the 1x
     * tile keeps half the row when it fits, and the 3x tile is scaled down to
     * fit whatever is left.
     */
    private void split(int aw, int ah) {
        int half = (area.w() - GAP) / 2;
        slots[1] = TvRect.NONE;
        if (aw <= half && ah <= area.h()) {
            slots[0] = new TvRect(area.x(), area.y(), aw, ah);
            mosaic(area.x() + half + GAP, half, aw, ah);
        } else {
            slots[0] = TvRect.NONE;
            mosaic(area.x(), area.w(), aw, ah);
        }
    }

    private void mosaic(int x, int w, int aw, int ah) {
        // Capped at 1, so the mosaic only ever shrinks. Example: w 60, aw = ah = 40, area height
        // 200 gives min(1, 0.5, 1.67) = 0.5, a 60x60 tile.
        float scale = Math.min(1f, Math.min(w / (3f * aw), area.h() / (3f * ah)));
        scales[2] = scale;
        slots[2] = new TvRect(x, area.y(), Math.max(0, (int) (3 * aw * scale)),
                Math.max(0, (int) (3 * ah * scale)));
    }

    /**
     * The caption key for how the row is fitted, re-placing the row first
     * when the canvas size has changed since the last placement.
     */
    String labelKey(TvPixelCanvas canvas) {
        if (canvas.width() != builtW || canvas.height() != builtH)
            place(canvas.width(), canvas.height());
        return labelKey;
    }

    /** Paints the three tiles, each clipped to the space the row could spare. */
    void render(GuiGraphics g, TvPixelCanvas canvas, int frame) {
        int aw = canvas.width(), ah = canvas.height();
        // Rebuilt when the canvas no longer has the size the row was dealt for.
        if (aw != builtW || ah != builtH)
            place(aw, ah);
        for (int i = 0; i < slots.length; i++) {
            TvRect r = slots[i];
            if (r.w() <= 0 || r.h() <= 0)
                continue;
            GuiPaint.outline(g, r.x() - 1, r.y() - 1, r.w() + 2, r.h() + 2, GuiPaint.BUTTON_BORDER);
            texture.drawChecker(g, r.x(), r.y(), r.right(), r.bottom(), r.x(), r.y(), CHECKER);
            // The whole scaled image, centred on the slot; the UVs crop the
            // part that falls outside it.
            float fullW = aw * scales[i] * TILES[i], fullH = ah * scales[i] * TILES[i];
            // UV origin in image widths: half the overhang of the full scaled image past the slot.
            // Example: aw 16, scale 2, one tile, slot 20 wide gives fullW 32, u0 (32-20)/2/32 =
            // 0.1875 and u1 0.8125.
            float u0 = (fullW - r.w()) / 2f / (aw * scales[i]);
            float v0 = (fullH - r.h()) / 2f / (ah * scales[i]);
            texture.drawFrame(g, canvas, frame, 1f, r.x(), r.y(), r.right(), r.bottom(),
                    u0, v0, u0 + (float) r.w() / (aw * scales[i]), v0 + (float) r.h() / (ah * scales[i]));
        }
    }

    /**
     * The canvas cell shown under the cursor, or null off the preview. Uses
     * the same centring as {@link #render} and wraps for the tiled slot.
     */
    int[] cellAt(double mouseX, double mouseY, TvPixelCanvas canvas) {
        int aw = canvas.width(), ah = canvas.height();
        for (int i = 0; i < slots.length; i++) {
            TvRect r = slots[i];
            // Slots stay null until the first place(), and cellAt does not place them.
            if (r == null || r.w() <= 0 || !r.contains(mouseX, mouseY))
                continue;
            double fullW = aw * scales[i] * TILES[i], fullH = ah * scales[i] * TILES[i];
            // Undoes the centring and scale from render, so a click maps to the texel drawn under
            // it. floorMod folds the 3x mosaic's copies back into 0..aw-1, and floor before the
            // cast keeps negatives rounding down.
            double px = ((fullW - r.w()) / 2.0 + mouseX - r.x()) / scales[i];
            double py = ((fullH - r.h()) / 2.0 + mouseY - r.y()) / scales[i];
            return new int[]{Math.floorMod((int) Math.floor(px), aw), Math.floorMod((int) Math.floor(py), ah)};
        }
        return null;
    }

    /** Centre of one preview slot. */
    int[] center(int which) {
        // Null before the first placement, so the empty rect's centre is used.
        return slots[which] == null ? TvRect.NONE.center() : slots[which].center();
    }
}
