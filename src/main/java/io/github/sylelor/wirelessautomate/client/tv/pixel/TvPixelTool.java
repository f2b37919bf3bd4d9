package io.github.sylelor.wirelessautomate.client.tv.pixel;

/**
 * Editing tools, each with its keyboard shortcut character.
 */
public enum TvPixelTool {
    PEN('b'),
    ERASE('e'),
    FILL('g'),
    PICK('i'),
    LINE('l'),
    RECT('r'),
    ELLIPSE('o'),
    SHADE('d'),
    DITHER('t'),
    SELECT('s');

    /**
     * Cached once so forKey does not copy values() on every lookup.
     */
    private static final TvPixelTool[] ALL = values();
    private final char key;

    TvPixelTool(char key) {
        this.key = key;
    }

    public char key() {
        return key;
    }

    /** Tools whose drags are continuous strokes rather than shape previews. */
    public boolean freehand() {
        // Freehand drags join points with lines. Every other tool redraws a preview from the press
        // point.
        return this == PEN || this == ERASE || this == SHADE || this == DITHER;
    }

    /** Freehand tools and shape outlines consume brush mode/size; bucket, picker and marquee do not. */
    public boolean brushed() {
        return freehand() || this == LINE || this == RECT || this == ELLIPSE;
    }

    /** Right-click keeps this tool and draws with palette index zero instead of switching to the eraser. */
    boolean erasesWithSelf() {
        // SHADE is handled by the session instead: right-click keeps it and reverses the shade
        // direction.
        return this == LINE || this == RECT || this == ELLIPSE || this == DITHER;
    }

    /**
     * Returns null for a key no tool uses.
     */
    public static TvPixelTool forKey(char key) {
        for (TvPixelTool tool : ALL) {
            if (tool.key == key) {
                return tool;
            }
        }
        return null;
    }
}
