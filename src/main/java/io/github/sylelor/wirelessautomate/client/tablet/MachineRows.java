package io.github.sylelor.wirelessautomate.client.tablet;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.client.highlight.HighlightRenderer;
import io.github.sylelor.wirelessautomate.menu.TabletMachineRows;
import io.github.sylelor.wirelessautomate.menu.TabletRows;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.range.EditTarget;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

import org.jetbrains.annotations.Nullable;

/**
 * The machine list: block group rows over their machine rows, plus a trailing more row when the
 * page is limited. Machine rows show a status dot, the name, an optional rate and exception badge,
 * the highlight eye and a second text line; the panel target is drawn selected.
 */
final class MachineRows {
    /** Baselines of the first and second text lines. */
    private static final int LINE1_Y = 2;
    /**
     * Machine rows are 20px tall, so the second line's baseline at 11 leaves room below it for the
     * divider.
     */
    private static final int LINE2_Y = 11;
    /** The eye hot-box height: the first text line. */
    private static final int FIRST_H = 11;
    /** The eye glyph's cell width. */
    private static final int EYE_W = 10;
    /** Below this width the right column is dropped so the name keeps its room. */
    private static final int NAME_MIN = 28;
    /** The group-expander chevron's trailing room. */
    private static final int CHEV_W = 8;
    private final TabletList list;
    final MachineRowTexts texts;

    MachineRows(TabletList list) {
        this.list = list;
        texts = new MachineRowTexts(list.texts);
    }

    /** The machine page for the chosen router. */
    private TabletMachineRows page() {
        return list.snapshot().machineRows();
    }

    /** The rendered rows for the chosen router, prepared into the text caches. */
    List<TabletMachineRows.Row> rows() {
        var page = page();
        // render and renderBlock read the text caches by row index, so they are prepared here on
        // every fetch to keep them in step with the current page.
        texts.prepare(TabletList.font(), page);
        return page.rows();
    }

    /** Whether the visible rows miss part of the filtered list (the trailing more row stands in). */
    boolean limited() {
        var page = page();
        // Limited only when the page totals more rows than were shipped.
        return page.totalRows() > page.rows().size();
    }

    /** All visible rows in order: the shipped rows plus the trailing more row. */
    int rowCount() {
        // Counts one slot past the shipped list when the page is limited.
        return page().rows().size() + (limited() ? 1 : 0);
    }

    /** A row's pixel height: machines are two lines, every other row one. */
    int height(int row) {
        var rows = page().rows();
        // An index past the shipped list gets the one-line height of 12.
        return row < rows.size() && rows.get(row) instanceof TabletMachineRows.Machine
                ? 20 : 12;
    }

    /** The textual inset: indent plus the check column in multi-select, plus the chevron room. */
    private int contentX(int rowX) {
        // For example, rowX 0 gives 13 in single select and 25 in multi-select.
        return rowX + 5 + (list.multi ? 12 : 0) + CHEV_W;
    }

    /**
     * Place the visible rows into the layout as hot-boxes (only what fits the strip), with the
     * eye, open and few boxes of each row.
     */
    void arrange(Font font, ListLayout layout) {
        var rows = rows();
        int x = layout.x0, w = layout.listW, y = layout.rowsTop;
        // Starts at the scroll row, so a strip where nothing fits reports no rows drawn.
        layout.drawnUntil = list.scroll;
        for (int r = list.scroll; r < rows.size(); r++) {
            int h = height(r);
            // Rows are never drawn cut off: the first row that does not fit ends the pass, and
            // later shorter rows are not tried.
            if (y + h > layout.rowsBottom) break;
            // drawnUntil is exclusive: one past the last placed row.
            layout.drawnUntil = r + 1;
            // Every placed row gets a MACHINE box first; render walks only these, in layout order.
            layout.hots.add(new ListLayout.Hot(ListLayout.Kind.MACHINE, x, y, w, h, r));
            switch (rows.get(r)) {
                // The eye box covers only the first text line (11px), inset 3px from the right
                // edge.
                case TabletMachineRows.Machine m ->
                        layout.hots.add(new ListLayout.Hot(ListLayout.Kind.MACHINE_EYE,
                                x + w - 3 - EYE_W, y, EYE_W, FIRST_H, r));
                case TabletMachineRows.Block b -> {
                    if (list.multi) {
                        // Sits just past the 12px check column that multi-select adds.
                        layout.hots.add(new ListLayout.Hot(ListLayout.Kind.MACHINE_OPEN,
                                x + 14, y, 10, h, r));
                    }
                    if (b.showAll()) {
                        // The few control is the less text plus 2px, capped at half the row width.
                        int lw = Math.min(texts.lessW + 2, w / 2);
                        layout.hots.add(new ListLayout.Hot(ListLayout.Kind.MACHINE_FEW,
                                x + w - 3 - lw, y, lw, h, r));
                    }
                }
                default -> {}
            }
            y += h;
        }
        // Equals rowsTop when no row fit.
        layout.rowsEndY = y;
    }

