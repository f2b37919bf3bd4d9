/*
 * Builds two fixed triangle meshes once, at class load: a cluster of four hexagonal spikes and a
 * hexagonal diamond. Each mesh is made by passing corner points and an interior point to Builder,
 * which computes a unit face normal, turns the triangle so that normal faces away from the
 * interior point, and records each vertex's direction from that point. The finished mesh holds
 * three flat arrays: 9 position floats and 9 outline floats per triangle, and 3 normal floats per
 * triangle. Readers index these by vertex (v * 3) or by triangle (t * 3).
 */
package io.github.sylelor.wirelessautomate.client.repairer.render;

/**
 * The crystal geometry: a cluster of spikes and a diamond, each a flat list
 * of triangles with per-triangle normals and per-vertex outline directions.
 */
public final class CrystalMesh {

    /**
     * The cluster builds each spike with this many sides, and the diamond's expected triangle
     * count is also written with it.
     */
    static final int SPIKE_SIDES = 6;
    static final int BELT_SIDES = 6;
    /**
     * Radius of the diamond's girdle hexagon, measured from the vertical axis.
     */
    static final double BELT_RADIUS = 0.38;

    /** Bottom of the crystal. */
    public static final float BOTTOM = -0.46f;
    static final float BELT_BOTTOM = 0.42f;
    static final float BELT_TOP = 0.56f;

    /** Top of the crystal. */
    public static final float TOP = 0.58f;

    // Heights of the diamond's girdle.
    private static final float BELT_UPPER_Y = 0.12f;
    private static final float BELT_LOWER_Y = -0.02f;

    /**
     * Built once when the class loads. If a builder's triangle count does not match what it
     * expects, the IllegalStateException from build() makes the class fail to initialise.
     */
    static final CrystalMesh CLUSTER = cluster();
    static final CrystalMesh DIAMOND = diamond();

    private final int triangles;
    private final float[] positions;
    private final float[] normals;

    /// Each vertex's outline direction: the unit vector from the shape's
    /// interior point to that vertex.
    private final float[] outlines;

    /**
     * The arrays are kept exactly as the builder filled them.
     */
    private CrystalMesh(int triangles, float[] positions, float[] normals, float[] outlines) {
        this.triangles = triangles;
        this.positions = positions;
        this.normals = normals;
        this.outlines = outlines;
    }

    int triangles() {
        return triangles;
    }

    /**
     * Vertex v belongs to triangle v / 3, so vertices 0..2 belong to triangle 0.
     */
    int vertices() {
        return triangles * 3;
    }

    /**
     * Vertex v's x, y and z are at positions[v*3], [v*3+1] and [v*3+2].
     */
    float x(int vertex) {
        return positions[vertex * 3];
    }

    float y(int vertex) {
        return positions[vertex * 3 + 1];
    }

    float z(int vertex) {
        return positions[vertex * 3 + 2];
    }

    /** Vertical position across the whole crystal, 0 at the bottom and 1 at the top. */
    float height(int vertex) {
        // 1.04 is TOP - BOTTOM.
        return (y(vertex) - BOTTOM) / 1.04f;
    }

    /** This vertex's unit outline direction. */
    float outlineX(int vertex) {
        return outlines[vertex * 3];
    }

    float outlineY(int vertex) {
        return outlines[vertex * 3 + 1];
    }

    float outlineZ(int vertex) {
        return outlines[vertex * 3 + 2];
    }

    /**
     * Normals are stored per triangle, so this takes a triangle index, not a vertex index.
     */
    float normalX(int triangle) {
        return normals[triangle * 3];
    }

    float normalY(int triangle) {
        return normals[triangle * 3 + 1];
    }

    float normalZ(int triangle) {
        return normals[triangle * 3 + 2];
    }

