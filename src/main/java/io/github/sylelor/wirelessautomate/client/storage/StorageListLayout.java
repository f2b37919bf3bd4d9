/*
 * Pixel offsets and sizes shared by the list screen's parts; the grid puts column c, row r at
 * GRID_X + c·CELL, GRID_Y + r·CELL from the panel's corner.
 */
package io.github.sylelor.wirelessautomate.client.storage;

/** The list panel's layout constants, in GUI pixels. */
final class StorageListLayout {
    static final int X0 = 8;
    static final int HEAD_Y = 6;
    static final int SEARCH_Y = 21;
    static final int ROW_H = 13;
    static final int GRID_X = 14;
    static final int GRID_Y = 38;
    /**
     * Cell pitch: a 16-pixel icon plus 2 pixels of spacing, so column 2 starts 36 pixels past
     * GRID_X.
     */
    static final int CELL = 18;
    static final int SORT_W = 52;
    static final int MIN_COLS = 9;
    static final int MIN_ROWS = 3;
    static final int GRIP = 9;
    static final int EDGE = 3;
    static final int FIXED_H = 142;
    static final int FIXED_W = 29;

    private StorageListLayout() {}
}