    /** Paint every arranged row: block groups, machines and the more row. */
    void render(GuiGraphics g, Font font, ListLayout layout, int mx, int my) {
        var rows = rows();
        for (var hot : layout.hots) {
            if (hot.kind() != ListLayout.Kind.MACHINE) continue;
            // hot.arg() is a row index from arrange, so the layout must have been arranged from
            // this same page.
            switch (rows.get(hot.arg())) {
                case TabletMachineRows.Block b -> renderBlock(g, font, layout, hot, b, mx, my);
                case TabletMachineRows.Machine m -> renderMachine(g, font, hot, m, mx, my);
                case TabletMachineRows.More ignored -> renderMore(g, font, hot, mx, my);
            }
        }
    }

    /**
     * One block group row: expander, block icon, name, and the right column — the few control
     * or, when there is room, the summary as plain text.
     */
    private void renderBlock(GuiGraphics g, Font font, ListLayout layout, ListLayout.Hot hot,
                             TabletMachineRows.Block b, int mx, int my) {
        int r = hot.arg();
        // The keyboard cursor lights the row the same as a mouse hover.
        boolean hovered = hot.contains(mx, my) || list.machineNav.isCursor(r);
        ListMarks.Box box = list.multi ? list.markRows.machineBox(r) : ListMarks.Box.NONE;
        // A fully marked group paints as selected, over any hover.
        g.fill(hot.x(), hot.y(), hot.x() + hot.w(), hot.y() + hot.h(),
                box == ListMarks.Box.ALL ? GuiPaint.ROW_SELECTED
                        : hovered ? GuiPaint.ROW_HOVER : GuiPaint.INSET);
        g.fill(hot.x(), hot.y() + hot.h() - 1, hot.x() + hot.w(), hot.y() + hot.h(), GuiPaint.LINE);

        int fg = hovered ? GuiPaint.FG : GuiPaint.MUTED;
        if (list.multi) MarkRows.paint(g, hot.x() + 3, hot.y() + 2, box);
        int x = hot.x() + (list.multi ? 12 : 0);
        if (b.collapsed()) GuiPaint.arrowRight(g, x + 4, hot.y() + 3, fg);
        else GuiPaint.arrowDown(g, x + 3, hot.y() + 4, fg);
        int iconX = x + 11;
        if (!texts.icons[r].isEmpty()) {
            // The item icon drawn at 10px (0.625 of 16).
            g.pose().pushPose();
            g.pose().translate(iconX, hot.y() + 1, 0);
            g.pose().scale(0.625f, 0.625f, 1);
            g.renderItem(texts.icons[r], 0, 0);
            g.pose().popPose();
        }

        int right = hot.x() + hot.w() - 3;
        var few = layout.hot(ListLayout.Kind.MACHINE_FEW, r);
        // When the few control exists it owns the right column and the summary is not drawn.
        if (few != null) {
            GuiText.draw(g, font, texts.less, few.x() + 1, hot.y() + LINE1_Y, few.w() - 1,
                    GuiPaint.ACCENT);
            if (few.contains(mx, my)) {
                g.fill(few.x() + 1, hot.y() + LINE1_Y + 8, few.x() + few.w() - 1,
                        hot.y() + LINE1_Y + 9, GuiPaint.ACCENT);
            }
            right = few.x() - 3;
        } else if (right - texts.secondW[r] - 4 - (iconX + 12)
                >= texts.nameW[r]) {
            // The summary is shown only when the full name still fits beside it.
            GuiPaint.textRight(g, font, texts.seconds[r], right, hot.y() + LINE1_Y, GuiPaint.MUTED);
            right -= texts.secondW[r] + 4;
        }
        GuiText.draw(g, font, texts.names[r], iconX + 12, hot.y() + LINE1_Y,
                right - (iconX + 12), GuiPaint.FG);
    }

