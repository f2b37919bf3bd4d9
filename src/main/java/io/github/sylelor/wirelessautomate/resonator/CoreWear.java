package io.github.sylelor.wirelessautomate.resonator;

/**
 * Accumulates generated against full-rate output over a window of ticks and
 * converts it to ticks of crystal wear when the window is settled.
 */
final class CoreWear {
    /**
     * Doubles keep long sums over a window from overflowing.
     */
    private double generated;
    private double full;
    private int ticks;

    void add(long generated, long full) {
        this.generated += generated;
        this.full += full;
        ticks++;
    }

    /**
     * A window with no full-rate output costs no wear.
     */
    boolean any() {
        return full > 0;
    }

    /** Settles the window and resets. */
    long take() {
        double generated = this.generated;
        double full = this.full;
        int ticks = this.ticks;
        this.generated = 0;
        this.full = 0;
        this.ticks = 0;
        return spent(ticks, generated, full);
    }

    /**
     * Ticks of wear one window costs: every tick when generation reached the
     * full rate, otherwise ceil(ticks * generated / full).
     */
    static long spent(int ticks, double generated, double full) {
        if (generated <= 0 || full <= 0) return 0L;
        if (generated >= full) return ticks; // never more than one tick per tick
        // For example, 20 ticks at 500 of 1000 cost 10. Any generation at all costs at least one
        // tick, since 20 × 1 / 1000 rounds up to 1.
        return (long) Math.ceil(ticks * generated / full);
    }
}
