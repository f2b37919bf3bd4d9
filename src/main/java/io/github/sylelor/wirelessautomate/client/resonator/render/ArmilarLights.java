package io.github.sylelor.wirelessautomate.client.resonator.render;

/**
 * Fontes de luz do estágio: cada luz é {x, y, z, r, g, b, k, radius}.
 * Sol, clarão do horizonte e a porta.
 */
final class ArmilarLights {

    static final int COUNT = 3;
    /**
     * Index layout of each light row. Every row needs at least 8 entries, and out needs at least
     * COUNT rows.
     */
    static final int X = 0, Y = 1, Z = 2, R = 3, G = 4, B = 5, K = 6, RADIUS = 7;
    static final double SUN_RADIUS = 64.0;
    static final double HORIZON_RADIUS = 26.0;
    static final double DOOR_RADIUS = 34.0;
    static final double DOOR_BASE = 0.5;

    private ArmilarLights() {
    }

    /**
     * Preenche as três luzes.
     *
     * @param s força 0..1 do arco
     * @param flowK multiplicador da força do fluxo (0..1) para a luz da porta
     */
    static void compute(double t, double s, double flowK, ArmilarPhase phase, double[][] out) {
        // Sol: pulsa levemente, recua com o preparo e soma o raio
        double sun = 0.75 * s * (0.92 + 0.08 * Math.sin(t * 1.7)) * (1.0 - 0.3 * phase.prep)
                + 0.5 * phase.raio;
        set(out[0], 0, 47.5, 0, 1.0, 0.55, 0.36, sun, SUN_RADIUS);
        // Horizonte: intensidade vem do clarão
        set(out[1], 32.5, 47.5, 0, 1.0, 0.8, 0.35, 1.4 * phase.clarao, HORIZON_RADIUS);
        // Porta: base fraca com a força do fluxo, combinada com o pulso da porta
        set(out[2], ArmilarSpec.PORTA_LUZ[0], ArmilarSpec.PORTA_LUZ[1], ArmilarSpec.PORTA_LUZ[2],
                1.0, 0.75, 0.3, 1.6 * ArmilarFlow.combine(DOOR_BASE * flowK, phase.porta * flowK), DOOR_RADIUS);
    }

    private static void set(double[] out, double x, double y, double z, double r, double g, double b,
                            double k, double radius) {
        out[0] = x;
        out[1] = y;
        out[2] = z;
        out[3] = r;
        out[4] = g;
        out[5] = b;
        out[6] = k;
        out[7] = radius;
    }
}
