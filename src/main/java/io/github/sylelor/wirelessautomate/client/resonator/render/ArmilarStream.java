package io.github.sylelor.wirelessautomate.client.resonator.render;

import io.github.sylelor.wirelessautomate.client.fx.FxRibbon;
import io.github.sylelor.wirelessautomate.client.fx.FxSheets;

/**
 * The stream: the beam from the horizontal ring, the arc toward the portal and
 * the foot at the impact point with its embers. Everything here is a function
 * of the flow strength, the clocks of the pass and fixed geometry.
 */
final class ArmilarStream {
    /** Point count of the beam polyline and its number of steps. */
    private static final int BEAM_POINTS = 25;
    /**
     * BEAM_STEPS is BEAM_POINTS - 1 so f runs from 0 to 1 inclusive: point 0 is the sun center,
     * point 24 is HORIZ_BURST.
     */
    private static final int BEAM_STEPS = 24;
    /** Alpha factors of the sigil and the ring at the foot. */
    private static final double FOOT_SIGIL = 0.45;
    private static final double FOOT_RING = 0.4;
    private static final double RING_SECONDS = 1.8;
    /** Fraction of the ring cycle spent fading in. */
    private static final double RING_FADE_IN = 0.1;
    /** Embers at the foot. */
    static final int EMBERS = 16;
    /** Ember cycle, in seconds. */
    private static final double EMBER_CYCLE = 2.2;
    /**
     * Low-discrepancy factor (1/golden ratio): frac(fc/cycle + i*SPREAD) spreads the ember phases.
     */
    private static final double SPREAD = 0.6180339887;
    private static final int EMBER_SEED = 16;
    /** Half size of an ember per size class. */
    private static final double[] EMBER_HALF = {0.9, 0.7, 0.5};

    private static final double[] AXIS_X = {1, 0, 0};
    private static final double[] AXIS_Y = {0, 1, 0};
    private static final double[] AXIS_Z = {0, 0, 1};

    /** Scratch space of ArmilarEmbers.impact: [dx,dy,dz,fv,size], reused so the embers do not allocate. */
    private static final double[] OUT = new double[5];

    private ArmilarStream() {}

    static void draw(ArmilarPass p) {
        double k = p.flowK;
        if (k <= 0) return;
        double alpha = ArmilarFlow.baseAlpha(k);
        double width = ArmilarFlow.baseWidth(k);
        // The alpha check is separate from k, since baseAlpha can be 0 for a positive k.
        if (alpha <= 0) return;

        beam(p, alpha, width);
        arc(p, alpha, width);
        foot(p, k, alpha);
    }

    /**
     * Straight beam of BEAM_POINTS points from the sun to the burst point, drawn as rails, rim and flow.
     */
    private static void beam(ArmilarPass p, double alpha, double width) {
        double[] pa = ArmilarSpec.HORIZ_BURST;
        // p.local is shared scratch; beam and arc each refill it, and fill only rewrites widths
        // and alphas, so the points carry across the draws.
        FxRibbon.Buffer b = p.local;
        for (int j = 0; j < BEAM_POINTS; j++) {
            double f = j / (double) BEAM_STEPS;
            b.pts[j * 3] = (float) (pa[0] * f);
            b.pts[j * 3 + 1] = (float) (ArmilarSpec.SOL_Y + (pa[1] - ArmilarSpec.SOL_Y) * f);
            b.pts[j * 3 + 2] = (float) (pa[2] * f);
        }
        double fc = p.fc;
        fill(b, BEAM_POINTS, 1.6 * width, alpha);
        p.ribbon(FxSheets.TRILHOS, 0, b, BEAM_POINTS, 0xFFFFFF, 12, fc * 2.0, 0);
        fill(b, BEAM_POINTS, 1.6 * width, 0.8 * alpha);
        p.ribbon(FxSheets.TRILHOS_RIM, 0, b, BEAM_POINTS, 0xFFFFFF, 12, fc * 2.0, 0);
        fill(b, BEAM_POINTS, 1.1 * width, alpha);
        p.ribbon(FxSheets.FLUXO, 0, b, BEAM_POINTS, 0xFFFFFF, 10, fc * 3.2, 0);
    }

