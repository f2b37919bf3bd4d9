/*
 * Draws a curved ribbon from each lit crystal chamber to a fixed sun point. draw walks the scene's
 * chamber codes and skips empty ones, ones with no filament, and ones whose assembly factor is
 * near zero. For each remaining chamber it puts the node's center in Q, path fills CTL with six
 * control points, and FxRibbon.catmullRom expands those into the pass's buffer. That buffer is
 * drawn twice, with different widths and alphas, followed by a glow sprite and an optional star.
 * path overwrites the static D, SIDE and UP, and draw overwrites Q and CTL, so each result only
 * lasts until the next call.
 */
package io.github.sylelor.wirelessautomate.client.resonator.render;

import io.github.sylelor.wirelessautomate.client.fx.FxRibbon;
import io.github.sylelor.wirelessautomate.client.fx.FxSheets;
import io.github.sylelor.wirelessautomate.resonator.ChamberView;

/** Filamentos: da cristalina ao sol. */
final class ArmilarFilaments {

    /**
     * There are six control points, so CTL holds 18 floats and f steps through 0, 0.2, 0.4, 0.6,
     * 0.8 and 1.
     */
    private static final int CONTROLS = 6;
    // Referência fixa fora do eixo vertical para o produto vetorial com o segmento
    private static final double[] REF = {0.2, 1.0, 0.3};
    /**
     * Fallback axis for the cross product when the segment is parallel to REF and the first cross
     * product collapses to zero.
     */
    private static final double[] SPARE = {1.0, 0.0, 0.0};
    /**
     * A vector shorter than this counts as zero length in normalize.
     */
    private static final double EPS = 1e-9;
    private static final double[] Q = new double[3];
    /**
     * The same point that ArmilarLights uses for the sun light.
     */
    private static final double[] SUN = {0.0, 47.5, 0.0};
    // Buffers reutilizados entre chamadas
    private static final float[] CTL = new float[CONTROLS * 3];
    private static final double[] D = new double[3];
    private static final double[] SIDE = new double[3];
    private static final double[] UP = new double[3];

    private ArmilarFilaments() {
    }

    /** Pontos de controle da cristalina ao sol; a amplitude do desvio cai conforme u cresce. */
    static void path(double[] from, double[] sun, double t, double u, int orbit, int slot, float[] ctl) {
        // D stays unnormalized, so from + D*f moves linearly from the crystal (f=0) to the sun
        // (f=1).
        for (int k = 0; k < 3; k++) D[k] = sun[k] - from[k];
        cross(D, REF, SIDE);
        if (!normalize(SIDE)) { // segmento paralelo à referência: usar eixo reserva
            cross(D, SPARE, SIDE);
            normalize(SIDE);
        }
        // UP is perpendicular to both SIDE and D, so the sway has two axes across the segment. If
        // from equals sun, D is zero, both offsets vanish and every point sits on from.
        cross(SIDE, D, UP);
        normalize(UP);
        // The amplitude is 1.9 at u=0 and 0.4 at u=1.
        double amp = 0.4 + 1.5 * (1.0 - u);
        for (int j = 0; j < CONTROLS; j++) {
            double f = j / (double) (CONTROLS - 1); // 0 na cristalina, 1 no sol
            // sin(f*PI) is zero at both ends, so the first and last points stay pinned to the
            // crystal and the sun. At f=0.4 the factor is about 0.951.
            double wv = Math.sin(f * Math.PI) * amp;
            // The sideways sway speeds up with orbit, and slot shifts its phase so neighbouring
            // filaments don't move together.
            double sw = wv * Math.sin(t * (1.1 + orbit * 0.2) + f * 3.0 + slot * 2.1);
            // The vertical sway uses half the amplitude and its own frequency.
            double uw = 0.5 * wv * Math.cos(t * 0.9 + f * 2.5 + slot);
            for (int k = 0; k < 3; k++) {
                ctl[j * 3 + k] = (float) (from[k] + D[k] * f + SIDE[k] * sw + UP[k] * uw);
            }
        }
    }

