package io.github.sylelor.wirelessautomate.client.guide;

import java.util.Locale;

/** Geometry and colour helpers of the scene notes: colour parsing, the projected box and segment hit tests. */
final class SceneHit {

    /** Colour of a note that gives none or an unreadable one: opaque amber. */
    static final int DEFAULT_COLOR = 0xFFFFB020;

    /**
     * The 12 edges of a cube as 24 corner indices taken in pairs; corner c has bit 0 set on the far
     * x side, bit 1 on the far y side and bit 2 on the far z side.
     */
    static final int[] EDGES = {
            0, 1, 2, 3, 4, 5, 6, 7, // along x
            0, 2, 1, 3, 4, 6, 5, 7, // along y
            0, 4, 1, 5, 2, 6, 3, 7, // along z
    };

    /** The four corners of each face, in order around it. */
    private static final int[][] FACES = {
            {0, 2, 6, 4}, {1, 3, 7, 5}, // x near, far
            {0, 1, 5, 4}, {2, 3, 7, 6}, // y near, far
            {0, 1, 3, 2}, {4, 5, 7, 6}, // z near, far
    };

    private SceneHit() {
    }

    /**
     * "#rgb", "#rrggbb" or "#aarrggbb" (the # is optional) to ARGB; six digits are opaque. Anything
     * else gives {@link #DEFAULT_COLOR}.
     */
    static int color(String s) {
        String t = s == null ? "" : s.strip().toLowerCase(Locale.ROOT);
        if (t.startsWith("#")) t = t.substring(1);
        if (t.length() == 3) {
            t = "" + t.charAt(0) + t.charAt(0) + t.charAt(1) + t.charAt(1) + t.charAt(2) + t.charAt(2);
        }
        if (t.length() != 6 && t.length() != 8) return DEFAULT_COLOR;
        try {
            long v = Long.parseLong(t, 16);
            return t.length() == 6 ? (int) (0xFF000000L | v) : (int) v;
        } catch (NumberFormatException e) {
            return DEFAULT_COLOR;
        }
    }

    /** Halfway to white, alpha kept: the hovered look of a note. */
    static int lighter(int argb) {
        int r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        r += (255 - r) / 2;
        g += (255 - g) / 2;
        b += (255 - b) / 2;
        return (argb & 0xFF000000) | r << 16 | g << 8 | b;
    }

    /**
     * Whether (x, y) lies inside the outline of a projected box: {@code pts[off + c * 2]} and
     * {@code pts[off + c * 2 + 1]} are the screen x and y of corner c. The outline of a convex solid
     * is covered by its faces, so the point is inside when it is inside any face.
     */
    static boolean inBox(float[] pts, int off, double x, double y) {
        for (int[] f : FACES) {
            if (inQuad(pts, off, f, x, y)) return true;
        }
        return false;
    }

    /** Inside a convex quad (either winding), edges included. */
    private static boolean inQuad(float[] pts, int off, int[] f, double x, double y) {
        int sign = 0;
        for (int i = 0; i < 4; i++) {
            int a = off + f[i] * 2, b = off + f[(i + 1) % 4] * 2;
            double cross = (pts[b] - pts[a]) * (y - pts[a + 1]) - (pts[b + 1] - pts[a + 1]) * (x - pts[a]);
            int s = cross > 1e-9 ? 1 : cross < -1e-9 ? -1 : 0;
            if (s == 0) continue;
            if (sign == 0) sign = s;
            else if (s != sign) return false;
        }
        // A face seen edge-on has no area: it holds nothing.
        return sign != 0;
    }

    /** Distance from (px, py) to the segment from (ax, ay) to (bx, by). */
    static double segment(double px, double py, float ax, float ay, float bx, float by) {
        double dx = bx - ax, dy = by - ay;
        double len2 = dx * dx + dy * dy;
        double t = len2 < 1e-12 ? 0 : Math.clamp(((px - ax) * dx + (py - ay) * dy) / len2, 0, 1);
        double cx = ax + t * dx - px, cy = ay + t * dy - py;
        return Math.sqrt(cx * cx + cy * cy);
    }
}
