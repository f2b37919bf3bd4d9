package io.github.sylelor.wirelessautomate.client.tv.render;

/// A byte budget for decoded GIF memory.
final class TvGifRam {
    private final long budget;
    private long used;

    TvGifRam(long budget) {
        this.budget = budget;
    }

    /// Reserves `bytes` if they fit in the remaining budget. Returns the amount
    /// reserved (0 on refusal).
    long reserve(long bytes) {
        // Written as a comparison with the room left so used + bytes cannot overflow; zero or
        // negative requests are refused.
        if (bytes <= 0 || bytes > budget - used) {
            return 0;
        }
        used += bytes;
        return bytes;
    }

    /// Counts `bytes` as used without checking the budget.
    void use(long bytes) {
        // May push used past the budget; room then reports 0.
        used += bytes;
    }

    void release(long bytes) {
        // Clamped at 0, so releasing more than was counted does not go negative.
        used = Math.max(0, used - bytes);
    }

    /// Bytes still available in the budget.
    long room() {
        return Math.max(0, budget - used);
    }

    long used() {
        return used;
    }
}
