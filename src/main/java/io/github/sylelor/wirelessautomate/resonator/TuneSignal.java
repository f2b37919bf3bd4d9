package io.github.sylelor.wirelessautomate.resonator;

/**
 * A matemática da sintonia: o desvio entre estação e dial, quantizado em passos de 0,05, e a faixa
 * da barra pela eficiência.
 */
public final class TuneSignal {

    /** Desvio de "sem sinal": longe demais da estação. */
    public static final int NO_SIGNAL = 999;

    /** Número de faixas da barra. */
    public static final int BANDS = 8;

    /** Passos de desvio dentro da tolerância de sintonia (0,25 em passos de 0,05). */
    public static final int PLATEAU_STEPS = (int) Math.round(0.25 / 0.05);

    /**
     * Absorbs floating-point error from values such as 0.25 and 0.05.
     */
    private static final double EPSILON = 1e-9;

    private TuneSignal() {
    }

    /**
     * O desvio {@code station - dial} em passos de 0,05, com sinal; fora da janela de 2,0 devolve
     * {@link #NO_SIGNAL}.
     */
    public static int steps(double station, double dial) {
        double deviation = station - dial;
        // A deviation of exactly 2.0 already counts as no signal.
        if (Math.abs(deviation) >= 2.0) {
            return NO_SIGNAL; // fora da janela
        }

        // Positive when the dial is below the station. 1.0 - 0.87 = 0.13, and 0.13 / 0.05 = 2.6,
        // which rounds to 3.
        return (int) Math.round(deviation / 0.05);
    }

    /**
     * A faixa da barra pela eficiência, com epsilon: 0% dá a faixa zero; 100% dá a última.
     */
    public static int band(double efficiency) {
        double e = Math.max(0.0, Math.min(1.0, efficiency));
        // 0 gives 0, 1 gives 7, and 0.5 gives ceil(3.5) = 4. Values within epsilon of a band edge
        // stay in the lower band.
        return (int) Math.ceil(e * (BANDS - 1) - EPSILON);
    }

    /** Sintonizado: desvio dentro de 0,25. */
    public static boolean tuned(double station, double dial) {
        // The 0.25 limit is inclusive, and epsilon keeps a computed 0.25 inside it.
        return Math.abs(station - dial) <= 0.25 + EPSILON;
    }
}
