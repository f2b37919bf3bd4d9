package io.github.sylelor.wirelessautomate.client.tv.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.core.Direction;

import org.joml.Vector3f;

/**
 * Emits quads given in the TV's canonical north-facing frame as world
 * vertices for the TV's actual facing.
 *
 * <p>Corners are first stored in static registers ({@link #begin} +
 * {@link #corner} or {@link #front}); {@link #solid} and {@link #text} then
 * rotate them into the block, rotate the normal with the facing, and wind the
 * ring to match the requested normal.
 */
final class TvQuads {
    private static final int CORNERS = 4;
    /**
     * Shared registers: a quad must be fully emitted before the next corner calls overwrite them.
     */
    private static final float[] X = new float[CORNERS];
    private static final float[] Y = new float[CORNERS];
    private static final float[] Z = new float[CORNERS];
    private static final float[] U = new float[CORNERS];
    private static final float[] V = new float[CORNERS];
    private static final Vector3f POS = new Vector3f();
    private static final Vector3f NORMAL = new Vector3f();

    // The two corner orders: as stored, or reversed winding.
    private static final int[] FORWARD = {0, 1, 2, 3};
    /**
     * Corner 0 stays first and the rest reverse, flipping the winding.
     */
    private static final int[] BACKWARD = {0, 3, 2, 1};

    private static Direction facing = Direction.NORTH;
    private static float left;
    private static float bottom;

    private TvQuads() {
    }

    static void begin(Direction tvFacing, float leftX, float bottomY) {
        facing = tvFacing;
        left = leftX;
        bottom = bottomY;
    }

    /** One corner, in pixels relative to the left/bottom origin set by {@link #begin}. */
    static void corner(int i, float vx, float vy, float z, float u, float v) {
        // Pixel x runs toward the viewer's right, which is -X when the face points north.
        X[i] = left - vx;
        Y[i] = bottom + vy;
        Z[i] = z;
        U[i] = u;
        V[i] = v;
    }

    /** An axis-aligned rect at depth z with its texture region. */
    static void front(float vx0, float vy0, float vx1, float vy1, float z, float u0, float vTop, float u1, float vBottom) {
        // Corners go bottom-left, bottom-right, top-right, top-left in pixel space. vBottom
        // belongs to the lower y.
        corner(0, vx0, vy0, z, u0, vBottom);
        corner(1, vx1, vy0, z, u1, vBottom);
        corner(2, vx1, vy1, z, u1, vTop);
        corner(3, vx0, vy1, z, u0, vTop);
    }

    /** A lit face with overlay and normal, from the corner registers. */
    static void solid(VertexConsumer out, PoseStack.Pose pose,
                      float nx, float ny, float nz, int overlay, int light) {
        int[] order = order(nx, ny, nz);
        // The normal is rotated by facing first, then by the pose's normal matrix.
        pose.normal().transform(worldX(nx, nz), ny, worldZ(nx, nz), NORMAL).normalize();
        for (int k : order) {
            position(pose, k);
            out.addVertex(POS.x, POS.y, POS.z)
                    .setColor(-1).setUv(U[k], V[k]).setOverlay(overlay).setLight(light)
                    .setNormal(NORMAL.x, NORMAL.y, NORMAL.z);
        }
    }

    /** A text quad, wound to face -Z in the canonical frame. */
    static void text(VertexConsumer out, PoseStack.Pose pose, int light) {
        // The canonical front faces north, which is -Z.
        for (int k : order(0.0F, 0.0F, -1.0F)) {
            position(pose, k);
            out.addVertex(POS.x, POS.y, POS.z).setColor(-1).setUv(U[k], V[k]).setLight(light);
        }
    }

    private static void position(PoseStack.Pose pose, int k) {
        // Y is converted from pixels to blocks here. X and Z are converted inside blockX/blockZ.
        pose.pose().transformPosition(blockX(X[k], Z[k]), Y[k] / 16.0F, blockZ(X[k], Z[k]), POS);
    }

    private static int[] order(float nx, float ny, float nz) {
        float ax = X[1] - X[0];
        float ay = Y[1] - Y[0];
        float az = Z[1] - Z[0];
        float bx = X[3] - X[0];
        float by = Y[3] - Y[0];
        float bz = Z[3] - Z[0];
        float cx = ay * bz - az * by;
        float cy = az * bx - ax * bz;
        float cz = ax * by - ay * bx;
        // The cross product of edges 0→1 and 0→3 gives the ring's winding normal. If it opposes
        // the requested normal the ring is reversed, and a degenerate ring keeps its stored order.
        return cx * nx + cy * ny + cz * nz >= 0.0F ? FORWARD : BACKWARD;
    }

    // Canonical north frame (pixels) -> block units for the current facing;
    // normals use the same rotation without the offset.
    private static float blockX(float x, float z) {
        // Example: EAST maps canonical (x, z) to (16-z, x), so pixel (4, 0) lands at block (1.0,
        // 0.25).
        return (facing == Direction.SOUTH ? 16.0F - x
                : facing == Direction.EAST ? 16.0F - z
                : facing == Direction.WEST ? z : x) / 16.0F;
    }

    private static float blockZ(float x, float z) {
        return (facing == Direction.SOUTH ? 16.0F - z
                : facing == Direction.EAST ? x
                : facing == Direction.WEST ? 16.0F - x : z) / 16.0F;
    }

    private static float worldX(float nx, float nz) {
        // Same rotation as blockX/blockZ, without the 16-pixel offset.
        return facing == Direction.SOUTH ? -nx
                : facing == Direction.EAST ? -nz
                : facing == Direction.WEST ? nz : nx;
    }

    private static float worldZ(float nx, float nz) {
        return facing == Direction.SOUTH ? -nz
                : facing == Direction.EAST ? nx
                : facing == Direction.WEST ? -nx : nz;
    }
}
