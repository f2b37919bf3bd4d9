package io.github.sylelor.wirelessautomate.client.tv.editor;

/**
 * Where a dropdown opens: under its anchor unless the list fits better above,
 * with only as many rows as the chosen side has room for, and clamped to the
 * bounds.
 */
record TvDropdownPlace(int x, int y, int w, int h, int rows, boolean above) {

    static final int PAD = 2;

    /**
     * @param anchor  the control the list drops from
     * @param bounds  the area the list must stay inside
     * @param count   how many rows the list holds
     * @param rowH    one row's height
     * @param maxRows the most rows the list shows at once
     * @param wantedW the width the list would like; it is never narrower than the anchor unless the bounds are
     */
    static TvDropdownPlace of(TvRect anchor, TvRect bounds, int count, int rowH, int maxRows, int wantedW) {
        // At least one row, even for an empty list.
        int want = Math.max(1, Math.min(count, maxRows));
        int below = bounds.bottom() - anchor.bottom();
        int over = anchor.y() - bounds.y();
        int full = want * rowH + PAD * 2;
        // Open upward when the list does not fit below and either fits above
        // or there is more room above than below.
        boolean above = full > below && (full <= over || over > below);
        int room = above ? over : below;
        // As many rows as the chosen side has room for, at least one.
        int rows = Math.max(1, Math.min(want, (room - PAD * 2) / rowH));
        int h = rows * rowH + PAD * 2;
        int y = above ? anchor.y() - h : anchor.bottom();
        // Clamps into the bounds. If h exceeds the bounds, the top edge wins because max is
        // applied last.
        y = Math.max(bounds.y(), Math.min(y, bounds.bottom() - h));

        // At least the anchor's width, but never wider than the bounds.
        int w = Math.min(Math.max(anchor.w(), wantedW), bounds.w());
        int x = Math.max(bounds.x(), Math.min(anchor.x(), bounds.right() - w));
        return new TvDropdownPlace(x, y, w, h, rows, above);
    }
}
