package io.github.sylelor.wirelessautomate.client.router;

import io.github.sylelor.wirelessautomate.client.FrameCache;
import io.github.sylelor.wirelessautomate.client.FrameClock;
import io.github.sylelor.wirelessautomate.client.TabLayout;
import io.github.sylelor.wirelessautomate.menu.RouterSnapshot;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.RedstoneMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.packet.PanelNoticePayload;
import io.github.sylelor.wirelessautomate.packet.PanelNotices;
import io.github.sylelor.wirelessautomate.range.EditTarget;
import io.github.sylelor.wirelessautomate.range.RemoteSide;

import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The router panel: a thin orchestrator that wires the {@link PanelModel},
 * {@link PanelLayout}, {@link PanelLists}, {@link PanelPainter}, {@link FaceCube} and
 * {@link PanelEdits}, and keeps the public API the screens and tests rely on.
 */
public final class NodePanel {

    /** What a panel needs but cannot create itself — supplied by the owning screen. */
    public interface Actions {
        /** The menu's container id, for the packets this panel sends. */
        int containerId();

        /** Sends a packet to the server. */
        void send(CustomPacketPayload packet);

        /** How many cards the screen holds, or -1 when it has no card slots. */
        default int cardCount() {
            return -1;
        }

        /** Reverts the last card paste. */
        default void undoPaste() {}

        /** Clears the idle networks, or with {@code restore} puts them back. */
        void clearIdleNetworks(boolean restore);

    }

    private final Actions actions;
    private final PanelModel model;
    private final PanelLayout layout = new PanelLayout();
    private final FrameCache arranged = new FrameCache();
    private final TargetLine targetLine;
    private final PanelLists lists;
    private final PanelPainter painter;
    private final FaceCube cube;
    private final PanelTooltips tooltips;
    private final LabelEditor label;
    private final PanelEdits edits;

    /**
     * The order matters. The remembered state is recalled into the model before any collaborator
     * reads it. The label editor comes from the target line, and the edits are built last because
     * they need the lists and the target line.
     */
    public NodePanel(Actions actions, RouterSnapshot snapshot, Direction face) {
        this.actions = actions;
        this.model = new PanelModel(snapshot, face);
        PanelMemory.recall(model, snapshot);
        this.targetLine = new TargetLine(model, layout, actions);
        this.label = targetLine.label();
        this.lists = new PanelLists(model, layout, targetLine);
        this.painter = new PanelPainter(model, layout, targetLine);
        this.cube = new FaceCube(model, layout);
        this.tooltips = new PanelTooltips(model, targetLine);
        this.edits = new PanelEdits(model, actions, lists, targetLine);
    }

    // --- State ---------------------------------------------------------------------

    /** Applies a fresh snapshot; a changed one closes the label editor and the lists. */
    public void setSnapshot(RouterSnapshot next) {
        // This is a reference comparison, so a new snapshot object drops the cached arrangement
        // even when the model reports no change. The frame cache is keyed only by frame and
        // notice, so it cannot see snapshot changes.
        if (next != model.snapshot()) arranged.invalidate();
        // setSnapshot returns true only for a changed snapshot. The label edit is then dropped
        // without committing, because it may refer to state that no longer exists.
        if (model.setSnapshot(next)) {
            label.finish(false);
            lists.close();
            // A notice offering an undo no longer matches the changed snapshot.
            PanelNoticePayload notice = PanelNotices.current();
            if (notice != null && notice.undo() != PanelNoticePayload.Undo.NONE)
                PanelNotices.clear();
        }
    }

    public RouterSnapshot snapshot() {
        return model.snapshot();
    }

    public ResourceType type() {
        return model.type();
    }

    public Direction face() {
        return model.face();
    }

    /** The user picks a resource tab: closes the lists and remembers it. */
    public void select(ResourceType type) {
        arranged.invalidate();
        model.setType(type);
        lists.close();
        // Only a user's pick is remembered. showType changes the tab the same way but leaves the
        // memory alone.
        PanelMemory.remember(model);
    }

    /** Selects a face and remembers it. */
    public void selectFace(Direction face) {
        arranged.invalidate();
        model.setFace(face);
        lists.close();
        PanelMemory.remember(model);
    }

    /** Shows a resource tab without remembering it. */
    public void showType(ResourceType type) {
        arranged.invalidate();
        model.setType(type);
        lists.close();
    }

