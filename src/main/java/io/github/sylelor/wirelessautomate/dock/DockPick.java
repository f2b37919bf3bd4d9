package io.github.sylelor.wirelessautomate.dock;

import java.util.function.IntPredicate;

/**
 * The dock's two placement decisions, as pure index arithmetic: which machine takes the next task
 * (round-robin), and which face of a multi-face request is served less already (balance).
 */
public final class DockPick {
    private DockPick() {}

    /**
     * Round-robin: starting at {@code cursor} and wrapping around, the first of {@code count}
     * candidates that is {@code usable} and {@code accepts} the task. {@code maxTries} caps how many
     * usable candidates are offered to {@code accepts} in one pick.
     *
     * @return the chosen index, or -1 when nobody can take it
     */
    public static int pick(int count, int cursor, IntPredicate usable, IntPredicate accepts, int maxTries) {
        if (count <= 0) return -1;
        // floorMod keeps a negative or oversized cursor in range, e.g. cursor -1 with count 4
        // starts at 3.
        int start = Math.floorMod(cursor, count);
        int tries = 0;
        for (int d = 0; d < count && tries < maxTries; d++) {
            int i = start + d;
            // d stays below count, so i stays below 2 * count and one subtraction wraps it.
            if (i >= count) i -= count;
            if (!usable.test(i)) continue;
            // Only usable candidates use up the try budget; maxTries of 0 or less returns -1
            // without asking anyone.
            tries++;
            if (accepts.test(i)) return i;
        }
        return -1;
    }

    /**
     * Per-face machine load: how many machines' task masks include each face's bit.
     */
    public static void loads(int[] masks, int count, int[] loads) {
        loads(masks, 0, count, loads);
    }

    /**
     * {@link #loads(int[], int, int[])} over a slice of a flat mask table: only machines
     * {@code from} … {@code from + count} count. {@code loads} is filled, not accumulated.
     */
    public static void loads(int[] masks, int from, int count, int[] loads) {
        for (int f = 0; f < loads.length; f++) {
            // Each loads slot f is recomputed from scratch by counting machines whose mask has bit
            // f.
            int bit = 1 << f, load = 0;
            for (int i = from; i < from + count; i++)
                if ((masks[i] & bit) != 0) load++;
            loads[f] = load;
        }
    }

    /**
     * The least-loaded face set in {@code mask}, so one machine's selection spreads over its faces.
     * -1 when the mask is empty.
     */
    public static int selectiveFace(int mask, int[] loads) {
        int face = -1;
        for (int f = 0; f < loads.length; f++) {
            if ((mask & (1 << f)) == 0) continue;
            // Strict less-than keeps the lowest face index on ties.
            if (face < 0 || loads[f] < loads[face]) face = f;
        }
        return face;
    }
}
