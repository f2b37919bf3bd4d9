package io.github.sylelor.wirelessautomate.client.resonator.render;

import io.github.sylelor.wirelessautomate.client.fx.FxRibbon;
import io.github.sylelor.wirelessautomate.client.fx.FxSheets;

/**
 * O <b>arco</b> de energia até a porta da armilar: uma curva de Bézier com
 * ondulação, desenhada em camadas de fita, com uma cabeça que avança e brasas
 * atrás dela.
 */
final class ArmilarArc {

    /** Subdivisões da curva: 61 pontos, índices batendo com a cabeça/cauda. */
    static final int POINTS = 61;

    /** Ritmo da animação do raio (12 fps). */
    static final double RAIO_FPS = 12.0;
    /** Ritmo da estrela na cabeça (10 fps). */
    private static final double HEAD_FPS = 10.0;

    /**
     * 60 segments give the 61 points, so the head index round(h*60) lies in 0..60.
     */
    private static final int STEPS = POINTS - 1; // 60
    // a partir daqui a cabeça não é desenhada
    private static final double HEAD_END = 0.995;
    /**
     * Four control points of three floats each; indices 9 to 11 are the end point, rewritten on
     * every fill.
     */
    private static final float[] CTL = {
            33.6f, 46.6f, 0.0f,   // início
            46.0f, 44.0f, 0.0f,   // controle 1
            49.0f, 17.0f, 0.0f,   // controle 2
            0.0f, 0.0f, 0.0f      // fim — muta
    };

    /**
     * Scratch shared by every call: head() fills HEAD and TAIL and mix() writes MID, so their
     * contents are valid only within one head() call.
     */
    private static final double[] HEAD = new double[3];
    private static final double[] TAIL = new double[3];
    private static final double[] MID = new double[3];

    private ArmilarArc() {
    }

    /**
     * Curva do arco + ondulação.
     *
     * @param t tempo
     */
    static int fill(double t, FxRibbon.Buffer b) {
        // o fim da curva segue a porta
        CTL[9] = (float) ArmilarSpec.PORTA_ARCO_FIM[0];
        CTL[10] = (float) ArmilarSpec.PORTA_ARCO_FIM[1];
        CTL[11] = (float) ArmilarSpec.PORTA_ARCO_FIM[2];
        FxRibbon.bezier(CTL, STEPS, b);

        // ondulação, nula nas duas pontas
        for (int j = 0; j <= STEPS; j++) {
            double f = j / (double) STEPS;
            // The weight sin(pi*f) is 0 at f=0 and f=1, so the start and the port end stay fixed;
            // peak offsets at the middle are 0.30, 0.20 and 0.70 on x, y, z.
            double w = Math.sin(f * Math.PI);
            b.pts[j * 3] += (float) (0.30 * w * Math.sin(f * 6.0 + t * 1.7));
            b.pts[j * 3 + 1] += (float) (0.20 * w * Math.sin(f * 5.0 - t * 1.3));
            b.pts[j * 3 + 2] += (float) (0.70 * w * Math.sin(f * 5.0 + t * 1.9));
        }
        return POINTS;
    }

    /** Opacidade na cauda: 1 antes de {@code head-0,05}, 0 já na cabeça. */
    static double tail(double head, double f) {
        return 1.0 - Ease.ss(head - 0.05, head, f);
    }

    /**
     * Desenha o arco; o {@code flowK} escala largura e opacidade.
     */
    static void draw(ArmilarPass p) {
        double arco = p.phase.arco;
        double k = p.flowK;
        // Arc nearly invisible or no flow: nothing is drawn.
        if (arco <= 0.002 || k <= 0) {
            return;
        }
        double t = p.t;
        int dis = p.disMilli();
        FxRibbon.Buffer b = p.local;
        fill(t, b);
        double h = p.phase.cabeca;

        // borda e núcleo do trilho
        shape(b, 1.7 * k, arco * k, h, 1.0);
        p.ribbon(FxSheets.TRILHOS, 0, b, POINTS, 0xFFFFFF, 12.0, t * 1.5, dis);
        shape(b, 1.7 * k, arco * k, h, 0.8);
        p.ribbon(FxSheets.TRILHOS_RIM, 0, b, POINTS, 0xFFFFFF, 12.0, t * 1.5, dis);
        // fogo do trilho e fio de fluxo por dentro
        shape(b, 1.5 * k, arco * k, h, 1.0);
        p.ribbon(FxSheets.RAIO, FxSheets.RAIO.frameAt(t, RAIO_FPS), b,
                POINTS, 0xFFFFFF, 14.0, t * 0.6, dis);
        shape(b, 0.9 * k, arco * k, h, 1.0);
        p.ribbon(FxSheets.FLUXO, 0, b, POINTS, 0xFFFFFF, 10.0, t * 4.0, dis);

        // Past 0.995 the head is skipped; this also keeps round(h*60) at 60 or less.
        if (h < HEAD_END) {
            head(p, b, h, arco);
        }
    }

    /** Largura constante; o alfa some além da cabeça. */
    private static void shape(FxRibbon.Buffer b, double halfWidth, double alpha, double h, double mult) {
        for (int j = 0; j < POINTS; j++) {
            b.w[j] = (float) halfWidth;
            b.a[j] = (float) (alpha * mult * tail(h, j / (double) STEPS));
        }
    }

    /** A estrela na cabeça, as brasas atrás e o risco. */
    private static void head(ArmilarPass p, FxRibbon.Buffer b, double h, double arco) {
        int ih = (int) Math.round(h * STEPS);
        // The tail sits 4 samples (1/15 of the curve) behind the head, clamped at the first point.
        int it = Math.max(0, ih - 4);
        for (int c = 0; c < 3; c++) {
            HEAD[c] = b.pts[ih * 3 + c];
            TAIL[c] = b.pts[it * 3 + c];
        }

        p.spr(FxSheets.ESTRELA, FxSheets.ESTRELA.frameAt(p.t, HEAD_FPS),
                HEAD[0], HEAD[1], HEAD[2], 3.2, 0xFFF2D9, +arco, p.t, 0);
        // o rastro de brasas atrás da cabeça
        for (int j = 1; j <= 3; j++) {
            // Embers at 1/3, 2/3 and the full way to the tail, at 0.75, 0.5 and 0.25 of arco;
            // sheet(j) gives BRASA1, BRASA2, BRASA0.
            mix(j / 3.0);
            p.spr(ArmilarEmbers.sheet(j), 0, MID[0], MID[1], MID[2],
                    0.6, 0xFFD142, arco * (1.0 - j / 4.0), 0.0, 0);
        }
        // risco no meio, alinhado na tela com a direção cabeça-cauda
        mix(0.5);
        p.spr(FxSheets.RISCO_L, 0, MID[0], MID[1], MID[2],
                2.0, 0xFFF2D9, 0.8 * arco, p.screenAngle(HEAD, TAIL), 0);
    }

    /** Ponto {@code f} do caminho da cabeça à cauda, no espaço local. */
    private static void mix(double f) {
        for (int c = 0; c < 3; c++) {
            MID[c] = HEAD[c] + (TAIL[c] - HEAD[c]) * f;
        }
    }
}
