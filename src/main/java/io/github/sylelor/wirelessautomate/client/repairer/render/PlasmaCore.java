package io.github.sylelor.wirelessautomate.client.repairer.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;

/**
 * Billboard de plasma voltado à câmera: a cor vai nos vértices, o UV cobre o quad
 * (0..1) e o UV2 leva o brilho e os bits de detalhe para o shader.
 */
public final class PlasmaCore {
    /** Rank 0 acima de 32 blocos, 1 de 12 até 32, 2 de 12 pra baixo. */
    private static final double NEAR_SQ = 12.0 * 12.0;
    private static final double FAR_SQ = 32.0 * 32.0;
    // Cantos em UV (0..1).
    private static final float[][] CORNERS = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};

    private PlasmaCore() {
    }

    /**
     * Compares squared distances so no square root is needed. At 20 blocks the value is 400, which
     * falls between 144 and 1024 and gives rank 1.
     */
    public static int detail(double distanceSq) {
        return distanceSq < NEAR_SQ ? 2 : distanceSq < FAR_SQ ? 1 : 0;
    }

    /**
     * Quadrilátero voltado à câmera, com meia largura {@code halfSize} em blocos.
     * {@code dimPermille} é preso em 0..1000 e vai no U do UV2; {@code detailBits}
     * vai como está no V.
     */
    public static void billboard(PoseStack poseStack, MultiBufferSource buffer, float halfSize, int rgb, int alpha,
            int detailBits, int dimPermille) {
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        int dim = Math.clamp(dimPermille, 0, 1000);
        poseStack.pushPose();
        // Rotating by the camera orientation makes the quad face the viewer.
        poseStack.mulPose(Minecraft.getInstance().gameRenderer.getMainCamera().rotation());
        PoseStack.Pose pose = poseStack.last();
        // A null shader is not checked here.
        VertexConsumer out = buffer.getBuffer(RepairerRenderTypes.plasma());
        for (float[] c : CORNERS) {
            // Maps corner UV 0..1 to -halfSize..+halfSize. With halfSize 0.5, corner (1,0) lands
            // at (0.5, -0.5).
            out.addVertex(pose, (c[0] * 2f - 1f) * halfSize, (c[1] * 2f - 1f) * halfSize, 0f)
                    .setColor(r, g, b, alpha)
                    .setUv(c[0], c[1])
                    .setUv2(dim, detailBits);
        }
        poseStack.popPose();
    }
}
