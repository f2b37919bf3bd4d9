package io.github.sylelor.wirelessautomate.client.tablet;

import io.github.sylelor.wirelessautomate.client.FrameCache;
import io.github.sylelor.wirelessautomate.client.FrameClock;
import io.github.sylelor.wirelessautomate.client.NoticeBand;
import io.github.sylelor.wirelessautomate.client.highlight.HighlightRenderer;
import io.github.sylelor.wirelessautomate.client.router.NodePanel;
import io.github.sylelor.wirelessautomate.menu.TabletSnapshot;
import io.github.sylelor.wirelessautomate.packet.PanelNoticePayload;
import io.github.sylelor.wirelessautomate.packet.PanelNotices;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** Shared geometry for the list pane: the band positions and every hit target. */
final class ListLayout {
    static final int SEARCH_H = 14;
    static final int QUICK_H = 11;
    static final int BANNER_H = 12;
    static final int HEADER_ROW = 12;
    static final int NODE_ROW = 20;
    static final int LIMIT_ROW = 12;
    static final int BAR_H = 14;
    static final int GAP = 3;

    /**
     * The list column never gets narrower than this, even if the panel has to shrink.
     */
    private static final int LIST_MIN = 128;
    private static final int PANEL_MAX = 260;
    private static final int LABEL_H = 10;
    private static final int SUGGEST_MAX_W = 230;

    private final TabletList list;
    private final ViewBar viewBar;
    /** What a hit area stands for in the pane. */
    enum Kind {
        LABEL, VIEW, QUICK, TYPE_CHIP, CLEAR, FORGET,
        ROW, FULL_SCREEN, COPY, PASTE, UNDO,
        TREE, TREE_TOGGLE, TREE_EYE, TREE_FEW,
        MACHINE, MACHINE_EYE, MACHINE_FEW, MACHINE_OPEN,
        GRID_ROW, GRID_CELL;

        /** Sits inside another hit, so it wins the hover and click routing. */
        boolean onTop() {
            return this == TREE_TOGGLE || this == TREE_EYE || this == TREE_FEW
                || this == MACHINE_EYE || this == MACHINE_FEW || this == MACHINE_OPEN
                || this == GRID_CELL;
        }
    }

    /** One clickable area; {@code arg} is the node index (row kinds) or label index. */
    record Hot(Kind kind, int x, int y, int w, int h, int arg) {
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }

