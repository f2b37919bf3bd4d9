package io.github.sylelor.wirelessautomate.resonator;

/**
 * The numbers behind the formation's capacity, generation and flow. Nothing
 * here reaches into the world.
 */
public final class CoreMath {
    private CoreMath() {
    }

    /** Default FE per crystal for each tier. */
    private static final long[] DEFAULT_FE_PER_CRYSTAL = {
            216L, 6_912L, 10_000L, 160_000L, 6_400_000L, 6_700_000L, 10_700_000L, 268_435_456L,
    };

    /**
     * 1200 ticks.
     */
    public static final int TICKS_PER_MINUTE = 20 * 60;
    /** The life that {@link #crystalLife} scales against, in ticks. */
    public static final long REFERENCE_LIFE_TICKS = 24000L;

    public static long defaultFePerCrystal(int tierOrdinal) {
        // Out-of-range ordinals are clamped to the nearest end of the table.
        return DEFAULT_FE_PER_CRYSTAL[Math.max(0, Math.min(tierOrdinal, DEFAULT_FE_PER_CRYSTAL.length - 1))];
    }

    /** Default crystal life for each tier, in minutes. */
    private static final int[] DEFAULT_LIFE_MINUTES = {20, 20, 15, 10, 5, 5, 4, 3};

    public static int defaultLifeMinutes(int tierOrdinal) {
        return DEFAULT_LIFE_MINUTES[Math.max(0, Math.min(tierOrdinal, DEFAULT_LIFE_MINUTES.length - 1))];
    }

    /**
     * Scales a base life by a tier life relative to the reference life. On
     * overflow the base is divided first; positive inputs never yield less
     * than one tick.
     */
    public static long crystalLife(long baseLifeTicks, long tierLifeTicks) {
        if (baseLifeTicks <= 0 || tierLifeTicks <= 0) return 0L;
        long product = mulSat(baseLifeTicks, tierLifeTicks);
        // When the product saturates, the base is divided before multiplying. This gives up
        // precision to avoid overflow. For example, a base of 24000 and a tier life of 48000 give
        // 48000.
        long life = product == Long.MAX_VALUE
                ? mulSat(baseLifeTicks / REFERENCE_LIFE_TICKS, tierLifeTicks)
                : product / REFERENCE_LIFE_TICKS;
        return Math.max(1L, life);
    }

    /** One chamber per tier step. */
    public static int chambers(int tierOrdinal) {
        return tierOrdinal + 1;
    }

    /**
     * Yield quarters a chamber contributes: a signal crystal four, any other
     * kind eight. From the Elite tier on, only tuned crystals at or above the
     * core's tier keep eight; everything else yields a quarter of its full value.
     */
    public static int yieldQuarters(int kind, int crystalTier, int coreTier) {
        // From Elite on, a signal crystal yields 1, an untuned cut crystal yields 2, and a tuned
        // crystal at or above the core's tier yields 8.
        int full = kind == CoreMath.KIND_SIGNAL ? 4 : 8;
        if (coreTier < ELITE_ORDINAL) return full; // below Elite the full yield applies
        if (kind == CoreMath.KIND_TUNED && crystalTier >= coreTier) return 8;
        return full / 4;
    }

    public static final int KIND_SIGNAL = 0, KIND_CUT = 1, KIND_TUNED = 2;

    /** Ordinal of the Elite tier. */
    public static final int ELITE_ORDINAL = 2;

    /** Peak throughput, the measured-band denominator. */
    public static long maxOutput(int chambers, long fePerCrystal) {
        // Twice chambers × FE per crystal, saturating. For example, 3 chambers at 10_000 give
        // 60_000.
        return mulSat(mulSat(chambers, fePerCrystal), 2L);
    }

    static final long BUFFER_TICKS = 200;

    /**
     * Measured flow as a band from 0 to 7. Square-root scaling keeps light
     * loads visible; any non-zero drain shows at least band one.
     */
    public static int flowBand(long extracted, int ticks, long maxOutput) {
        if (extracted <= 0 || maxOutput <= 0 || ticks <= 0) return 0;
        // For example, a fraction of 0.25 has a square root of 0.5, which gives band 1 + 3 = 4.
        // Full load gives 8, which is capped to 7.
        double fraction = Math.min(1.0, extracted / ((double) ticks * maxOutput));
        return java.lang.Math.min(7, 1 + (int) Math.floor(7.0 * Math.sqrt(fraction)));
    }

    /** The energy buffer: {@link #BUFFER_TICKS} ticks of peak output. */
    public static long buffer(int chambers, long fePerCrystal) {
        // For example, a peak of 60_000 gives a buffer of 12_000_000.
        return mulSat(maxOutput(chambers, fePerCrystal), CoreMath.BUFFER_TICKS);
    }

    /**
     * One tick's production from the summed yield quarters. The total is
     * computed in double and only the final FE amount is floored.
     */
    public static long perTick(long fePerCrystal, int quarterSum, double efficiency) {
        if (quarterSum <= 0 || efficiency <= 0) return 0L;
        double perQuarter = fePerCrystal / 4.0;
        // Efficiency is capped at 1. For example, 10_000 FE, 6 quarters and 0.5 efficiency give
        // 2500 × 6 × 0.5 = 7500.
        return (long) Math.floor(Math.min(Long.MAX_VALUE, perQuarter * quarterSum * Math.min(1.0, efficiency)));
    }

    /** Multiplies, saturating to {@link Long#MAX_VALUE} or {@link Long#MIN_VALUE} on overflow. */
    public static long mulSat(long a, long b) {
        long high = Math.multiplyHigh(a, b);
        long low = a * b;
        // The product fits only when the high 64 bits are the sign extension of the low ones: all
        // zeros over a non-negative low, or all ones over a negative low.
        if (high == 0 && low >= 0) return low;
        if (high == -1 && low < 0) return low;
        // On overflow, the sign of the true product comes from the operand signs.
        return ((a < 0) == (b < 0)) ? Long.MAX_VALUE : Long.MIN_VALUE;
    }
}
