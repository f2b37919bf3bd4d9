/*
 * Keeps the latest panel notice and the time it was shown in static state that all callers share.
 * show replaces any earlier notice and restarts the timer. current drops the notice lazily the
 * first time it is asked after DURATION_MS has passed.
 */
package io.github.sylelor.wirelessautomate.packet;

import org.jetbrains.annotations.Nullable;

public final class PanelNotices {
    public static final long DURATION_MS = 5_000;

    @Nullable
    private static PanelNoticePayload last;
    private static long shownAt;

    public static void show(PanelNoticePayload notice) {
        last = notice;
        shownAt = System.currentTimeMillis();
    }

    @Nullable
    public static PanelNoticePayload current() {
        return current(System.currentTimeMillis());
    }

    @Nullable
    static PanelNoticePayload current(long nowMillis) {
        if (last != null && nowMillis - shownAt >= DURATION_MS) {
            last = null;
        }
        return last;
    }

    public static void clear() {
        last = null;
    }

    private PanelNotices() {
    }
}
