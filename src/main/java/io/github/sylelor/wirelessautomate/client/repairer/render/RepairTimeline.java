package io.github.sylelor.wirelessautomate.client.repairer.render;

/**
 * A corrida inteira de um reparo, segundo a segundo (0..{@link #TOTAL}). Tudo que se
 * move no bloco lê daqui.
 */
public final class RepairTimeline {
    public static final double TOTAL = 7.0;

    public static final double PULL_END = 0.5;
    /** Raios começam a aparecer. */
    public static final double BEAM_START = 1.0;
    public static final double CONVERGE = 5.5;
    public static final double FLASH = 6.3;

    /** Energia do Emissor em repouso. */
    public static final double IDLE = 0.3;
    /** Energia máxima do Emissor, no flash. */
    public static final double PEAK = 1.3;

    public static final double RUNES_WORKING = 0.35;

    private RepairTimeline() {
    }

    /** Segundos decorridos da corrida, a partir do tick final e da duração em ticks. */
    public static double seconds(long endTime, int duration, double renderTick) {
        // A zero or negative duration counts as finished, which also avoids dividing by zero.
        if (duration <= 0) {
            return TOTAL;
        }
        // With a duration of 140 ticks and 70 ticks to go, 1 - 70/140 = 0.5, giving 3.5 s. The
        // clamp pins results before the start to 0 and after the end to 7.
        return TOTAL * clamp(1.0 - (endTime - renderTick) / duration);
    }

    public static double clamp(double x) {
        return x < 0.0 ? 0.0 : x > 1.0 ? 1.0 : x;
    }

    /**
     * Smoothstep: 0 at lo, 1 at hi, 0.5 at the midpoint. Requires hi != lo.
     */
    public static double smooth(double lo, double hi, double x) {
        double t = clamp((x - lo) / (hi - lo));
        return t * t * (3.0 - 2.0 * t);
    }

    /** Energia do Emissor: sobe do repouso a 1, cresce até o pico no flash e volta ao repouso. */
    public static double emitter(double s) {
        // The three phases meet without jumps. The first ends at exactly 1.0, where the second
        // starts, and the second ends at PEAK, where the third starts.
        if (s < CONVERGE) {
            return IDLE + (1.0 - IDLE) * smooth(0.0, PULL_END, s);
        }
        if (s < FLASH) {
            return 1.0 + (PEAK - 1.0) * smooth(CONVERGE, FLASH, s);
        }
        return PEAK + (IDLE - PEAK) * smooth(FLASH, TOTAL, s);
    }

    /** Repouso entre corridas: o Emissor oscila em torno de {@link #IDLE}. */
    public static double idleEmitter(double t) {
        return IDLE + 0.08 * Math.sin(t * 1.1);
    }

    /** Onda gaussiana que percorre as runas por ângulo no começo da corrida e some até 0.7 s. */
    public static double runeWave(double s, double angle) {
        if (s <= 0.0 || s >= 0.7) {
            return 0.0;
        }
        // The front sweeps 0..π radians during the first 0.5 s. The wave is 0.45 rad wide and
        // fades out from 0.5 s to 0.7 s.
        double front = Math.PI * smooth(0.0, PULL_END, s);
        double d = (angle - front) / 0.45;
        return Math.exp(-d * d) * (1.0 - smooth(PULL_END, 0.7, s));
    }

    /** Peso dos pedestais: 0→1 no começo, 1→0 depois do flash. */
    public static double pedestal(double s) {
        // Ramps in between 0.3 s and 0.5 s and fades out from the flash to 7 s.
        return s < FLASH ? smooth(IDLE, PULL_END, s) : 1.0 - smooth(FLASH, TOTAL, s);
    }

    /** Opacidade dos raios. */
    public static double beam(double s) {
        // Fades in over 1.0..1.3 s and fades out over 6.3..6.45 s.
        return s < FLASH ? smooth(BEAM_START, BEAM_START + 0.3, s) : 1.0 - smooth(FLASH, FLASH + 0.15, s);
    }

    public static int beamSurge(double s) {
        // 0 before 5.5 s, rising to 7 at 6.0 s. At 5.75 s, smooth is 0.5, giving round(3.5) = 4.
        return (int) Math.round(7.0 * smooth(CONVERGE, 6.0, s));
    }

    /** Fator de largura dos raios, crescendo até o flash. */
    public static double beamWidth(double s) {
        return 1.0 + 0.7 * smooth(CONVERGE, FLASH, s);
    }

    /** Progresso das rachaduras, de {@link #BEAM_START} a {@link #CONVERGE}. */
    public static double cracks(double s) {
        // Linear. At 3.25 s the progress is (3.25 - 1) / 4.5 = 0.5.
        return clamp((s - BEAM_START) / (CONVERGE - BEAM_START));
    }

    /** Brilho dos cristais: sobe a 0.6 até o flash, a 1 logo depois e apaga até o fim. */
    public static double crystalGlow(double s) {
        if (s < CONVERGE) {
            return 0.0;
        }
        if (s < FLASH) {
            return 0.6 * smooth(CONVERGE, FLASH, s);
        }
        if (s < 6.4) {
            return 0.6 + 0.4 * smooth(FLASH, 6.4, s);
        }
        // Starts at 1.0, where the previous branch ends, and fades to 0 at 7 s.
        return 1.0 - smooth(6.4, TOTAL, s);
    }

    /** Raio do anel de impacto (sobe e estabiliza). */
    public static double shockRadius(double s) {
        double u = clamp((s - FLASH) / (TOTAL - FLASH));
        // Ease-out from 0.6 at the flash to 3.0 at the end. Halfway, u = 0.5 gives 0.6 + 2.4 *
        // 0.75 = 2.4.
        return 0.6 + 2.4 * (1.0 - (1.0 - u) * (1.0 - u));
    }

    /** Alpha do anel de impacto, do flash até o fim. */
    public static double shockAlpha(double s) {
        if (s < FLASH || s >= TOTAL) {
            return 0.0;
        }
        // Falls from 1 to 0. Halfway it is 0.5^1.5 ≈ 0.354.
        return Math.pow(1.0 - (s - FLASH) / (TOTAL - FLASH), 1.5);
    }

    /** Saída dos cristais nos últimos 0.3 s (0 = no lugar, 1 = saiu). */
    public static double exit(double s) {
        // Runs from 6.7 s to 7.0 s.
        return smooth(TOTAL - 0.3, TOTAL, s);
    }
}
