package io.github.sylelor.wirelessautomate.network;

/**
 * The time one server tick may spend on transfers, visitors and dock work, in nanoseconds.
 * Opened by the engine at the start of its tick and closed at the end.
 */
public final class TickBudget {
    /** 5 ms of the 50 ms tick. */
    static final long DEFAULT_LIMIT_NANOS = 5_000_000L;

    private final long limitNanos;
    private long startedAt;
    /** Time charged from outside the engine this tick. */
    private long charged;
    private long lastUsed;
    private double average;

    TickBudget() {
        this(DEFAULT_LIMIT_NANOS);
    }

    TickBudget(long limitNanos) {
        this.limitNanos = limitNanos;
        this.startedAt = System.nanoTime();
    }

    void open(long now) {
        startedAt = now;
        charged = 0L;
    }

    void close(long now) {
        lastUsed = Math.max(0L, now - startedAt) + charged;
        average += (lastUsed - average) * 0.1D;
    }

    private long used(long now) {
        return Math.max(0L, now - startedAt) + charged;
    }

    /** Whether the budget still has time at {@code now}. */
    public boolean hasTime(long now) {
        return used(now) < limitNanos;
    }

    /** Whether a run of {@code expectedNanos} starting at {@code now} still fits. */
    public boolean fits(long now, long expectedNanos) {
        return used(now) + Math.max(0L, expectedNanos) <= limitNanos;
    }

    /** Charges time spent outside the engine. */
    public void charge(long nanos) {
        charged += Math.max(0L, nanos);
    }

    /** Whether outside work (docks) may still run this tick. */
    public boolean outsideRoom() {
        return charged < limitNanos;
    }

    public long limitNanos() {
        return limitNanos;
    }

    public long lastUsedNanos() {
        return lastUsed;
    }

    public double averageUsedNanos() {
        return average;
    }
}