    /** Disables editing with {@code reason}, or re-enables with null. */
    public void readOnly(@Nullable Component reason) {
        // Objects.equals treats two nulls as equal, so switching from editable to editable does
        // not rebuild.
        if (!Objects.equals(reason, model.readOnly())) arranged.invalidate();
        model.setReadOnly(reason);
        if (reason != null) {
            label.finish(false);
            lists.close();
        }
    }

    public TabLayout.Mode tabMode() {
        return layout.tabMode;
    }

    public void targetFromList(boolean on) {
        if (on != model.targetFromList()) arranged.invalidate();
        model.setTargetFromList(on);
    }

    /** Whether a dropdown is currently open over the panel. */
    public boolean popupOpen() {
        return lists.open();
    }

    /** Whether the network dropdown is open. */
    public boolean networkListShown() {
        return lists.popup() == PanelLists.Popup.NETWORK;
    }

    /** Lays out the whole panel in one area. */
    public void layout(int bodyX, int bodyY, int bodyW, int bodyH) {
        arranged.invalidate();
        layout.layout(bodyX, bodyY, bodyW, bodyH);
    }

    /** Lays out the tabs, the network area and the body in separate areas. */
    public void layoutSplit(int tabsX, int tabsY, int tabsW, int netX, int netY, int netW, int netH, int bodyX, int bodyY, int bodyW, int bodyH) {
        arranged.invalidate();
        layout.layoutSplit(tabsX, tabsY, tabsW, netX, netY, netW, netH, bodyX, bodyY, bodyW, bodyH);
    }

    /** Pixel height of the network area in the stacked layout. */
    public static int stackedNetHeight() {
        return PanelLayout.stackedNetHeight();
    }

    // --- Layout and hit testing ----------------------------------------------------

    private static Font font() {
        return Minecraft.getInstance().font;
    }

    /** Rebuilds the arrangement from the current state now and drops the frame cache. */
    private void arrange() {
        // This is a forced rebuild for the current state. The invalidate makes the next per-frame
        // call rebuild too, instead of reusing an arrangement made outside the frame cycle.
        computeArrangement();
        arranged.invalidate();
    }

    /** Rebuilds the arrangement at most once per frame and notice; later hit tests reuse it. */
    private void arrangeForFrame() {
        // reuse returns false once the frame number or the current notice differs from the last
        // rebuild. This keeps rebuilds to one per frame however many hit tests run.
        if (!arranged.reuse(FrameClock.frame(), PanelNotices.current()))
            computeArrangement();
    }

    private void computeArrangement() {
        Font font = font();
        // Only a screen that reports a card count gets card slots.
        layout.cardSlots = actions.cardCount() >= 0;
        layout.arrange(font, model);
        lists.place(font);
    }

    // --- Controller input ----------------------------------------------------------

    /** The node face under screen (x, y) — what an item drag is aiming at. */
    public @Nullable Direction hoveredFace(double mx, double my) {
        // While a list is open it covers the cube, so no face can be the drag target.
        if (lists.open()) return null;
        arrangeForFrame();
        PanelLayout.Hot hot = layout.hotAt(mx, my);
        // The hot's arg is an index into FaceNet.SIDES, and faceOf turns that side into the
        // physical direction.
        return hot != null && hot.kind() == PanelLayout.Kind.FACE ? model.faceOf(FaceNet.SIDES[hot.arg()]) : null;
    }

    /// Clicking a face selects it; clicking the already-selected face steps its mode,
    /// forward with the left button and backwards with the right.
    private void faceClick(PanelLayout.Hot hot, int button) {
        // alreadySelected must be read before selectFace, which changes model.face(). Read
        // afterwards, every click would count as a repeat and step the mode.
        Direction clicked = model.faceOf(FaceNet.SIDES[hot.arg()]);
        boolean alreadySelected = clicked == model.face();
        selectFace(clicked);
        if (alreadySelected) edits.cycleMode(button);
    }

    /** Passes a click to the inline label editor. */
    public boolean labelClick(double mx, double my, int button) {
        return label.mouseClicked(mx, my, button);
    }

