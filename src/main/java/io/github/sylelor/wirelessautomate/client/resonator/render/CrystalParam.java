package io.github.sylelor.wirelessautomate.client.resonator.render;

/**
 * Empacotamento do parâmetro de cada cristal: a semente do seu desenho, o seu estado e de que
 * família ele é.
 */
final class CrystalParam {

    private CrystalParam() {}

    static final int LIVE = 0;

    static final int DULL = 1;

    /** Início da faixa de recarga, que ocupa {@link #STEPS} passos. */
    static final int RECHARGE = 2;

    static final int STEPS = 1000;

    static final int CRACKED = STEPS + 3;

    private static final int SEED_MASK = 0xF;

    private static final int STATE_SHIFT = 4;

    private static final int STATE_MASK = 0x3FF;

    private static final int DIAMOND_BIT = 1 << 14;

    static int pack(int seed, int state, boolean diamond) {
        // Bits 0-3 hold the seed, bits 4-13 the state and bit 14 the diamond flag. The state must
        // stay within 0..1023, or it spills into the diamond bit. CRACKED = 1003 and the recharge
        // range 2..1002 both fit.
        return seed & SEED_MASK | state << STATE_SHIFT | (diamond ? DIAMOND_BIT : 0);
    }

    static int seed(int param) {
        return param & SEED_MASK;
    }

    static int state(int param) {
        return param >> STATE_SHIFT & STATE_MASK;
    }

    static boolean diamond(int param) {
        return (param & DIAMOND_BIT) != 0;
    }

    /** Estado de recarga para um progresso de 0 a 1, limitado a esse intervalo. */
    static int recharging(double progress) {
        // A progress of 0.5 gives 2 + 500 = 502.
        return RECHARGE + (int) Math.round(Math.clamp(progress, 0.0, 1.0) * STEPS);
    }
}
