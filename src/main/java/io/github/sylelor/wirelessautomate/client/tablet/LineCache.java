package io.github.sylelor.wirelessautomate.client.tablet;

import java.util.Arrays;

/**
 * Render-side memo of per-slot values, keyed by page, tree, type, theme and
 * size (compared by identity). Any key change clears every slot; each slot
 * also remembers the width it was stored for.
 */
final class LineCache<T> {
    /**
     * Key parts are compared by identity, not equals().
     */
    private Object page, tree, type;
    private int theme;
    private boolean keyed;
    private Object[] values = new Object[0];
    private int[] widths = new int[0];

    void key(Object page, Object tree, Object type, int theme, int size) {
        if (keyed && page == this.page && tree == this.tree
                && type == this.type && theme == this.theme && values.length == size) return;
        keyed = true;
        this.page = page;
        this.tree = tree;
        this.type = type;
        this.theme = theme;
        // Arrays of the same size are reused. Stale widths are harmless, because cleared values
        // read back as null.
        if (values.length == size) {
            Arrays.fill(values, null);
        } else {
            values = new Object[size];
            widths = new int[size];
        }
    }

    /** The value for a slot, or null when the slot is out of range or was stored for another width. */
    @SuppressWarnings("unchecked")
    T get(int slot, int width) {
        if (slot < 0 || slot >= values.length || widths[slot] != width) return null;
        return (T) values[slot];
    }

    void put(int slot, int width, T value) {
        // Out-of-range puts are dropped, as is every put before the first key(), since the arrays
        // start empty.
        if (slot < 0 || slot >= values.length) return;
        values[slot] = value;
        widths[slot] = width;
    }
}
