package io.github.sylelor.wirelessautomate.client.resonator.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

/**
 * The glowing tips of the discharge pass: a comet head (halo plus hot core) and a zigzagging lightning trail.
 */
final class ChamberSparks {
    /* Warm gold for the halo and trail, near-white for the core. */
    private static final int GOLD = 0xFFD042;
    private static final int CORE = 0xFFF6D8;

    /** Sizes of the flickering halo and of the hot core. */
    private static final double HALO_SIZE = 0.200;
    private static final double CORE_SIZE = 0.070;
    /** Half-width of the lightning trail's strands. */
    private static final float TRAIL_HALF = 0.009F;
    private static final int TRAIL_POINTS = 3;
    /** Distance in trail between successive strand points. */
    private static final double TRAIL_STEP = 0.055;
    /** How far each strand point jitters off the trail axis. */
    private static final float ZIGZAG = 0.045F;
    /** Ticks to fade in after spawning, and to fade out before the spark dies. */
    private static final double FADE_IN_TICKS = 3.0;
    private static final double FADE_OUT_TICKS = 6.0;

    /**
     * These are shared scratch buffers, so render is not reentrant and must stay on one thread.
     */
    private static final float[] HEAD = new float[3];
    private static final float[] FROM = new float[3];
    private static final float[] TO = new float[3];

    private ChamberSparks() {
    }

    static void render(PoseStack poseStack, MultiBufferSource buffer, ChamberScene scene, float partialTick) {
        ChamberParticles.Spark[] sparks = scene.sparks();
        // Flicker is keyed on the last update tick, so it changes once per tick, not per frame.
        long tick = scene.lastUsed;
        PoseStack.Pose pose = poseStack.last();

        /* Trails first, in the lightning render type. */
        VertexConsumer trail = null;
        for (ChamberParticles.Spark spark : sparks) {
            double alpha = alpha(spark, partialTick, tick);
            if (alpha <= 0) continue;
            if (trail == null) trail = buffer.getBuffer(RenderType.lightning());
            drawTrail(pose, trail, spark, spark.at(partialTick), tick, alpha);
        }
        /* Then the glowing heads. */
        VertexConsumer glow = null;
        for (ChamberParticles.Spark spark : sparks) {
            double alpha = alpha(spark, partialTick, tick);
            if (alpha <= 0) continue;
            if (glow == null) glow = buffer.getBuffer(ChamberRenderTypes.glow());
            double flicker = flicker(spark.seed, tick);
            spark.point(spark.at(partialTick), HEAD);
            ChamberLens.halo(pose, glow, HEAD[0], HEAD[1], HEAD[2], HALO_SIZE * (0.8 + 0.4 * flicker), GOLD, (float) (alpha * 0.95));
            ChamberLens.halo(pose, glow, HEAD[0], HEAD[1], HEAD[2], CORE_SIZE, CORE, (float) alpha);
        }
    }

    /** Fades a tip in just after it spawns and out just before it dies, with a light flicker. */
    private static double alpha(ChamberParticles.Spark spark, float partialTick, long tick) {
        if (!spark.alive) return 0;
        // Treats the spark's path fraction as an age over 25 ticks.
        double age = spark.at(partialTick) * 25.0;
        // At age 1 the fade-in is 1/3; at age 22 the fade-out is 3/6 = 0.5.
        double fade = Math.min(1.0, age / FADE_IN_TICKS)
                * Math.min(1.0, (25.0 - age) / FADE_OUT_TICKS);
        // The flicker scales the faded alpha between 0.55 and 1.0.
        return Math.max(0.0, fade) * (0.55 + 0.45 * flicker(spark.seed, tick));
    }

    /**
     * Tapered strands behind the head, each point pushed off the trail axis to alternating sides with a
     * flickering reach that grows down the trail, fading out towards its end.
     */
    private static void drawTrail(PoseStack.Pose pose, VertexConsumer out, ChamberParticles.Spark spark, double at, long tick, double alpha) {
        spark.point(at, FROM);
        int alphaA = (int) Math.round(255 * alpha * 0.85);
        for (int k = 1; k <= TRAIL_POINTS; k++) {
            // Clamped at 0, so the trail never reaches back past the start of the path.
            spark.point(Math.max(0.0, at - k * TRAIL_STEP), TO);
            float sign = k % 2 == 1 ? 1F : -1F;
            float reach = ZIGZAG * k / TRAIL_POINTS * (0.6F + 0.8F * (float) flicker(spark.seed + k, tick));
            float tilt = (float) flicker(spark.seed - k, tick) * 2F - 1F;
            for (int c = 0; c < 3; c++) TO[c] += sign * reach * (spark.side[c] + tilt * spark.up[c]);
            // Fades from 0.85 × alpha toward 0 at the third point, the trail's end.
            int alphaB = (int) Math.round(255 * alpha * 0.85 * (TRAIL_POINTS - k) / TRAIL_POINTS);
            LissajousTrace.segment(pose, out, FROM, TO, TRAIL_HALF, GOLD, alphaA, alphaB);
            // The next strand starts at this one's displaced end, so the zigzag stays joined.
            System.arraycopy(TO, 0, FROM, 0, 3);
            alphaA = alphaB;
        }
    }

    /** A cheap hash flicker on {@code 0..1} from a seed and the tick. */
    private static double flicker(int seed, long tick) {
        // int multiplication wraps, and only the low 32 bits of the tick are used.
        int h = seed * 0x9E3779B1 ^ (int) tick * 0x85EBCA6B;
        h ^= h >>> 15;
        h *= 0x2C1B3C6D;
        h ^= h >>> 12;
        h *= 0x297A2D39;
        h ^= h >>> 15;
        // The top 24 bits over 2^24 give a value in [0, 1).
        return (h >>> 8) / 16777216.0;
    }
}
