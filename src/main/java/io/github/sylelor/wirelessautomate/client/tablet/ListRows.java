/*
 * Draws the tablet's list pane from the hot regions computed by ListLayout. It picks one view: an
 * empty-state message, machine rows, the grid, or the node/tree list. Machine, grid and node/tree
 * views end with a scrollbar, and the machine and node/tree views can add a note when the server
 * capped the results. A node row stacks a background, a multi-select mark, a tree chevron, a
 * router icon with status dot, name and state text, a tier pill and, on wide lists, a grid of face
 * chips. The edited row hands its name area to ListRename.place instead of drawing text. The
 * static nameX and textRight let click handling reuse the same x positions.
 */
package io.github.sylelor.wirelessautomate.client.tablet;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.client.router.FaceNet;
import io.github.sylelor.wirelessautomate.menu.TabletMachineRows;
import io.github.sylelor.wirelessautomate.menu.TabletSnapshot;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.range.RemoteSide;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

final class ListRows {
    /**
     * List width, in pixels, at which face chips appear. textRight then reserves 18 px on the
     * right for them.
     */
    private static final int CHIPS_MIN_LIST = 150;
    /**
     * Chip side length. With a 1 px gap, three columns span 14 px.
     */
    private static final int CHIP = 4;
    private static final int ICON_W = 16;

    private final TabletList list;
    private final ListLayout layout;

    ListRows(TabletList list, ListLayout layout) {
        this.list = list;
        this.layout = layout;
    }

    void render(GuiGraphics g, Font font, int mx, int my) {
        TabletSnapshot s = list.snapshot();
        List<TabletSnapshot.NodeView> nodes = s.nodes();
        if (list.listEmpty()) {
            renderEmpty(g, font);
            return;
        }
        if (list.machineView()) {
            renderMachines(g, font, mx, my);
            return;
        }
        if (list.gridView()) {
            list.gridRows.render(g, font, this.layout, mx, my);
            renderScrollbar(g);
            return;
        }
        // Chips are decided from layout.listW here, but from list.listWidth() in textRight, using
        // the same threshold.
        boolean chips = this.layout.listW >= CHIPS_MIN_LIST;
        TabletSnapshot.ProfileSummary profile = s.profile().orElse(null);
        java.util.List<io.github.sylelor.wirelessautomate.client.tablet.ListTree.Line> rows = list.model.tree().lines();
        // Only ROW and TREE hots draw here. hot.arg() indexes nodes for ROW and tree lines for
        // TREE. Every other kind draws nothing.
        for (ListLayout.Hot hot : this.layout.hots) {
            switch (hot.kind()) {
                case ROW -> renderNode(g, font, hot, nodes.get(hot.arg()), profile, chips, mx, my);
                case TREE -> list.treeRows.render(g, font, hot, rows.get(hot.arg()), mx, my);
                default -> {
                }
            }
        }
        // The limit note needs three things: the server matched more nodes than it sent, every
        // tree line has been drawn, and at least 12 px remain below the last row. For example, 100
        // of 250 nodes sent gives the note.
        if (s.matchingNodes() > nodes.size() && this.layout.drawnUntil >= rows.size()
                && this.layout.rowsEndY + 12 <= this.layout.rowsBottom) {
            GuiText.draw(g, font,
                    TabletText.tr("list.limit", nodes.size(), s.matchingNodes()),
                    this.layout.x0 + 4, this.layout.rowsEndY + 2, this.layout.listW - 8, GuiPaint.MUTED);
        }
        renderScrollbar(g);
    }

    private void renderMachines(GuiGraphics g, Font font, int mx, int my) {
        list.machineRows.render(g, font, this.layout, mx, my);
        TabletMachineRows page = list.snapshot().machineRows();
        if (list.machineRows.limited() && this.layout.drawnUntil >= page.rows().size()
                && this.layout.rowsEndY + 12 <= this.layout.rowsBottom) {
            GuiText.draw(g, font,
                    TabletText.tr("list.limit", page.rows().size(), page.totalRows()),
                    this.layout.x0 + 4, this.layout.rowsEndY + 2, this.layout.listW - 8, GuiPaint.MUTED);
        }
        renderScrollbar(g);
    }

