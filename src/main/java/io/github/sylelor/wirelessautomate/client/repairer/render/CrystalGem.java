package io.github.sylelor.wirelessautomate.client.repairer.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Vector3f;

/**
 * Emits a crystal cluster or a diamond into the crystal render type.
 *
 * Each triangle is emitted twice: once as a face with its flat normal, and
 * once as the outline hull, with each vertex's outline direction as its
 * normal and the winding reversed.
 */
public final class CrystalGem {

    /** Fixed-point scale for values packed into the integer UV channels. */
    private static final float SCALE = 10000f;

    /**
     * Shared scratch vectors, overwritten for every vertex, so render must not run on two threads
     * at once.
     */
    private static final Vector3f POS = new Vector3f();
    private static final Vector3f NORMAL = new Vector3f();

    private CrystalGem() {}

    /**
     * Paints one gem with no fx.
     *
     * {@code bandColor} is the RGB tint, {@code flash} goes into the vertex
     * alpha, and {@code state}, {@code seed} and {@code diamond} are packed by
     * {@link CrystalParam#pack}.
     */
    public static void render(PoseStack.Pose pose, MultiBufferSource buffer,
                              int bandColor, int flash, int state, int seed, boolean diamond) {
        render(pose, buffer, bandColor, flash, state, seed, diamond, 0f);
    }

    public static void render(PoseStack.Pose pose, MultiBufferSource buffer,
                              int bandColor, int flash, int state, int seed, boolean diamond, float fx) {
        CrystalMesh mesh = diamond ? CrystalMesh.DIAMOND : CrystalMesh.CLUSTER;
        VertexConsumer out = buffer.getBuffer(RepairerRenderTypes.crystal());

        // bandColor is 0xRRGGBB; any bits above 23 are ignored.
        int r = (bandColor >> 16) & 0xFF;
        int g = (bandColor >> 8) & 0xFF;
        int b = bandColor & 0xFF;
        int param = CrystalParam.pack(seed, state, diamond);

        for (int t = 0; t < mesh.triangles(); t++) {
            // One face normal per triangle, transformed and renormalised, shared by its three
            // vertices.
            pose.normal().transform(mesh.normalX(t), mesh.normalY(t), mesh.normalZ(t), NORMAL).normalize();
            for (int k = 0; k < 3; k++) {
                vertex(pose, out, mesh, 3 * t + k, r, g, b, flash, param, 0f, fx);
            }
        }

        // Second pass: the outline hull, with each vertex's outline direction
        // as its normal and the winding reversed.
        for (int t = 0; t < mesh.triangles(); t++) {
            // The order 2, 1, 0 makes the hull's faces wind opposite to the face pass.
            for (int k = 2; k >= 0; k--) {
                int v = 3 * t + k;
                pose.normal().transform(mesh.outlineX(v), mesh.outlineY(v), mesh.outlineZ(v), NORMAL).normalize();
                vertex(pose, out, mesh, v, r, g, b, flash, param, 1f, fx);
            }
        }
    }

    // UV1 carries the scaled model x/z, UV2 the scaled height and the packed param.
    private static void vertex(PoseStack.Pose pose, VertexConsumer out, CrystalMesh mesh, int v,
                               int r, int g, int b, int flash, int param, float hull, float fx) {
        float x = mesh.x(v);
        float z = mesh.z(v);
        pose.pose().transformPosition(x, mesh.y(v), z, POS);
        // Adding 1 keeps UV1 non-negative: a model x or z in -1..1 maps to 0..20000, so x = -0.23
        // gives 7700. Height 0..1 maps to 0..10000.
        out.addVertex(POS.x, POS.y, POS.z)
                .setColor(r, g, b, flash)
                .setUv(hull, fx) // hull: 0 face, 1 outline
                .setUv1(Math.round((x + 1f) * SCALE), Math.round((z + 1f) * SCALE))
                .setUv2(Math.round(mesh.height(v) * SCALE), param)
                .setNormal(NORMAL.x, NORMAL.y, NORMAL.z);
    }
}
