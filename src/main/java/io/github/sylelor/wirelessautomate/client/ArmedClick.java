package io.github.sylelor.wirelessautomate.client;

/**
 * Two-click confirmation for actions too consequential to run on a stray click.
 * The second click only counts inside a short window, so an abandoned first click
 * doesn't leave the button waiting to fire.
 */
public final class ArmedClick {

    public static final long WINDOW_MS = 3_000L;

    /**
     * Long.MIN_VALUE keeps armed() false for every time until arm() is called.
     */
    private long armedUntil = Long.MIN_VALUE;

    /** Arms the action; a second click before the window closes should confirm it. */
    public void arm(long nowMs) {
        // Armed at 10_000, a click at 12_999 confirms; one at 13_000 arms again.
        armedUntil = nowMs + WINDOW_MS;
    }

    /** Whether the next click should confirm rather than arm. */
    public boolean armed(long nowMs) {
        return nowMs < armedUntil;
    }

    public void disarm() {
        armedUntil = Long.MIN_VALUE;
    }

    /**
     * Feeds one click. Returns true when it confirms an armed action, which
     * disarms it; otherwise arms the action and returns false.
     */
    public boolean click(long nowMs) {
        if (armed(nowMs)) {
            disarm();
            return true;
        }
        arm(nowMs);
        return false;
    }
}
