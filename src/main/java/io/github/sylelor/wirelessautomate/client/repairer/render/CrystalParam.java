package io.github.sylelor.wirelessautomate.client.repairer.render;

/**
 * Packs (seed, state, diamond) into the single parameter the crystal shader
 * reads from UV2, and encodes and decodes the fx value.
 */
public final class CrystalParam {

    /**
     * States: LIVE 0, DULL 1, recharge steps 2 to 1002, CRACKED 1003.
     */
    public static final int LIVE = 0;

    static final int DULL = 1;

    /** Base of the recharge states produced by {@link #recharging}. */
    static final int RECHARGE = 2;

    /** Number of steps the recharge progress is quantised into. */
    static final int STEPS = 1000;

    /** Cracked crystal, the state after the last recharge step. */
    public static final int CRACKED = STEPS + 3;

    /**
     * Seed takes bits 0–3, state bits 4–13, and the diamond flag bit 14. The largest value, 15 |
     * 1023 << 4 | 0x4000, is 32767, which fits a signed 16-bit value.
     */
    private static final int SEED_MASK = 0xF;
    private static final int STATE_SHIFT = 4;
    private static final int STATE_MASK = 0x3FF;
    private static final int DIAMOND_BIT = 0x4000;

    private CrystalParam() {}

    /**
     * state is not masked here, so it must stay within 0..1023 or it spills into the diamond bit.
     * Example: pack(5, 1003, true) = 5 | 16048 | 16384 = 32437.
     */
    public static int pack(int seed, int state, boolean diamond) {
        return (seed & SEED_MASK)
                | (state << STATE_SHIFT)
                | (diamond ? DIAMOND_BIT : 0);
    }

    static int seed(int param) {
        return param & SEED_MASK;
    }

    static int state(int param) {
        return (param >> STATE_SHIFT) & STATE_MASK;
    }

    static boolean diamond(int param) {
        return (param & DIAMOND_BIT) != 0;
    }

    /** Fx value of a repair at {@code progress} ∈ [0,1]: 1 + progress when lit, 3 + progress otherwise. */
    public static float repairing(double progress, boolean lit) {
        // Bands: none 0, lit repair 1..2, dark repair 3..4, dissolve 5..6. Clamping keeps each
        // value inside its band.
        return (lit ? 1 : 3) + (float) Math.clamp(progress, 0.0, 1.0);
    }

    /** Fx value of a dissolve at {@code amount} ∈ [0,1]: 5 + amount. */
    public static float dissolving(double amount) {
        return 5f + (float) Math.clamp(amount, 0.0, 1.0);
    }

    /** Classify an fx value: 0 none, 1 lit repair, 2 dark repair, 3 dissolve. */
    public static int fxKind(float fx) {
        // The cut-offs at 0.5, 2.5 and 4.5 sit between the bands, so float error at a band edge
        // keeps its kind. Example: 3.4 is a dark repair with value 0.4.
        return fx < 0.5f ? 0 : (fx < 2.5f ? 1 : (fx < 4.5f ? 2 : 3));
    }

    /** The fractional amount carried by an fx value, 0 when it has none. */
    public static double fxValue(float fx) {
        return switch (fxKind(fx)) {
            case 1 -> fx - 1.0f;
            case 2 -> fx - 3.0f;
            case 3 -> fx - 5.0f;
            default -> 0.0;
        };
    }

    /** A recharge state at {@code progress} ∈ [0,1], quantised into {@link #STEPS} steps. */
    static int recharging(double progress) {
        // Example: progress 0.25 gives 2 + 250 = 252, and 1.0 gives 1002, one below CRACKED.
        return RECHARGE + (int) Math.round(Math.clamp(progress, 0.0, 1.0) * STEPS);
    }
}
