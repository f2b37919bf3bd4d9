package io.github.sylelor.wirelessautomate.client.recipe;

final class RecipeLayout {

    static final int W = 356;
    static final int H = 276;
    static final int M = 6;

    // sidebar
    static final int LIST_X = M;
    static final int LIST_W = 134;
    static final int SEARCH_Y = 22;
    static final int LIST_Y = 37;
    static final int ROW_H = 20;
    /**
     * Five rows of 20 take 100 of the 104-pixel list height.
     */
    static final int ROWS = 5;
    static final int LIST_H = 104;

    static final int PENDING_Y = LIST_Y + LIST_H + 10; // 151

    static final int X0 = LIST_X + LIST_W + 8; // 148
    static final int RW = W - X0 - M; // 202

    // 3x3 input grid
    static final int GRID_X = X0 + 4;
    static final int GRID_Y = 64;
    // the recipe arrow + output sit level with the grid's middle rows
    static final int ARROW_X = X0 + 66;
    static final int ARROW_Y = GRID_Y + 20;
    static final int OUT_X = X0 + 92;
    static final int OUT_Y = GRID_Y + 14;
    /**
     * The output spans 240 to 266 from the left edge, so the step control at X0 + 124 = 272 sits 6
     * pixels clear of it.
     */
    static final int OUT_SIZE = 26;
    // sits to the right of the output
    static final int STEP_X = X0 + 124;

    // inspect strip
    static final int INSPECT_Y = 122;
    /**
     * The inspect strip ends at 122 + 34 = 156, leaving an M-sized gap above the action row at
     * 162.
     */
    static final int INSPECT_H = 34;

    // bottom row
    static final int ACTIONS_Y = 162;

    private RecipeLayout() {
    }
}
