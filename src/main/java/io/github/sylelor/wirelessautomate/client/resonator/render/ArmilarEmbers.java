package io.github.sylelor.wirelessautomate.client.resonator.render;

import io.github.sylelor.wirelessautomate.client.fx.FxSheet;
import io.github.sylelor.wirelessautomate.client.fx.FxSheets;

/**
 * As <b>brasas</b>: as que orbitam o centro e os escombros do impacto,
 * calculados de forma determinística a partir do índice e do tempo decorrido.
 */
final class ArmilarEmbers {

    private static final int COUNT = 12;
    private static final FxSheet[] SHEETS = {FxSheets.BRASA0, FxSheets.BRASA1, FxSheets.BRASA2};

    private static final double[] OFF = new double[3];

    private ArmilarEmbers() {
    }

    /** Deslocamento da brasa {@code k} em órbita; {@code prep} encolhe o raio. */
    static void orbit(int k, double t, double prep, double[] out) {
        // A step of 2.399 rad between consecutive indices spreads the embers around the circle.
        double a0 = k * 2.399;                          // espalha no ângulo
        // Radius 8.5 plus up to 3.15 chosen by (k*37)%10: k=1 gives 7, so 10.95; prep=1 shrinks it
        // to 35%.
        double rr = (8.5 + 3.5 * ((k * 37) % 10) / 10.0) * (1.0 - 0.65 * prep);
        // Angular speed 0.5, 0.67 or 0.84 by k%3.
        double an = a0 + t * (0.5 + (k % 3) * 0.17);
        out[0] = rr * Math.cos(an);
        out[1] = 2.2 * Math.sin(an * 1.7 + k);          // ondulação vertical
        out[2] = rr * Math.sin(an);
    }

    /** Alfa oscilando entre 0,2 e 0,9. */
    static double orbitAlpha(int k, double t) {
        return 0.55 + 0.35 * Math.sin(t * 1.3 + k);
    }

    /** Pseudoaleatório determinístico por índice, em [0, 1). */
    static double impactR1(int k) {
        // For k >= 0 the result lies in [0, 1); a negative k gives a negative value.
        return ((k * 9301 + 49297) % 233280) / 233280.0;
    }

    static double impactR2(int k) {
        return ((k * 4271 + 7919) % 10007) / 10007.0;
    }

    /**
     * Posição do escombro no impacto.
     *
     * @param d tempo decorrido
     * @return se o escombro está vivo; nesse caso {@code out} recebe
     *         {@code [px, py, pz, fv, quadro]}
     */
    static boolean impact(int k, double d, double[] out) {
        double r1 = impactR1(k);
        double r2 = impactR2(k);
        double vida = 0.6 + r2 * 0.7;
        // escalonamento: nasce um punhado por vez, não tudo no mesmo instante
        double age = d - (0.58 + r1 * 0.25);
        if (age < 0 || age > vida) {
            return false;
        }
        double an = (r1 - 0.5) * 2.4;
        double sp = 7.0 + r2 * 9.0;
        // afastamento amortecido e queda quadrática em Y
        double dist = sp * (1 - Math.exp(-age * 3.0)) / 3.0;
        out[0] = 0.5 + Math.cos(an) * dist;
        out[1] = dist * (0.9 + r1) - 9.0 * age * age;
        out[2] = Math.sin(an) * dist;
        double fv = age / vida;
        out[3] = fv;
        // min(2) covers fv = 1, where the floor would give 3.
        out[4] = Math.min(2, Math.floor(fv * 3));        // quadro 0..2 pela fração de vida
        return true;
    }

    /** A folha de uma brasa por índice. */
    static FxSheet sheet(int k) {
        return SHEETS[k % 3];
    }

    static void draw(ArmilarPass p) {
        for (int k = 0; k < COUNT; k++) {
            orbit(k, p.t, p.prepEff, OFF);
            // Same 47.5 centre height as the beam's start; every third ember (k%3==0) takes the
            // first colour.
            p.spr(SHEETS[k % 3], 0, OFF[0], 47.5 + OFF[1], OFF[2],
                    0.55 + 0.2 * (k % 2), (k % 3 == 0) ? 0xFFB39E : 0xFFD142,
                    p.ig * orbitAlpha(k, p.t), 0.0, 0);
        }
    }
}