        int[] center() {
            return new int[]{x + w / 2, y + h / 2};
        }
    }

    /** This frame's notice band, measured in {@link #compute} so the panel body reserves its rows. */
    private int ownNoticeH = 13;

    int x0, y0, listW, panelX, panelW, bottom, rowsTop, rowsBottom;
    /** The list column's width when the panel is shown beside it. */
    int splitListW;
    private int bodyW;
    /** Index just past the last row that fit this frame. */
    int drawnUntil;
    /** Where the rendered rows end. */
    int rowsEndY;
    final List<Hot> hots = new ArrayList<>();
    final List<Component> quickLabels = new ArrayList<>();
    private boolean copyShort;
    /**
     * Caches the computed hots per frame and notice, so an unchanged frame skips compute.
     */
    private final FrameCache arranged = new FrameCache();

    ListLayout(TabletList list) {
        this.list = list;
        this.viewBar = new ViewBar(list, this);
    }

    ViewBar viewBar() {
        return viewBar;
    }

    void layout(int x, int y, int w, int bottomY) {
        // A new size or position always forces a fresh layout.
        arranged.invalidate();
        x0 = x;
        y0 = y;
        bottom = bottomY;
        bodyW = w;
        columns();
    }

    /** The split between the list and the panel beside it. */
    private void columns() {
        // Example: a body of 400 gives a panel of 220 and a list of max(128, 171) = 171.
        int panel = Math.min(PANEL_MAX, bodyW * 55 / 100);
        // Kept up to date in the grid view too, so the split is known before the panel comes back.
        splitListW = Math.max(LIST_MIN, bodyW - panel - 9);
        if (list.gridView()) {
            // Full width, no panel; panelX sits past the list's right edge.
            listW = bodyW;
            panelW = 0;
            panelX = x0 + bodyW;
            return;
        }
        panelW = Math.min(PANEL_MAX, bodyW * 55 / 100);
        listW = Math.max(LIST_MIN, bodyW - panelW - 9);
        // Recomputed so list + 9 + panel always equals bodyW; body 250 gives list 128 and panel
        // 113.
        panelW = bodyW - listW - 9;
        panelX = x0 + listW + 9;
    }

    /** Top of the bottom bar band. */
    int barY() {
        return bottom - BAR_H;
    }

    /** Top of the select-mode band, above the bottom bar. */
    int multiBarY() {
        return bottom - BAR_H * 2 - 2;
    }

    private int panelBodyTop() {
        return y0 + 24;
    }

    /** Top of the panel's Copy ··· Paste row; the panel body stops short of it. */
    int copyRowY() {
        return bottom - BAR_H;
    }

    /** Top of the panel's own notice band. */
    int ownNoticeY() {
        return bottom - ownNoticeH;
    }

    /** Hot geometry only, recomputed for an input event. */
    void arrange() {
        compute();
        // Input may change state, so the next rendered frame computes again instead of reusing
        // this.
        arranged.invalidate();
    }

    /** Hot geometry for a frame that actually renders, cached while nothing can have moved it. */
    void arrangeForFrame() {
        // Reuse needs both the same frame number and the same current notice.
        if (!arranged.reuse(FrameClock.frame(), PanelNotices.current())) compute();
    }

    private void compute() {
        Font font = TabletList.font();
        columns();
        hots.clear();
        PanelNoticePayload notice = PanelNotices.current();
        // Notice height depends on panelW, so columns() must run first.
        ownNoticeH = notice == null ? 13
            : NoticeBand.height(font, notice, panelW, notice.undo() != PanelNoticePayload.Undo.NONE);
        int y = y0;
        arrangeSearch(font);
        y += SEARCH_H + GAP;
        int quickBottom = viewBar.arrange(font, y);
        // The view bar returns y itself when it draws nothing, and then no gap is added.
        if (quickBottom > y) y = quickBottom + GAP;
        if (list.profile().isPresent()) {
            int fw = font.width(forgetLabel(font)) + 6;
            hots.add(new Hot(Kind.FORGET, x0 + listW - fw - 2, y, fw, 12, 0));
            y += 15;
        }
        rowsTop = y;
        // In select mode the rows stop above the select bar instead of the bottom bar.
        rowsBottom = (list.multi ? multiBarY() : barY()) - GAP;
        arrangeRows(font);
        if (list.search.filtering()) {
            Component clear = TabletText.tr("list.clear");
            int cw = font.width(clear);
            Component count = list.texts.countText();
            int buttonsW = 62 + (HighlightRenderer.count() > 0 && !list.multi
                ? SelectBar.clearLitWidth(font) + 2 : 0);
            // Count text and Clear share the bar left of the buttons; when room is negative Clear
            // is dropped.
            int room = listW - buttonsW - cw - 8;
            int countW = Math.min(font.width(count), Math.max(0, room));
            if (!list.multi && room >= 0) {
                hots.add(new Hot(Kind.CLEAR, x0 + countW + 4, barY(), cw + 2, BAR_H, 0));
            }
        }
        arrangePanel(font);
        // Scroll a pending reveal into view, then lay out again.
        int reveal = revealLine();
        // Recurses once more after scrolling; the reveal request is consumed and scrollTo reports
        // no change, so this ends.
        if (reveal >= 0 && scrollTo(reveal)) compute();
    }

    private void arrangeSearch(Font font) {
        List<ListSearch.Label> labels = list.search.labels;
        int x = x0 + GAP;
        int room = listW - GAP * 2;
        // Chips share the row minus 40 kept for the box, at least 24 each: room 200 with 3 labels
        // gives 51.
        int maxChip = labels.isEmpty() ? 0 : Math.max(24, (room - 40) / labels.size() - 2);
        for (int i = 0; i < labels.size(); i++) {
            int w = Math.min(font.width(list.texts.labelText(labels.get(i))) + 14, maxChip);
            hots.add(new Hot(Kind.LABEL, x, y0 + GAP - 1, w, LABEL_H, i));
            x += w + 2;
        }
        EditBox searchBox = list.search.box();
        if (searchBox != null) {
            // The box takes the rest of the row after the label chips.
            int boxX = x + 1;
            // The box keeps at least 20 pixels even when chips crowd the row.
            int boxW = Math.max(20, x0 + listW - GAP - 1 - boxX);
            // Only touched when moved, so an unchanged box is not reset every layout.
            if (searchBox.getX() != boxX || searchBox.getWidth() != boxW) {
                searchBox.setX(boxX);
                searchBox.setWidth(boxW);
            }
            searchBox.setY(y0 + GAP);
        }
        // The dropdown is at least as wide as the list and may spread over the panel, up to 230.
        list.search.suggestions.place(x0, y0 + SEARCH_H + 1, Math.max(listW, Math.min(SUGGEST_MAX_W, panelX + panelW - x0)));
    }

    private int rowHeight(ListTree.Line line) {
        return TreeRows.height(line, line.kind().tree() ? list.model.row(line) : null);
    }

    /** Rows the active view scrolls through: lines, grid rows, or machine rows. */
    int rowCount() {
        if (list.gridView()) return list.gridRows.rowCount();
        if (list.machineView()) return list.machineRows.rowCount();
        TabletSnapshot s = list.snapshot();
        // One extra limit line is counted when more nodes match than the snapshot holds.
        return list.model.tree().lines().size() + (s.matchingNodes() > s.nodes().size() ? 1 : 0);
    }

    /** The grid rows are fixed; tree lines and machine rows carry their own height. */
    private int height(int row) {
        if (list.gridView()) return 14;
        if (list.machineView()) return list.machineRows.height(row);
        List<ListTree.Line> lines = list.model.tree().lines();
        return row < lines.size() ? rowHeight(lines.get(row)) : LIMIT_ROW;
    }

    /** The grid view reserves a strip under its rows; tree and machines use the full height. */
    private int rowsRoom() {
        // The grid keeps a 12-pixel strip below its rows.
        return (rowsBottom - rowsTop) - (list.gridView() ? 12 : 0);
    }

    /** Smallest first row from which all remaining rows still fit. */
    int maxScroll() {
        int room = rowsRoom();
        int row = rowCount();
        int used = 0;
        // Walks back from the last row while rows still fit: room 60 with rows of 20 leaves a
        // maximum of rowCount - 3.
        while (row > 0 && used + height(row - 1) <= room) { used += height(row - 1); row--; }
        return row;
    }

    private void arrangeRows(Font font) {
        // Scroll is clamped first, since the row count or room may have shrunk.
        list.scroll = Math.max(0, Math.min(list.scroll, maxScroll()));
        if (list.gridView()) {
            list.gridRows.arrange(this);
            return;
        }
        if (list.machineView()) {
            list.machineRows.arrange(font, this);
            return;
        }
        List<ListTree.Line> rows = list.model.tree().lines();
        int y = rowsTop;
        drawnUntil = list.scroll;
        for (int r = list.scroll; r < rows.size(); r++) {
            ListTree.Line row = rows.get(r);
            int h = rowHeight(row);
            // Stops at the first row that would overflow; drawnUntil marks where rendering ends.
            if (y + h > rowsBottom) break;
            drawnUntil = r + 1;
            switch (row.kind()) {
                case NODE -> {
                    // Node rows are one whole-width hot.
                    hots.add(new Hot(Kind.ROW, x0, y, listW, h, row.node()));
                    // Inline hots come after the ROW hot; onTop kinds win the hit test over it.
                    list.treeRows.arrangeNode(hots, list.snapshot().nodes().get(row.node()), r, x0, y, h);
                }
                default -> list.treeRows.arrange(font, hots, row, r, x0, y, listW, h);
            }
            y += h;
        }
        rowsEndY = y;
    }

    private void arrangePanel(Font font) {
        if (panelW <= 0) return; // the grid view has no panel side
        if (list.chosen != null) {
            Component full = fullScreenLabel(font);
            int fw = font.width(full) + 8;
            hots.add(new Hot(Kind.FULL_SCREEN, panelX + panelW - fw, y0, fw, 12, 0));
        }
        NodePanel p = list.panel();
        if (p != null) {
            int top = panelBodyTop();
            // The panel body ends GAP above the copy row.
            p.layout(panelX, top, panelW, copyRowY() - GAP - top);
            // Paste is only offered while a profile is stored.
            boolean paste = list.profile().isPresent();
            // Short labels are used once both labels plus 24 pixels of padding exceed the panel
            // width.
            copyShort = paste && font.width(TabletText.tr("list.copy"))
                + font.width(TabletText.tr("list.paste")) + 24 > panelW;
            int cw = font.width(copyLabel()) + 10;
            hots.add(new Hot(Kind.COPY, panelX, copyRowY(), cw, BAR_H, 0));
            if (paste) {
                int pw = font.width(pasteLabel()) + 10;
                hots.add(new Hot(Kind.PASTE, panelX + panelW - pw, copyRowY(), pw, BAR_H, 0));
            }
            return;
        }
        // No panel shown, but a paste notice still offers its undo.
        PanelNoticePayload notice = PanelNotices.current();
        if (notice != null && notice.undo() == PanelNoticePayload.Undo.UNDO_PASTE) {
            int uw = NoticeBand.undoWidth(font);
            hots.add(new Hot(Kind.UNDO, panelX + panelW - uw, ownNoticeY(), uw, 13, 0));
        }
    }

    Component copyLabel() {
        return copyShort ? TabletText.tr("list.copy.short") : TabletText.tr("list.copy");
    }

    Component pasteLabel() {
        return copyShort ? TabletText.tr("list.paste.short") : TabletText.tr("list.paste");
    }

    /** Full phrasing only when it fits in half the panel; otherwise a plain open. */
    Component fullScreenLabel(Font font) {
        Component full = TabletText.tr("list.full_screen");
        return font.width(full) + 8 <= panelW / 2 ? full : TabletText.tr("open");
    }

    Component forgetLabel(Font font) {
        Component full = TabletText.tr("list.profile.forget");
        return font.width(full) + 6 <= listW / 3 ? full : Component.literal("\u2715");
    }

    /** The hot of that kind and argument, when it survived the fit. */
    @Nullable
    Hot hot(Kind kind, int arg) {
        for (Hot hot : hots) if (hot.kind() == kind && hot.arg() == arg) return hot;
        return null;
    }

    /** The topmost hot under a point. Inline targets win over row backdrops. */
    @Nullable
    Hot hotAt(double mx, double my) {
        // An open dropdown covers the hots under it.
        if (list.search.suggestions.contains(mx, my)) return null;
        Hot found = null;
        for (Hot hot : hots) {
            // Among plain hots the first hit wins; an onTop hot later in the list replaces it.
            if (hot.contains(mx, my) && (found == null || hot.kind().onTop())) found = hot;
        }
        return found;
    }

    /** The line to reveal in the active view, or {@code -1}. Requests are consumed here. */
    private int revealLine() {
        if (list.gridView()) return -1;
        if (list.machineView()) return list.machineNav.takeReveal();
        if (list.revealKey != null) {
            int row = list.model.tree().lineOfNode(list.model.indexOf(list.revealKey));
            // A node not yet in the tree keeps the request for a later layout and returns -1.
            if (row >= 0) list.revealKey = null; // else: not shown yet, keep it pending
            return row;
        }
        return list.treeNav.takeReveal();
    }

    /** Scroll the smallest amount that keeps the row fully on screen. */
    private boolean scrollTo(int row) {
        int before = list.scroll;
        // Scrolling up puts the row at the top.
        if (row < list.scroll) {
            list.scroll = row;
            return true;
        }
        int room = rowsRoom();
        // Scrolling down advances one row at a time until everything from scroll through the row
        // fits.
        while (list.scroll < row) {
            int used = 0;
            for (int r = list.scroll; r <= row; r++) used += height(r);
            if (used <= room) break;
            list.scroll++;
        }
        return list.scroll != before;
    }

    /** The centered clear control's position on an empty pane, when shown. */
    int @Nullable [] emptyClearCenter() {
        TabletSnapshot s = list.snapshot();
        if (!list.listEmpty() || s.totalNodes() == 0 || !list.search.filtering()) return null;
        // Sits at least 36 below rowsTop: a 100-pixel rows area puts it 64 down.
        int cy = rowsTop + Math.max(10, (rowsBottom - rowsTop) / 2 - 12) + 26;
        return new int[]{x0 + listW / 2, cy};
    }
}
