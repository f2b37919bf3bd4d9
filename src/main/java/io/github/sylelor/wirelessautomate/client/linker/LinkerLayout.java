package io.github.sylelor.wirelessautomate.client.linker;

/** Fixed geometry of the resizable Linker window. */
final class LinkerLayout {
    /** Resize floor — the baseline two-panel layout. Height beyond it grows the area map. */
    static final int MIN_W = 300, MIN_H = 204;
    /** Gap between the window and the screen edge. */
    static final int WINDOW_MARGIN = 8;

    /** Resize-grip square and the inset that keeps it off the hard screen edge. */
    static final int GRIP = 7, EDGE = 3;

    /** Margin, header row (title + link/unlink + theme), and section separator. */
    static final int X0 = 9, HEAD_Y = 8, HEAD_SHIFT = 10, SEP_Y = 26;
    /** Body top (used by both panels). */
    static final int BODY_Y = 31;

    // Width of the left (router) panel.
    static final int LW = 144;

    // Right panel: starts here and fills the rest of the resizable window.
    static final int RX = 161;

    /** Map height at the floor size. */
    static final int MAP_H = 96;

    /**
     * Holder for constants only. At the floor width the right panel spans 300 - 9 - 161 = 130 px,
     * the smallest value rw() returns.
     */
    private LinkerLayout() {}
}
