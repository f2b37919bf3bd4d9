/*
 * Routes mouse clicks and wheel scrolls for the list pane. mouseClicked recomputes the hit
 * geometry first, then offers the click in a fixed order: the rename editor, the chosen panel's
 * caption, any open popup, the search suggestions, the search box, the panel area, and finally the
 * hit target under the pointer. clickHot dispatches each hit kind to the list's search,
 * navigation, profile or grid handlers. Row clicks remember the last key and time so that a quick
 * second click opens the node instead of selecting it.
 */
package io.github.sylelor.wirelessautomate.client.tablet;

import io.github.sylelor.wirelessautomate.client.router.NodePanel;
import io.github.sylelor.wirelessautomate.menu.TabletSnapshot;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.packet.PanelNotices;

import java.util.List;

import net.minecraft.client.gui.components.EditBox;

import org.jetbrains.annotations.Nullable;

/** Mouse wiring for the list pane: click routing, selection and the node panel. */
final class ListClicks {
    /**
     * The window for a double click on a row: clicks at 1000 and 1350 ms open the node, while
     * clicks at 1000 and 1450 ms just select it again.
     */
    private static final long DOUBLE_CLICK_MS = 400;

    private final TabletList list;
    private final ListLayout layout;
    /**
     * The key and time of the previous row click, which clickRow compares against to spot a double
     * click.
     */
    private @Nullable NodeIndex.NodeKey lastClicked;
    private long lastClickAt;

    ListClicks(TabletList list, ListLayout layout) {
        this.list = list;
        this.layout = layout;
    }

    boolean mouseClicked(double mx, double my, int button) {
        // Hits are recomputed before testing, so they match the current state even if the cached
        // frame geometry is stale.
        layout.arrange();
        if (list.rename.editor().mouseClicked(mx, my, button)) return true;

        // The chosen panel's caption gets the first look at the click.
        NodePanel p = list.chosenPanel.current();
        if (p != null && p.labelClick(mx, my, button)) return true;

        // An open popup in the panel takes every click.
        if (p != null && p.popupOpen()) return p.mouseClicked(mx, my, button);

        SearchSuggestions suggestions = list.search.suggestions;
        if (suggestions.contains(mx, my)) {
            if (button == 0) suggestions.click(mx, my, list.search.picker);
            return true;
        }
        EditBox searchBox = list.search.box();
        if (searchBox != null && searchBox.isMouseOver(mx, my)) {
            // Clicking the search box drops the keyboard cursors.
            list.treeNav.clear();
            list.machineNav.clear();
        }
        // A click anywhere outside the search box dismisses the dropdown.
        if (suggestions.shown() && (searchBox == null || !searchBox.isMouseOver(mx, my))) {
            suggestions.close();
        }

        // The panel only sees clicks at or right of panelX, so the list column's own hits below
        // still get clicks on the left.
        if (p != null && mx >= layout.panelX && p.mouseClicked(mx, my, button)) return true;

        // Only the left button reaches the hit targets; other buttons stay unhandled.
        if (button != 0) return false;
        ListLayout.Hot hot = layout.hotAt(mx, my);
        if (hot == null) return clickEmpty(mx, my);
        clickHot(hot, mx, my);
        return true;
    }

