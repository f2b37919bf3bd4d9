package io.github.sylelor.wirelessautomate.storage;

/**
 * The dashboard's per-hour column, as a pure function: one "hour" is a fixed
 * {@value #HOUR_SECONDS} seconds, so the readout is deterministic and
 * tick-rate independent.
 */
public final class StorageBalance {
    public static final long HOUR_SECONDS = 3600;

    private StorageBalance() {}

    /** A gross per-second rate as the gross per-HOUR readout. Non-positive rates read 0; products past Long.MAX_VALUE saturate. */
    public static long hourOf(long ratePerSecond) {
        if (ratePerSecond <= 0) return 0;
        // Long.MAX_VALUE / 3600 is the largest rate whose product cannot overflow. For example,
        // 5/s reads 18000.
        return ratePerSecond > Long.MAX_VALUE / HOUR_SECONDS ? Long.MAX_VALUE : ratePerSecond * HOUR_SECONDS;
    }

    /** One hour cell per per-second cell. */
    public static long[] hourOf(long[] ratesPerSecond) {
        // The output is index-aligned with the input, one cell per rate.
        long[] table = new long[ratesPerSecond.length];
        for (int i = 0; i < table.length; i++) table[i] = hourOf(ratesPerSecond[i]);
        return table;
    }
}
