package io.github.sylelor.wirelessautomate.client.resonator.render;

import io.github.sylelor.wirelessautomate.client.fx.FxRibbon;
import io.github.sylelor.wirelessautomate.client.fx.FxSheets;

/**
 * O <b>raio horizontal</b>, o clarão e o <b>choque</b> radial no ponto de
 * disparo. O raio cresce em linha reta a partir do centro conforme a fração
 * {@code cresce}.
 */
final class ArmilarBeam {

    /** Reta em 25 pontos. */
    private static final int POINTS = 25;
    private static final int STEPS = POINTS - 1;

    /** Eixos do plano do choque. */
    private static final double[] AXIS_Z = {0, 0, 1};
    /**
     * The shock decal lies in the plane spanned by the Z and Y axes.
     */
    private static final double[] AXIS_Y = {0, 1, 0};

    private ArmilarBeam() {
    }

    /** Cresce em direção ao ponto de disparo. */
    static void draw(ArmilarPass p) {
        ArmilarPhase e = p.phase;
        if (e.raio <= 0.002) {
            return;
        }
        double[] pa = ArmilarSpec.HORIZ_BURST;

        double t = p.t;
        int dis = p.disMilli();
        FxRibbon.Buffer b = p.local;
        for (int j = 0; j < POINTS; j++) {
            // The last point lies at the fraction cresce of the way; at cresce=1 it reaches the
            // burst point exactly.
            double f = e.cresce * j / STEPS;
            b.pts[j * 3] = (float) (pa[0] * f);
            // Y starts at 47.5 while X and Z start at 0, so the beam leaves (0, 47.5, 0).
            b.pts[j * 3 + 1] = (float) (47.5 + (pa[1] - 47.5) * f);
            b.pts[j * 3 + 2] = (float) (pa[2] * f);
        }

        // Each fill rewrites width and alpha before its layer; the points are shared by all three
        // layers.
        fill(b, 1.6, e.raio);
        p.ribbon(FxSheets.TRILHOS, 0, b, POINTS, 0xFFFFFF, 12.0, t * 2.0, dis);
        fill(b, 1.6, 0.8 * e.raio);
        p.ribbon(FxSheets.TRILHOS_RIM, 0, b, POINTS, 0xFFFFFF, 12.0, t * 2.0, dis);
        // fio de fluxo por dentro
        fill(b, 1.1, e.raio);
        p.ribbon(FxSheets.FLUXO, 0, b, POINTS, 0xFFFFFF, 10.0, t * 3.2, dis);

        // clarão no ponto de disparo
        p.spr(FxSheets.CLARAO, FxSheets.CLARAO.frameByFraction(Ease.ss(0.1, 0.5, e.d)),
                pa[0], pa[1], pa[2], 6.0, 0xFFF2D9, e.clarao, 0.2, 0);

        // choque radial no ponto de disparo
        p.dec(FxSheets.CHOQUE, FxSheets.CHOQUE.frameByFraction(e.onda),
                pa[0], pa[1], pa[2], AXIS_Z, AXIS_Y, 8.0, 0xFFD142, e.raio, 0.0, 0);
    }

    private static void fill(FxRibbon.Buffer b, double halfWidth, double alpha) {
        for (int j = 0; j < POINTS; j++) {
            b.w[j] = (float) halfWidth;
            b.a[j] = (float) alpha;
        }
    }
}
