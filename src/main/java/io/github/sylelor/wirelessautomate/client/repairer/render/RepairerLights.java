package io.github.sylelor.wirelessautomate.client.repairer.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;

/**
 * The emitter core plus every piece of light drawn in the chamber; see
 * {@link RepairerRenderer} for the full layout.
 */
final class RepairerLights {
    private static final float SPHERE = 0.234f;
    private static final float EMITTER_HALF = 4.700855f;
    private static final int EMITTER_COLOR = 0xFF8A5C;
    private static final int RUNES = 8;
    private static final float RUNE_HALF = 1.6f;
    private static final float DOT_HALF = RUNE_HALF * 0.5f;
    private static final int RUNE_COLOR = 0xFF825A;
    /** One soft halo shape for every glow patch; the size alone changes them. */
    private static final int GLOW_DISC = RibbonParam.disc(0.8, false, 0.0);
    /** At or below this intensity nothing is drawn. */
    private static final double MIN_LIGHT = 0.01;
    private static final int BURST_COLOR = 0xFFBE78;
    private static final double SHOCK_ALPHA = 70.0;
    private static final float SHOCK_HALF = 3.6f;
    private static final float SHOCK_WIDTH = 0.5f;

    private RepairerLights() {}

    /** The emitter, as a camera-facing billboard over the center. */
    static int emitter(PoseStack stack, MultiBufferSource buffers, RepairFrame frame) {
        // An unlit block draws no emitter at all, even while lines are running.
        if (!frame.lit) {
            return 0;
        }
        // Gain reaches full when the emitter value nears 1.3. The last argument follows 1000 * (1
        // - gain), so it is 1000 at zero gain and 0 at full gain.
        double gain = RepairTimeline.clamp(frame.emitter / RepairTimeline.PEAK);
        stack.pushPose();
        // These units are pixels, since the renderer scales by 1/16: 8, 11.5, 8 is the horizontal
        // center of the block, 11.5 pixels up.
        stack.translate(RepairerGeometry.CENTER, RepairerGeometry.EMITTER_Y, RepairerGeometry.CENTER);
        PlasmaCore.billboard(stack, buffers, EMITTER_HALF, EMITTER_COLOR, 255,
                PlasmaCore.detail(frame.distanceSq), (int) Math.round(1000 * (1.0 - gain)));
        stack.popPose();
        return 1;
    }

    /** The ground glow, the beams and the pedestal shockwaves. */
    static int ribbons(PoseStack.Pose pose, MultiBufferSource buffers, RepairFrame frame) {
        if (!frame.running) {
            return 0;
        }
        int drawn = 0;
        for (int index = 0; index < RUNES; index++) {
            // Runes, dots and shockwaves sit at 6.62, 6.64 and 6.7, so overlapping squares never
            // share one plane.
            drawn += disc(pose, buffers, RepairerGeometry.runeX(frame.quarter, index),
                    RepairerGeometry.RUNE_Y, RepairerGeometry.runeZ(frame.quarter, index),
                    RUNE_HALF, RUNE_COLOR, floorLight(frame, index, true));
            drawn += disc(pose, buffers, RepairerGeometry.dotX(frame.quarter, index),
                    RepairerGeometry.DOT_Y, RepairerGeometry.dotZ(frame.quarter, index),
                    DOT_HALF, RUNE_COLOR, floorLight(frame, index, false));
        }
        // The result is the number of primitives drawn; the renderer adds it to its test counter.
        return drawn + RepairerBeams.render(pose, buffers, frame) + burst(pose, buffers, frame);
    }

    /** The shockwave ring on each pedestal, dimming as it widens. */
    private static int burst(PoseStack.Pose pose, MultiBufferSource buffers, RepairFrame frame) {
        int drawn = 0;
        for (int line = 0; line < 8; line++) {
            double time = frame.seconds[line];
            // A line shows a shockwave only from 6.3 seconds on. Idle lines hold -1 and are
            // skipped here as well.
            if (time < RepairTimeline.FLASH) {
                continue;
            }
            int alpha = (int) Math.round(SHOCK_ALPHA * RepairTimeline.shockAlpha(time));
            // Faint rings are dropped after rounding. A shock alpha of 0.007 gives 70 * 0.007 =
            // 0.49, which rounds to 0.
            if (alpha < 1) {
                continue;
            }
            RibbonQuad.flat(pose, buffers, RepairerGeometry.pedestalX(frame.quarter, line),
                    RepairerGeometry.FLOOR_Y, RepairerGeometry.pedestalZ(frame.quarter, line),
                    SHOCK_HALF, BURST_COLOR, alpha, RibbonParam.MODE_DISC,
                    RibbonParam.disc(RepairTimeline.shockRadius(time) / SHOCK_HALF, true,
                            SHOCK_WIDTH / SHOCK_HALF));
            drawn++;
        }
        return drawn;
    }

    /** The light one floor disc picks up from every running line, strongest line wins. */
    private static double floorLight(RepairFrame frame, int slot, boolean rune) {
        // Every disc keeps a floor of 0.35 even with no line running, which is about alpha 89.
        double light = 0.35;
        for (int line = 0; line < 8; line++) {
            double time = frame.seconds[line];
            // Written this way, the check skips both the -1 of idle lines and NaN.
            if (!(time >= 0.0)) {
                continue;
            }
            double distance = rune ? RepairerGeometry.runeDistance(slot, line)
                    : RepairerGeometry.dotDistance(slot, line);
            light = Math.max(light, 0.35 + RepairTimeline.runeWave(time, distance));
        }
        return Math.min(1.0, light);
    }

    /** A floor disc, unless it is down to nothing. */
    private static int disc(PoseStack.Pose pose, MultiBufferSource buffers, float x, float y,
            float z, float half, int color, double light) {
        if (light <= MIN_LIGHT) {
            return 0;
        }
        // The light is capped again so the alpha never exceeds 255.
        RibbonQuad.flat(pose, buffers, x, y, z, half, color, (int) Math.round(255 * Math.min(1.0, light)),
                RibbonParam.MODE_DISC, GLOW_DISC);
        return 1;
    }
}
