package io.github.sylelor.wirelessautomate.client.linker;

/**
 * Geometry of the reach box drawn around an endpoint: its bounds, its edge segments and the
 * distance to it, all in endpoint-relative block coordinates and free of Minecraft types.
 */
public final class ReachBox {
    private ReachBox() {
    }

    /**
     * The {@code [minX,minY,minZ,maxX,maxY,maxZ]} cuboid covering every block within
     * {@code radius} of ONE endpoint, clipped vertically to the given build limits. Flat
     * (minY == maxY) when the endpoint sits entirely outside the limits.
     *
     * <p>All bounds are expressed RELATIVE to the endpoint, so {@code minX}/{@code minZ} are always
     * {@code -r} and {@code maxX}/{@code maxZ} always {@code r+1}.
     */
    public static float[] bounds(int radius, int dockY, int minY, int maxY) {
        int r = Math.max(radius, 0);
        // The vertical range is clipped to the build limits. For radius 4 at dockY 62 with limits
        // -64 and 320, y runs from -4 to 5.
        int y0 = Math.max(-r, minY - dockY);
        int y1 = Math.min(r + 1, maxY - dockY);
        if (y1 < y0) {
            y1 = y0; // the endpoint is outside the build limits: collapse to a flat box
        }
        // Max bounds are r + 1 so the box encloses the whole block at +r. For example, r = 2 spans
        // -2 to 3, which is 5 blocks.
        return new float[]{-r, y0, -r, r + 1, y1, r + 1};
    }

    /**
     * The 12 edges of {@code box} as a flat {@code [x1,y1,z1, x2,y2,z2, ...]} segment list —
     * 72 floats, grouped by the axis the edge runs along (X, then Y, then Z), each a pair
     * of 3-float corners.
     */
    public static float[] edges(float[] box) {
        float[] out = new float[72];
        int n = 0;
        for (int axis = 0; axis < 3; axis++) { // 0=X, 1=Y, 2=Z
            // the two other axes
            int a = (axis + 1) % 3;
            int b = (axis + 2) % 3;
            for (int k = 0; k < 4; k++) { // the 4 edges running along `axis`
                float[] p = new float[3];
                // Bits 0 and 1 of k choose min or max on the two other axes, so k = 0..3 visits
                // all four edge positions.
                p[a] = (k & 1) == 0 ? box[a] : box[a + 3];
                p[b] = (k & 2) == 0 ? box[b] : box[b + 3];
                for (int end = 0; end < 2; end++) { // the segment spans the two end faces of `axis`
                    p[axis] = (end == 0) ? box[axis] : box[axis + 3];
                    out[n++] = p[0];
                    out[n++] = p[1];
                    out[n++] = p[2];
                }
            }
        }
        return out;
    }

    /** Squared distance from a point (endpoint-relative coords) to {@code box}; 0 if inside. */
    public static double distanceSqr(float[] box, double x, double y, double z) {
        // Each axis adds only the gap outside its own slab, so a point inside the box gives 0.
        double dx = Math.max(Math.max(box[0] - x, x - box[3]), 0.0);
        double dy = Math.max(Math.max(box[1] - y, y - box[4]), 0.0);
        double dz = Math.max(Math.max(box[2] - z, z - box[5]), 0.0);
        return dx * dx + dy * dy + dz * dz;
    }
}
