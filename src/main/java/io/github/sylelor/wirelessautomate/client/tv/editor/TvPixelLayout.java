package io.github.sylelor.wirelessautomate.client.tv.editor;

/** The pixel-mode region rectangles, all derived from the workspace rectangle. */
record TvPixelLayout(TvRect header, TvRect tools, TvRect board, TvRect strip, TvRect footer,
                     TvRect status, TvRect side, TvRect clear) {
    static final int PAD = 6;
    static final int GAP = 4;
    static final int BUTTON = 18;
    static final int TOOLS_W = 38;
    static final int SIDE_W = 132;
    static final int FOOTER_H = 16;
    static final int STATUS_H = 10;
    static final int CLEAR_H = 14;
    static final int STRIP_H = 38;
    /** Room on the workspace's right edge for the top-right theme button. */
    private static final int THEME_ROOM = 25;

    /**
     * Stacks the centre column bottom-up: status, footer, strip, and the board gets the rest,
     * clamped to 0. For (0,0,400,300): top 26, bottom 294, centre x 48 and width 210, status y
     * 284, footer 266, strip 225, board height 196.
     */
    static TvPixelLayout of(int x, int y, int w, int h) {
        int top = y + 26;
        int bottom = y + h - PAD;

        // Pull in from the right so the theme switcher keeps its own corner.
        TvRect header = new TvRect(x + PAD + 2, y + 5, Math.max(0, w - PAD - 2 - THEME_ROOM), 12);

        // The clear button sits at the bottom of the tools column, and the tools take the height
        // above it.
        TvRect clear = new TvRect(x + PAD, bottom - CLEAR_H, TOOLS_W, CLEAR_H);
        TvRect tools = new TvRect(x + PAD, top, TOOLS_W, Math.max(0, clear.y() - 3 - top));

        TvRect side = new TvRect(x + w - PAD - SIDE_W, top, SIDE_W, bottom - top);
        int centerX = tools.right() + GAP;
        int centerW = Math.max(0, side.x() - GAP - centerX);

        TvRect status = new TvRect(centerX, bottom - STATUS_H, centerW, STATUS_H);
        TvRect footer = new TvRect(centerX, status.y() - 2 - FOOTER_H, centerW, FOOTER_H);
        TvRect strip = new TvRect(centerX, footer.y() - 3 - STRIP_H, centerW, STRIP_H);
        TvRect board = new TvRect(centerX, top, centerW, Math.max(0, strip.y() - 3 - top));

        return new TvPixelLayout(header, tools, board, strip, footer, status, side, clear);
    }
}
