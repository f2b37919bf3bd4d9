package io.github.sylelor.wirelessautomate.storage;

/**
 * The Item Watch's rolling rate math, as data: rates are derived from the
 * DELTA between samples taken at least one second apart. It is a fixed
 * 6-slot ring shared by the global readouts and every per-item row, so a
 * full ring spans at least the last five seconds.
 */
public final class RateWindow {
    /** Ticks per sample / per second; the rate span is SLOTS - 1 samples. */
    public static final int SECOND_TICKS = 20;
    private static final int SLOTS = 6;

    private final long[] ticks = new long[SLOTS];
    private final long[] ins = new long[SLOTS];
    private final long[] outs = new long[SLOTS];
    private int count;
    private int head;

    /** Record the running totals at {@code tick}, at most once per second. Returns whether a sample landed in a slot. */
    public boolean sample(long tick, long in, long out) {
        // Samples less than a second after the newest are dropped, not merged. A tick earlier than
        // the newest is also dropped, so stored ticks only increase.
        if (count > 0 && tick - ticks[head] < SECOND_TICKS) return false;
        // The first sample always goes to slot 0. After that the head advances and, once full,
        // overwrites the oldest slot.
        head = count == 0 ? 0 : (head + 1) % SLOTS;
        ticks[head] = tick;
        ins[head] = in;
        outs[head] = out;
        if (count < SLOTS) count++;
        return true;
    }

    private int oldest() {
        // Until the ring fills, the oldest sample is slot 0; after that it is the slot just past
        // the head.
        return count < SLOTS ? 0 : (head + 1) % SLOTS;
    }

    /** The span between the oldest and newest sample, in seconds; 0 until two are in. */
    private double seconds() {
        return (double) (ticks[head] - ticks[oldest()]) / SECOND_TICKS;
    }

    public double inPerSecond() {
        // Needs two samples, since seconds() is 0 with one, and two stored samples are always at
        // least 20 ticks apart. For example, ins going from 100 to 600 over 100 ticks is 500 / 5 s
        // = 100/s.
        return count < 2 ? 0 : (ins[head] - ins[oldest()]) / seconds();
    }

    public double outPerSecond() {
        return count < 2 ? 0 : (outs[head] - outs[oldest()]) / seconds();
    }
}