    private void renderScrollbar(GuiGraphics g) {
        int max = this.layout.maxScroll();
        if (max <= 0) {
            return;
        }
        int track = this.layout.rowsBottom - this.layout.rowsTop;
        int rows = this.layout.rowCount();
        // The thumb is scaled by (rows - max) / rows, with a minimum of 8 px. Example: track 100,
        // rows 40, max 30 gives a thumb of 25. A scroll of 15 then gives top = rowsTop + 75 * 15 /
        // 30 = rowsTop + 37.
        int thumb = Math.max(8, track * (rows - max) / rows);
        int top = this.layout.rowsTop + (track - thumb) * list.scroll / max;
        int x = this.layout.x0 + this.layout.listW - 2;
        g.fill(x, this.layout.rowsTop, x + 2, this.layout.rowsBottom, GuiPaint.LINE);
        g.fill(x, top, x + 2, top + thumb, GuiPaint.MUTED);
    }

    private void renderEmpty(GuiGraphics g, Font font) {
        TabletSnapshot s = list.snapshot();
        int listW = this.layout.listW;
        int x0 = this.layout.x0;
        // Places the text 12 px above the pane's middle, but never less than 10 px below its top.
        int cy = this.layout.rowsTop + Math.max(10, (this.layout.rowsBottom - this.layout.rowsTop) / 2 - 12);
        // No nodes at all gives the plain empty message. Otherwise nodes exist but the filters
        // hide them, so the current search text is quoted when present.
        if (s.totalNodes() == 0) {
            GuiText.wrapCentered(g, font, TabletText.tr("list.empty"), x0 + listW / 2, cy,
                    listW - 8, 2, GuiPaint.MUTED);
            return;
        }
        String text = list.search.text;
        Component why = text.isBlank()
                ? TabletText.tr("list.no_match")
                : TabletText.tr("list.no_match.text", text.strip());
        GuiText.wrapCentered(g, font, why, x0 + listW / 2, cy, listW - 8, 2, GuiPaint.MUTED);
        int[] clear = this.layout.emptyClearCenter();
        // A null from emptyClearCenter means no clear link. Otherwise the label is centred on that
        // point with a 1 px underline 4 px below the centre.
        if (clear != null) {
            Component label = TabletText.tr("list.clear_search");
            int w = font.width(label);
            GuiPaint.text(g, font, label, clear[0] - w / 2, clear[1] - 4, GuiPaint.ACCENT);
            g.fill(clear[0] - w / 2, clear[1] + 4, clear[0] - w / 2 + w - 1,
                    clear[1] + 5, GuiPaint.ACCENT);
        }
    }

