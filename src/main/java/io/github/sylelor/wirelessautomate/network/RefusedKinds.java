package io.github.sylelor.wirelessautomate.network;

import java.util.Arrays;

/**
 * The kinds a carrier has recently turned down, and when the first of them was recorded.
 *
 * <p>The entries live in a fixed ring of slots so nothing is allocated. Only filled slots are
 * read, and once the window has expired everything is forgotten at once.
 */
final class RefusedKinds {

    /** How many refusals are remembered. */
    static final int SIZE = 4;

    /** Compares kinds with {@link Object#equals}. */
    static final Same EQUALS = Object::equals;

    /** Whether a stored kind is the one asked about. */
    interface Same {
        boolean test(Object stored, Object kind);
    }

    /** The ring of slots, filled from the first. */
    private final Object[] keys = new Object[SIZE];

    private int size;
    private int next;
    private long since;

    /**
     * Whether {@code kind} is still among the refusals. The window starts with the first refusal;
     * once more than {@code maxTicks} have passed since then, everything is forgotten.
     *
     * @param same when to call two kinds one
     */
    boolean contains(Object kind, Same same, long now, int maxTicks) {
        // The window is fixed from the first refusal and later adds never extend it. With since
        // 100 and maxTicks 40, tick 140 still holds and tick 141 clears. Expiry is only checked
        // here, never in add.
        if (size > 0 && now - since > maxTicks) {
            clear();
            return false;
        }
        return has(kind, same);
    }

    private boolean has(Object kind, Same same) {
        // Only the first size slots are read. After a wrap all SIZE slots are filled, so this
        // covers the whole ring.
        for (var i = 0; i < size; i++) {
            if (same.test(keys[i], kind)) return true;
        }
        return false;
    }

    /** Remembers {@code kind}, opening the window when it is the first. A full ring overwrites the oldest. */
    void add(Object kind, Same same, long now) {
        if (has(kind, same)) return;
        if (size == 0) since = now;
        keys[next] = kind;
        // Once the ring is full, next always points at the oldest entry, which the next add
        // replaces.
        next = (next + 1) % SIZE;
        if (size < SIZE) size++;
    }

    /** Forgets every refusal so everything is tried again. */
    void clear() {
        // An empty ring skips the fill.
        if (size > 0) {
            Arrays.fill(keys, null);
            size = 0;
            next = 0;
        }
    }
}
