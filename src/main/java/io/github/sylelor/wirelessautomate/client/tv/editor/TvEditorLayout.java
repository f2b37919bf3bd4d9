package io.github.sylelor.wirelessautomate.client.tv.editor;

/**
 * The editor geometry in the tab's scaled space — pure arithmetic, usable for
 * any size that {@link #fits}.
 */
public record TvEditorLayout(TvRect leftTabs, TvRect leftBody, TvRect[] pieceButtons,
                             TvRect props, TvRect base, TvRect canvas, TvRect buttons) {
    public static final int MIN_W = 400;
    public static final int MIN_H = 240;
    public static final int HEADER = 26, PAD = 6, GAP = 4;
    public static final int LEFT_W = 108, RIGHT_W = 132;
    public static final int BASE_H = 12, BUTTONS_H = 16, TABS_H = 16, PIECE_H = 16, PIECE_COUNT = 9;

    public static boolean fits(int w, int h) { return w >= MIN_W && h >= MIN_H; }

    /** The left column's body is the piece palette in components mode. */
    public TvRect components() { return this.leftBody; }

    /** The left column's body is the layer stack in layers mode. */
    public TvRect layers() { return this.leftBody; }

    /** Precondition: {@link #fits}. The side columns have fixed widths; the
     *  canvas takes the remaining space. */
    public static TvEditorLayout of(int x, int y, int w, int h) {
        // Example for of(0, 0, 400, 240): top 26, bottom 234, leftX 6, rightX 262, centerX 118,
        // centerW 140.
        int top = y + HEADER, bottom = y + h - PAD;
        int leftX = x + PAD, rightX = x + w - PAD - RIGHT_W;
        int centerX = leftX + LEFT_W + GAP, centerW = (rightX - GAP) - centerX;
        TvRect leftTabs = new TvRect(leftX, top, LEFT_W, TABS_H);
        int bodyY = top + TABS_H + GAP - 1;
        // Math.max keeps heights non-negative when the body would start below the bottom.
        TvRect leftBody = new TvRect(leftX, bodyY, LEFT_W, Math.max(0, bottom - bodyY));
        TvRect[] pieces = new TvRect[PIECE_COUNT];
        for (int i = 0; i < PIECE_COUNT; i++) {
            // Buttons sit 18 apart, so the nine of them span 160 pixels from bodyY. They can
            // extend past leftBody when the height is small.
            pieces[i] = new TvRect(leftX, bodyY + i * (PIECE_H + 2), LEFT_W, PIECE_H);
        }
        // The inspector column.
        TvRect props = new TvRect(rightX, top, RIGHT_W, bottom - top);
        TvRect base = new TvRect(centerX, top, centerW, BASE_H);
        TvRect buttons = new TvRect(centerX, bottom - BUTTONS_H, centerW, BUTTONS_H);
        int canvasY = base.bottom() + GAP - 1;
        // Math.max keeps the canvas height non-negative when the base bar and button bar would
        // overlap.
        TvRect canvas = new TvRect(centerX, canvasY, centerW, Math.max(0, buttons.y() - GAP + 1 - canvasY));
        return new TvEditorLayout(leftTabs, leftBody, pieces, props, base, canvas, buttons);
    }
}
