/*
 * Lays out and draws the router page's grid view, with one row per snapshot node and one cell per
 * loaded resource type. arrange() places the columns from right to left off the list's right edge
 * and records a hot region for each visible row and cell. render() must run after arrange() on the
 * same layout, because it reads the column x fields and walks layout.hots for row regions. Cell
 * regions carry row * CELLS + type index, which typeOf() turns back into a type.
 */
package io.github.sylelor.wirelessautomate.client.tablet;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.client.ResourceStyle;
import io.github.sylelor.wirelessautomate.client.router.FaceNet;
import io.github.sylelor.wirelessautomate.menu.TabletSnapshot;
import io.github.sylelor.wirelessautomate.network.LoadedTypes;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.range.RemoteSide;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Grid view of the router page: one row per node, a chip per resource type. */
final class GridRows {
    /**
     * Width of one resource-type column; each cell's chips and header icon are placed inside it.
     */
    private static final int TYPE_W = 30;
    private static final int STATE_W = 72;
    /**
     * Space kept for the name column when deciding whether the network column fits.
     */
    private static final int NAME_MIN = 110;
    /** Widest the network column gets. */
    private static final int NETWORK_MAX = 90;
    /** Height of every row and of the grid header strip. */
    static final int ROW_H = 14;
    static final int HEADER_H = 12;
    /** Per-face chip: 4x8, thin outline so the mode colour reads. */
    private static final int STRIPE_W = 4;
    private static final int STRIPE_H = 8;
    private static final int PAD = 4;
    /** Grid cell args are row * CELLS + type index. */
    static final int CELLS = 8;

    private final TabletList list;

    // Computed in arrange(), read back in render().
    private int typesX;
    private int stateX;
    private int networkX;
    private int rightX;

    GridRows(TabletList list) {
        this.list = list;
    }

    int rowCount() {
        return list.snapshot().nodes().size();
    }

    void arrange(ListLayout layout) {
        List<ResourceType> types = LoadedTypes.LIST;
        rightX = layout.x0 + layout.listW - 3;
        int typesW = types.size() * TYPE_W;
        int stateW = STATE_W;
        // Network column first; it is dropped when too narrow and the name takes the rest.
        int netW = Math.min(NETWORK_MAX, layout.listW - NAME_MIN - typesW - stateW - 8);
        // Below 40 the column is dropped, so networkX equals rightX; render() and renderRow() test
        // for that to skip the network column.
        if (netW < 40) netW = 0;
        networkX = rightX - netW;
        stateX = networkX - stateW;
        typesX = stateX - typesW;

        int y = layout.rowsTop + HEADER_H;
        // Starts at scroll so that an empty list, or no room for a row, reports nothing drawn past
        // the scroll position.
        layout.drawnUntil = list.scroll;
        List<TabletSnapshot.NodeView> nodes = list.snapshot().nodes();
        // Stops at the last node or at the first row whose full height would pass rowsBottom.
        for (int row = list.scroll; row < nodes.size() && y + ROW_H <= layout.rowsBottom; row++) {
            layout.drawnUntil = row + 1;
            layout.hots.add(new ListLayout.Hot(ListLayout.Kind.GRID_ROW, layout.x0, y,
                    layout.listW, ROW_H, row));
            // One cell per resource type.
            for (int t = 0; t < types.size(); t++) {
                // Example: row 3, type 2 gives arg 26, and typeOf(26) takes 26 % 8 = 2.
                layout.hots.add(new ListLayout.Hot(ListLayout.Kind.GRID_CELL, typesX + t * TYPE_W, y,
                        TYPE_W, ROW_H, row * CELLS + t));
            }
            y += ROW_H;
        }
        // First y below the placed rows, or just under the header when none fit.
        layout.rowsEndY = y;
    }

    void render(GuiGraphics g, Font font, ListLayout layout, int mouseX, int mouseY) {
        List<ResourceType> types = LoadedTypes.LIST;
        // Column headers: router / one icon per resource / state / networks.
        int hy = layout.rowsTop;
        g.fill(layout.x0, hy, layout.x0 + layout.listW, hy + HEADER_H, GuiPaint.INSET);
        GuiText.draw(g, font, TabletText.tr("grid.router"),
                layout.x0 + ROW_PAD + 8, hy + 2, typesX - layout.x0 - 4 - ROW_PAD, GuiPaint.MUTED);
        for (int t = 0; t < types.size(); t++) {
            // Offset 10 puts the icon inside its 30-wide column.
            ResourceStyle.drawIcon(g, types.get(t), typesX + t * TYPE_W + 10, hy - 1);
        }
        GuiText.draw(g, font, TabletText.tr("grid.state"), stateX, hy + 2, STATE_W - 2, GuiPaint.MUTED);
        // Network column only when it has room.
        if (networkX < rightX) {
            GuiText.draw(g, font, TabletText.tr("grid.network"), networkX, hy + 2, rightX - networkX, GuiPaint.MUTED);
        }

        List<TabletSnapshot.NodeView> nodes = list.snapshot().nodes();
        for (ListLayout.Hot h : layout.hots) {
            if (h.kind() == ListLayout.Kind.GRID_ROW) {
                // For a GRID_ROW region, arg is the node index into the snapshot's node list.
                renderRow(g, font, h, nodes.get(h.arg()), types, mouseX, mouseY);
            }
        }
    }

