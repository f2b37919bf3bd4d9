package io.github.sylelor.wirelessautomate.client.dock.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Quad-emitting box builder.
 *
 * <p>Every face of a box is emitted explicitly as a quad, and each part is turned and scaled about an exact centre
 * through its own matrices before its boxes are drawn.
 */
final class DockBoxes {
    /** One model pixel. */
    private static final float PIXEL = 1F / 16F;

    /** UVs are given in pixels of a 64x64 texture and remapped into the sprite. */
    private static final float ATLAS = 64F;

    /**
     * Opaque white vertex colour, so the sprite's own colours show unchanged.
     */
    private static final int WHITE = 0xFFFFFFFF;

    /** Quads per box — one per face. */
    static final int FACES = 6;

    /** The part's own matrices, set before any transform and snapshotted, so they can be restored per part. */
    private static final Matrix4f BASE = new Matrix4f();

    private static final Matrix3f BASE_NORMAL = new Matrix3f();

    /** The live accumulation applied to the part currently being drawn. */
    private static final Matrix4f MATRIX = new Matrix4f();

    /**
     * Tracks rotations only; scale() is uniform and never touches it.
     */
    private static final Matrix3f NORMAL = new Matrix3f();

    private static final Vector3f POINT = new Vector3f();

    private static final Vector3f FACING = new Vector3f();

    /**
     * Scratch state shared by every call, so drawing is single-threaded and not reentrant.
     */
    private static final float[] CORNERS = new float[12];

    private static VertexConsumer out;

    private static TextureAtlasSprite sprite;

    private static int worldLight;

    private static int light;

    private DockBoxes() {
    }

    /** Attach to the part being rendered. Call the rotate/scale calls, then {@link #box}, before moving to the next part. */
    static void begin(PoseStack.Pose pose, VertexConsumer buffer, TextureAtlasSprite atlas, int packedLight) {
        // Scaling by 1/16 lets boxes be given in pixels: a 16 px span becomes one block.
        BASE.set(pose.pose()).scale(PIXEL);
        BASE_NORMAL.set(pose.normal());
        out = buffer;
        sprite = atlas;
        worldLight = packedLight;
        // Light restarts at world light on every begin, so a glow left on by the previous part
        // does not carry over.
        light = packedLight;
    }

    /** Make subsequent parts self-lit (full brightness) or let them take the world light. */
    static void glow(boolean on) {
        light = on ? LightTexture.FULL_BRIGHT : worldLight;
    }

    /** Start the next part from the part's own transform. */
    static Matrix4f reset() {
        NORMAL.set(BASE_NORMAL);
        // Returns the live matrix so a caller can add a translate before its rotations, where it
        // acts outermost.
        return MATRIX.set(BASE);
    }

    /** Spin the part about a point, in degrees, applied X then Y then Z. Also turns the part's normals. */
    static void rotate(float cx, float cy, float cz, double x, double y, double z) {
        float rx = (float) Math.toRadians(x);
        float ry = (float) Math.toRadians(y);
        float rz = (float) Math.toRadians(z);

        // JOML post-multiplies, so vertices meet the X turn first, then Y, then Z; each later call
        // acts inside the earlier ones.
        MATRIX.translate(cx, cy, cz)
                .rotateZ(rz).rotateY(ry).rotateX(rx)
                .translate(-cx, -cy, -cz);
        // Normals take the same turn without the translate, since they are directions.
        NORMAL.rotateZ(rz).rotateY(ry).rotateX(rx);
    }

    /** {@link #rotate} for a keyframed pose. */
    static void keyframe(float cx, float cy, float cz, double x, double y, double z) {
        rotate(cx, cy, cz, x, y, z);
    }

    /** Scale the part about a point. Uniform, so the normals are unaffected. */
    static void scale(float cx, float cy, float cz, float s) {
        MATRIX.translate(cx, cy, cz).scale(s).translate(-cx, -cy, -cz);
    }

    /** The live transform, for the handful of calls {@link #rotate} does not cover. */
    static Matrix4f matrix() {
        return MATRIX;
    }

    /** Emit a box spanning (x0,y0,z0) to (x1,y1,z1) in part pixels, as {@link #FACES} quads. Returns one box drawn. */
    static int box(float[] box, float[] uv) {
        float x0 = box[0];
        float y0 = box[1];
        float z0 = box[2];
        float x1 = box[3];
        float y1 = box[4];
        float z1 = box[5];

        // A 4-entry UV is one rectangle for every face; anything longer is read as six rows in
        // face order, 24 entries.
        boolean perFace = uv.length > 4;

        // DOWN, UP, NORTH, SOUTH, WEST, EAST — each corner listed counter-clockwise seen from outside, so the back-face cull
        // keeps the face that points at the camera.
        face(0, uv, perFace, 0, -1, 0, x0, y0, z1, x0, y0, z0, x1, y0, z0, x1, y0, z1);
        face(1, uv, perFace, 0, 1, 0, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0);
        face(2, uv, perFace, 0, 0, -1, x1, y1, z0, x1, y0, z0, x0, y0, z0, x0, y1, z0);
        face(3, uv, perFace, 0, 0, 1, x0, y1, z1, x0, y0, z1, x1, y0, z1, x1, y1, z1);
        face(4, uv, perFace, -1, 0, 0, x0, y1, z0, x0, y0, z0, x0, y0, z1, x0, y1, z1);
        face(5, uv, perFace, 1, 0, 0, x1, y1, z1, x1, y0, z1, x1, y0, z0, x1, y1, z0);
        // Always one, so callers can sum the boxes drawn.
        return 1;
    }

    private static void face(
            int index, float[] uv, boolean perFace,
            float nx, float ny, float nz,
            float ax, float ay, float az,
            float bx, float by, float bz,
            float cx, float cy, float cz,
            float dx, float dy, float dz
    ) {
        // For example, EAST (index 5) reads uv[20..23].
        int at = perFace ? index * 4 : 0;
        // Dividing by 64 gives the fraction getU and getV expect: pixel 16 maps to 0.25.
        float u0 = sprite.getU(uv[at] / ATLAS);
        float v0 = sprite.getV(uv[at + 1] / ATLAS);
        float u1 = sprite.getU(uv[at + 2] / ATLAS);
        float v1 = sprite.getV(uv[at + 3] / ATLAS);

        NORMAL.transform(nx, ny, nz, FACING).normalize();

        CORNERS[0] = ax; CORNERS[1] = ay; CORNERS[2] = az;
        CORNERS[3] = bx; CORNERS[4] = by; CORNERS[5] = bz;
        CORNERS[6] = cx; CORNERS[7] = cy; CORNERS[8] = cz;
        CORNERS[9] = dx; CORNERS[10] = dy; CORNERS[11] = dz;

        // Corners a to d take (u0,v0), (u0,v1), (u1,v1), (u1,v0), so a and b share u0 and c and d
        // share u1.
        vertex(0, u0, v0);
        vertex(3, u0, v1);
        vertex(6, u1, v1);
        vertex(9, u1, v0);
    }

    private static void vertex(int at, float u, float v) {
        MATRIX.transformPosition(CORNERS[at], CORNERS[at + 1], CORNERS[at + 2], POINT);
        out.addVertex(POINT.x, POINT.y, POINT.z, WHITE, u, v, OverlayTexture.NO_OVERLAY, light, FACING.x, FACING.y, FACING.z);
    }
}
