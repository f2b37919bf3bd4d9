package io.github.sylelor.wirelessautomate.storage;

/**
 * Pure math behind the storage network, kept free of the block so each rule
 * is unit-testable and states its edge in one place. Quantities are
 * {@code long}.
 */
public final class StorageMath {
    /** One stash "day": 24 hours of 72000 ticks each. */
    public static final long TICKS_PER_DAY = 24L * 72000;

    /**
     * How much of a pending insert a group of {@code capacity} can take given
     * its {@code total}: all of it while it fits, the remaining room when it
     * does not, nothing once full. A non-positive capacity is unbounded.
     */
    public static long accept(long total, long capacity, long amount) {
        if (amount <= 0) return 0;
        // A non-positive capacity is treated as Long.MAX_VALUE.
        long cap = capacity <= 0 ? Long.MAX_VALUE : capacity;
        // A total at or past capacity gives zero room, never a negative value.
        long room = total >= cap ? 0 : cap - total;
        return Math.min(amount, room);
    }

    /** {@code a + b} for non-negative amounts, saturating at {@code Long.MAX_VALUE}. */
    public static long add(long a, long b) {
        long sum = a + b;
        // An overflow is flagged only when the sum's sign differs from both operands. For example,
        // Long.MAX_VALUE + 1 returns Long.MAX_VALUE.
        return ((a ^ sum) & (b ^ sum)) < 0 ? Long.MAX_VALUE : sum;
    }

    /** Fill of {@code stored} against {@code capacity} in [0, 1]; an unbounded group reads 0. */
    public static double fraction(long stored, long capacity) {
        return capacity <= 0 ? 0 : Math.min(1, (double) stored / (double) capacity);
    }

    /**
     * The comparator signal every storage front speaks: group fill maps to
     * 1..15, and an unbounded group that holds anything is the flat 1.
     * {@code total <= 0} is 0.
     */
    public static int signal(long total, long capacity) {
        if (total <= 0) return 0;
        if (capacity <= 0) return 1;
        if (total >= capacity) return 15;
        // Strictly below capacity this yields 1..14, so 15 means full. For example, 50 of 100
        // gives 1 + 7 = 8.
        return 1 + (int) (14.0 * total / capacity);
    }

    /** The shared 0..10 fill ladder over group capacity: any contents reads at least 1, unbounded or full reads the top rung. */
    public static int fillLevel(long stored, long capacity) {
        if (stored <= 0) return 0;
        if (capacity <= 0 || stored >= capacity) return 10;
        // Rounding up makes tiny fills read 1, for example 1 of 1000. Fills at or above 90%, such
        // as 95 of 100, already read 10.
        return Math.max(1, (int) Math.ceil(10.0 * stored / capacity));
    }

    /**
     * Whether a stash parked at game time {@code storedAt} has expired by
     * {@code now} under a {@code days}-long timer; 0 or fewer days disables
     * expiry entirely.
     */
    public static boolean stashExpired(long storedAt, long now, int days) {
        // The cast to long prevents int overflow. Expiry needs strictly more than days × 1,728,000
        // ticks, so exactly that age is not yet expired.
        return days > 0 && now - storedAt > (long) days * TICKS_PER_DAY;
    }

    private StorageMath() {}

    /** Half of {@code present} capped at one stack, rounded up; never negative. */
    public static int halfTake(long present, int maxStackSize) {
        long base = Math.min(present, (long) maxStackSize);
        // For example, 7 gives 4, and 100 with a stack of 64 gives 32. Zero or negative present
        // gives 0.
        return (int) Math.max(0, (base + 1) / 2);
    }
}
