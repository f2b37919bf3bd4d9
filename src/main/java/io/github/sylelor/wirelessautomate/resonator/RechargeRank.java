package io.github.sylelor.wirelessautomate.resonator;

/**
 * Quais recarregáveis, por ranking, entram numa recarga.
 */
public final class RechargeRank {

    private RechargeRank() {}

    /**
     * Quantos recarregáveis são atendidos: o menor entre {@code rechargeable} e {@code catalyst}, nunca
     * negativo.
     */
    public static int size(int rechargeable, int catalyst) {
        return Math.max(0, Math.min(rechargeable, catalyst));
    }

    /**
     * Este ranking está dentro de [0, {@code size})?
     */
    public static boolean includes(int rank, int size) {
        return rank >= 0 && rank < size;
    }
}
