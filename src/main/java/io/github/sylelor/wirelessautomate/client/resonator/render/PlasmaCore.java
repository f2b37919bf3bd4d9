package io.github.sylelor.wirelessautomate.client.resonator.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;

/**
 * O núcleo de plasma no centro da câmara: um cartão virado para a câmera, pintado pelo shader
 * {@code resonator_plasma}.
 */
final class PlasmaCore {

    private PlasmaCore() {}

    /** Bit de câmara cheia, enviado junto com o detalhe no uv2. */
    private static final int FULL_BIT = 4;

    /** Meia largura do cartão. */
    private static final float HALF = 1.45f;

    // Distâncias ao quadrado em que o detalhe cai: 2 perto, 1 no meio, 0 longe.
    private static final double NEAR_SQ = 12.0 * 12.0;
    private static final double FAR_SQ = 32.0 * 32.0;

    static int detail(double distanceSq) {
        // At 20 blocks, 400 is below 1024 but not below 144, so the result is 1.
        return distanceSq < NEAR_SQ ? 2 : distanceSq < FAR_SQ ? 1 : 0;
    }

    /** Cantos do cartão em uv. */
    private static final float[][] CORNERS = {
            {0, 0}, {0, 1}, {1, 1}, {1, 0}
    };

    static void render(PoseStack poseStack, MultiBufferSource buffer, ChamberScene scene,
            float partialTick, int tierColor, double distanceSq) {
        // a opacidade segue a sintonia
        int alpha = Math.round(255f * Math.clamp(scene.tune(partialTick), 0f, 1f));
        int r = tierColor >> 16 & 0xFF;
        int g = tierColor >> 8 & 0xFF;
        int b = tierColor & 0xFF;
        // Detail occupies bits 0-1 and the full flag bit 2; both travel in the second uv2
        // component.
        int detail = detail(distanceSq) | (scene.full() ? FULL_BIT : 0);

        poseStack.pushPose();
        // Applying the camera rotation turns the card to face the viewer. pushPose/popPose keep
        // this rotation from leaking to later draws.
        poseStack.mulPose(Minecraft.getInstance()
                .gameRenderer.getMainCamera().rotation());

        PoseStack.Pose pose = poseStack.last();
        VertexConsumer out = buffer.getBuffer(ChamberRenderTypes.plasma());
        for (int i = 0; i < 4; i++) {
            float u = CORNERS[i][0], v = CORNERS[i][1];
            // uv 0..1 maps to -HALF..HALF. The corner order goes around the edge of the square, as
            // a quad needs.
            out.addVertex(pose, (u * 2 - 1) * HALF, (v * 2 - 1) * HALF, 0f)
                    .setColor(r, g, b, alpha)
                    .setUv(u, v)
                    .setUv2(0, detail);
        }
        poseStack.popPose();
    }
}
