package io.github.sylelor.wirelessautomate.resonator;

/**
 * The resonator's dial physics. UI-free, so the whole table is unit-testable.
 *
 * <p>The hidden station drifts as a bounded, slowly-wandering walk: Gaussian
 * velocity kicks so it meanders instead of marching linearly, velocity capped,
 * and the position clamped to the station range.
 *
 * <p>Efficiency has a plateau: 1.0 within {@value #PLATEAU} MHz, smooth decay
 * to 0 at {@value #ZERO} MHz. See {@link Tuning#capped} for the
 * automation-capped variant.
 */
public final class Tuning {
    /** FM band edges, MHz. The dial itself ranges 88.0–108.0 — the hidden station's own range is a narrower {@link #STATION_MIN}–{@link #STATION_MAX}. */
    public static final double MIN_MHZ = 88.0;
    public static final double MAX_MHZ = 108.0;

    /** Dial resolution: every tap moves the frequency by this much. */
    public static final double DIAL_STEP = 0.05;

    static final double PLATEAU = 0.25;   // "+-" of max efficiency
    static final double ZERO = 2.0;       // no signal here at all

    static final double MAX_VELOCITY = 0.12;
    static final double STEP_SIGMA = 0.03;
    static final double STATION_MIN = 88.5;
    static final double STATION_MAX = 107.5;

    /** State of the walk: the station's position and its current velocity. */
    public record Drift(double station, double velocity) {}

    private Tuning() {}

    /** Power efficiency in [0, 1] for a given distance from the station (MHz). */
    public static double efficiency(double deviation) {
        double d = Math.abs(deviation);
        if (d <= PLATEAU) return 1.0;
        if (d >= ZERO) return 0.0;
        // Continuous at both edges: d = PLATEAU gives 1.0 and d = ZERO gives 0.0. For example, d =
        // 1.125 gives (0.875 / 1.75)^1.5 ≈ 0.354, so efficiency ≈ 0.646.
        return 1.0 - Math.pow((d - PLATEAU) / (ZERO - PLATEAU), 1.5);
    }

    /**
     * One step of the hidden station's walk: nudge the velocity with a
     * Gaussian kick (pre-scaled by {@link #STEP_SIGMA}), cap it, move, and
     * clamp to the station bounds. Pure; the caller owns the RNG.
     */
    public static Drift step(double station, double velocity, double gaussian) {
        double v = clamp(velocity + gaussian * STEP_SIGMA, -MAX_VELOCITY, MAX_VELOCITY);
        // The station moves a third of the velocity per step, so at most 0.04 MHz. Velocity is
        // kept when the position is clamped, so the station can press against a bound for several
        // steps.
        return new Drift(clamp(station + v / 3.0, STATION_MIN, STATION_MAX), v);
    }

    /** Snap to the dial grid and clamp to the band range. */
    public static double clampDial(double mhz) {
        // Snap to the nearest multiple of DIAL_STEP.
        double snapped = Math.round(mhz / DIAL_STEP) * DIAL_STEP;
        // Rounding to two decimals removes the float error left by multiplying by 0.05, so equal
        // dial positions compare equal.
        return clamp(Math.round(snapped * 100.0) / 100.0, MIN_MHZ, MAX_MHZ);
    }

    /** Fresh station from a unit value in [0, 1], spread over the station range. */
    public static double initialStation(double unit01) {
        // Out-of-range input is clamped first. For example, 0.5 maps to 98.0.
        return STATION_MIN + clamp(unit01, 0, 1) * (STATION_MAX - STATION_MIN);
    }

    // Automation's hard ceiling: per-tier max signal quality, 0.85 up to 0.98.
    private static final double[] CEILINGS = {0.85, 0.88, 0.90, 0.92, 0.94, 0.95, 0.96, 0.98};

    /** Automation's rate: the dial creeps toward the station at a fixed, capped hop. */
    public static final double AUTO_STEP_MHZ = 0.5;

    /**
     * ONE automation decision: move the dial at most {@value #AUTO_STEP_MHZ}MHz
     * toward the station, snapped and clamped to the band. A pure function of
     * dial + station so it's unit-testable.
     */
    public static double autoStep(double dial, double station) {
        // Within 0.5 MHz the move is the full gap, and clampDial then snaps it. A station closer
        // than half a DIAL_STEP leaves the dial where it is, so automation settles within 0.025
        // MHz of the station.
        double delta = clamp(station - dial, -AUTO_STEP_MHZ, AUTO_STEP_MHZ);
        return clampDial(dial + delta);
    }

    /**
     * Hard signal-quality ceiling for an AUTONOMOUS tuner at {@code tierOrdinal}.
     * The ordinal is clamped to the table's range.
     */
    public static double ceiling(int tierOrdinal) {
        // A negative ordinal reads 0.85 and anything past 7 reads 0.98, so the index is never out
        // of bounds.
        return CEILINGS[Math.max(0, Math.min(CEILINGS.length - 1, tierOrdinal))];
    }

    /**
     * {@code efficiency} as the resonator actually uses it: player-tuned dials
     * are uncapped; automation is bounded by its tier's {@link #ceiling}.
     */
    public static double capped(double efficiency, boolean auto, int tierOrdinal) {
        // Manual tuning passes efficiency through unchanged and ignores tierOrdinal.
        return auto ? Math.min(efficiency, ceiling(tierOrdinal)) : efficiency;
    }

    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }
}
