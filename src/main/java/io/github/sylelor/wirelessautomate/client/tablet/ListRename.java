/*
 * Handles inline renaming of the chosen tablet-list row. A hover pencil or a double click on the
 * name line starts the shared LabelEditor, and the editor's callback sends a router rename or an
 * attached-label payload. Each frame the owner calls beginFrame, then place while drawing the
 * edited row, then endFrame. endFrame renders the editor, finishes it with false if the chosen
 * node changed, or finishes it with true if the row was not placed that frame.
 */
package io.github.sylelor.wirelessautomate.client.tablet;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.router.LabelEditor;
import io.github.sylelor.wirelessautomate.client.router.RangeRowButtons;
import io.github.sylelor.wirelessautomate.menu.RangeView;
import io.github.sylelor.wirelessautomate.menu.TabletSnapshot;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.packet.RenameRouterPayload;
import io.github.sylelor.wirelessautomate.range.EditTarget;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

final class ListRename {
    /**
     * Two clicks on the same name within 400 ms count as a double click. The check is inclusive,
     * so exactly 400 ms still counts.
     */
    private static final long DOUBLE_CLICK_MS = 400L;
    /**
     * Width of the pencil hit box, measured leftwards from a row's text right edge.
     */
    static final int PENCIL_W = 9;
    /**
     * Height of the first text line. Clicks and the pencil only count inside this band, starting
     * at hot.y().
     */
    private static final int FIRST_H = 11;

    private final TabletList list;
    private final LabelEditor editor;
    /**
     * Kind and node of the current edit, set only by start. editing() also requires
     * editor.editing(), so values left over after an edit ends do not mark a row.
     */
    @Nullable
    private Kind kind;
    @Nullable
    private NodeIndex.NodeKey node;
    /**
     * Last single click on a name, used to detect the second click of a double click.
     */
    @Nullable
    private Kind lastKind;
    @Nullable
    private NodeIndex.NodeKey lastNode;
    private long lastAt;
    /**
     * Whether place was called during this frame. Reset by beginFrame.
     */
    private boolean placed;

    enum Kind { ROUTER, ATTACHED }

    ListRename(TabletList list) {
        this.list = list;
        // The callback ignores the target and position and forwards only the typed name.
        editor = new LabelEditor((target, pos, name) -> commit(name));
    }

    LabelEditor editor() {
        return this.editor;
    }

    boolean editing(Kind what, NodeIndex.NodeKey key) {
        return this.editor.editing() && what == this.kind && key.equals(this.node);
    }

    /**
     * Editing needs a single choice rather than multi-select, the row must be the chosen one, and
     * its panel must allow edits.
     */
    private boolean canEdit(NodeIndex.NodeKey key) {
        return !this.list.multi
                && key.equals(this.list.chosen)
                && this.list.chosenPanel.canEdit();
    }

    /**
     * Hit box covers the last PENCIL_W pixels before right, on the first line only. For example,
     * right = 200 gives x 191 to 199.
     */
    private static boolean onPencil(ListLayout.Hot hot, int right, double mx, double my) {
        return mx >= right - PENCIL_W && mx < right
                && my >= hot.y() && my < hot.y() + FIRST_H;
    }

    void paintPencil(GuiGraphics g, Kind what, NodeIndex.NodeKey key, ListLayout.Hot hot, int right, int mx, int my) {
        if (this.editor.editing() || !hot.contains(mx, my) || !canEdit(key)) {
            return;
        }
        int color = onPencil(hot, right, mx, my) ? GuiPaint.FG : GuiPaint.MUTED;
        RangeRowButtons.pencil(g, right - PENCIL_W + 1, hot.y() + 2, color);
    }

    /**
     * Returns true only when an edit was started, so the caller can consume the click.
     */
    boolean click(Kind what, NodeIndex.NodeKey key, ListLayout.Hot hot, int nameX, int right, double mx, double my) {
        boolean first = my >= hot.y() && my < hot.y() + FIRST_H;
        boolean pencil = onPencil(hot, right, mx, my) && canEdit(key);
        boolean second = first && mx >= nameX
                && what == this.lastKind && key.equals(this.lastNode)
                && Util.getMillis() - this.lastAt <= DOUBLE_CLICK_MS;
        // Only a plain first click on the name area is remembered. Any other click clears the
        // record, including the second click of a pair, so a third quick click starts a new pair
        // instead of another edit.
        if (first && mx >= nameX && !second) {
            this.lastKind = what;
            this.lastNode = key;
            this.lastAt = Util.getMillis();
        } else {
            this.lastKind = null;
            this.lastNode = null;
        }
        // Parsed as (!pencil && !second) || !canEdit(key). A double click on a row that is not
        // chosen does nothing.
        if (!pencil && !second || !canEdit(key)) {
            return false;
        }
        this.lastKind = null;
        this.lastNode = null;
        start(what, key);
        return true;
    }

    private void start(Kind what, NodeIndex.NodeKey key) {
        TabletSnapshot.NodeView view = null;
        // Looks the node up in the current snapshot. If it is absent, no edit starts and kind/node
        // keep their old values.
        for (TabletSnapshot.NodeView n : this.list.snapshot().nodes()) {
            if (n.key().equals(key)) {
                view = n;
                break;
            }
        }
        if (view == null) {
            return;
        }
        this.kind = what;
        this.node = key;
        // Routers edit the stored name, with a tier-based default text. Attached entries edit the
        // attached label, with the machine's display name as the default.
        if (what == Kind.ROUTER) {
            this.editor.start(EditTarget.ATTACHED_TARGET, null, view.name(),
                    TabletText.tr("router.default", Component.translatable(view.tier().translationKey())));
        } else {
            this.editor.start(EditTarget.ATTACHED_TARGET, null, view.attachedLabel(),
                    Component.literal(this.list.texts.machineName(view.machine())));
        }
    }

    private void commit(String name) {
        NodeIndex.NodeKey key = this.node;
        // The commit is dropped if the chosen row changed after the edit began.
        if (key == null || !key.equals(this.list.chosen) || this.kind == null) {
            return;
        }
        if (this.kind == Kind.ROUTER) {
            this.list.actions.send(new RenameRouterPayload(this.list.actions.containerId(), name));
        } else {
            this.list.actions.send(LabelEditor.payload(
                    this.list.actions.containerId(), EditTarget.ATTACHED_TARGET,
                    null, RangeView.EMPTY, name));
        }
    }

    void beginFrame() {
        this.placed = false;
    }

    void place(int x, int y, int w) {
        // Moves the box 3 px left and widens it by 3, so its right edge stays at x + w.
        this.editor.place(x - 3, y + 1, w + 3);
        this.placed = true;
    }

    void endFrame(GuiGraphics g, int mx, int my) {
        if (!this.editor.editing()) {
            return;
        }
        // Checks run in this order: a changed choice wins over a missing placement, and only a
        // placed, still-chosen edit is drawn.
        if (this.node == null || !this.node.equals(this.list.chosen)) {
            this.editor.finish(false);
        } else if (!this.placed) {
            this.editor.finish(true);
        } else {
            this.editor.render(g, mx, my);
        }
    }

    @Nullable
    Component tooltip(double mx, double my) {
        return this.editor.tooltip(mx, my);
    }
}
