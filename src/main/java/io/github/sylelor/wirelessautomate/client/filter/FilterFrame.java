package io.github.sylelor.wirelessautomate.client.filter;

/** The card's frame and its band geometry, shared by the paint passes and the widget refresh. */
final class FilterFrame {
    private final FilterScreen screen;

    FilterFrame(FilterScreen screen) {
        this.screen = screen;
    }

    int left() { return screen.getGuiLeft(); }

    int top() { return screen.getGuiTop(); }

    /**
     * The right pane is 208 wide and sits 8 pixels in from the card's right edge.
     */
    int panelX() { return screen.getXSize() - 8 - FilterLayout.PANEL_W; }

    /** The right pane's content left edge. */
    int ix() { return panelX() + 5; }

    /** The inner bottom edge of the panes. */
    int innerBottom() { return screen.getYSize() - 8 - 5; }

    /** The list pane's usable width. */
    int listW() { return screen.getXSize() - 8 - FilterLayout.PANEL_W
            - 6 - 8; }

    /** The top edge of the inventory band. */
    int invTop() { return screen.getYSize() - 8 - FilterLayout.INV_H; }

    /** How many list rows fit above the inventory band, at least one. */
    int listRows() {
        // Rows are 18 tall. For example, invTop 150 gives (150 - 75) / 18 = 4 rows; a card too
        // short for any row still gets one.
        return Math.max(1, (invTop() - 12 - FilterLayout.LIST_Y) / FilterLayout.ROW);
    }
}
