package io.github.sylelor.wirelessautomate.resonator;

/**
 * A integridade de um cristal: quantos usos ainda restam antes de rachar.
 */
public final class CrystalIntegrity {

    private CrystalIntegrity() {}

    /** Limita a integridade a [0, {@code max}]. */
    public static int clamp(int integrity, int max) {
        return Math.max(0, Math.min(max, integrity));
    }

    /** Gasta um ponto de integridade, sem passar de zero. */
    public static int spend(int integrity) {
        // Zero or negative input returns 0, so repeated spending stays cracked.
        return Math.max(0, integrity - 1);
    }

    /** Rachado: integridade esgotada. */
    public static boolean isCracked(int integrity) {
        // Negative values also count as cracked.
        return integrity <= 0;
    }
}