    public boolean mouseClicked(double mx, double my, int button) {
        if (labelClick(mx, my, button)) return true;
        // A click always rebuilds from the current state rather than the frame cache, so it hits
        // what the current size and state place under the cursor.
        arrange();
        if (lists.open()) {
            // An open list takes the click. The arrangement above is current, so a
            // resize cannot separate what was drawn from what is clicked.
            lists.click(mx, my, edits.choice);
            return true;
        }
        // Any button pressed inside the notice is consumed, even off the undo button, so the
        // controls underneath never see it.
        if (layout.inNotice(mx, my)) {
            PanelLayout.Hot undo = layout.hot(PanelLayout.Kind.UNDO);
            PanelNoticePayload notice = PanelNotices.current();
            if (button == 0 && undo != null && undo.contains(mx, my) && notice != null)
                edits.undo(notice);
            return true;
        }
        // Only left and right clicks act on the panel.
        if (button != 0 && button != 1) return false;
        PanelLayout.Hot hot = layout.hotAt(mx, my);
        // Clicks on the card slots return false so the owning screen's slot handling receives
        // them.
        if (hot == null || hot.kind() == PanelLayout.Kind.CARDS) return false;
        if (button == 1) {
            // Right-click only acts on faces.
            if (hot.kind() != PanelLayout.Kind.FACE) return false;
            faceClick(hot, button);
            return true;
        }
        click(hot);
        return true;
    }

    private void click(PanelLayout.Hot hot) {
        switch (hot.kind()) {
            // The tab's arg is an ordinal, so tabs must be laid out in ResourceType order.
            case TAB -> select(ResourceType.values()[hot.arg()]);
            case FACE -> faceClick(hot, 0);
            // TAB and FACE are handled here because they change selection. Everything else is an
            // edit.
            default -> edits.click(hot);   // every other control
        }
    }

    public boolean mouseScrolled(double mx, double my, double delta) {
        if (lists.open()) {
            // An open list consumes every scroll, wherever the cursor is.
            arrange();
            lists.scroll(mx, my, delta);
            return true;
        }
        // A bodyW of zero or less means the panel has not been laid out, so there is nothing to
        // hit.
        if (delta == 0 || layout.bodyW <= 0) return false;
        arrangeForFrame();
        PanelLayout.Hot hot = layout.hotAt(mx, my);
        // Scrolling over the priority row steps the priority, except over the undo button.
        PanelLayout.Hot minus = layout.hot(PanelLayout.Kind.PRIO_MINUS);
        PanelLayout.Hot plus = layout.hot(PanelLayout.Kind.PRIO_PLUS);
        // The band runs from the minus button's left edge to the plus button's right edge, at the
        // minus button's row height, with half-open bounds. For example, minus at x=10 and plus at
        // x=50, w=12 covers 10 <= x < 62.
        boolean overPriority = minus != null && plus != null
                && mx >= minus.x() && mx < plus.x() + plus.w()
                && my >= minus.y() && my < minus.y() + minus.h()
                && (hot == null || hot.kind() != PanelLayout.Kind.UNDO);
        if (!overPriority) return false;
        // Only the sign of delta is used, so one scroll event moves one step (or ten with Shift)
        // whatever its magnitude.
        edits.changePriority(delta > 0 ? 1 : -1);
        return true;
    }

