package io.github.sylelor.wirelessautomate.client.repairer.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Vector3f;

/**
 * The shared quad geometry for the ribbon render type: strips, camera-facing
 * billboards and flat squares, four {@code addVertex} calls each.
 */
public final class RibbonQuad {
    /** UV of each corner, in drawing order. */
    private static final float[][] CORNERS = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};

    private RibbonQuad() {}

    /**
     * One band between two points, widened perpendicular to both the band and
     * the direction from {@code c} to its midpoint. Returns false for the
     * degenerate case, drawing nothing.
     */
    public static boolean strip(PoseStack.Pose pose, MultiBufferSource buffers,
            float ax, float ay, float az, float bx, float by, float bz,
            float cx, float cy, float cz, float width, int color, int alpha,
            int mode, int param) {
        // The band direction runs from a to b.
        float dx = bx - ax, dy = by - ay, dz = bz - az;
        float mx = (ax + bx) * 0.5f - cx;
        float my = (ay + by) * 0.5f - cy;
        float mz = (az + bz) * 0.5f - cz;
        // Side vector: band direction crossed with the midpoint offset, then scaled to half the width.
        float rx = dy * mz - dz * my;
        float ry = dz * mx - dx * mz;
        float rz = dx * my - dy * mx;
        float spin = (float) Math.sqrt(rx * rx + ry * ry + rz * rz);
        // This is zero when a equals b, or when the midpoint offset is parallel to the band, for
        // instance when c lies on the line through a and b.
        if (spin < 1.0e-6f) {
            return false;
        }

        // Scaling to half the width on each side makes the full band exactly width across.
        float scale = width * 0.5f / spin;
        rx *= scale;
        ry *= scale;
        rz *= scale;
        VertexConsumer out = buffers.getBuffer(RepairerRenderTypes.ribbon());
        // Color is 0xRRGGBB, with alpha passed separately; bits above 24 are masked away.
        int r = color >> 16 & 0xFF;
        int g = color >> 8 & 0xFF;
        int b = color & 0xFF;
        // The corners follow the CORNERS UV order: u runs from a to b, v across the band.
        vertex(out, pose, ax - rx, ay - ry, az - rz, r, g, b, alpha, 0, 0, mode, param);
        vertex(out, pose, ax + rx, ay + ry, az + rz, r, g, b, alpha, 0, 1, mode, param);
        vertex(out, pose, bx + rx, by + ry, bz + rz, r, g, b, alpha, 1, 1, mode, param);
        vertex(out, pose, bx - rx, by - ry, bz - rz, r, g, b, alpha, 1, 0, mode, param);
        return true;
    }

    /** A quad turned to the camera. {@code size} is the full side length. */
    public static void billboard(PoseStack.Pose pose, MultiBufferSource buffers,
            float x, float y, float z, float size, int color, int alpha,
            int mode, int param) {
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        Vector3f left = camera.getLeftVector();
        Vector3f up = camera.getUpVector();
        // Billboard takes the full side length, whereas flat takes the half side.
        float half = size * 0.5f;

        VertexConsumer out = buffers.getBuffer(RepairerRenderTypes.ribbon());
        int r = color >> 16 & 0xFF;
        int g = color >> 8 & 0xFF;
        int b = color & 0xFF;
        for (float[] corner : CORNERS) {
            // UV 0..1 maps to -1..1, putting corners at plus or minus half along the camera's left
            // and up vectors.
            float su = corner[0] * 2.0f - 1.0f;
            float sv = corner[1] * 2.0f - 1.0f;
            vertex(out, pose,
                    x + (left.x * su + up.x * sv) * half,
                    y + (left.y * su + up.y * sv) * half,
                    z + (left.z * su + up.z * sv) * half,
                    r, g, b, alpha, corner[0], corner[1], mode, param);
        }
    }

    /** A horizontal square at height {@code y}, {@code half} from center to each edge. */
    public static void flat(PoseStack.Pose pose, MultiBufferSource buffers,
            float cx, float y, float cz, float half, int color, int alpha,
            int mode, int param) {
        VertexConsumer out = buffers.getBuffer(RepairerRenderTypes.ribbon());
        int r = color >> 16 & 0xFF;
        int g = color >> 8 & 0xFF;
        int b = color & 0xFF;
        for (float[] corner : CORNERS) {
            // The square lies in x-z at a constant y, with u along x and v along z.
            vertex(out, pose,
                    cx + (corner[0] * 2.0f - 1.0f) * half, y,
                    cz + (corner[1] * 2.0f - 1.0f) * half,
                    r, g, b, alpha, corner[0], corner[1], mode, param);
        }
    }

    private static void vertex(VertexConsumer out, PoseStack.Pose pose,
            float x, float y, float z, int r, int g, int b, int alpha,
            float u, float v, int mode, int param) {
        // The lightmap slot carries mode and param for the ribbon shader instead of light values.
        out.addVertex(pose, x, y, z).setColor(r, g, b, alpha).setUv(u, v).setUv2(mode, param);
    }
}
