package io.github.sylelor.wirelessautomate.client.resonator.render;

/** The arc's clock: strike timing within a band and the idle flicker windows. Everything is a
 *  pure function of time, so the renderer and the sound loop cannot drift apart. */
final class ArcClock {
    static final double STRIKE_DUTY = 0.12; // fraction of a period the crack is visible
    static final int SOUND_GAP_TICKS = 10;  // minimum ticks between two crackles

    private static final double IDLE_WINDOW = 4.0;
    private static final double IDLE_WINDOW_FULL = 2.5;
    private static final double IDLE_MIN = 0.15;    // seconds
    private static final double IDLE_SPREAD = 0.15; // up to seconds
    private static final double IDLE_ROOM = 1.0;

    private ArcClock() {}

    /** How many arcs draw at a band; the count rises as the chamber tunes. */
    static int arcCount(int band) {
        // Bands 0 to 2 draw no arc; from band 5 up the count stays at 3.
        return band >= 5 ? 3 : band == 4 ? 2 : band == 3 ? 1 : 0;
    }

    /** Seconds between discharges at a band (0 = silent). */
    static double strikePeriod(int band) {
        return band >= 7 ? 1.0 : band == 6 ? 1.6 : band == 5 ? 2.4 : 0.0;
    }

    /** Which discharge this is since t=0 — a pure function of time and band, so the renderer
     *  and the sound loop can be different instances without drifting apart. {@code -1} when
     *  the band does not strike. */
    static long strikeIndex(double seconds, int band) {
        double period = strikePeriod(band);
        // Example: band 6 at 4.0 s gives floor(4.0 / 1.6) = 2, so the index steps once per period.
        return period <= 0.0 ? -1 : (long) Math.floor(seconds / period);
    }

    /** Whether the arc is drawn during this slice of its period. */
    static boolean striking(double seconds, int band) {
        double period = strikePeriod(band);
        if (period <= 0.0) return false;
        double phase = seconds / period;
        // Only the fractional part of the phase matters. At band 7 (period 1.0 s) the arc shows
        // for the first 0.12 s of every second.
        return phase - Math.floor(phase) < STRIKE_DUTY;
    }

    private static double idleWindowLength(boolean full) {
        return full ? IDLE_WINDOW_FULL : IDLE_WINDOW;
    }

    /** Which idle window a second falls in. */
    static long idleWindow(double seconds, boolean full) {
        return (long) Math.floor(seconds / idleWindowLength(full));
    }

    /** Start of an idle window, jittered within the window. */
    static double idleStart(long window, boolean full) {
        double length = idleWindowLength(full);
        // The start falls in the first (length - IDLE_ROOM) seconds of the window, so a jump of at
        // most 0.30 s ends inside its own window. Example: a full window (2.5 s) jitters across
        // its first 1.5 s.
        return window * length + hash01(window, 1) * (length - IDLE_ROOM);
    }

    static double idleDuration(long window) {
        // Runs from 0.15 to 0.30 s.
        return IDLE_MIN + IDLE_SPREAD * hash01(window, 2);
    }

    /** 0..1 through the idle jump of this moment, or -1 when nothing jumps now. */
    static double idleProgress(double seconds, boolean full) {
        long window = idleWindow(seconds, full);
        double start = idleStart(window, full);
        double duration = idleDuration(window);
        double at = seconds - start;
        // A negative value for at means the jump has not started yet in this window.
        return at >= 0 && at < duration ? at / duration : -1;
    }

    /**
     * A uniform random in 0..1 for the idle jump of this moment — steady within a window and
     * different from one window to the next.
     */
    static double idleHash(double seconds, boolean full, int k) {
        // The salt is offset by 10, so for non-negative k it never repeats the start (1) or
        // duration (2) draws.
        return hash01(idleWindow(seconds, full), 10 + k);
    }

    /** Whether enough ticks have passed since {@code lastTick} to play again, or the clock went back. */
    static boolean canPlay(long lastTick, long tick) {
        // Example: with lastTick 100, tick 110 plays and 109 does not. A tick before lastTick
        // always plays.
        return tick < lastTick || tick - lastTick >= SOUND_GAP_TICKS;
    }

    /**
     * SplitMix64 finalizer over the seed and the index — a full-avalanche 64-bit mixer, so
     * every index yields an independent uniform in 0..1, steady per input.
     */
    static double hash01(long n, int k) {
        long z = n * 0x9E3779B97F4A7C15L + k * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        z ^= z >>> 31;
        // Keeps the top 53 bits and scales them by 2^-53, so the result is in [0, 1) and never
        // reaches 1.
        return (z >>> 11) * 0x1.0p-53;
    }
}
