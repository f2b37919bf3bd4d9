package io.github.sylelor.wirelessautomate.dock;

import org.jetbrains.annotations.Nullable;

/**
 * Test hook over the dock's provider probing: a non-null {@link #listener} is told about each
 * probe milestone. Null in production, so each hook site costs a single static-field null check.
 */
public final class DockProbe {
    private DockProbe() {}

    /**
     * Read at every hook site; leave null outside tests so no milestone is reported.
     */
    public static @Nullable Listener listener;

    /** Receives probe milestones. */
    public interface Listener {
        void asked(boolean accepts);

        void offered(boolean accepted, int refusal, long nanos);

        void returned(long nanos);
    }

}