    private void renderNode(GuiGraphics g, Font font, ListLayout.Hot hot, TabletSnapshot.NodeView node,
            @Nullable TabletSnapshot.ProfileSummary profile, boolean chips,
            int mx, int my) {
        boolean isChosen = node.key().equals(list.chosen);
        // picked is multi-select membership, while chosen is the single focused node. Either one
        // draws the selected background.
        boolean picked = list.selected.contains(node.key());
        int x = hot.x();
        int y = hot.y();
        int line = list.model.tree().lineOfNode(hot.arg());
        if (isChosen || picked) {
            g.fill(x, y, x + hot.w(), y + hot.h() - 1, GuiPaint.ROW_SELECTED);
            // The accent bar marks picked rows, and the chosen row only while its tree line is
            // collapsed.
            if (picked || !list.model.tree().open(hot.arg())) {
                g.fill(x, y, x + 2, y + hot.h() - 1, GuiPaint.ACCENT);
            }
        } else if (hot.contains(mx, my)) {
            g.fill(x, y, x + hot.w(), y + hot.h() - 1, GuiPaint.ROW_HOVER);
        }
        // A 1 px divider on the row's last line, inset 2 px on each side.
        g.fill(x + 2, y + hot.h() - 1, x + hot.w() - 2, y + hot.h(), GuiPaint.LINE);

        // cx advances left to right: 5 px padding, 12 px for the mark in multi mode, the chevron
        // width, then the icon. nameX repeats the same sum and must be kept in step.
        int cx = x + 5;
        if (list.multi) {
            MarkRows.paint(g, cx, y + 5, list.markRows.node(node.key()));
            cx += 12;
        }
        int chevron = list.treeRows.chevronWidth();
        if (chevron > 0) {
            // The toggle hot is looked up by tree line, only to highlight the chevron on hover.
            ListLayout.Hot toggle = this.layout.hot(io.github.sylelor.wirelessautomate.client.tablet.ListLayout.Kind.TREE_TOGGLE, line);
            list.treeRows.renderNodeChevron(g, cx, y, node, line,
                    toggle != null && toggle.contains(mx, my));
            cx += chevron;
        }
        g.renderItem(RouterIcons.of(node.tier()), cx, y + 2);
        // The status dot sits on the icon's lower-right corner.
        GuiPaint.dot(g, cx + ICON_W - 5, y + 12, TabletText.statusColor(node.status()));

        int textX = cx + ICON_W + 3;
        // Chips start 4 px to the right of the text's right edge, inside the 18 px that textRight
        // reserved.
        int right = textRight(list, hot);
        if (chips) {
            renderChips(g, right + 4, y + 5, node);
        }

        ListTexts.TierPill pill = list.texts.pill(font, node.tier());
        ListTexts.NodeLine texts = list.texts.nodeLine(font, hot.arg(), node, profile,
                right - textX, pill.width());
        // The tier pill is hidden while this router is being renamed, because the editor covers
        // the line.
        if (texts.pill() && !list.rename.editing(
                io.github.sylelor.wirelessautomate.client.tablet.ListRename.Kind.ROUTER, node.key())) {
            GuiPaint.outline(g, right - pill.width(), y + 1, pill.width(), 10, pill.color());
            GuiPaint.text(g, font, pill.name(), right - pill.width() + 3 + 1, y + 2, pill.color());
        }
        if (list.rename.editing(io.github.sylelor.wirelessautomate.client.tablet.ListRename.Kind.ROUTER,
                node.key())) {
            list.rename.place(textX, y + 1, right - textX);
        } else {
            GuiText.draw(g, font, texts.name(), textX, y + 2, GuiPaint.FG);
            list.rename.paintPencil(g, io.github.sylelor.wirelessautomate.client.tablet.ListRename.Kind.ROUTER,
                    node.key(), hot, right, mx, my);
        }
        GuiText.draw(g, font, texts.state(), textX, y + 11, GuiPaint.MUTED);
    }

    static int nameX(TabletList list, ListLayout.Hot hot) {
        return hot.x() + 5 + (list.multi ? 12 : 0)
                + list.treeRows.chevronWidth() + ICON_W + 3;
    }

    static int textRight(TabletList list, ListLayout.Hot hot) {
        int right = hot.x() + hot.w() - 3;
        return list.listWidth() >= CHIPS_MIN_LIST ? right - 18 : right;
    }

    private void renderChips(GuiGraphics g, int x, int y, TabletSnapshot.NodeView node) {
        for (int i = 0; i < FaceNet.CHIP_ORDER.size(); i++) {
            RemoteSide side = FaceNet.CHIP_ORDER.get(i);
            // Column is i % 3 and row is i / 3, each step being CHIP + 1 = 5 px. For example, i =
            // 4 lands at (x + 5, y + 5).
            int cx = x + (i % 3) * CHIP + (i % 3);
            int cy = y + (i / 3) * CHIP + (i / 3);
            PortMode mode = node.faceMode(list.chipType, side);
            // A face with mode NONE is drawn as a hollow outline. Any other mode is filled with
            // its mode colour.
            if (mode == PortMode.NONE) {
                GuiPaint.outline(g, cx, cy, CHIP, CHIP, GuiPaint.LINE);
            } else {
                g.fill(cx, cy, cx + CHIP, cy + CHIP, GuiPaint.modeColor(mode));
            }
        }
    }
}
