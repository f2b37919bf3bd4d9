package io.github.sylelor.wirelessautomate.client.repairer.render;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.repairer.RepairerView;

import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Quaternionf;

/**
 * Os cristais sobre os pedestais: rachando durante o reparo, brilhando no flash e
 * subindo, girando e encolhendo na saída.
 */
final class RepairerCrystals {
    /** Subida na saída, em pixels acima do topo do pedestal. */
    private static final double EXIT_RISE = 1.5;

    /** Fração de 255 no brilho máximo. */
    private static final double GLOW_MAX = 0.25;

    private static final int GOLD = 0xDDBC5C;

    /** Escala do cristal. */
    static final float MAIN = 2.6f;

    private static final RouterTier[] TIERS = RouterTier.values();

    /**
     * CENTER and SPIN are shared scratch objects, overwritten for every crystal.
     */
    private static final float[] CENTER = new float[3];

    private static final Quaternionf SPIN = new Quaternionf();

    private RepairerCrystals() {
    }

    /** Centro do cristal de {@code line} no instante {@code s}; {@code s < 0} fica no pedestal. */
    static void center(RepairFrame frame, int line, double s, float[] out) {
        float x = RepairerGeometry.pedestalX(frame.quarter, line);
        float y = RepairerGeometry.PEDESTAL_TOP_Y;
        float z = RepairerGeometry.pedestalZ(frame.quarter, line);
        if (s >= 0.0) {
            // During the exit the crystal rises up to 1.5 pixels above the pedestal top.
            y += (float) (EXIT_RISE * RepairTimeline.exit(s));
        }
        out[0] = x;
        out[1] = y;
        out[2] = z;
    }

    static int render(PoseStack poseStack, MultiBufferSource buffer, RepairerView view, RepairFrame frame) {
        int drawn = 0;
        for (int line = 0; line < 8; line++) {
            byte kind = view.kind(line);
            // 0 = pedestal vazio.
            if (kind == 0) {
                continue;
            }
            double s = frame.seconds[line];
            // Blocked or idle lines stay on the pedestal with no rise, spin or shrink.
            boolean moving = s >= 0.0 && !view.blocked(line);
            center(frame, line, moving ? s : -1.0, CENTER);
            double leave = moving ? RepairTimeline.exit(s) : 0.0;
            // Shrinks from 2.6 to 0 as the exit goes from 0 to 1.
            float scale = (float) (MAIN * (1.0 - leave));
            poseStack.pushPose();
            // Subtracting a negative raises the crystal by 0.46 × scale, which is 1.196 at full
            // size. The lift shrinks along with the crystal.
            poseStack.translate(CENTER[0], CENTER[1] - -0.46f * scale, CENTER[2]);
            // Gira para a direção do pedestal e dá duas voltas na saída.
            poseStack.mulPose(SPIN.rotationY(
                    (float) Math.toRadians(-(22.5 + 45.0 * line + 90.0 * frame.quarter) + 720.0 * leave)));
            poseStack.scale(scale, scale, scale);
            int state;
            float fx;
            int glow;
            // From convergence on, and whenever blocked, the crystal uses state 0 with no crack
            // effect and may glow. Before that, it shows crack progress.
            if (view.blocked(line) || s >= RepairTimeline.CONVERGE) {
                state = 0;
                fx = 0f;
                // The glow peaks at round(255 × 0.25 × 1) = 64.
                glow = moving ? (int) Math.round(255.0 * GLOW_MAX * RepairTimeline.crystalGlow(s)) : 0;
            } else {
                state = 1003;
                // Before the run starts, cracks stay at 0. The flag turns on once the line runs or
                // when the frame is lit.
                fx = CrystalParam.repairing(s < 0.0 ? 0.0 : RepairTimeline.cracks(s), s >= 0.0 || frame.lit);
                glow = 0;
            }
            CrystalGem.render(poseStack.last(), buffer, bandColor(kind), glow, state, line, kind != 1, fx);
            poseStack.popPose();
            drawn++;
        }
        return drawn;
    }

    /** Cor da faixa: a do tier para cristais afinados (kind 3 em diante), dourado para o resto. */
    private static int bandColor(byte kind) {
        // Kinds 1 and 2 are gold. Kind 3 maps to the first tier, and kinds past the last tier fall
        // back to gold.
        if (kind < 3) {
            return GOLD;
        }
        int tier = kind - 3;
        return tier < TIERS.length ? GuiPaint.tierColor(TIERS[tier]) : GOLD;
    }
}
