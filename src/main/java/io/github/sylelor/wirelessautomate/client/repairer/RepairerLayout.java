package io.github.sylelor.wirelessautomate.client.repairer;

/**
 * Measurements of the Repairer panel: one rect per element so the screen and its parts
 * share the same positions.
 */
final class RepairerLayout {
    record Rect(int x, int y, int w, int h) {
        boolean contains(int originX, int originY, double mouseX, double mouseY) {
            // Rect coordinates are panel-relative, so the origin is added. Right and bottom edges
            // are exclusive, so touching rects never share a point.
            return mouseX >= originX + x && mouseX < originX + x + w
                    && mouseY >= originY + y && mouseY < originY + y + h;
        }
    }

    static final int W = 352;
    static final int H = 256;
    static final int SLOT = 18;

    /**
     * Left margin.
     */
    static final int X0 = 8;

    /**
     * The title (x 8..164) and energy bar (x 168..318) share the header row. The theme toggle sits
     * right of the bar, inside the 352 px width.
     */
    static final Rect TITLE = new Rect(8, 8, 156, 9);
    static final Rect ENERGY_BAR = new Rect(168, 6, 150, 12);
    // Theme toggle, top right.
    static final int THEME_X = 333;
    static final int THEME_Y = 7;

    /**
     * Below the header, on the left.
     */
    static final Rect CHAMBER = new Rect(8, 26, 192, 128);

    /**
     * Right column: cracked, feed and repaired sections.
     */
    static final Rect CRACKED_LABEL = new Rect(208, 28, 136, 8);
    static final Rect FEED_LABEL = new Rect(208, 79, 136, 8);
    static final Rect FEED_PER = new Rect(232, 93, 76, 8);
    static final Rect REPAIRED_LABEL = new Rect(208, 109, 136, 8);
    static final int ARROW_X = 312;
    static final int ARROW_Y = 95;

    /**
     * Status line under the chamber.
     */
    static final Rect STATUS = new Rect(8, 160, 336, 14);

    static final Rect INVENTORY_LABEL = new Rect(8, 182, 84, 8);

    private RepairerLayout() {
    }
}