    /**
     * Keys go to the label editor first, then the lists; Esc closes an open list.
     * Anything else is left to the owning screen.
     */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (label.keyPressed(keyCode, scanCode, modifiers)) return true;
        // A key taken by the lists can change what is drawn, so the cached arrangement is dropped.
        if (lists.keyPressed(keyCode, edits.choice)) {
            arranged.invalidate();
            return true;
        }
        if (lists.open() && keyCode == GLFW.GLFW_KEY_ESCAPE) {          // Esc closes, like a popup
            arranged.invalidate();
            lists.close();
            return true;
        }
        return false;
    }

    /** Drops the label focus without committing. */
    public void cancelLabel() {
        label.finish(false);
    }

    /** Feeds the label editor and a popup's search field. */
    public boolean charTyped(char ch, int modifiers) {
        // The lists only get the character when the label editor did not take it.
        return label.charTyped(ch, modifiers) || lists.charTyped(ch);
    }

    /** The tooltip for the control the mouse is over, or {@code null}. */
    public @Nullable Component tooltip(double mx, double my) {
        // The label's tooltip is checked before the open-list test, so it still shows over an open
        // list.
        Component fromLabel = label.tooltip(mx, my);
        if (fromLabel != null) return fromLabel;
        if (lists.open()) return null;
        arrangeForFrame();
        if (layout.inNotice(mx, my)) return null;
        PanelLayout.Hot hot = layout.hotAt(mx, my);
        return hot == null ? null : tooltips.of(hot);
    }

    // --- Rendering -----------------------------------------------------------------

    /**
     * Draws the panel: the tabs, the face cube, the body and the target label.
     *
     * @param pointedFace the node face the dragged stack is hovering, or {@code null}.
     */
    public void render(GuiGraphics g, int mouseX, int mouseY, @Nullable Direction pointedFace) {
        // An open list covers the panel, so nothing behind it counts as hovered.
        boolean covered = lists.open();
        // Coordinates of -1 place the mouse outside every control. This also disarms both
        // confirmations while a list is open.
        int mx = covered ? -1 : mouseX;
        int my = covered ? -1 : mouseY;
        // Moving off the unlink or clear button disarms its confirmation.
        PanelLayout.Hot unlink = layout.hot(PanelLayout.Kind.UNLINK);
        if (unlink == null || !unlink.contains(mx, my)) {
            // The armed button changes look, so the arrangement is rebuilt.
            if (model.unlinkArmed()) arranged.invalidate();
            model.unlinkArm().disarm();
        }
        PanelLayout.Hot clear = layout.hot(PanelLayout.Kind.CLEAR);
        if (clear == null || !clear.contains(mx, my)) model.clearArm().disarm();
        arrangeForFrame();
        Font font = font();
        painter.renderTabs(g, font, mx, my);
        cube.render(g, font, mx, my, pointedFace, model.clearArmed());
        painter.renderBody(g, font, mx, my, lists.popup(), actions.cardCount());
        targetLine.renderLabel(g, mx, my);
    }

    /**
     * Draws what must sit above the rest of the screen — notices and open list
     * overlays — once the content behind them is in place.
     */
    public void renderOverlay(GuiGraphics g, int mouseX, int mouseY) {
        arrangeForFrame();
        Font font = font();
        PanelNoticePayload notice = PanelNotices.current();
        if (notice != null && layout.bodyW > 0)
            painter.renderNotice(g, font, notice, mouseX, mouseY);
        // The lists are drawn after the notice so an open list sits on top of it.
        lists.render(g, font, mouseX, mouseY);
    }

    // --- Test hooks and accessors --------------------------------------------------

    /** The center of a node face's cell, or {@code null} if not hittable. */
    public int @Nullable [] faceCenter(Direction physical) {
        // The test hooks work in physical directions, and the hit cells are indexed by side
        // ordinal.
        return sideCenter(model.sideOf(physical));
    }

    public int @Nullable [] sideCenter(RemoteSide side) {
        // The test hooks always rebuild, so the coordinates they return match the current state
        // whatever frame it is.
        arrange();
        PanelLayout.Hot hot = layout.hot(PanelLayout.Kind.FACE, side.ordinal());
        return hot == null ? null : hot.center();
    }

    /** Selects a side directly — the test-hook counterpart of clicking a face cell. */
    public void selectSide(RemoteSide side) {
        selectFace(model.faceOf(side));
    }

    /** Chooses a mode through the same packet a click sends. */
    public void chooseMode(PortMode mode) {
        RouterSnapshot.FaceView v = model.view();
        edits.sendFace(mode, v.priority(), v.redstone());
    }

    public int @Nullable [] clearCenter() {
        return center(PanelLayout.Kind.CLEAR);
    }

    /** The Copy button, or {@code null} when it is not shown. */
    public int @Nullable [] copyCenter() {
        return center(PanelLayout.Kind.COPY);
    }

    /** The Paste button, or {@code null} when it is not shown. */
    public int @Nullable [] pasteCenter() {
        return center(PanelLayout.Kind.PASTE);
    }

    public boolean clearArmed() {
        return model.clearArmed();
    }

    /** The card slots' position, or {@code null} when the panel has none. */
    public int @Nullable [] cardSlotsAt() {
        arrangeForFrame();
        // A negative cardX marks a layout without card slots.
        return layout.cardX < 0 ? null : new int[]{layout.cardX, layout.cardY};
    }

    public int @Nullable [] tabCenter(ResourceType type) {
        arrange();
        PanelLayout.Hot hot = layout.hot(PanelLayout.Kind.TAB, type.ordinal());
        return hot == null ? null : hot.center();
    }

    /** The network dropdown button, or {@code null} when it is not shown. */
    public int @Nullable [] networkCenter() {
        return center(PanelLayout.Kind.NETWORK);
    }

    /** A row of the open network list, or {@code null} when it is not open. */
    public int @Nullable [] networkRowCenter(int row) {
        return lists.popup() == PanelLists.Popup.NETWORK ? rowCenter(PanelLists.Popup.NETWORK, row) : null;
    }

    /** The open list's "no network" row. */
    public int @Nullable [] networkNoneCenter() {
        arrange();
        return lists.noneCenter();
    }

    /** The row selecting {@code mode} in the open redstone list, or {@code null} when it is not open. */
    public int @Nullable [] redstoneRowCenter(RedstoneMode mode) {
        // Rows follow RedstoneMode declaration order, so the ordinal is the row index.
        return lists.popup() == PanelLists.Popup.REDSTONE ? rowCenter(PanelLists.Popup.REDSTONE, mode.ordinal()) : null;
    }

    /** The row linking {@code target} in the open target list, or {@code null} when it is not open. */
    public int @Nullable [] targetRowCenter(EditTarget target) {
        if (lists.popup() != PanelLists.Popup.TARGET) return null;
        List<TargetLine.TargetRow> rows = targetLine.rows();
        // The list rows follow targetLine.rows() order, and the first matching target wins.
        for (int i = 0; i < rows.size(); i++)
            if (rows.get(i).target().equals(target)) return rowCenter(PanelLists.Popup.TARGET, i);
        return null;
    }

    private int @Nullable [] rowCenter(PanelLists.Popup which, int row) {
        arrange();
        return lists.rowCenter(which, row);
    }

    public int @Nullable [] editCenter() {
        return center(PanelLayout.Kind.EDIT);
    }

    public int @Nullable [] priorityCenter(int delta) {
        // A delta of zero counts as the plus button.
        return center(delta < 0 ? PanelLayout.Kind.PRIO_MINUS : PanelLayout.Kind.PRIO_PLUS);
    }

    public int @Nullable [] redstoneCenter() {
        return center(PanelLayout.Kind.REDSTONE);
    }

    /**
     * The step-back / step-forward buttons, or {@code null} when they are not shown.
     */
    public int @Nullable [] redstoneStepCenter(int delta) {
        return center(delta < 0 ? PanelLayout.Kind.REDSTONE_PREV : PanelLayout.Kind.REDSTONE_NEXT);
    }

    public int @Nullable [] targetCenter() {
        return center(PanelLayout.Kind.TARGET);
    }

    /** The Revert row, or {@code null} when it is not shown. */
    public int @Nullable [] revertCenter() {
        return center(PanelLayout.Kind.REVERT);
    }

    /** The Update row, or {@code null} when it is not shown. */
    public int @Nullable [] updateCenter() {
        return center(PanelLayout.Kind.UPDATE);
    }

    /** Whether the unlink confirmation is armed. */
    public boolean unlinkArmed() {
        return model.unlinkArmed();
    }

    /**
     * The Unlink row, or {@code null} when it is not shown.
     */
    public int @Nullable [] unlinkCenter() {
        return center(PanelLayout.Kind.UNLINK);
    }

    /**
     * The Idle Nets row, or {@code null} when it is not shown.
     */
    public int @Nullable [] idleNetworksCenter() {
        return center(PanelLayout.Kind.IDLE_NETWORKS);
    }

    /** The highlight row, or {@code null} when it is not shown. */
    public int @Nullable [] highlightCenter() {
        return center(PanelLayout.Kind.HIGHLIGHT);
    }

    /** The rename field, or {@code null} when it is not shown. */
    public int @Nullable [] renameCenter() {
        return center(PanelLayout.Kind.RENAME);
    }

    /** Whether the target label is being edited. */
    public boolean labelEditing() {
        return label.editing();
    }

    /**
     * The undo button on the notice, or {@code null} when it is not shown.
     */
    public int @Nullable [] undoCenter() {
        return center(PanelLayout.Kind.UNDO);
    }

    private int @Nullable [] center(PanelLayout.Kind kind) {
        arrange();
        PanelLayout.Hot hot = layout.hot(kind);
        return hot == null ? null : hot.center();
    }

    /**
     * Types a network search term into the list — for tests.
     */
    public void previewNetworkQuery(String query) {
        arranged.invalidate();
        lists.previewQuery(query);
    }

    /** Opens or closes the network list directly, bypassing the button. For tests. */
    public void previewNetworkList(boolean open) {
        arranged.invalidate();
        // The list opens scrolled to the top.
        lists.open(open ? PanelLists.Popup.NETWORK : PanelLists.Popup.NONE, 0);
    }

}
