package io.github.sylelor.wirelessautomate.client.resonator.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Vector3f;

/**
 * Quads das fitas do Ressonador no {@code RenderType} ribbon. O modo e o parâmetro de cada
 * quad vão no UV2 dos vértices.
 */
final class RibbonQuad {
    /** Cantos (u, v) da quad. */
    private static final float[][] CORNERS = {{0F, 0F}, {0F, 1F}, {1F, 1F}, {1F, 0F}};

    private RibbonQuad() {
    }

    /**
     * Quad de largura {@code width} ao longo do segmento A→B, com o lado perpendicular ao
     * segmento e à direção do centro (cx, cy, cz). Devolve false se o lado for degenerado.
     */
    static boolean strip(
        PoseStack.Pose pose,
        MultiBufferSource buffer,
        float ax,
        float ay,
        float az,
        float bx,
        float by,
        float bz,
        float cx,
        float cy,
        float cz,
        float width,
        int rgb,
        int alpha,
        int mode,
        int param
    ) {
        float dx = bx - ax;
        float dy = by - ay;
        float dz = bz - az;
        // lado = tangente × (meio do segmento − centro)
        float px = (ax + bx) * 0.5F - cx;
        float py = (ay + by) * 0.5F - cy;
        float pz = (az + bz) * 0.5F - cz;
        float sx = dy * pz - dz * py;
        float sy = dz * px - dx * pz;
        float sz = dx * py - dy * px;
        float len = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
        // Nothing is emitted for a degenerate side. The caller decides how to handle the false
        // result.
        if (len < 1e-6F) {
            return false;
        }
        // Scales the side to half the width, so the edges sit at ±width/2. For example, width 0.2
        // with len 4 gives k = 0.025.
        float k = width * 0.5F / len;
        sx *= k;
        sy *= k;
        sz *= k;

        VertexConsumer consumer = buffer.getBuffer(ChamberRenderTypes.ribbon());
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        // Order A−, A+, B+, B− with UVs (0,0), (0,1), (1,1), (1,0). U runs along the segment and v
        // runs across it.
        vertex(consumer, pose, ax - sx, ay - sy, az - sz, r, g, b, alpha, 0F, 0F, mode, param);
        vertex(consumer, pose, ax + sx, ay + sy, az + sz, r, g, b, alpha, 0F, 1F, mode, param);
        vertex(consumer, pose, bx + sx, by + sy, bz + sz, r, g, b, alpha, 1F, 1F, mode, param);
        vertex(consumer, pose, bx - sx, by - sy, bz - sz, r, g, b, alpha, 1F, 0F, mode, param);
        return true;
    }

    /**
     * Quad de lado {@code size} centrada em (x, y, z) e voltada para a câmara.
     */
    static void billboard(
        PoseStack.Pose pose,
        MultiBufferSource buffer,
        float x,
        float y,
        float z,
        float size,
        int rgb,
        int alpha,
        int mode,
        int param
    ) {
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        Vector3f left = camera.getLeftVector();
        Vector3f up = camera.getUpVector();
        float half = size * 0.5F;

        VertexConsumer consumer = buffer.getBuffer(ChamberRenderTypes.ribbon());
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        for (float[] corner : CORNERS) {
            // Maps the corners from 0..1 to -1..1. The square then spans half·(±1) around the
            // point, giving side length size. CORNERS keeps the same winding as strip.
            float u = corner[0] * 2F - 1F;
            float v = corner[1] * 2F - 1F;
            float wx = x + (left.x * u + up.x * v) * half;
            float wy = y + (left.y * u + up.y * v) * half;
            float wz = z + (left.z * u + up.z * v) * half;
            vertex(consumer, pose, wx, wy, wz, r, g, b, alpha, corner[0], corner[1], mode, param);
        }
    }

    /**
     * Mode and param fill the two UV2 (lightmap) components as given, with no clamping.
     */
    private static void vertex(
        VertexConsumer consumer,
        PoseStack.Pose pose,
        float x,
        float y,
        float z,
        int r,
        int g,
        int b,
        int alpha,
        float u,
        float v,
        int mode,
        int param
    ) {
        // Modo e parâmetro vão no UV2.
        consumer.addVertex(pose, x, y, z).setColor(r, g, b, alpha).setUv(u, v).setUv2(mode, param);
    }
}
