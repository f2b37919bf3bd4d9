package io.github.sylelor.wirelessautomate.client.resonator.screen;

/**
 * Holds the last dial value sent to the server and shows it instead of the server's value
 * until the server reports the same dial or {@link #TIMEOUT_MS} has passed.
 */
final class PendingDial {

    static final long TIMEOUT_MS = 1_000L;

    private static final double EPSILON = 1.0e-6;

    /**
     * NaN marks that nothing is pending.
     */
    private double sent = Double.NaN;
    private long sentAt;

    double base(double serverDial, long nowMs) {
        // The pending value is dropped once the server reports it, within EPSILON, or after
        // TIMEOUT_MS. Otherwise a lost or rejected send would hold the display forever.
        if (!Double.isNaN(sent) && (Math.abs(serverDial - sent) < EPSILON || nowMs - sentAt > TIMEOUT_MS)) {
            sent = Double.NaN;
        }
        return Double.isNaN(sent) ? serverDial : sent;
    }

    void sent(double dial, long nowMs) {
        sent = dial;
        sentAt = nowMs;
    }
}
