package io.github.sylelor.wirelessautomate.client.resonator.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.joml.Vector3f;

/**
 * O traço da curva de Lissajous da câmara (desenho sem shaders): a cauda guardada pela
 * {@link ChamberScene}, interpolada entre os dois últimos ticks, como segmentos de raio que clareiam
 * da ponta velha até a cabeça.
 */
final class LissajousTrace {

    /** Meia largura do traço, em blocos. */
    private static final float HALF = 0.012F;
    private static final int WHITE = 0xFFFFFF;

    /** Scratch buffers: render is not reentrant and stays on the render thread. */
    private static final float[] FROM = new float[3];
    private static final float[] TO = new float[3];
    private static final Vector3f A = new Vector3f();
    private static final Vector3f B = new Vector3f();
    private static final Vector3f D = new Vector3f();
    private static final Vector3f S1 = new Vector3f();
    private static final Vector3f S2 = new Vector3f();

    private LissajousTrace() {
    }

    static void render(PoseStack poseStack, MultiBufferSource buffer, ChamberScene scene, float partialTick, int tierColor) {
        double tune = scene.tune(partialTick);
        if (tune <= 0.002) return;
        double[] now = scene.current();
        double[] before = scene.previous();
        int points = now.length / 3;
        PoseStack.Pose pose = poseStack.last();
        VertexConsumer out = buffer.getBuffer(RenderType.lightning());
        // The tier colour at the head fades to white at the old end.
        int rgb = tierColor & 0xFFFFFF;
        point(before, now, 0, partialTick, FROM);
        int alphaFrom = 0;
        for (int i = 1; i < points; i++) {
            point(before, now, i, partialTick, TO);
            double f = (double) i / (points - 1);
            int alphaTo = (int) Math.round(255.0 * tune * f * f);
            if (alphaFrom > 0 || alphaTo > 0) {
                segment(pose, out, FROM, TO, HALF, f > 0.5 ? rgb : WHITE, alphaFrom, alphaTo);
            }
            System.arraycopy(TO, 0, FROM, 0, 3);
            alphaFrom = alphaTo;
        }
    }

    private static void point(double[] before, double[] now, int i, float partialTick, float[] out) {
        for (int k = 0; k < 3; k++) {
            out[k] = (float) (before[i * 3 + k] + (now[i * 3 + k] - before[i * 3 + k]) * partialTick);
        }
    }

    /**
     * Um segmento de {@code from} a {@code to} como duas fitas cruzadas de meia largura {@code half}, para
     * ser visto de qualquer lado; a cor é {@code 0xRRGGBB} (o alfa vem de {@code alphaFrom}/{@code alphaTo}).
     */
    static void segment(PoseStack.Pose pose, VertexConsumer out, float[] from, float[] to, float half, int rgb,
                        int alphaFrom, int alphaTo) {
        D.set(to[0] - from[0], to[1] - from[1], to[2] - from[2]);
        if (D.lengthSquared() < 1.0e-12F) return;
        D.normalize();
        // A side perpendicular to the segment, falling back to X when it runs vertical.
        D.cross(0, 1, 0, S1);
        if (S1.lengthSquared() < 1.0e-6F) D.cross(1, 0, 0, S1);
        S1.normalize().mul(half);
        D.cross(S1, S2);
        S2.normalize().mul(half);
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        int a0 = Math.max(0, Math.min(255, alphaFrom));
        int a1 = Math.max(0, Math.min(255, alphaTo));
        quad(pose, out, from, to, S1, r, g, b, a0, a1);
        quad(pose, out, from, to, S2, r, g, b, a0, a1);
    }

    private static void quad(PoseStack.Pose pose, VertexConsumer out, float[] from, float[] to, Vector3f side,
                             int r, int g, int b, int a0, int a1) {
        A.set(from[0], from[1], from[2]);
        B.set(to[0], to[1], to[2]);
        out.addVertex(pose, A.x - side.x, A.y - side.y, A.z - side.z).setColor(r, g, b, a0);
        out.addVertex(pose, B.x - side.x, B.y - side.y, B.z - side.z).setColor(r, g, b, a1);
        out.addVertex(pose, B.x + side.x, B.y + side.y, B.z + side.z).setColor(r, g, b, a1);
        out.addVertex(pose, A.x + side.x, A.y + side.y, A.z + side.z).setColor(r, g, b, a0);
    }
}
