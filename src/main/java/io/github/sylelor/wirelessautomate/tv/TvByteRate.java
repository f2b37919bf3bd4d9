/*
 * Per-key sliding-window byte budget: each use is stored as a [time, bytes] pair and counts for
 * WINDOW_MS, one minute, after its time.
 */
package io.github.sylelor.wirelessautomate.tv;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

public final class TvByteRate<K> {

	public static final long WINDOW_MS = 60_000L;

	private final Map<K, ArrayDeque<long[]>> spent = new HashMap<>();

	public long used(final K key, final long now) {
		final ArrayDeque<long[]> list = spent.get(key);
		if (list == null)
			return 0;
		expire(list, now);
		long sum = 0;
		for (final long[] entry : list)
			sum += entry[1];
		if (list.isEmpty())
			spent.remove(key);
		return sum;
	}

	public boolean tryUse(final K key, final long bytes, final long limit, final long now) {
		// The limit is inclusive: with limit 1000 and 800 used, 200 more passes and 300 is
		// refused; a refusal records nothing.
		if (used(key, now) + bytes > limit)
			return false;
		spent.computeIfAbsent(key, unused -> new ArrayDeque<>()).add(new long[]{now, bytes});
		return true;
	}

	private static void expire(final ArrayDeque<long[]> list, final long now) {
		// Drops entries from the front while they are at least a minute old, which relies on uses
		// being added with non-decreasing now.
		while (!list.isEmpty() && now - list.peekFirst()[0] >= WINDOW_MS)
			list.pollFirst();
	}

	public void sweep(final long now) {
		spent.values().removeIf(list -> { expire(list, now); return list.isEmpty(); });
	}

	public void forget(final K key) {
		spent.remove(key);
	}

	public void clear() {
		spent.clear();
	}
}