    /**
     * 96 triangles in total: 4 spikes, each with 6 sides and 4 triangles per side.
     */
    private static CrystalMesh cluster() {
        // Four hexagonal spikes of different sizes and leans.
        var builder = new Builder(SPIKE_SIDES * 4 * 4);
        //        cx     cz     r     leanX leanZ shoulder apexY turn
        spike(builder, 0.05, 0.00, 0.17, 0.02, 0.00, 0.30, TOP, 0.0);
        // The other three spikes sit lower; their apexes drop to 0.30, 0.06 and -0.02.
        spike(builder, -0.23, 0.05, 0.14, -0.04, 0.00, 0.10, 0.30, 0.3);
        spike(builder, 0.25, -0.05, 0.12, 0.04, 0.00, -0.14, 0.06, 0.6);
        spike(builder, 0.02, 0.22, 0.10, 0.00, 0.03, -0.20, -0.02, 0.9);
        return builder.build();
    }

    /**
     * The base ring sits at BOTTOM with radius r. The shoulder ring sits at height shoulder with
     * radius 0.9r and is shifted by half the lean. The apex is shifted by the full lean, and each
     * ring is rotated by turn radians.
     */
    private static void spike(Builder builder,
                              double cx, double cz, double r,
                              double leanX, double leanZ,
                              double shoulder, double apexY, double turn) {
        float[][] belt = new float[SPIKE_SIDES][];
        float[][] tips = new float[SPIKE_SIDES][];
        for (int i = 0; i < SPIKE_SIDES; i++) {
            // For the first spike, turn is 0, so the six corners fall at 0°, 60°, …, 300°.
            double angle = turn + Math.PI * 2 * i / SPIKE_SIDES;
            belt[i] = new float[] {
                    (float) (cx + Math.cos(angle) * r), BOTTOM, (float) (cz + Math.sin(angle) * r)};
            tips[i] = new float[] {
                    (float) (cx + Math.cos(angle) * r * 0.9 + leanX * 0.5), (float) shoulder,
                    (float) (cz + Math.sin(angle) * r * 0.9 + leanZ * 0.5)};
        }
        // For the first spike the apex is (0.07, 0.58, 0.00), and its interior point sits at y =
        // (-0.46 + 0.58) / 2 = 0.06.
        float[] apex = {(float) (cx + leanX), (float) apexY, (float) (cz + leanZ)};
        float[] base = {(float) cx, BOTTOM, (float) cz};
        // Any interior point to wind against; the centre of mass needs no accuracy.
        float insideY = (float) ((BOTTOM + apexY) / 2);
        // Each side gives a wall quad split into two triangles, one cap triangle up to the apex,
        // and one floor triangle in to the base centre.
        for (int i = 0; i < SPIKE_SIDES; i++) {
            int j = (i + 1) % SPIKE_SIDES;
            builder.triangle(belt[i], belt[j], tips[j], (float) cx, insideY, (float) cz);
            builder.triangle(belt[i], tips[j], tips[i], (float) cx, insideY, (float) cz);
            builder.triangle(tips[i], tips[j], apex, (float) cx, insideY, (float) cz);
            builder.triangle(belt[j], belt[i], base, (float) cx, insideY, (float) cz);
        }
    }

    /**
     * 24 triangles: 6 girdle sides, each with 4 triangles.
     */
    private static CrystalMesh diamond() {
        // A hexagonal girdle between two pyramids.
        var builder = new Builder(SPIKE_SIDES * 4);
        float[][] upper = new float[BELT_SIDES][];
        float[][] under = new float[BELT_SIDES][];
        for (int i = 0; i < BELT_SIDES; i++) {
            // The π/6 offset turns the hexagon so its corners sit at 30°, 90°, …, 330°.
            double angle = Math.PI / BELT_SIDES + Math.PI * 2 * i / BELT_SIDES;
            float x = (float) (Math.cos(angle) * BELT_RADIUS);
            float z = (float) (Math.sin(angle) * BELT_RADIUS);
            upper[i] = new float[] {x, BELT_UPPER_Y, z};
            under[i] = new float[] {x, BELT_LOWER_Y, z};
        }
        float[] tip = {0f, TOP, 0f};
        float[] sunkenTip = {0f, BOTTOM, 0f};
        // The girdle's mid-height, (0.12 + -0.02) / 2, which is about 0.05.
        float insideY = 0.049999997f;
        for (int i = 0; i < BELT_SIDES; i++) {
            int j = (i + 1) % BELT_SIDES;
            // Upper pyramid face from the girdle's top edge to the tip at TOP.
            builder.triangle(upper[i], upper[j], tip, 0f, insideY, 0f);
            // Lower pyramid face down to the point at BOTTOM.
            builder.triangle(under[j], under[i], sunkenTip, 0f, insideY, 0f);
            // These two triangles fill one side of the girdle between heights -0.02 and 0.12.
            builder.triangle(under[i], under[j], upper[j], 0f, insideY, 0f);
            builder.triangle(under[i], upper[j], upper[i], 0f, insideY, 0f);
        }
        return builder.build();
    }

