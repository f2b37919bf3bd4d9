package io.github.sylelor.wirelessautomate.client.router;

import java.util.function.BooleanSupplier;

/**
 * Router panel coordinates, derived from the current size. A wide window puts the
 * machines column beside the inventory; a narrow one stacks them.
 */
final class RouterLayout {

    // ---- fixed chrome ----
    static final int MIN_W = 300, MIN_H = 240; // minimum panel size
    static final int OPEN_W = 420; // first opening width, wide
    static final int X0 = 9, HEAD_Y = 8; // left margin, title row
    static final int HEAD_SHIFT = 15, PILL_H = 13;
    static final int TOP_Y = 26; // columns top on a wide window
    static final int NARROW_BODY_Y = 47; // columns top on a narrow window
    private static final int INV_W = 162; // 9 slots * 18 px
    static final int COLUMN_GAP = 8;
    /** Wide layout: machines column width bounds. */
    private static final int PANEL_MIN = 210, PANEL_MAX = 240;
    /**
     * 18 + 8 + 162 + 210 = 398, so wide() holds from w=398 up.
     */
    private static final int WIDE_MIN = 2 * X0 + COLUMN_GAP + INV_W + PANEL_MIN; // 398
    /** Narrow layout: height of the network block at the bottom. */
    static final int NARROW_NET_H = 75;
    static final int UPGRADE_BG_Y = 5;
    static final int STRIP_H = 12;
    private static final int STRIP_GAP = 3;
    /** Minimum height of the routes view while it is shown. */
    private static final int MIN_VIEW_H = 44;

    private final BooleanSupplier rangeShown;
    private int w = MIN_W;
    private int h = MIN_H;


    RouterLayout(BooleanSupplier rangeShown) {
        this.rangeShown = rangeShown;
    }

    void setSize(int w, int h) {
        this.w = w;
        this.h = h;
    }

    /** Right edge of the content area. */
    int x1() { return w - X0; }

    /**
     * The wide machines column is w - 188 clamped to [210, 240]: w=398 gives 210, w=420 gives 232,
     * w=500 gives 240.
     */
    boolean wide() { return w >= WIDE_MIN; }

    /** Machines column width: clamped on a wide window, the inventory width otherwise. */
    int rw() { return wide() ? Math.max(PANEL_MIN, Math.min(PANEL_MAX, w - 2 * X0 - COLUMN_GAP - INV_W)) : INV_W; }

    /** Left edge of the machines column. */
    int rx() { return x1() - rw(); }

    /** Width left of the machines column. */
    int lw() { return rx() - COLUMN_GAP - X0; }

    /** Top of the column area (wide: TOP_Y; narrow: NARROW_BODY_Y). */
    int columnsY() { return wide() ? TOP_Y : NARROW_BODY_Y; }

    /** y of the inventory block; moves down as the window grows taller. */
    int inventoryY() { return 157 + (h - MIN_H); }

    /** Inventory left edge: the left margin on a wide window, the machines column otherwise. */
    int inventoryX() { return (wide() ? X0 : rx()) + 1; }

    /** Top of the network block at the bottom of a narrow window. */
    int narrowNetY() { return h - 8 - NARROW_NET_H; }

    // ---- the machines list box ----

    /** The list box top. */
    int boxY() { return columnsY(); }

    /** y just under the routes view — the strip top. */
    int stripY() { return boxY() + viewH() + (viewH() > 0 ? STRIP_GAP : 0); }

    private static final int MAX_VIEW_H = 100;
    /** Below this box height the routes view is hidden. */
    private static final int NO_VIEW_BELOW = 116;

    /**
     * Routes view height: the whole box while the range view is not shown, otherwise 38%
     * of the box clamped to [MIN_VIEW_H, MAX_VIEW_H], or 0 when the box is too short.
     */
    int viewH() {
        int managed = boxH();
        // With the range view hidden, the routes view takes the whole box.
        if (!rangeShown.getAsBoolean()) return managed;
        // Boxes shorter than 116 px show no routes view at all.
        if (managed < NO_VIEW_BELOW) return 0;
        // 38% rounded down, then clamped: boxH=116 gives 44, 200 gives 76, 300 gives 100.
        return Math.max(MIN_VIEW_H, Math.min(MAX_VIEW_H, managed * 38 / 100));
    }

    int listY() { return stripY() + STRIP_H; }

    /**
     * The box height minus the routes view, its gap and the strip.
     */
    int listH() { return boxY() + boxH() - listY(); }

    int boxH() {
        // Ends 4 px above the inventory (wide) or the network block (narrow).
        int seam = wide() ? inventoryY() - 1 - 4 : narrowNetY() - 4;
        return seam - boxY();
    }

    /** x of the upgrade card background. */
    int upgradeBgX() { return w - 26 - 1 - 15; }

    /**
     * 18 px left of the upgrade card: w=300 gives upgradeBgX 258, rangeBgX 240 and headEnd 236.
     */
    int rangeBgX() { return upgradeBgX() - 18; }

    /** Right stop of the head strip, just left of the range card. */
    int headEnd() { return rangeBgX() - 4; }
}
