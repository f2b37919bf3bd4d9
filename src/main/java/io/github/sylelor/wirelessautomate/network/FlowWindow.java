package io.github.sylelor.wirelessautomate.network;

/** One window: whatever this cycle added, folded into the last closed seconds. */
public final class FlowWindow {
    public static final int SECONDS = 5;

    private final long[] buckets = new long[SECONDS];
    private int next;
    private int closed;
    private long total;
    private long current;

    public void add(long amount) {
        current += amount;
    }

    /** Closes the second being measured. */
    public void roll() {
        // Once all five buckets are full, the bucket at next is the oldest and leaves the total
        // before it is overwritten.
        if (closed == SECONDS) {
            total -= buckets[next];
        } else {
            closed++;
        }
        buckets[next] = current;
        total += current;
        // Ring index. After 7 rolls, the total covers rolls 3 through 7.
        next = next + 1 == SECONDS ? 0 : next + 1;
        current = 0L;
    }

    public void reset() {
        // The window reports zero seconds until its next roll.
        for (int i = 0; i < SECONDS; i++) {
            buckets[i] = 0L;
        }
        next = 0;
        closed = 0;
        total = 0L;
        current = 0L;
    }

    public long total() {
        return total;
    }

    /** How many seconds add up to the total. Less than the window, before it fills. */
    public int seconds() {
        return closed;
    }

    public double perSecond() {
        return closed == 0 ? 0D : (double) total / closed;
    }

    /** False until the whole window of seconds has closed. */
    public boolean filled() {
        return closed == SECONDS;
    }
}
