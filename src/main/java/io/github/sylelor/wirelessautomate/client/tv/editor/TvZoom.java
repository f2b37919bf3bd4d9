package io.github.sylelor.wirelessautomate.client.tv.editor;

/**
 * The viewport's zoom, and where the view sits under it.
 *
 * <p>Every zoom step is an integer factor. A view larger than its area can be panned up to
 * the area's edges; a smaller one is centred.
 */
final class TvZoom {
    private TvZoom() {
    }

    // The zoom factors; a zoom level is an index into this.
    static final int[] STEPS = {1, 2, 3, 4, 6, 8};

    // The level one step in the direction {@code dir}, held at the ladder's ends.
    static int step(int level, int dir) {
        // For example, level 5 with dir +1 stays 5, and level 0 with dir -1 stays 0.
        return Math.max(0, Math.min(STEPS.length - 1, level + dir));
    }

    // Moves the origin so the point under the anchor stays under it at the new factor.
    static int anchored(int anchor, int oldOrigin, float oldScale, float newScale) {
        // For example, anchor 100, origin 40, scale 2 to 4: 100 - 60 * 4 / 2 = -20. The anchored
        // image point stays 30, since (100 - 40) / 2 = (100 + 20) / 4.
        return Math.round(anchor - (anchor - oldOrigin) * newScale / oldScale);
    }

    // The viewport origin, clamped so no gap opens: a view larger than the area may scroll
    // to the area's edge and no further — a view smaller than it is centred.
    static int clamp(int origin, int image, int areaStart, int areaSize) {
        if (image <= areaSize) {
            return areaStart + (areaSize - image) / 2;
        }
        // For example, area 0..100 with a 300-wide image gives an origin kept within -200..0.
        return Math.max(areaStart + areaSize - image, Math.min(areaStart, origin));
    }
}