    private void renderRow(GuiGraphics g, Font font, ListLayout.Hot h,
                           TabletSnapshot.NodeView node, List<ResourceType> types, int mouseX, int mouseY) {
        int x = h.x(), y = h.y();
        // A selected row gets a fill plus a 2-pixel accent bar; the hover fill only shows on
        // unselected rows.
        boolean selected = node.key().equals(list.chosen);
        if (selected) {
            g.fill(x, y, x + h.w(), y + ROW_H, GuiPaint.ROW_SELECTED);
            g.fill(x, y, x + 2, y + ROW_H, GuiPaint.ACCENT);
        } else if (h.contains(mouseX, mouseY)) {
            g.fill(x, y, x + h.w(), y + ROW_H, GuiPaint.ROW_HOVER);
        }

        GuiPaint.dot(g, x + ROW_PAD + 1, y + 4, GuiPaint.tierColor(node.tier()));
        // The name runs from just past the tier dot to 4 pixels before the first type cell.
        int nameW = typesX - (x + ROW_PAD + 9) - 4;
        GuiText.draw(g, font, list.texts.nodeName(node), x + ROW_PAD + 9, y + 3, nameW, GuiPaint.FG);

        // Face stripes, spread across the resource-type column.
        for (int t = 0; t < types.size(); t++) {
            renderCell(g, node, types.get(t), typesX + t * TYPE_W, y);
        }

        // State text for the node.
        Component state = list.texts.gridState(node);
        GuiText.draw(g, font, state, stateX, y + 3, STATE_W - 3, GuiPaint.MUTED);

        if (networkX < rightX) renderNetwork(g, font, node, networkX, y);
    }

    /** Compact face code: one thin stripe per configured face, coloured by mode. */
    private void renderCell(GuiGraphics g, TabletSnapshot.NodeView node, ResourceType type, int x, int y) {
        // The first pass counts the faces that are not NONE, so that the stripes can be centred
        // before any are drawn.
        int configured = 0;
        for (RemoteSide side : FaceNet.CHIP_ORDER) {
            if (node.faceMode(type, side) != PortMode.NONE) configured++;
        }
        // With no configured face, a 6-pixel dash at the cell's vertical middle stands in for the
        // stripes.
        if (configured == 0) {
            g.fill(x + TYPE_W / 2 - 3, y + ROW_H / 2, x + TYPE_W / 2 + 3, y + ROW_H / 2 + 1, GuiPaint.DISABLED);
            return;
        }
        // Example: 3 faces give 3*4 + 2 gaps = 14, so sx = x + (30-14)/2 = x+8 and sy = y +
        // (14-8)/2 = y+3.
        int total = configured * STRIPE_W + (configured - 1);
        int sx = x + (TYPE_W - total) / 2;
        int sy = y + (ROW_H - STRIPE_H) / 2;
        for (RemoteSide side : FaceNet.CHIP_ORDER) {
            PortMode mode = node.faceMode(type, side);
            if (mode == PortMode.NONE) continue;
            GuiPaint.outline(g, sx, sy, STRIPE_W, STRIPE_H, GuiPaint.FG);
            g.fill(sx + 1, sy + 1, sx + STRIPE_W - 1, sy + STRIPE_H - 1, GuiPaint.modeColor(mode));
            sx += STRIPE_W + 1;
        }
    }

    private void renderNetwork(GuiGraphics g, Font font, TabletSnapshot.NodeView node, int x, int y) {
        // Tracks the first network id met across all types; extras counts each later id that
        // differs from it, once per occurrence.
        UUID first = null;
        int extras = 0;
        for (ResourceType type : LoadedTypes.LIST) {
            for (UUID id : node.networks(type)) {
                if (first == null) first = id;
                else if (!id.equals(first)) extras++;
            }
        }
        // A node with no network gets a short accent dash instead of a dot and name.
        if (first == null) {
            g.fill(x + 1, y + ROW_H / 2, x + 8, y + ROW_H / 2 + 1, GuiPaint.ACCENT);
            return;
        }
        Optional<TabletSnapshot.NetworkView> net = list.snapshot().network(first);
        // ORing in the alpha byte makes the network colour opaque; an id missing from the snapshot
        // falls back to MUTED and the label "?".
        int color = net.map(v -> 0xFF00_0000 | v.color()).orElse(GuiPaint.MUTED);
        GuiPaint.dot(g, x, y + 4, color);
        // "+N" counts the node's other network memberships.
        String label = net.map(TabletSnapshot.NetworkView::name).orElse("?")
                + (extras > 0 ? " +" + extras : "");
        GuiText.draw(g, font, Component.literal(label), x + 8, y + 3, rightX - x - 8, GuiPaint.FG);
    }

    /** Resource type of a grid cell arg (row * CELLS + type index) — see arrange(). */
    static ResourceType typeOf(int arg) {
        // Math.min keeps the index within the loaded types, falling back to the last one.
        int t = arg % CELLS;
        return LoadedTypes.LIST.get(Math.min(t, LoadedTypes.LIST.size() - 1));
    }

    private static final int ROW_PAD = PAD;
}
