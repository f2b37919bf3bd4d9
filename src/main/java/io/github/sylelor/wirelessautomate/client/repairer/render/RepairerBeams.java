/*
 * Draws one ribbon per pedestal line, from the emitter surface to a point above that line's
 * crystal, using each line's run seconds from the shared RepairFrame, and returns how many ribbons
 * RibbonQuad.strip reports drawn. Lines with negative seconds or near-zero opacity are skipped.
 */
package io.github.sylelor.wirelessautomate.client.repairer.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;

/**
 * Os raios do reparo: uma fita do Emissor até cada cristal em reparo.
 */
final class RepairerBeams {
    private static final float WIDTH = 2.4f;
    private static final int COLOR = 0xFF9664;
    private static final double MIN_BEAM = 0.02;

    private static final float HIT = 0.06f;

    /**
     * Scratch buffer reused for every line; its contents are only valid until the next center
     * call.
     */
    private static final float[] END = new float[3];

    private RepairerBeams() {
    }

    static int render(PoseStack.Pose pose, MultiBufferSource buffer, RepairFrame frame) {
        int drawn = 0;
        float ex = RepairerGeometry.CENTER;
        float ey = RepairerGeometry.EMITTER_Y;
        float ez = RepairerGeometry.CENTER;
        for (int line = 0; line < 8; line++) {
            double s = frame.seconds[line];
            double beam = s < 0.0 ? 0.0 : RepairTimeline.beam(s);
            if (beam <= MIN_BEAM) {
                continue;
            }
            RepairerCrystals.center(frame, line, s, END);
            float bx = END[0];
            // Ponto de chegada acima do centro do cristal.
            float by = END[1] + 1.3519999f;
            float bz = END[2];
            // Começa o raio na superfície do Emissor, não no centro dele.
            float dx = bx - ex;
            float dy = by - ey;
            float dz = bz - ez;
            float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Fraction of the distance covered by the emitter radius: a length of 5.5 gives k =
            // 0.2, so the start point sits 1.1 px from the centre.
            float k = RepairerGeometry.EMITTER_RADIUS / length;
            float ax = ex + dx * k;
            float ay = ey + dy * k;
            float az = ez + dz * k;
            float width = (float) (WIDTH * RepairTimeline.beamWidth(s));
            // The ratio is the visible length, length·(1−k), in beam widths scaled by 0.7; the
            // seed 2·line+1 is odd and distinct for each line.
            int param = RibbonParam.weave(2 * line + 1, RepairTimeline.beamSurge(s),
                    0.7 * length * (1f - k) / width);
            if (RibbonQuad.strip(pose, buffer,
                    ax, ay, az, bx, by, bz,
                    frame.ex, frame.ey, frame.ez, width,
                    COLOR, (int) Math.round(0xFF * beam), RibbonParam.MODE_WEAVE, param)) {
                drawn++;
            }
        }
        return drawn;
    }

}
