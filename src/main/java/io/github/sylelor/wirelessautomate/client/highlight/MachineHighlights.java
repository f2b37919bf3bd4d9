package io.github.sylelor.wirelessautomate.client.highlight;

/// The machine-highlight set on the client: which machines are lit, in which
/// dimension, and the Router each one links to.
///
/// Client-only and in memory. Parallel arrays of packed positions in lighting
/// order; kept apart from the renderer so the limit policy is testable
/// without a GL context.
public final class MachineHighlights {
	public static final int LIMIT = 64;

	/// What a toggle did, for the action-bar warning when the oldest is turned off.
	public enum Result { LIT, OFF, LIT_OLDEST_OFF }

	/**
	 * Declared as Object so the policy runs without game classes. Entries are matched with
	 * equals().
	 */
	private final Object[] dimensions = new Object[LIMIT];
	private final long[] machines = new long[LIMIT];
	private final long[] routers = new long[LIMIT];
	private int count;

	/// Bumped on every toggle and on clearing a non-empty set.
	private int version;

	/// Lights the machine, turning the oldest off first when full; a lit machine toggles off.
	public Result toggle(Object dimension, long machine, long router) {
		// Bumped before the lookup, so both lighting and turning off count as a change.
		version++;
		int index = indexOf(dimension, machine);
		if (index >= 0) {
			remove(index);
			return Result.OFF;
		}

		boolean full = count == LIMIT;
		// Index 0 is always the oldest because entries are appended in lighting order. After the
		// removal, count is LIMIT - 1 and the write below fits.
		if (full) remove(0);
		dimensions[count] = dimension;
		machines[count] = machine;
		routers[count] = router;
		count++;
		return full ? Result.LIT_OLDEST_OFF : Result.LIT;
	}

	public boolean isLit(Object dimension, long machine) {
		return indexOf(dimension, machine) >= 0;
	}

	public int count() {
		return count;
	}

	public int version() {
		return version;
	}

	public void clear() {
		if (count == 0) return;
		version++;
		// The machine and router slots are left as they are. Nothing reads past count.
		for (int i = 0; i < count; i++) dimensions[i] = null; // release for GC
		count = 0;
	}

	public Object dimension(int i) {
		return dimensions[i];
	}

	public long machine(int i) {
		return machines[i];
	}

	public long router(int i) {
		return routers[i];
	}

	private int indexOf(Object dimension, long machine) {
		for (int i = 0; i < count; i++) {
			// Cheap long comparison first. dimensions[i] is non-null for every i below count.
			if (machines[i] == machine && dimensions[i].equals(dimension)) return i;
		}
		return -1;
	}

	/// Shifts the tail left: the order doubles as the eviction order.
	private void remove(int index) {
		// The number of entries after index. For example, count 5 and index 1 shift 3 entries.
		int tail = count - index - 1;
		System.arraycopy(dimensions, index + 1, dimensions, index, tail);
		System.arraycopy(machines, index + 1, machines, index, tail);
		System.arraycopy(routers, index + 1, routers, index, tail);
		// The last slot is now a duplicate. Nulling it keeps slots at count and above empty.
		dimensions[--count] = null;
	}
}
