package io.github.sylelor.wirelessautomate.client.tv.editor;

/**
 * The kit's image sizing — the single place that decides how big a dropped
 * image's box is. A zoom of 0 means a proportional fit of the area; 1+ means
 * a fixed whole-pixel zoom, so the box is exactly {@code image×zoom}.
 */
final class TvImageFit {
    /** The drop-sizing ceiling. */
    static final int DROP_MAX_SCALE = 2;

    private TvImageFit() {}

    /** Drop sizing: the largest whole-pixel zoom that fits the area, capped at
     *  {@link #DROP_MAX_SCALE}; 0 when the image is larger than the area. */
    static int scale(int imageW, int imageH, int areaW, int areaH) {
        // Integer division floors the result. For example, a 64×32 image in a 200×100 area fits 3×
        // but is capped to 2. An image larger than the area in either dimension gives 0.
        int fit = Math.min(areaW / imageW, areaH / imageH);
        return Math.min(DROP_MAX_SCALE, fit);
    }

    /** Where a drop's box sits: the exact zoomed size when {@code scale > 0},
     *  else the largest proportional fit of the area; centered on the drop point,
     *  pulled back inside the area. Returns {@code [x, y, w, h]}. */
    static int[] box(int imageW, int imageH, int scale, int areaW, int areaH, int cx, int cy) {
        int w;
        int h;
        if (scale > 0) {
            w = imageW * scale;
            h = imageH * scale;
        } else {
            // Proportional fit. For example, a 300×200 image in a 100×50 area gives w=min(100,
            // 75)=75 and h=min(50, 66)=50. The max(1) keeps an extreme aspect from collapsing to
            // zero.
            w = Math.max(1, Math.min(areaW, areaH * imageW / imageH));
            h = Math.max(1, Math.min(areaH, areaW * imageH / imageW));
        }
        // A fixed zoom can still exceed the area, for example a scale kept from a larger piece, so
        // the box is clipped to it.
        w = Math.min(w, areaW);
        h = Math.min(h, areaH);
        // The box is centered on the drop point, then clamped into [0, area - size].
        int x = Math.max(0, Math.min(areaW - w, cx - w / 2));
        int y = Math.max(0, Math.min(areaH - h, cy - h / 2));
        return new int[] {x, y, w, h};
    }
}
