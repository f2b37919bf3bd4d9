package io.github.sylelor.wirelessautomate.client.resonator.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Vector3f;

/**
 * Draws a crystal's faceted body, then an outline hull from the same triangles in reverse winding.
 */
final class CrystalGem {
    private CrystalGem() {
    }

    /* Fixed-point scale for the values packed into the uv1 and uv2 slots. */
    private static final float SCALE = 10_000.0F;

    /**
     * These are shared scratch vectors, so rendering is not reentrant.
     */
    private static final Vector3f POS = new Vector3f();
    private static final Vector3f NORMAL = new Vector3f();

    static void render(PoseStack.Pose pose, MultiBufferSource buffer, int bandColor, int flash, int state, int seed, boolean diamond) {
        CrystalMesh mesh = diamond ? CrystalMesh.DIAMOND : CrystalMesh.CLUSTER;
        VertexConsumer out = buffer.getBuffer(ChamberRenderTypes.crystal());
        int r = (bandColor >> 16) & 0xFF;
        int g = (bandColor >> 8) & 0xFF;
        int b = bandColor & 0xFF;
        /* Seed, state and shape packed into one value for the shader. */
        int param = CrystalParam.pack(seed, state, diamond);
        for (int t = 0; t < mesh.triangles(); t++) {
            // One normal per triangle gives the body flat facets.
            pose.normal().transform(mesh.normalX(t), mesh.normalY(t), mesh.normalZ(t), NORMAL).normalize();
            for (int k = 0; k < 3; k++) vertex(pose, out, mesh, 3 * t + k, r, g, b, flash, param, 0.0F);
        }
        /* Second pass: the same triangles in reverse winding with the outline normals, flagged as hull. */
        for (int t = 0; t < mesh.triangles(); t++) {
            // Walking k from 2 down to 0 flips the winding, so the hull faces the other way.
            for (int k = 2; k >= 0; k--) {
                int v = 3 * t + k;
                pose.normal().transform(mesh.outlineX(v), mesh.outlineY(v), mesh.outlineZ(v), NORMAL).normalize();
                vertex(pose, out, mesh, v, r, g, b, flash, param, 1.0F);
            }
        }
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer out, CrystalMesh mesh,
            int v, int r, int g, int b, int flash, int param, float hull) {
        float x = mesh.x(v);
        float z = mesh.z(v);
        pose.pose().transformPosition(x, mesh.y(v), z, POS);
        out.addVertex(POS.x, POS.y, POS.z)
                .setColor(r, g, b, flash)
                .setUv(hull, 0.0F)
                /* The mesh's own x/z go fixed-point in uv1; its height and the packed param go in uv2. */
                .setUv1(Math.round((x + 1.0F) * SCALE), Math.round((z + 1.0F) * SCALE))
                .setUv2(Math.round(mesh.height(v) * SCALE), param)
                .setNormal(NORMAL.x, NORMAL.y, NORMAL.z);
    }
}
