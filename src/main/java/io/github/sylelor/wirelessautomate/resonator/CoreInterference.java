package io.github.sylelor.wirelessautomate.resonator;

/**
 * The interference a core last measured: the loss in permille, the nearest
 * value (-1 when none) and the resulting throughput factor.
 */
public final class CoreInterference {
    private int lossPermille;
    /**
     * -1 until a nearest value is measured.
     */
    private int nearest = -1;
    private double factor = 1.0;

    public int lossPermille() {
        return lossPermille;
    }

    public int nearest() {
        return nearest;
    }

    public double factor() {
        return factor;
    }

    /** @return whether the throughput factor changed */
    boolean set(int total, int nearest) {
        lossPermille = total;
        this.nearest = nearest;
        double before = factor;
        factor = ResonatorInterference.factor(total);
        // Only a change in the factor counts; a new loss or nearest value with the same factor
        // reports false.
        return factor != before;
    }
}