    private void clickHot(ListLayout.Hot hot, double mx, double my) {
        List<TabletSnapshot.NodeView> nodeViews = list.snapshot().nodes();
        ListProfileActions profile = list.profileActions;
        switch (hot.kind()) {
            case LABEL -> list.search.removeLabel(hot.arg());
            case VIEW -> layout.viewBar().choose(hot.arg());
            case GRID_ROW, GRID_CELL -> clickGrid(hot);
            case QUICK -> list.search.toggleQuick(TabletSnapshot.QuickFilter.values()[hot.arg()]);
            case TYPE_CHIP -> list.search.clearType();
            case CLEAR -> list.clearAll();
            case FORGET -> profile.forget();
            case ROW -> {
                NodeIndex.NodeKey key = nodeViews.get(hot.arg()).key();
                // A click on the name starts an inline rename; elsewhere it selects the row.
                if (!list.rename.click(ListRename.Kind.ROUTER, key, hot,
                        ListRows.nameX(list, hot), ListRows.textRight(list, hot), mx, my))
                    clickRow(key);
            }
            case TREE -> {
                if (!list.treeClicks.rename(hot, mx, my)) list.treeClicks.click(hot);
            }
            case TREE_TOGGLE, TREE_EYE, TREE_FEW -> list.treeClicks.click(hot);
            case MACHINE, MACHINE_EYE, MACHINE_FEW, MACHINE_OPEN -> list.machineNav.click(hot);
            case FULL_SCREEN -> {
                if (list.chosen != null) list.actions.openNode(list.chosen);
            }
            case COPY -> profile.copy();
            case PASTE -> profile.paste();
            case UNDO -> {
                PanelNotices.clear(); // instant feedback
                profile.undo();
            }
            default -> {}
        }
    }

    /** A selection-grid hit: choose that node (cell clicks also open its panel on the cell's type). */
    private void clickGrid(ListLayout.Hot hot) {
        boolean cell = hot.kind() == ListLayout.Kind.GRID_CELL;
        // A cell's arg carries its node index times 8, so arg 19 gives node 2; typeOf reads the
        // panel type from the same arg.
        int index = cell ? hot.arg() / 8 : hot.arg();
        List<TabletSnapshot.NodeView> nodes = list.snapshot().nodes();
        // The snapshot can hold fewer nodes than when the hits were laid out, so a stale index is
        // ignored.
        if (index >= nodes.size()) return;
        NodeIndex.NodeKey key = nodes.get(index).key();
        list.choose(key);
        if (cell) list.chosenPanel.openOn(GridRows.typeOf(hot.arg()));
        list.setGrid(false); // pick once, then back to the router list
        layout.viewBar().showRouters();
    }

    private boolean clickEmpty(double mx, double my) {
        int[] clear = layout.emptyClearCenter();
        // The target is the label's half-width plus 2 px across and 6 px up or down; a 60 px label
        // accepts clicks within 32 px of the centre.
        if (clear != null && Math.abs(mx - clear[0]) <= TabletList.font().width(TabletText.tr("list.clear_search")) / 2 + 2 && Math.abs(my - clear[1]) <= 6) {
            list.clearAll();
            return true;
        }
        // A click in the empty row area counts as handled, and anything outside it falls through.
        return mx >= layout.x0 && mx < layout.x0 + layout.listW && my >= layout.rowsTop && my < layout.rowsBottom;
    }

    private void clickRow(NodeIndex.NodeKey key) {
        long now = System.currentTimeMillis();
        boolean twice = key.equals(lastClicked)
            && now - lastClickAt <= DOUBLE_CLICK_MS;
        lastClicked = key;
        lastClickAt = now;
        // In select mode every click toggles the mark, so a double click never opens the node
        // there.
        if (list.multi) {
            list.marks.toggleNode(key);
        } else if (twice) {
            // Forgetting the key means a third quick click starts a new pair instead of opening
            // again.
            lastClicked = null;
            list.actions.openNode(key);
        } else {
            // A plain select drops the tree keyboard cursor so that the mouse choice takes over.
            list.treeNav.clear();
            list.choose(key);
        }
    }

    boolean mouseScrolled(double mx, double my, double scrollY) {
        NodePanel p = list.chosenPanel.current();
        if (p != null && p.mouseScrolled(mx, my, scrollY)) return true;
        if (mx < layout.x0 + layout.listW) {
            // Each wheel event moves one row whatever its size, since only the sign counts, and
            // the result is clamped to 0..maxScroll; scroll 3 with scrollY 2.5 becomes 2.
            list.scroll = Math.max(0, Math.min(layout.maxScroll(), list.scroll - (int) Math.signum(scrollY)));
        }
        // The wheel is consumed even when the pointer is outside the list column.
        return true;
    }
}
