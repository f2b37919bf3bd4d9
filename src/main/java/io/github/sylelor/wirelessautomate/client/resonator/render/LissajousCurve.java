package io.github.sylelor.wirelessautomate.client.resonator.render;

/**
 * A curva de Lissajous da câmara: três senos de frequências 3, 2 e 1 que derivam devagar com o
 * tempo, tanto menos quanto mais perto {@code q} está de 1.
 */
final class LissajousCurve {

    private LissajousCurve() {}

    /** Amostras da cauda, extremos inclusos. */
    static final int POINTS = 260;

    /** Comprimento da cauda em fase. */
    static final double TAIL_RADIANS = 2 * Math.PI;

    /** Do ponto mais antigo ao mais novo, em segundos. */
    static final double TAIL_SECONDS = 3.0;

    /** Ponto da curva na fase {@code u}, no tempo {@code t}. */
    static double[] point(double u, double q, double t) {
        // A new array is allocated on every call; fill() writes into a caller's buffer instead.
        double[] xyz = new double [3];
        write(xyz, 0, u, q, t);
        return xyz;
    }

    /** Preenche {@code xyz} com os {@link #POINTS} pontos da cauda, do mais antigo à cabeça. */
    static void fill(double[] xyz, double head, double q, double time) {
        int last = POINTS - 1;
        for (int i = 0; i < POINTS; i++) {
            // back runs from 1 at i = 0 to 0 at the head. The oldest point therefore lies 2π
            // behind in phase and 3 s behind in time. POINTS must be at least 2, or last is 0.
            double back = 1.0 - (double) i / last;
            write(xyz, i * 3, head - back * TAIL_RADIANS, q, time - back * TAIL_SECONDS);
        }
    }

    /** Quanto a fase avança por unidade de tempo: {@code 0.45 + 0.55q} voltas a cada 3. */
    static double advance(double q) {
        // With q = 0 this is 0.3π ≈ 0.94 rad per unit of time; with q = 1 it is 2π/3.
        return (0.45 + 0.55 * q) * 2 * Math.PI / 3.0;
    }

    private static void write(double[] xyz, int at, double u, double q, double t) {
        // At q = 1, dr is 0, so the frequencies stay exactly 3, 2 and 1 and the curve stops
        // drifting.
        double dr = 1.0 - q;
        double w1 = 3.0 + 0.61 * dr * Math.sin(0.37 * t);
        double w2 = 2.0 + 0.43 * dr * Math.cos(0.29 * t);
        double w3 = 1.0 + 0.37 * dr * Math.sin(0.23 * t);
        // The π/2 shift turns x into a cosine.
        xyz[at] = 0.78 * Math.sin(w1 * u + Math.PI / 2);
        xyz[at + 1] = 0.55 * Math.sin(w2 * u);
        xyz[at + 2] = 0.78 * Math.sin(w3 * u);
    }
}
