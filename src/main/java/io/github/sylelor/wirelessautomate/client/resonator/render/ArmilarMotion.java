package io.github.sylelor.wirelessautomate.client.resonator.render;

/**
 * O movimento dos anéis, integrado tick a tick: {@code u} segue o alvo (1 sintonizado, senão
 * banda/7) e o giro de cada órbita avança com velocidade proporcional a {@code u}. Guarda o tick
 * anterior para interpolar pelo partial tick.
 */
final class ArmilarMotion {

    /** Fração do caminho até o alvo que {@code u} anda por tick. */
    private static final double EASE = 0.06;
    /** Radianos por segundo de cada órbita com {@code u} = 1; os sentidos alternam. */
    private static final double[] SPEED = {0.9, -0.6, 0.4};

    private boolean started;
    private double uPrev;
    private double uNow;
    private final double[] spinPrev = new double[SPEED.length];
    private final double[] spinNow = new double[SPEED.length];

    boolean started() {
        return started;
    }

    /**
     * Avança {@code dtTicks} ticks rumo a {@code target}. Com {@code tickSeconds} 0 (relógio congelado
     * nos testes) o movimento vai direto ao alvo e o giro é tirado do relógio, sem integrar.
     */
    void catchUp(double target, long dtTicks, double clock, double tickSeconds) {
        target = Ease.cl(target);
        if (tickSeconds <= 0) {
            uPrev = uNow = target;
            for (int o = 0; o < SPEED.length; o++) {
                spinPrev[o] = spinNow[o] = SPEED[o] * target * clock;
            }
            started = true;
            return;
        }
        if (!started) {
            // The first update starts at rest.
            uNow = 0;
            started = true;
        }
        long steps = Math.max(1, dtTicks);
        for (long i = 0; i < steps; i++) {
            uPrev = uNow;
            uNow += (target - uNow) * EASE;
            for (int o = 0; o < SPEED.length; o++) {
                spinPrev[o] = spinNow[o];
                // Kept in [-2π, 2π] so long runs keep their float precision.
                spinNow[o] = Math.IEEEremainder(spinNow[o] + SPEED[o] * uNow * tickSeconds, 2 * Math.PI);
                // Keep prev on the same branch as now for the interpolation.
                double jump = spinNow[o] - spinPrev[o];
                if (Math.abs(jump) > Math.PI) spinPrev[o] += Math.signum(jump) * 2 * Math.PI;
            }
        }
    }

    double u(float partialTick) {
        return uPrev + (uNow - uPrev) * partialTick;
    }

    double spin(int orbit, float partialTick) {
        return spinPrev[orbit] + (spinNow[orbit] - spinPrev[orbit]) * partialTick;
    }
}
