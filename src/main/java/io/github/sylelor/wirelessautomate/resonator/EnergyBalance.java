package io.github.sylelor.wirelessautomate.resonator;

/**
 * Os n&uacute;meros de energia de cada tier, derivados da produ&ccedil;&atilde;o m&aacute;xima do ressonador
 * calculada por {@link CoreMath}.
 *
 * <p>O &uacute;ltimo tier &eacute; ilimitado: demanda e bateria saem 0 para ele.
 */
public final class EnergyBalance {

    /** Quantos tiers existem &mdash; o tamanho das tabelas. */
    public static final int TIERS = 8;

    /** Quantos ticks de produ&ccedil;&atilde;o cabem na bateria. */
    public static final long BATTERY_TICKS = 72_000L;

    /** O &uacute;ltimo tier (ordinal 7) n&atilde;o tem demanda nem bateria finitas. */
    private static boolean criativo(int tierOrdinal) {
        // Any ordinal from 7 up counts as unlimited, including values past TIERS.
        return tierOrdinal >= 7;
    }

    /** Margem da demanda do router sobre a produ&ccedil;&atilde;o: {@code 21/20}, arredondada para cima. */
    private static final long MARGIN_NUMER = 21, MARGIN_DENOM = 20;

    private EnergyBalance() {}

    /** A produ&ccedil;&atilde;o m&aacute;xima do ressonador por tick neste tier. */
    public static long resonatorOutput(int tierOrdinal) {
        return CoreMath.maxOutput(CoreMath.chambers(tierOrdinal), CoreMath.defaultFePerCrystal(tierOrdinal));
    }

    /** A demanda do router por tick: a produ&ccedil;&atilde;o com a margem de 5% e arredondada para cima em tr&ecirc;s
     * algarismos significativos; 0 no tier ilimitado. */
    public static long routerEnergy(int tierOrdinal) {
        if (criativo(tierOrdinal)) {
            return 0;
        }
        // This is the ceiling of output × 21/20. For example, 100 gives (2100 + 19) / 20 = 105,
        // and 101 gives 2140 / 20 = 107.
        long demand = (resonatorOutput(tierOrdinal) * MARGIN_NUMER + MARGIN_DENOM - 1) / MARGIN_DENOM;
        return roundUpToThreeDigits(demand);
    }

    /** A capacidade da bateria &mdash; {@link #BATTERY_TICKS} ticks de produ&ccedil;&atilde;o, saturada; 0 no tier
     * ilimitado. */
    public static long batteryCapacity(int tierOrdinal) {
        // The saturating multiply keeps a large output from wrapping around.
        return criativo(tierOrdinal) ? 0 : CoreMath.mulSat(resonatorOutput(tierOrdinal), BATTERY_TICKS);
    }

    /** Demanda do router por tier ({@link #routerEnergy}). */
    public static long[] routerEnergyTable() {
        // Each call builds a fresh array, so callers may modify it.
        long[] table = new long[TIERS];
        for (int i = 0; i < TIERS; i++) table[i] = routerEnergy(i);
        return table;
    }

    /** Capacidade da bateria por tier ({@link #batteryCapacity}). */
    public static long[] batteryTable() {
        long[] table = new long[TIERS];
        for (int i = 0; i < TIERS; i++) table[i] = batteryCapacity(i);
        return table;
    }

    /** Arredonda {@code v} para cima mantendo tr&ecirc;s algarismos significativos (37.850 &rarr; 37.900). */
    static long roundUpToThreeDigits(long v) {
        long unit = 1;
        // unit grows until the quotient has at most three digits. For 37,850 the unit is 100,
        // which gives 379 × 100 = 37,900. Values under 1000 come back unchanged.
        while (v / unit >= 1000) {
            unit *= 10;
        }
        return ((v + unit - 1) / unit) * unit;
    }
}
