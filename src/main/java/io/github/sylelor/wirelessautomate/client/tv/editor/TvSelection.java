/*
 * Holds selected piece indices as a sorted array without duplicates, which lets contains and
 * toggle use binary search. Each change builds a new instance, and empty results reuse EMPTY.
 */
package io.github.sylelor.wirelessautomate.client.tv.editor;

import java.util.Arrays;

/** Sorted, de-duplicated indices of the selected pieces; immutable, copied on every change. */
public final class TvSelection {

    /**
     * Shared empty selection returned by of, range, toggle and below whenever they produce no
     * items.
     */
    public static final TvSelection EMPTY = new TvSelection(new int[0]);

    private final int[] items;

    private TvSelection(int[] items) {
        this.items = items;
    }

    /**
     * Example: of(5, 2, 5, 1) sorts to [1, 2, 5, 5], and the compaction pass keeps [1, 2, 5] with
     * n = 3.
     */
    public static TvSelection of(int... indices) {
        if (indices.length == 0) return EMPTY;
        int[] sorted = indices.clone();
        Arrays.sort(sorted);
        int n = 0;
        for (int i = 0; i < sorted.length; i++) {
            if (i == 0 || sorted[i] != sorted[i - 1]) sorted[n++] = sorted[i];
        }
        // Copies again only when duplicates were dropped.
        return new TvSelection(n == sorted.length ? sorted : Arrays.copyOf(sorted, n));
    }

    /**
     * Example: range(2, 5) gives [2, 3, 4], already sorted.
     */
    public static TvSelection range(int from, int to) {   // [from, to)
        if (to <= from) return EMPTY;
        int[] items = new int[to - from];
        for (int i = 0; i < items.length; i++) items[i] = from + i;
        return new TvSelection(items);
    }

    public int size() {
        return items.length;
    }

    public boolean isEmpty() {
        return items.length == 0;
    }

    /**
     * get, first and last index the array directly; on an empty selection first and last throw, so
     * callers check isEmpty.
     */
    public int get(int k) {
        return items[k];
    }

    public int first() {
        return items[0];
    }

    public int last() {
        return items[items.length - 1];
    }

    /**
     * Binary search depends on the sorted invariant kept by every factory.
     */
    public boolean contains(int index) {
        return Arrays.binarySearch(items, index) >= 0;
    }

    /** Adds if absent, removes if present. */
    public TvSelection toggle(int index) {
        // A missing index yields -(insertion point) - 1.
        int at = Arrays.binarySearch(items, index);
        if (at >= 0) {
            int[] out = new int[items.length - 1];
            System.arraycopy(items, 0, out, 0, at);
            System.arraycopy(items, at + 1, out, at, items.length - at - 1);
            return out.length == 0 ? EMPTY : new TvSelection(out);
        }
        // Example: [1, 5] toggling 3 gives at = -2, insert = 1, and the result is [1, 3, 5].
        int insert = -at - 1;
        int[] out = new int[items.length + 1];
        System.arraycopy(items, 0, out, 0, insert);
        out[insert] = index;
        System.arraycopy(items, insert, out, insert + 1, items.length - insert);
        return new TvSelection(out);
    }

    /** Items strictly below {@code count}. */
    public TvSelection below(int count) {
        // Sorting lets the scan stop at the first item not below count; example: [1, 3,
        // 7].below(5) gives [1, 3], and nothing dropped returns this.
        int n = 0;
        while (n < items.length && items[n] < count) n++;
        return n == items.length ? this : n == 0 ? EMPTY : new TvSelection(Arrays.copyOf(items, n));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TvSelection s && Arrays.equals(items, s.items);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(items);
    }

    @Override
    public String toString() {
        return Arrays.toString(items);
    }
}
