package io.github.sylelor.wirelessautomate.client.resonator.render;

/**
 * Regras puras do fluxo: força por banda, alfa, largura, vazão e aproximação suave ao alvo.
 */
final class ArmilarFlow {

    // Cadência base por tick
    static final float FLOW_RATE = 0.12f;
    // Abaixo disto a força vale zero
    static final double MIN_STRENGTH = 0.002;
    // Piso da força a partir da banda 1
    static final double STRENGTH_MIN_BAND = 0.15;
    static final double BAND_TOP = 7.0;

    private ArmilarFlow() {
    }

    /** Força do fluxo 0..1 por banda: zero sem banda, levantada em b1 com ganho até b7. */
    static double strength(double band) {
        // Ceiling by band: band 1 gives 0.15, band 4 gives 0.15 + 0.85·0.5 = 0.575, and band 7 or
        // more gives 1.
        double top = STRENGTH_MIN_BAND + (1.0 - STRENGTH_MIN_BAND)
                * Math.min(1.0, Math.max(0.0, (band - 1.0) / (BAND_TOP - 1.0)));
        // The ease is zero at band ≤ 0, so no band means no force. Values under MIN_STRENGTH snap
        // to exactly zero.
        double k = Ease.ss(0.0, 1.0, band) * top;
        return k < MIN_STRENGTH ? 0.0 : k;
    }

    /** A força também reflete a ignição. */
    static double ignited(double k, double ignition) {
        // Ignition above 1 is clamped, so it can only dim, never amplify.
        return k * Math.min(1.0, ignition);
    }

    /** Presença ao se acender: sobe suavemente com k entre 0 e 0.15. */
    static double presence(double k) {
        return Ease.ss(0.0, 0.15, k);
    }

    /** Alpha base do tecido: presença na banda + ganho. */
    static double baseAlpha(double k) {
        return presence(k) * (0.30 + 0.60 * k);
    }

    /** Escala de largura do fio pela força. */
    static double baseWidth(double k) {
        return 0.3 + 0.7 * k;
    }

    /** Vazão relativa pela força. */
    static double speed(double k) {
        return 0.3 + 0.7 * k;
    }

    /** Combinação probabilística das camadas: 1 menos o produto dos complementos. */
    static double combine(double base, double pulse) {
        // Results stay in 0..1 when both inputs do. For example, 0.5 and 0.5 give 0.75.
        return 1.0 - (1.0 - base) * (1.0 - pulse);
    }

    /** Aproximação exponencial até o alvo, contada em ticks. */
    static double approach(double now, double goal, double rate, long ticks) {
        if (ticks <= 0) {
            return now;
        }
        // At rate 0.12 the leftover gap after 200 ticks is about 1e-11 of the start, so snapping
        // is invisible.
        if (ticks >= 200) {
            return goal; // convergiu
        }
        return goal + (now - goal) * Math.pow(1.0 - rate, ticks);
    }

    /** Multiplicador do sol por u. */
    static double sunMul(double u) {
        return 0.55 + 0.45 * u;
    }
}
