package io.github.sylelor.wirelessautomate.client.tv.editor;

import org.jetbrains.annotations.Nullable;

/**
 * The save in flight: what went out, and the ticks without an answer.
 *
 * <p>After {@link #TIMEOUT_TICKS} ticks without an answer the save is released.
 */
final class TvPendingSave<T> {

    /**
     * The count is in calls to tick(), not in real time.
     */
    static final int TIMEOUT_TICKS = 60;

    /** What was sent: not null while the server does not answer. */
    @Nullable
    private T sent;
    private int waited;

    /** A save went out: from here there are ticks to count and something to return. */
    void begin(T layout) {
        // Beginning while a save is still pending replaces it and restarts the count.
        this.sent = layout;
        this.waited = 0;
    }

    /** Whether a save is waiting for an answer. */
    boolean pending() {
        return sent != null;
    }

    /** What went out, without releasing it. */
    @Nullable
    T sent() {
        return sent;
    }

    /** Clears the pending save and returns what had been sent. */
    @Nullable
    T release() {
        T layout = sent;
        sent = null;
        waited = 0;
        return layout;
    }

    /**
     * One more tick without an answer.
     *
     * @return whether it has run out; the pending save is then released.
     */
    boolean tick() {
        // With nothing pending, ticks are not counted.
        if (sent == null) {
            return false;
        }
        // The count is pre-incremented: calls 1 to 59 return false and the 60th releases the save
        // and returns true.
        if (++waited < TIMEOUT_TICKS) {
            return false;
        }
        release();
        return true;
    }
}
