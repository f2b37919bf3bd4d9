package io.github.sylelor.wirelessautomate.client.tv.editor;

/**
 * Colors picked most recently, shared by the editor's color pickers.
 */
final class TvRecentColors {
    static final int MAX = 8;
    /**
     * Static, so every color picker in the editor shares one list.
     */
    private static final int[] COLORS = new int[MAX];
    private static int size;

    private TvRecentColors() {
    }

    /**
     * Adds a color as the most recent one, moving a duplicate to the front.
     * Fully transparent values are ignored.
     */
    static void push(int color) {
        // Any value with a zero top (alpha) byte is skipped.
        if (color == 0 || color >>> 24 == 0) {
            return;
        }
        int at = 0;
        while (at < size && COLORS[at] != color) {
            at++;
        }
        // A new color grows the list up to MAX. Once the list is full, at becomes MAX-1, so the
        // oldest color falls off the end.
        if (at == size) {
            size = Math.min(MAX, size + 1);
            at = size - 1;
        }
        // Shifts entries 0..at-1 right by one, over the duplicate's old slot or the dropped last
        // slot. For example, pushing the color at index 2 of [A,B,C] gives [C,A,B].
        System.arraycopy(COLORS, 0, COLORS, 1, at);
        COLORS[0] = color;
    }

    /**
     * How many colors the ring currently holds.
     */
    static int size() {
        return size;
    }

    /**
     * The color at {@code index}, most recent first.
     */
    static int get(int index) {
        // index must stay below size(); slots beyond it can hold old colors.
        return COLORS[index];
    }

    /**
     * Empties the ring.
     */
    static void clear() {
        // Only resets the count; old values stay in the array until later pushes overwrite them.
        size = 0;
    }
}
