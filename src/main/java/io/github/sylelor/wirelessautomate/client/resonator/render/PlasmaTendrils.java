package io.github.sylelor.wirelessautomate.client.resonator.render;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.sylelor.wirelessautomate.resonator.ChamberView;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

/**
 * Feixes de plasma entre o centro da câmara e cada cristal aceso ou em recarga.
 */
final class PlasmaTendrils {

    /** Altura acima da posição do cristal onde o feixe chega. */
    private static final float TIP = 0.22f;

    /** Distância do centro onde o feixe nasce. */
    private static final float GRIP = 0.30f;

    private static final float WIDTH = 0.60f;

    /** Atraso desde a formação até os feixes surgirem. */
    private static final double DELAY = 1.2;

    private static final int MODE_TENDRIL = 2;

    private static final int TUNE_STEPS = 15;

    /** Posição da semente (índice do cristal) no parâmetro. */
    private static final int SEED_SHIFT = 4;

    private static final int SEED_MASK = 0x7;

    /** Posição do comprimento do feixe, em décimos, no parâmetro. */
    private static final int LENGTH_SHIFT = 7;

    /** Marca o feixe de um cristal apagado em recarga. */
    private static final int REVERSE_BIT = 1 << 14;

    /**
     * This scratch buffer is shared by every call, so render calls must not overlap.
     */
    private static final double[] AT = new double[3];

    private PlasmaTendrils() {}

    static void render(PoseStack poseStack, MultiBufferSource buffer, ChamberScene scene,
            long gameTime, float partialTick, int tierColor) {
        double appear = ChamberScene.on(scene.sinceFormed(gameTime, partialTick), DELAY);
        // Nothing is drawn until appear becomes positive.
        if (appear <= 0.0) {
            return;
        }

        byte[] chambers = scene.chambers();
        ChamberView view = scene.view();
        // Fractional ticks, so crystal positions move smoothly between game ticks.
        double ticks = gameTime + partialTick;
        int recharging = ChamberCrystals.recharging(chambers, view);

        var camera = Minecraft.getInstance()
                .gameRenderer.getMainCamera().getPosition();
        Vec3 center = scene.worldCenter();

        float camX = (float) (camera.x - center.x);
        float camY = (float) (camera.y - center.y);
        float camZ = (float) (camera.z - center.z);
        int tune = Math.round(Math.clamp(scene.tune(partialTick), 0f, 1f) * TUNE_STEPS);
        PoseStack.Pose pose = poseStack.last();

        for (int i = 0; i < chambers.length; i++) {
            // A zero byte marks an empty slot.
            if (chambers[i] == 0) {
                continue;
            }

            // cristais apagados só ganham feixe enquanto estão em recarga
            boolean reverse = ChamberCrystals.isDull(chambers[i]);
            // At most one dull crystal gets a beam: the one currently recharging, and only until
            // its recharge reaches 1.
            if (reverse && (recharging != i
                    || ChamberCrystals.recharge(i, chambers, ticks, view) >= 1.0)) {
                continue;
            }

            int alpha = (int) Math.round(255.0 * appear);
            if (alpha <= 0) {
                continue;
            }

            ChamberCrystals.crystalPos(i, chambers, ticks, view, AT);
            float ax = (float) AT[0];
            float ay = (float) AT[1] + TIP;
            float az = (float) AT[2];
            float length = (float) Math.sqrt(ax * ax + ay * ay + az * az);
            // A crystal within GRIP of the centre would give a non-positive useful length and a
            // start point past the crystal, so it is skipped. This also rules out dividing by
            // zero.
            if (length <= GRIP) {
                continue;
            }

            float inverse = GRIP / length;
            float bx = ax * inverse, by = ay * inverse, bz = az * inverse;
            int tenths = Math.clamp(Math.round((length - GRIP) * 10f), 1, 127);
            // Bits 0-3 hold the tune, bits 4-6 the crystal index and bits 7-13 the length in
            // tenths (1..127); bit 14 marks reverse. Only the low three bits of the index are
            // kept, so index 8 packs like index 0. A length of 1.5 gives 12 tenths.
            int param = tune | ((i & SEED_MASK) << SEED_SHIFT) | (tenths << LENGTH_SHIFT)
                    | (reverse ? REVERSE_BIT : 0);
            // The crystal end goes first and the grip point second, the opposite order to the
            // energy conduit.
            RibbonQuad.strip(pose, buffer, ax, ay, az, bx, by, bz, camX, camY, camZ, WIDTH,
                    tierColor, alpha, MODE_TENDRIL, param);
        }
    }
}