    /**
     * The arc polyline is filled once per frame and drawn as rails, rim, lightning and flow.
     */
    private static void arc(ArmilarPass p, double alpha, double width) {
        FxRibbon.Buffer b = p.local;
        // Only the first n entries are valid for the arc, so every fill and ribbon call below uses
        // n.
        int n = ArmilarArc.fill(p.t, b);
        double fc = p.fc;
        fill(b, n, 1.7 * width, alpha);
        p.ribbon(FxSheets.TRILHOS, 0, b, n, 0xFFFFFF, 12, fc * 1.5, 0);
        fill(b, n, 1.7 * width, 0.8 * alpha);
        p.ribbon(FxSheets.TRILHOS_RIM, 0, b, n, 0xFFFFFF, 12, fc * 1.5, 0);
        fill(b, n, 1.5 * width, alpha);
        p.ribbon(FxSheets.RAIO, FxSheets.RAIO.frameAt(p.t, 12), b, n, 0xFFFFFF, 14, fc * 0.6, 0);
        fill(b, n, 0.9 * width, alpha);
        p.ribbon(FxSheets.FLUXO, 0, b, n, 0xFFFFFF, 10, fc * 4.0, 0);
    }

    /**
     * The sigil at the impact point, an expanding shock ring and the embers.
     */
    private static void foot(ArmilarPass p, double k, double alpha) {
        double[] porta = ArmilarSpec.PORTA_IMPACTO;
        double fc = p.fc;
        p.dec(FxSheets.SIGILO, FxSheets.SIGILO.frameByFraction(1), porta[0] + 0.2, porta[1], porta[2],
                AXIS_Z, AXIS_Y, 5.5, 0xFFFFFF, FOOT_SIGIL * alpha, fc * 0.35, 0);
        /*
         * The shock ring lies flat, just above y = 0, and restarts every RING_SECONDS.
         */
        double r = Ease.frac(fc / RING_SECONDS);
        p.dec(FxSheets.CHOQUE, FxSheets.CHOQUE.frameByFraction(r), 45, 0.12, 0,
                AXIS_X, AXIS_Z, 11, 0xFFD142, FOOT_RING * alpha * ringAlpha(r), 0, 0);
        embers(p, k, alpha, porta);
    }

    /** Alpha of the foot ring over its cycle: quick fade-in, then quadratic fade-out. */
    static double ringAlpha(double r) {
        // 0 at r = 0, full strength by r = 0.1, then (1 - r)²: r = 0.5 gives 0.25, falling to 0 at
        // r = 1.
        return Ease.ss(0, RING_FADE_IN, r) * (1 - r) * (1 - r);
    }

    /**
     * Embers with phases spread by SPREAD; their count grows with k, the last one fading in partially.
     */
    private static void embers(ArmilarPass p, double k, double alpha, double[] porta) {
        // want = 16k: k = 0.5 draws 8 full embers, and k = 0.53 adds ember 8 at weight 0.48.
        double want = EMBERS * k;
        for (int i = 0; i < EMBERS; i++) {
            double weight = Math.min(1, want - i);
            if (weight <= 0) break;
            double d = EMBER_CYCLE * Ease.frac(p.fc / EMBER_CYCLE + i * SPREAD);
            // A false return skips only this ember; OUT then holds nothing valid for it.
            if (!ArmilarEmbers.impact(EMBER_SEED + i, d, OUT)) continue;
            double fv = OUT[3];
            // size indexes EMBER_HALF and picks sheet 2 - size, so it must stay within 0..2.
            int size = (int) OUT[4];
            // fades in at the start of the travel and out near its end.
            double fade = Ease.ss(0, 0.12, fv) * (1 - Ease.ss(0.65, 1, fv));
            p.spr(ArmilarEmbers.sheet(2 - size), 0, porta[0] + OUT[0], porta[1] + OUT[1], porta[2] + OUT[2],
                    EMBER_HALF[size], fv < 0.33 ? 0xFFF2D9 : fv < 0.66 ? 0xFFD142 : 0xF0603E,
                    alpha * weight * fade, 0, 0);
        }
    }

    private static void fill(FxRibbon.Buffer b, int n, double halfWidth, double alpha) {
        for (int j = 0; j < n; j++) {
            b.w[j] = (float) halfWidth;
            b.a[j] = (float) alpha;
        }
    }
}
