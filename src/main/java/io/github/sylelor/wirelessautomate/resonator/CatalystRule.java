package io.github.sylelor.wirelessautomate.resonator;

/**
 * The acceptance rule for the Resonance Core's catalyst.
 * <p>
 * Pure logic, no registry or block-entity dependencies.
 */
public final class CatalystRule {
    /** Redstone is accepted at tiers 0 through 1. */
    public static final int FIRST_DUST_ONLY = 2;

    /** From tier 4 the core accepts only charged dust of its own tier. */
    public static final int FIRST_CHARGED = 4;

    /** What a materialized catalyst item can be. */
    public enum Kind {
        REDSTONE, DUST, CHARGED
    }

    private CatalystRule() {}

    /**
     * @param charged the tier of a charged dust item, or {@code -1} when the
     *                stack is not a charged dust
     */
    public static boolean accepts(int coreTier, Kind kind, int charged) {
        // From tier 4 on, redstone and plain dust are refused, and charged dust must match the
        // core's tier exactly.
        if (coreTier >= FIRST_CHARGED) {
            return kind == Kind.CHARGED && charged == coreTier;
        }
        // Below tier 4, plain dust is always taken, redstone only below tier 2, and charged dust
        // never.
        return switch (kind) {
            case DUST -> true;
            case REDSTONE -> coreTier < FIRST_DUST_ONLY;
            case CHARGED -> false;
        };
    }

    /** Whether the core at {@code coreTier} wants a charged dust at all. */
    public static boolean needsCharged(int coreTier) {
        return coreTier >= FIRST_CHARGED;
    }
}
