/*
 * Returns the indexes of the smallest values in a distance array, nearest first. When the array
 * has no more entries than max it simply sorts every index. Otherwise it keeps max indexes in a
 * heap whose root is the farthest kept, replaces the root whenever a nearer entry appears, and
 * sorts the survivors at the end.
 */
package io.github.sylelor.wirelessautomate.network;

import java.util.Arrays;

/** Picks the nearest entries of a distance list without sorting all of it. */
public final class MapNearest {

    private MapNearest() {}

    /** The indexes of the (at most) {@code max} smallest distances, nearest first. */
    public static int[] pick(long[] distances, int max) {
        int n = distances.length;
        if (max <= 0 || n == 0) return new int[0];
        if (n <= max) {
            Integer[] all = new Integer[n];
            for (int i = 0; i < n; i++) all[i] = i;
            Arrays.sort(all, (a, b) -> Long.compare(distances[a], distances[b]));
            return Arrays.stream(all).mapToInt(Integer::intValue).toArray();
        }
        // A bounded max-heap of the nearest seen so far: O(n log max).
        int[] heap = new int[max];
        int size = 0;
        for (int i = 0; i < n; i++) {
            if (size < max) {
                heap[size] = i;
                up(heap, size++, distances);
            } else if (distances[i] < distances[heap[0]]) {
                // Only a strictly nearer entry replaces the root, so when distances tie, the
                // earlier indexes are the ones kept.
                heap[0] = i;
                down(heap, size, distances);
            }
        }
        Integer[] out = new Integer[size];
        for (int i = 0; i < size; i++) out[i] = heap[i];
        Arrays.sort(out, (a, b) -> Long.compare(distances[a], distances[b]));
        return Arrays.stream(out).mapToInt(Integer::intValue).toArray();
    }

    private static void up(int[] heap, int at, long[] d) {
        while (at > 0) {
            int parent = (at - 1) / 2;
            // A parent at least as far as its child already satisfies the max-heap order, so
            // sifting up stops there.
            if (d[heap[parent]] >= d[heap[at]]) return;
            swap(heap, parent, at);
            at = parent;
        }
    }

    private static void down(int[] heap, int size, long[] d) {
        int at = 0;
        while (true) {
            int l = at * 2 + 1, r = l + 1, big = at;
            if (l < size && d[heap[l]] > d[heap[big]]) big = l;
            if (r < size && d[heap[r]] > d[heap[big]]) big = r;
            if (big == at) return;
            swap(heap, big, at);
            at = big;
        }
    }

    private static void swap(int[] heap, int a, int b) {
        int t = heap[a];
        heap[a] = heap[b];
        heap[b] = t;
    }
}
