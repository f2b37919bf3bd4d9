package io.github.sylelor.wirelessautomate.client.resonator.render;

/**
 * A pose dos anéis: a precessão lenta em torno de Y e a inclinação, que se endireita com o
 * movimento {@code u} e balança um pouco logo depois da sintonia.
 */
final class ArmilarPose {

    /** Radianos por segundo de precessão de cada órbita; órbitas vizinhas giram em sentidos opostos. */
    private static final double[] PREC_SPEED = {0.11, -0.08, 0.06};
    private static final double[] PREC_OFFSET = {0.0, 2.1, 4.2};
    /** Inclinação em repouso e a que sobra com o movimento pleno, em radianos. */
    private static final double[] TILT_REST = {0.42, -0.34, 0.26};
    private static final double[] TILT_MOVING = {0.18, -0.14, 0.10};

    private ArmilarPose() {
    }

    static double prec(int orbit, double t) {
        return PREC_OFFSET[orbit] + PREC_SPEED[orbit] * t;
    }

    static double tilt(int orbit, double t, double u, double sinceTuned) {
        double base = TILT_REST[orbit] + (TILT_MOVING[orbit] - TILT_REST[orbit]) * Ease.cl(u);
        // A small sway, plus a damped swing in the first seconds after tuning.
        double sway = 0.03 * Math.sin(t * (0.7 + 0.2 * orbit) + orbit);
        double settle = 0.12 * Math.exp(-1.5 * sinceTuned) * Math.sin(sinceTuned * 6.0 + orbit);
        return base + sway + settle;
    }
}
