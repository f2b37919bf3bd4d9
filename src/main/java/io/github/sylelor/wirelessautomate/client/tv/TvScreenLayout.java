/*
 * Holds the TV screen's fixed pixel offsets, all relative to the panel's top-left corner. Callers
 * turn them into screen positions by passing leftPos and topPos to Rect's methods.
 */
package io.github.sylelor.wirelessautomate.client.tv;

/** Fixed client coordinates for the TV screen. */
final class TvScreenLayout {
    /**
     * Default panel size: the Size and Access tabs always use it, while the Edit tab can grow or
     * shrink the panel.
     */
    static final int W = 320;
    static final int H = 220;

    static final Rect TITLE = new Rect(8, 8, 80, 9);
    static final Rect SIZE_TAB = new Rect(92, 5, 64, 14);
    static final Rect EDIT_TAB = new Rect(160, 5, 64, 14);
    static final Rect ACCESS_TAB = new Rect(228, 5, 64, 14);
    static final int THEME_Y = 6;
    static final int DISCARD_W = 64;
    static final int RULE_Y = 22;

    static final Rect WIDTH_LABEL = new Rect(8, 30, 142, 9);
    static final int WIDTH_ROW = 41;
    static final Rect HEIGHT_LABEL = new Rect(8, 60, 142, 9);
    static final int HEIGHT_ROW = 71;
    static final int STEP = 14;
    static final int MINUS_X = 8;
    static final int VALUE_X = 24;
    static final int VALUE_W = 30;
    static final int PLUS_X = 56;
    static final int UNIT_X = 74;
    static final int UNIT_W = 76;

    static final Rect GROW_LABEL = new Rect(8, 90, 142, 20);
    static final int GROW_X = 8;
    static final int GROW_Y = 111;
    static final int GROW_W = 142;
    static final int GROW_H = 14;
    static final int GROW_GAP = 2;

    static final Rect APPLY = new Rect(8, 166, 72, 16);
    static final Rect MESSAGE = new Rect(8, 192, 304, 9);

    static final Rect PREVIEW = new Rect(158, 28, 154, 154);
    static final Rect ACCESS_HINT = new Rect(8, 28, 304, 20);
    static final Rect ACCESS_NOTICE = new Rect(8, 50, 304, 9);
    static final int ACCESS_LABEL_Y = 62;

    private TvScreenLayout() {}

    record Rect(int x, int y, int w, int h) {
        /**
         * The test is half-open: left and top edges count as inside, right and bottom edges do
         * not, so side-by-side rects never both claim a pixel.
         */
        boolean contains(int left, int top, double mouseX, double mouseY) {
            return mouseX >= left + x && mouseX < left + x + w && mouseY >= top + y && mouseY < top + y + h;
        }

        /**
         * Integer division rounds down, so the 64-wide Size tab at x 92 centers at left + 124.
         */
        int centerX(int left) { return left + x + w / 2; }
        int centerY(int top) { return top + y + h / 2; }
    }

    /**
     * One button per grow direction, indexed by TvArea.Grow ordinal.
     */
    static final Rect[] GROW_BUTTONS = {grow(0), grow(1), grow(2)};

    /**
     * Stacks buttons downward with a 2-pixel gap: index 1 starts at y 111 + 16 = 127 and index 2
     * at 143.
     */
    private static Rect grow(int index) {
        return new Rect(GROW_X, GROW_Y + index * (GROW_H + GROW_GAP), GROW_W, GROW_H);
    }
}