    /**
     * One machine row: the name on top, the second text under it, the rate, exception badge and
     * eye on the right. The panel target earns the accent rail; the cursor the hover field.
     */
    private void renderMachine(GuiGraphics g, Font font, ListLayout.Hot hot,
                               TabletMachineRows.Machine m, int mx, int my) {
        int r = hot.arg(), x = hot.x(), y = hot.y(), w = hot.w(), h = hot.h();
        ListMarks.Box box = list.multi ? list.markRows.machineBox(r) : ListMarks.Box.NONE;
        // The fill stops 1px short of the row bottom so the divider stays visible.
        if (isTarget(m) || box == ListMarks.Box.ALL) {
            g.fill(x, y, x + w, y + h - 1, GuiPaint.ROW_SELECTED);
            g.fill(x, y, x + 2, y + h - 1, GuiPaint.ACCENT);
        } else if (hot.contains(mx, my) || list.machineNav.isCursor(r)) {
            g.fill(x, y, x + w, y + h - 1, GuiPaint.ROW_HOVER);
        }
        if (list.multi) MarkRows.paint(g, x + 5, y + 5, box);
        int tx = contentX(x);
        // Unlike block rows, the divider starts at the text inset.
        g.fill(tx, y + h - 1, x + w - 2, y + h, GuiPaint.LINE);

        // The status dot, then the highlight eye lit when the machine is highlighted.
        var status = texts.lives[r] == null
                ? TabletRows.MachineStatus.UNLOADED : texts.lives[r].status();
        // A row with no live entry is drawn as unloaded.
        GuiPaint.dot(g, tx, y + 7, TreeTexts.dotColor(status));
        // The highlight is looked up in the dimension of the machine's own router from the page's
        // router list.
        NodeIndex.NodeKey router = page().routers().get(m.router()).key();
        boolean lit = HighlightRenderer.isLit(router.dimension(), m.pos());
        int right = x + w - 3 - EYE_W;
        GuiPaint.eye(g, right + 2, y + LINE1_Y + 1, lit ? 0xFF3FC9BE : GuiPaint.MUTED);
        // Leaves a 2px gap between the eye and the next column.
        right -= 2;
        int textX = tx + 8;
        // Right-to-left columns: rate, then exception badge, each dropped before the name
        // would fall under NAME_MIN.
        if (texts.rateW[r] > 0 && right - texts.rateW[r] - 4 - textX >= NAME_MIN) {
            GuiPaint.text(g, font, texts.rates[r], right - texts.rateW[r], y + LINE1_Y, GuiPaint.MUTED);
            right -= texts.rateW[r] + 4;
        }
        // Tested after the rate has taken its room, so the rate wins the space.
        if (m.exception()
                && right - texts.badgeW - 4 - textX >= NAME_MIN) {
            GuiPaint.text(g, font, texts.badge, right - texts.badgeW, y + LINE1_Y, GuiPaint.ACCENT);
            right -= texts.badgeW + 4;
        }
        // Out-of-range and over-limit machines get a muted name.
        boolean counts = status != TabletRows.MachineStatus.OUT_OF_RANGE
                && status != TabletRows.MachineStatus.OVER_LIMIT;
        GuiText.draw(g, font, texts.names[r], textX, y + LINE1_Y, right - textX,
                counts ? GuiPaint.FG : GuiPaint.MUTED);
        // Only the first line has right columns, so the second line runs up to the eye's outer
        // edge.
        GuiText.draw(g, font, texts.seconds[r], textX, y + LINE2_Y, x + w - 3 - textX, GuiPaint.MUTED);
    }

    /** The trailing more row: accent text, underlined on hover. */
    private void renderMore(GuiGraphics g, Font font, ListLayout.Hot hot, int mx, int my) {
        int r = hot.arg();
        int tx = contentX(hot.x());
        int right = hot.x() + hot.w() - 3;
        // The more row takes the fill only from the keyboard cursor; a mouse hover underlines it
        // instead.
        if (list.machineNav.isCursor(r)) {
            g.fill(hot.x(), hot.y(), hot.x() + hot.w(), hot.y() + hot.h() - 1, GuiPaint.ROW_HOVER);
        }
        GuiText.draw(g, font, texts.names[r], tx, hot.y() + 2, right - tx, GuiPaint.ACCENT);
        if (hot.contains(mx, my)) {
            // The underline never runs past the clipped text width.
            int uw = Math.min(texts.nameW[r], right - tx);
            g.fill(tx, hot.y() + 2 + 9, tx + uw, hot.y() + 2 + 10, GuiPaint.ACCENT);
        }
    }

    /**
     * Whether a machine row is the panel's current target: the panel's target only counts for
     * the chosen router.
     */
    boolean isTarget(TabletMachineRows.Machine m) {
        var row = page().routers().get(m.router());
        // A machine under another router never matches, even with the same index.
        if (!row.key().equals(list.chosen)) return false;
        var target = list.treeRows.panelTarget();
        if (target == null) return false;
        // An attached machine matches any attached target; others need a MACHINE target with the
        // same index.
        return m.attached() ? target.attached()
                : target.kind() == EditTarget.Kind.MACHINE && target.id() == m.index();
    }

    /** The panel target's machine row index, or -1. */
    int targetLine() {
        var rows = page().rows();
        for (int r = 0; r < rows.size(); r++) {
            if (rows.get(r) instanceof TabletMachineRows.Machine m && isTarget(m)) return r;
        }
        return -1;
    }

    /** The arranged hot-box of the given kind on the given row, from the shared layout. */
    @Nullable
    ListLayout.Hot hot(ListLayout.Kind kind, int row) {
        return list.layoutHot(kind, row);
    }

}
