package io.github.sylelor.wirelessautomate.network;

/**
 * A token bucket refilled lazily from the game tick: {@code rate} units every {@code ticks} ticks
 * (20 for a rate per second, 1 for one per tick). A fresh bucket holds one rate's worth, which is
 * also its cap. A rate of 0 is unlimited, as in the tier config.
 */
public final class RateLimiter {
    private final int ticks;
    private long rate;
    private double tokens;
    private long lastTick = Long.MIN_VALUE;

    public RateLimiter(long perSecond) {
        this(perSecond, 20);
    }

    public RateLimiter(long rate, int ticks) {
        this.ticks = ticks;
        this.rate = Math.max(0L, rate);
        this.tokens = this.rate;
    }

    public void setRate(long rate) {
        this.rate = Math.max(0L, rate);
        tokens = Math.min(tokens, this.rate);
    }

    /** The whole units that may be used at {@code nowTick}. */
    public long available(long nowTick) {
        if (rate == 0L) {
            return Long.MAX_VALUE;
        }
        if (lastTick == Long.MIN_VALUE) {
            lastTick = nowTick;
        } else if (nowTick > lastTick) {
            tokens = Math.min(rate, tokens + (nowTick - lastTick) * rate / (double) ticks);
            lastTick = nowTick;
        }
        return (long) Math.floor(tokens);
    }

    public void consume(long amount) {
        tokens = Math.max(0.0D, tokens - Math.max(0L, amount));
    }
}
