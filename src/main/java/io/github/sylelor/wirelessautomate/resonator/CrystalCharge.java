package io.github.sylelor.wirelessautomate.resonator;

/**
 * A carga de um cristal, em milionésimos.
 *
 * <p><strong>Contrato</strong>: tudo clampado a [0, {@link #FULL}]. O dreno é calculado em {@code long}.
 */
public final class CrystalCharge {

    /** Carga cheia (um milhão). */
    public static final int FULL = 1_000_000;

    private CrystalCharge() {}

    /** Limita a carga a [0, {@link #FULL}]. */
    public static int clamp(int charge) {
        return Math.max(0, Math.min(FULL, charge));
    }

    /** Esgotado: sem carga nenhuma. */
    public static boolean isDull(int charge) {
        return clamp(charge) <= 0;
    }

    /** A carga depois de queimar {@code ticks} num cristal que dura {@code lifeTicks} ticks com carga cheia.
     * O dreno é proporcional à duração e arredondado para cima: qualquer queima positiva gasta carga. */
    public static int drain(int charge, long ticks, long lifeTicks) {
        int atual = clamp(charge);
        // A zero or negative duration or lifetime leaves the clamped charge unchanged.
        if (ticks <= 0 || lifeTicks <= 0) {
            return atual;
        }
        // This is ceiling division. With lifeTicks 3, one tick drains 333,334, so any positive
        // burn costs charge.
        long gasto = (ticks * (long) FULL + lifeTicks - 1) / lifeTicks;
        // The result never drops below zero.
        return (int) Math.max(0, (long) atual - gasto);
    }

    /** Fração para exibição: o resto é arredondado para cima, para que qualquer carga apareça. */
    public static int percent(int charge) {
        // This rounds up, so a charge of 1 shows as 1% and 999,999 shows as 100%.
        return (int) (((long) clamp(charge) * 100 + FULL - 1) / FULL);
    }
}
