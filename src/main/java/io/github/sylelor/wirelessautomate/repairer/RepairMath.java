package io.github.sylelor.wirelessautomate.repairer;

import io.github.sylelor.wirelessautomate.resonator.CoreMath;

/**
 * Pure repair-engine math with no Minecraft imports.
 */
public final class RepairMath {

    /** Number of repair lines; each line runs independently. */
    public static final int LINES = 8;

    private RepairMath() {
    }

    /**
     * The tier whose resonator cost measures a repair: a tuned crystal's tier,
     * else 1 for a cut crystal and 0 otherwise.
     */
    public static int costTier(final boolean cut, final int tunedTierOrdinal) {
        // A negative ordinal means untuned; a tuned tier wins even for a cut crystal.
        if (tunedTierOrdinal >= 0) {
            return tunedTierOrdinal;
        }
        return cut ? 1 : 0;
    }

    /**
     * Repair cost — the tier's resonator draw times the global factor, with
     * negative inputs treated as zero and the product saturating.
     */
    public static long cost(final long fePerCrystal, final int factor) {
        return CoreMath.mulSat(Math.max(0L, fePerCrystal), Math.max(0, factor));
    }

    /**
     * Buffer capacity: one repair per line at the highest cost, at least 1.
     */
    public static long bufferCapacity(final long highestCost, final int lines) {
        // Never 0, even when every configured cost is 0 or the lines count is not positive.
        return Math.max(1L, CoreMath.mulSat(highestCost, lines));
    }

    /** Repair progress in permille (0–1000) for a line's progress bar. */
    public static int progressPermille(final long now, final long end, final int duration) {
        // A non-positive duration counts as done, which also keeps the division below off zero.
        if (duration <= 0) {
            return 1000;
        }
        final long left = end - now;
        if (left <= 0) {
            return 1000;
        }
        if (left >= duration) {
            return 0;
        }
        // Example: duration 200, 50 ticks left gives 150 * 1000 / 200 = 750.
        return (int) ((duration - left) * 1000L / duration);
    }
}