    static void draw(ArmilarPass pass) {
        ArmilarScene s = pass.scene;
        ChamberView view = s.view();
        // Sem banda e sem sintonia não há filamentos
        if (view.band() <= 0 && !view.tuned()) return;
        byte[] chambers = s.chambers();
        double t = pass.t;
        double u = pass.u;
        FxRibbon.Buffer buffer = pass.local;
        for (int node = 0; node < chambers.length; node++) {
            byte code = chambers[node];
            double f = CrystalLook.filament(code);
            if (CrystalLook.empty(code) || f <= 0) continue;
            // ck scales every alpha below, and values at or below 0.001 skip the chamber.
            double ck = ArmilarAssembly.crystal(pass.a, ArmilarNodes.popIndex(node));
            if (ck <= 0.001) continue;
            int orbit = ArmilarNodes.orbit(node);
            int slot = ArmilarNodes.slot(node);
            ArmilarNodes.center(node, pass.ring[orbit], pass.prec[orbit], pass.tilt[orbit], pass.spin[orbit], Q);
            path(Q, SUN, t, u, orbit, slot, CTL);
            int n = FxRibbon.catmullRom(CTL, CONTROLS, 1f, buffer);
            // For example, ck=1, u=0.5, eff=1 and f=1 give al = 0.6.
            double al = ck * (0.30 + 0.60 * u) * pass.eff * f;
            // Base estreita e tênue, mais forte no meio
            for (int i = 0; i < n; i++) {
                double fi = i / (double) (n - 1);
                buffer.w[i] = 0.75f;
                // The base layer peaks at 0.3*al in the middle and falls to zero at both ends.
                buffer.a[i] = (float) (0.3 * al * Math.sin(fi * Math.PI));
            }
            pass.ribbon(FxSheets.TRILHOS, 0, buffer, n, 0xFFFFFF, 10, 0, 0);
            // Canal: alfa sobe ao longo do corpo até a ponta
            for (int i = 0; i < n; i++) {
                double fi = i / (double) (n - 1);
                buffer.w[i] = (float) (0.55 + 0.25 * u);
                // The channel alpha rises from 0.4*al at the crystal to the full al at the sun.
                buffer.a[i] = (float) (al * (0.4 + 0.6 * fi));
            }
            pass.ribbon(FxSheets.FLUXO, 0, buffer, n, 0xFFFFFF, 9, t * 1.6, 0);
            // The glow sits at the crystal center and ignores u.
            pass.spr(FxSheets.BRILHO, 0, Q[0], Q[1], Q[2], 1.6, 0xFFB39E, 0.45 * ck * f, 0.0, 0);
            // Estrela sobre a cristalina
            if (u > 0.05 && CrystalLook.star(code)) {
                pass.spr(FxSheets.ESTRELA, FxSheets.ESTRELA.frameAt(t + slot * 0.3, 6), Q[0], Q[1], Q[2],
                        2.6, 0xFFD142, 0.45 * u * ck, t * 0.4 + slot, 0);
            }
        }
    }

    /**
     * The result is computed into locals before writing, so out may be the same array as a or b.
     */
    private static void cross(double[] a, double[] b, double[] out) {
        double x = a[1] * b[2] - a[2] * b[1];
        double y = a[2] * b[0] - a[0] * b[2];
        double z = a[0] * b[1] - a[1] * b[0];
        out[0] = x;
        out[1] = y;
        out[2] = z;
    }

    private static boolean normalize(double[] v) {
        double l = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        // A zero-length vector is set to zero and reports false, which path uses to switch to
        // SPARE.
        if (l < EPS) {
            v[0] = 0;
            v[1] = 0;
            v[2] = 0;
            return false;
        }
        v[0] /= l;
        v[1] /= l;
        v[2] /= l;
        return true;
    }
}
