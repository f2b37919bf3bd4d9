package io.github.sylelor.wirelessautomate.network;

/**
 * A token bucket in units per second, refilled lazily from the game tick. A fresh bucket holds
 * one second's worth, which is also its cap. A rate of 0 is unlimited, as in the tier config.
 */
public final class RateLimiter {
    private long perSecond;
    private double tokens;
    private long lastTick = Long.MIN_VALUE;

    public RateLimiter(long perSecond) {
        this.perSecond = Math.max(0L, perSecond);
        this.tokens = this.perSecond;
    }

    public void setRatePerSecond(long perSecond) {
        this.perSecond = Math.max(0L, perSecond);
        tokens = Math.min(tokens, this.perSecond);
    }

    /** The whole units that may be used at {@code nowTick}. */
    public long available(long nowTick) {
        if (perSecond == 0L) {
            return Long.MAX_VALUE;
        }
        if (lastTick == Long.MIN_VALUE) {
            lastTick = nowTick;
        } else if (nowTick > lastTick) {
            tokens = Math.min(perSecond, tokens + (nowTick - lastTick) * perSecond / 20.0D);
            lastTick = nowTick;
        }
        return (long) Math.floor(tokens);
    }

    public void consume(long amount) {
        tokens = Math.max(0.0D, tokens - Math.max(0L, amount));
    }
}