    /** Collects triangles, turning each so its normal points away from the given interior point. */
    private static final class Builder {

        private final int expected;
        private final float[] positions;
        private final float[] normals;
        private final float[] outlines;
        private int count;

        Builder(int expected) {
            this.expected = expected;
            this.positions = new float[expected * 9];
            this.normals = new float[expected * 3];
            this.outlines = new float[expected * 9];
        }

        /**
         * The order of a, b and c only matters as a first guess. The winding check below decides
         * the stored order.
         */
        void triangle(float[] a, float[] b, float[] c, float insideX, float insideY, float insideZ) {
            float ux = b[0] - a[0];
            float uy = b[1] - a[1];
            float uz = b[2] - a[2];
            float vx = c[0] - a[0];
            float vy = c[1] - a[1];
            float vz = c[2] - a[2];
            float nx = uy * vz - uz * vy;
            float ny = uz * vx - ux * vz;
            float nz = ux * vy - uy * vx;
            // The triangle must have non-zero area. A zero length would turn the normal into NaN.
            float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            nx /= length;
            ny /= length;
            nz /= length;

            // Flip the winding when the normal points toward the interior point.
            float mx = (a[0] + b[0] + c[0]) / 3 - insideX;
            float my = (a[1] + b[1] + c[1]) / 3 - insideY;
            float mz = (a[2] + b[2] + c[2]) / 3 - insideZ;
            float[] second = b;
            float[] third = c;
            // When the normal points toward the interior point, the dot product is negative. In
            // that case b and c are swapped and the normal is negated, so both the winding and the
            // normal face outward.
            if (nx * mx + ny * my + nz * mz < 0) {
                second = c;
                third = b;
                nx = -nx;
                ny = -ny;
                nz = -nz;
            }

            // Each triangle takes 9 position floats, so triangle 2 starts at index 18.
            int p = count * 9;
            System.arraycopy(a, 0, positions, p, 3);
            System.arraycopy(second, 0, positions, p + 3, 3);
            System.arraycopy(third, 0, positions, p + 6, 3);
            normals[count * 3] = nx;
            normals[count * 3 + 1] = ny;
            normals[count * 3 + 2] = nz;
            // Per-vertex outline direction: from the interior point to each vertex, normalised.
            outline(a, p, insideX, insideY, insideZ);
            outline(second, p + 3, insideX, insideY, insideZ);
            outline(third, p + 6, insideX, insideY, insideZ);
            count++;
        }

        /**
         * Unit vector from the interior point to v. CrystalGem uses it as the normal for the
         * outline pass.
         */
        private void outline(float[] v, int at, float cx, float cy, float cz) {
            float dx = v[0] - cx;
            float dy = v[1] - cy;
            float dz = v[2] - cz;
            float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            outlines[at] = dx / len;
            outlines[at + 1] = dy / len;
            outlines[at + 2] = dz / len;
        }

        CrystalMesh build() {
            // Fewer triangles than expected ends here. More triangles than expected fail earlier,
            // because the array copy runs past the end.
            if (count != expected) {
                throw new IllegalStateException(
                        "a malha tem " + count + " triângulos, esperava " + expected);
            }
            return new CrystalMesh(count, positions, normals, outlines);
        }
    }
}
