package io.github.sylelor.wirelessautomate.filter;

/**
 * The stock rule as pure arithmetic: extraction leaves at least {@code stock} behind, insertion
 * fills up to at most {@code stock}. A {@code stock} of zero or less means unlimited.
 */
public final class StockLimit {

    private StockLimit() {}

    /**
     * The most that may be taken of {@code wanted}, given {@code present} items, while leaving
     * {@code stock} behind. Never negative.
     */
    public static long extractable(long present, long stock, long wanted) {
        // With no limit, everything wanted may be taken; a negative wanted gives 0.
        if (stock <= 0) return Math.max(0L, wanted);
        // Example: present 10, stock 4, wanted 8 gives min(6, 8) = 6. Present 3 gives 0.
        return clamp(present - stock, wanted);
    }

    /**
     * The most that may be accepted of {@code offered}, given {@code present} items, without going
     * above {@code stock}. Never negative: an amount already over the limit accepts nothing.
     */
    public static long acceptable(long present, long stock, long offered) {
        // With no limit, the whole offer is accepted; a negative offer gives 0.
        if (stock <= 0) return Math.max(0L, offered);
        // Example: present 7, stock 5 gives room -2, so nothing is accepted.
        return clamp(stock - present, offered);
    }

    private static long clamp(long room, long max) {
        return Math.max(0L, Math.min(room, max));
    }
}
