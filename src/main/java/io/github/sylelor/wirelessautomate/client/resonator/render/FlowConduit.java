package io.github.sylelor.wirelessautomate.client.resonator.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

/**
 * Feixes de energia entre o centro da câmara e cada uma das portas de energia.
 */
final class FlowConduit {

    /** Alcance ao quadrado: 40 blocos. */
    static final double RANGE_SQ = 40.0 * 40.0;

    /** O feixe nasce a esta distância do centro, rumo à porta. */
    private static final float START = 0.04f;

    private static final float WIDTH = 0.7f;

    /** Fluxo abaixo do qual o feixe não é desenhado. */
    private static final float VISIBLE = 0.05f;

    /** Modo do feixe passado à {@link RibbonQuad}. */
    private static final int MODE_CONDUIT = 0;

    /** Degraus da sintonia no parâmetro. */
    private static final int TUNE_STEPS = 15;

    /** Bit que marca a câmara cheia. */
    private static final int FULL_BIT = 0x80;

    /** Fluxo a que o brilho satura. */
    private static final float FADE_IN = 2.5f;

    private FlowConduit() {
    }

    static void render(PoseStack poseStack, MultiBufferSource buffer, ChamberScene scene,
            float partialTick, int tierColor) {
        List<Vec3> ports = scene.energyInner();
        var camera = Minecraft.getInstance()
                .gameRenderer.getMainCamera().getPosition();
        Vec3 center = scene.worldCenter();

        // The ribbon is built in coordinates relative to the chamber centre, so the camera is
        // converted into the same frame.
        float camX = (float) (camera.x - center.x);
        float camY = (float) (camera.y - center.y);
        float camZ = (float) (camera.z - center.z);
        PoseStack.Pose pose = poseStack.last();

        // 0..15 fits the four tune bits of the param.
        int tune = Math.round(Math.clamp(scene.tune(partialTick), 0f, 1f) * TUNE_STEPS);
        boolean full = scene.full();

        for (int i = 0; i < ports.size(); i++) {
            float flow = scene.flow(i, partialTick);
            if (flow < VISIBLE) {
                continue;
            }

            Vec3 port = ports.get(i);
            float ax = (float) (port.x - center.x);
            float ay = (float) (port.y - center.y);
            float az = (float) (port.z - center.z);
            float length = (float) Math.sqrt(ax * ax + ay * ay + az * az);
            // A port sitting on the centre has no direction; skipping it avoids dividing by zero
            // below.
            if (length < 1e-4f) {
                continue;
            }

            // The start point is START along the port direction. With length 4, it is the port
            // offset scaled by 0.01.
            float inverse = START / length;
            float bx = ax * inverse, by = ay * inverse, bz = az * inverse;

            int band = Math.clamp(Math.round(flow), 1, 7);
            // Alpha saturates at flow 2.5. A flow of 1.25 gives 128.
            int alpha = Math.round(255f * Math.min(1f, flow / FADE_IN));
            // comprimento útil do feixe, de START até a porta, em décimos
            int last = Math.clamp(Math.round((length - START) * 10f), 1, 127);
            // Bits 0-2 hold the band (1..7), bits 3-6 the tune (0..15), bit 7 the full flag and
            // bits 8-14 the length in tenths (1..127). For flow 3.2, tune 0.5 and length 4.04:
            // band 3, tune 8, last 40.
            int param = band | (tune << 3) | (full ? FULL_BIT : 0) | (last << 8);

            RibbonQuad.strip(pose, buffer, bx, by, bz, ax, ay, az,
                    camX, camY, camZ, WIDTH, tierColor, alpha, MODE_CONDUIT, param);
        }
    }
}
