/*
 * Fixed pixel layout of the 352×244 resonator core screen, with every offset relative to the
 * screen's top-left corner. The left column at x=10 holds scope, pointer, lamp, dial, mode and the
 * player inventory. The right column at x=190 holds crystals, the catalyst slot, readouts and
 * structure text. Rect.contains takes the screen origin, so hit tests use the same offsets as
 * drawing.
 */
package io.github.sylelor.wirelessautomate.client.resonator.screen;

final class CoreScreenLayout {
    static final int W = 352;
    static final int H = 244;

    static final int HEAD_Y = 8;
    static final int X0 = 10;
    static final int BUTTON = 14;

    static final int RIGHT_W = 152;

    /**
     * Height of one text line, used as the height of the label rects.
     */
    static final int LINE_H = 8;

    static final Rect SCOPE = new Rect(10, 28, 172, 50);
    static final Rect POINTER = new Rect(10, 80, 172, 22);
    static final Rect LAMP = new Rect(10, 106, 172, 8);
    static final Rect DIAL = new Rect(10, 120, 172, 14);
    static final Rect MODE = new Rect(10, 138, 172, 14);

    static final Rect CRYSTALS_LABEL = new Rect(190, 28, 152, LINE_H);
    static final Rect CRYSTAL_SLOTS = new Rect(190, 38, 152, 18);
    static final Rect REDSTONE_SLOT = new Rect(190, 60, 18, 18);

    static final Rect EFFICIENCY = new Rect(190, 84, RIGHT_W, LINE_H);
    static final Rect EFFICIENCY_BAR = new Rect(190, 94, RIGHT_W, 6);
    static final Rect GENERATION = new Rect(190, 106, RIGHT_W, LINE_H);

    static final Rect ENERGY = new Rect(190, 120, RIGHT_W, LINE_H);
    static final Rect ENERGY_BAR = new Rect(190, 130, RIGHT_W, 6);
    static final Rect ENERGY_HINT = new Rect(190, 140, RIGHT_W, LINE_H);

    static final Rect INTERFERENCE = new Rect(190, 149, RIGHT_W, LINE_H);

    static final int INTEGRITY_DY = 18;
    static final int INTEGRITY_W = 16;
    static final int INTEGRITY_H = 2;

    static final Rect INVENTORY = new Rect(10, 158, 162, 54);
    static final Rect HOTBAR = new Rect(10, 216, 162, 18);

    static final Rect STRUCTURE = new Rect(190, 158, RIGHT_W, LINE_H);
    /**
     * Y offsets of the structure text lines, spaced 12 px apart.
     */
    static final int[] STRUCTURE_LINES = {170, 182, 194};
    static final Rect ECO_BOX = new Rect(187, 216, 156, 22);

    static final int[] DIAL_BUTTONS = {10, 26, 152, 168};

    static final int FIELD_X = 42;

    static final int FIELD_W = 108;
    static final int MANUAL_W = 64;
    static final int AUTO_X = 78;
    static final int AUTO_W = 104;

    private CoreScreenLayout() {}

    record Rect(int x, int y, int w, int h) {
        /**
         * Bounds are half-open. With left 0, REDSTONE_SLOT covers mouse x from 190 up to but not
         * including 208.
         */
        boolean contains(int left, int top, double mouseX, double mouseY) {
            return mouseX >= left + x && mouseX < left + x + w
                    && mouseY >= top + y && mouseY < top + y + h;
        }
    }
}
