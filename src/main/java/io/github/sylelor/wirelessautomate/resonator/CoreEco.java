package io.github.sylelor.wirelessautomate.resonator;

/**
 * Pure arithmetic of the core's Core Eco. Stateless; {@link CoreEcoState}
 * only asks.
 * <ul>
 *   <li>{@link CoreEco#add(long, long)} saturates at {@link Long#MAX_VALUE}
 *       and never decreases.
 *   <li>The multiplier is {@code 1 + effective × bonus} with
 *       {@code effective = min(eco, max)} when {@code max} is positive.
 * </ul>
 */
public final class CoreEco {
    private CoreEco() {}

    /** Eco that counts, capped at {@code max}; a non-positive cap means uncapped. */
    public static long effective(long eco, long max) {
        // A negative eco counts as 0.
        long value = Math.max(0, eco);
        return max > 0 ? Math.min(value, max) : value;
    }

    /** The factor {@code 1 + effective × bonus}; a negative bonus counts as 0. */
    public static double factor(long eco, double bonus, long max) {
        return 1.0 + effective(eco, max) * Math.max(0.0, bonus);
    }

    /**
     * A value scaled by the factor, rounded down, never below the base. A
     * non-positive base or bonus, or no effective eco, leave it untouched.
     */
    public static long apply(long base, long eco, double bonus, long max) {
        if (base <= 0 || bonus <= 0.0 || effective(eco, max) == 0) {
            return base;
        }
        // A base of 100, eco 5 and bonus 0.1 give a factor of 1.5 and 150.
        double scaled = Math.floor(base * factor(eco, bonus, max));
        // The product can pass the long range; it saturates instead.
        if (scaled >= Long.MAX_VALUE) {
            return Long.MAX_VALUE;
        }
        // Large bases lose precision as doubles, so the result is held to at least the base.
        return Math.max(base, (long) scaled);
    }

    /** How much more eco fits below the cap, clamped to what was {@code offered}. */
    public static int room(long eco, long max, int offered) {
        long limit = max > 0 ? max : Long.MAX_VALUE;
        // Cannot overflow, since limit is at most Long.MAX_VALUE and the eco subtracted is
        // non-negative.
        long free = limit - Math.max(0, eco);
        // A cap of 100 with 95 stored and 10 offered fits 5; the int cast is safe because the
        // result never exceeds offered.
        return (int) Math.max(0, Math.min(offered, free));
    }

    /** Adds eco, saturating at {@link Long#MAX_VALUE}; never decreases. */
    public static long add(long eco, long delta) {
        long base = Math.max(0, eco);
        long added = Math.max(0, delta);
        long sum = base + added;
        // A wrap is the only way the sum lands below its operands.
        return sum < base ? Long.MAX_VALUE : sum;
    }
}
