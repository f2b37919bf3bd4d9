package io.github.sylelor.wirelessautomate.network;

/** Amounts over a span of ticks as a rate. */
public final class RateMath {

    private RateMath() {}

    /** {@code amount} over {@code ticks} (at least 1), per tick or per second. */
    public static long rate(long amount, long ticks, boolean perTick) {
        long span = Math.max(1L, ticks);
        return perTick ? amount / span : amount * 20L / span;
    }
}
