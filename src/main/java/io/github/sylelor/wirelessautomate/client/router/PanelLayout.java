package io.github.sylelor.wirelessautomate.client.router;

import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.client.NoticeBand;
import io.github.sylelor.wirelessautomate.client.ResourceStyle;
import io.github.sylelor.wirelessautomate.client.TabLayout;
import io.github.sylelor.wirelessautomate.menu.RangeView;
import io.github.sylelor.wirelessautomate.network.LoadedTypes;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.packet.PanelNoticePayload;
import io.github.sylelor.wirelessautomate.packet.PanelNotices;
import io.github.sylelor.wirelessautomate.range.RemoteSide;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Remote-panel geometry. {@link #layout} / {@link #layoutSplit} fix the three zones (tabs, network
 * frame, body); {@link #arrange} fills them with {@link Hot} boxes for the current model.
 */
final class PanelLayout {
    // ---- layout metrics
    static final int TAB_H = 15;
    static final int TAB_BELOW = 5;
    static final int NET_GAP = 2;
    static final int FRAME_H = 82;
    private static final int MIN_FRAME_H = 58;
    // Face-cube cells and the clear/copy/paste actions of the network frame.
    static final int CELL_W = 30, CELL_H = 22, CELL_GAP = 2;
    static final int ACTION_W = 46, ACTION_H = 14;
    private static final int ACTION_GAP = 3;
    private static final int ASIDE_MIN_W = 152;
    static final int NARROW_FRAME_H = 75;
    private static final int MIN_NARROW_FRAME_H = 63;
    // Body rows.
    static final int ROW_H = 12, BUTTON_H = 14, FILTER_H = 18;
    private static final int GAP = 2;
    private static final int ROW_GAP = 3;
    static final int LABEL_W = 58;
    private static final int LABEL_MIN_BODY = 190;
    static final int CARDS_W = 36;
    private static final int ARROW_W = 8;
    private static final int PRIO_BUTTON_W = 12;
    static final int PRIO_VALUE_W = 22;
    private static final int EDIT_PAD = 5;
    static final int TARGET_PAD = 3;
    static final int HIGHLIGHT_EYE = 2 * ROW_H / 3;
    private static final int DROP_TEXT_PAD = 15;
    private static final int FACE_LINE_H = 15;

    /** Height kept for the control rows below the target. */
    private static final int ROWS_H = 69;

    /** The target-action buttons, left to right. */
    private static final Kind[] TARGET_BUTTONS = {Kind.HIGHLIGHT, Kind.REVERT, Kind.UPDATE, Kind.UNLINK};

    /** Which control a hit-box stands for. */
    enum Kind {TAB, SUMMARY, FACE, CLEAR, COPY, PASTE, TARGET, RENAME, IDLE_NETWORKS,
        HIGHLIGHT, REVERT, UPDATE, UNLINK, NETWORK, FILTER, CARDS, EDIT, PRIO_MINUS, PRIO_PLUS,
        REDSTONE_PREV, REDSTONE_NEXT, REDSTONE, UNDO}

    /** One on-screen control. {@code arg} carries a {@link ResourceType} / {@link RemoteSide} ordinal. */
    record Hot(Kind kind, int x, int y, int w, int h, int arg) {
        /** Half-open containment, so a row of adjacent hot boxes never claims a shared edge twice. */
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }

        int[] center() {
            // Integer halves round down, so odd sizes lean to the top-left.
            return new int[]{x + w / 2, y + h / 2};
        }
    }

    private int noticeH = 13;
    // Body zone height; the hot boxes are rebuilt on every arrange().
    int bodyH;
    // Stacked layout: arrange() re-runs restack(), so the network frame's height follows the
    // body's rows. -1 = layoutSplit() geometry, nothing to restack.
    private int stackedH = -1;
    final List<Hot> hots = new ArrayList<>();
    TabLayout.Mode tabMode = TabLayout.Mode.FULL;
    // Face cell size, fitted to the network frame.
    int cellW, cellH;
    // Whether the card rack sits beside the filter field.
    boolean cardSlots;
    int cardX = -1, cardY = -1;
    // Reason and target rows.
    int reasonY, reasonLines, targetY = -1;
    boolean compactTarget;
    int faceY;      // -1 = no face row
    int networkY, filterY, redstoneY, prioY;
    // Label column widths of the control rows.
    int labelW, prioLabelW;
    Component revertLabel = Component.empty();
    boolean idleIcon, highlightIcon, revertIcon;

    // ---- zones
    void layout(int x, int y, int w, int h) {
        this.tabsX = x;
        this.tabsY = y;
        this.tabsW = w;
        this.netX = x;
        this.netY = y + TAB_H + TAB_BELOW;
        this.netW = w;
        this.stackedH = h;
        // The network frame takes the leftover height, so taller panels get a larger grid; the
        // floor keeps short panels usable.
        this.netH = Math.max(minFrameH(), Math.min(FRAME_H, h - TAB_H - TAB_BELOW - TAB_BELOW - FACE_LINE_H - ROWS_H));
        this.bodyX = x;
        this.bodyY = netY + netH + TAB_BELOW;
        this.bodyW = w;
        this.bodyH = (y + h) - bodyY;
    }

    /** The frame floor; narrow frames keep room for their bottom action row. */
    private int minFrameH() {
        // Same threshold as the aside layout: a frame below 152 px carries its actions in a bottom
        // row.
        return netW < ASIDE_MIN_W ? MIN_NARROW_FRAME_H : MIN_FRAME_H;
    }

    // Split layout: the caller places the three zones; no restacking.
    void layoutSplit(int tabsX, int tabsY, int tabsW,
                            int netX, int netY, int netW, int netH,
                            int bodyX, int bodyY, int bodyW, int bodyH) {
        this.stackedH = -1; // widths committed: a later arrange() must not re-derive network geometry
        this.tabsX = tabsX;
        this.tabsY = tabsY;
        this.tabsW = tabsW;
        this.netX = netX;
        this.netY = netY;
        this.netW = netW;
        this.netH = netH;
        this.bodyX = bodyX;
        this.bodyY = bodyY;
        this.bodyW = bodyW;
        this.bodyH = bodyH;
    }

    /** Network-frame height of the stacked layout. */
    static int stackedNetHeight() {
        // This is the ceiling. restack() may lower netH but never raises it above this.
        return FRAME_H;
    }

    // ---- hot boxes
    void arrange(Font font, PanelModel model) {
        // Hot boxes from the previous arrange() are discarded, so lookups only see the current
        // layout.
        hots.clear();
        PanelNoticePayload notice = PanelNotices.current();
        // 13 is the band height when no notice is shown, and the same height the UNDO box uses.
        noticeH = notice == null ? 13
                : NoticeBand.height(font, notice, bodyW, notice.undo() != PanelNoticePayload.Undo.NONE);
        // restack() must run before the three arrange steps, because it moves netH, bodyY and
        // bodyH, which all of them read.
        restack(model);
        arrangeTabs(font, model);
        arrangeNet();
        arrangeBody(font, model);
    }

    /** Stacked layout: size the network frame to the rows the body currently needs, with a floor. */
    private void restack(PanelModel model) {
        if (stackedH < 0) {
            return; // layoutSplit() geometry
        }
        int target = 0;
        if (model.rangeShown()) {
            target = BUTTON_H + ROW_GAP;                    // target bar
            if (!model.targetFromList() && model.targetIsMachine()) {
                target += BUTTON_H;                         // action row below the target
            }
        }
        // Same formula as layout(), minus the target rows. A machine target not picked from the
        // list costs 14 + 3 + 14 = 31 px, so the frame shrinks before the control rows lose space.
        netH = Math.max(minFrameH(), Math.min(FRAME_H, stackedH - TAB_H - TAB_BELOW - TAB_BELOW - target - FACE_LINE_H - ROWS_H));
        bodyY = netY + netH + TAB_BELOW;
        // tabsY + stackedH is the panel's bottom edge, since layout() set tabsY to the panel's y.
        bodyH = (tabsY + stackedH) - bodyY;
    }

    // Zone rects, set by layout() / layoutSplit().
    int tabsX, tabsY, tabsW;
    int netX, netY, netW, netH;
    int bodyX, bodyY, bodyW;

    private void arrangeTabs(Font font, PanelModel model) {
        if (tabsW <= 0) {
            return;
        }
        List<ResourceType> types = LoadedTypes.LIST;
        Component summary = model.networkSummary();
        int summaryW = font.width(summary) + 2;
        // Narrowest tab strip: 24 px per tab plus 3 px gaps; 3 types need 72 + 6 = 78. The summary
        // is shown only when that still fits beside it.
        int icons = types.size() * TabLayout.ICON_W + Math.max(0, types.size() - 1) * 3;
        boolean showSummary = tabsW - summaryW - 6 >= icons;
        if (showSummary) {
            hots.add(new Hot(Kind.SUMMARY, tabsX + tabsW - summaryW, tabsY + 1, summaryW, TAB_H - 2, 0));
        }
        // Natural tab widths; TabLayout fits them into the room left beside the summary.
        int[] full = new int[types.size()];
        int active = 0;
        for (int i = 0; i < types.size(); i++) {
            // Natural width is the label plus 22; a 40 px label gives a 62 px tab.
            full[i] = 16 + font.width(ResourceStyle.name(types.get(i))) + 6;
            if (types.get(i) == model.type()) {
                active = i;
            }
        }
        TabLayout.Result layout = TabLayout.choose(full, active, showSummary ? tabsW - summaryW - 6 : tabsW);
        tabMode = layout.mode();
        int x = tabsX;
        for (int i = 0; i < types.size(); i++) {
            hots.add(new Hot(Kind.TAB, x, tabsY, layout.widths()[i], TAB_H, types.get(i).ordinal()));
            // The 3 px step matches the gap counted in icons above.
            x += layout.widths()[i] + 3;
        }
    }

    // Network frame: the face cube, with the actions beside it when wide enough (aside), else in
    //   one row along the bottom.
    private void arrangeNet() {
        if (netW <= 0) {
            return;
        }
        boolean aside = netW >= ASIDE_MIN_W;
        int padX = aside ? 7 : GAP + 1;
        int padY = aside ? 6 : GAP + 1;
        if (aside) {
            // taller frames get more padding around the cube
            padY = netH >= 70 ? 6 : GAP + 2;
        }
        // Aside, the room excludes the action column and its 6 px right margin, matching ax below.
        // With netW = 200 the room is 200-7-6-46-3-7 = 131, so cellW = min(30, (131-6)/4 = 31) =
        // 30.
        int roomW = aside ? (netW - padX - 6 - ACTION_W - 3 - padX) : (netW - 2 * padX);
        int roomH = aside ? (netH - 2 * padY) : (netH - 2 * padY - BUTTON_H - 3);
        // The 14/12 floors can make the cube larger than the room. The max(0, …) below then pins
        // it to the padding instead of shifting it left or up.
        cellW = Math.max(14, Math.min(CELL_W, (roomW - 3 * CELL_GAP) / 4));
        cellH = Math.max(12, Math.min(CELL_H, (roomH - 2 * CELL_GAP) / 3));
        int cubeW = 4 * cellW + 3 * CELL_GAP;
        int cubeH = 3 * cellH + 2 * CELL_GAP;
        int cubeX = netX + padX + Math.max(0, (roomW - cubeW) / 2),
                cubeY = netY + padY + Math.max(0, (roomH - cubeH) / 2);
        for (RemoteSide side : FaceNet.SIDES) {
            int[] cell = FaceNet.cell(side);
            // cell[0] and cell[1] step across a 4-column by 3-row grid, matching cubeW and cubeH.
            hots.add(new Hot(Kind.FACE, cubeX + cell[0] * (cellW + CELL_GAP),
                    cubeY + cell[1] * (cellH + CELL_GAP), cellW, cellH, side.ordinal()));
        }
        // Clear/copy/paste: a vertical column right of the cube when aside, else one bottom row.
        Kind[] actions = {Kind.CLEAR, Kind.COPY, Kind.PASTE};
        if (aside) {
            int ax = netX + netW - 6 - ACTION_W;
            int total = actions.length * ACTION_H + (actions.length - 1) * ACTION_GAP;
            // The column is centred vertically: 3*14 + 2*3 = 48, so with netH = 82 it starts 17 px
            // down.
            int ay = netY + (netH - total) / 2;
            for (Kind kind : actions) {
                hots.add(new Hot(kind, ax, ay, ACTION_W, ACTION_H, 0));
                ay += ACTION_H + ACTION_GAP;
            }
        } else {
            // Equal shares, with the rounding remainder left unused: netW 140 gives (140-6-4)/3 =
            // 43.
            int each = (netW - 2 * padX - (actions.length - 1) * GAP) / actions.length;
            int ax = netX + padX;
            for (Kind kind : actions) {
                hots.add(new Hot(kind, ax, netY + netH - padY - BUTTON_H, each, BUTTON_H, 0));
                ax += each + GAP;
            }
        }
    }

    /**
     * Body, top-down: the read-only reason, the target rows, the face row when it fits, then the
     * control rows. The notice band overlays the bottom.
     */
    private void arrangeBody(Font font, PanelModel model) {
        if (bodyW <= 0) {
            return; // split pane collapsed: no body geometry
        }
        int x = bodyX;
        int w = bodyW;
        int y = bodyY;
        int bottom = bodyY + bodyH;
        Component readOnly = model.readOnly();
        // At most two lines, 10 px each plus 3 below.
        reasonLines = readOnly == null ? 0 : GuiText.lineCount(font, readOnly, w, 2);
        reasonY = y;
        if (reasonLines > 0) {
            y += reasonLines * 10 + 3;
        }
        // Room left for the target, face and control rows.
        int room = bottom - y;
        boolean targetShown = model.rangeShown();
        // The action row under the target exists only for a machine target not picked from the list.
        boolean buttonsRow = targetShown && !model.targetFromList() && model.targetIsMachine();
        int targetH = targetShown ? (model.targetFromList() ? ROW_H + GAP + TARGET_PAD : BUTTON_H) : 0;
        // Compact target when the action row would not fit; the face row only when everything fits.
        compactTarget = buttonsRow && targetH + ROW_H + GAP + ROWS_H > room;
        // With the full action row the face line needs 14 + 14 + 15 + 69 = 112 px of room.
        boolean face = targetH + (buttonsRow && !compactTarget ? BUTTON_H : 0) + FACE_LINE_H + ROWS_H <= room;
        y = arrangeTarget(font, model, x, y, w);
        faceY = -1;
        if (face) {
            faceY = y;
            y += FACE_LINE_H;
        }
        arrangeControls(font, model, x, y, w, bottom);
    }

    /** Target box plus its action row; returns the next free y. */
    private int arrangeTarget(Font font, PanelModel model, int x, int y, int w) {
        targetY = -1;
        if (model.rangeShown() && model.targetFromList()) {
            return arrangeTargetBar(font, model, x, y, w);
        }
        if (model.rangeShown()) {
            targetY = y;
            int labelW = compactTarget ? 0 : font.width(PanelModel.panelTr("target")) + EDIT_PAD; // a compact row has no label
            int pillW = w - labelW;
            int right = x + w; // controls run from the body right edge inward
            RangeView.MachineView machine = model.targetMachine();
            boolean replaced = machine != null && machine.state() == RangeView.MachineState.REPLACED;
            if (compactTarget && model.targetIsMachine()) { // buttons ride the target row instead
                int used = arrangeCompactButtons(right, y, model.targetException(), replaced, machine != null);
                pillW -= used;
                right -= used;
            }
            // Rename only when the target is editable; otherwise its width goes to the box.
            boolean rename = model.readOnly() == null;
            int renameW = rename ? BUTTON_H : 0;
            if (model.readOnly() == null && IdleNetworks.shown(model.snapshot())) {
                // Like renaming, only offered when the target is editable.
                int used = arrangeIdleNetworks(font, model, right, y, pillW - renameW);
                pillW -= used;
                right -= used;
            }
            if (rename) {
                // The pill gives up renameW = BUTTON_H (14) while the button is ROW_H (12) wide,
                // which leaves a 2 px gap beside the box.
                hots.add(new Hot(Kind.RENAME, right - ROW_H, y, ROW_H, ROW_H, 0));
                pillW -= renameW;
            }
            hots.add(new Hot(Kind.TARGET, x + labelW, y, pillW, ROW_H, 0));
            if (compactTarget) {
                if (model.unlinkArmed()) {
                    // An armed Unlink takes over the whole compact row.
                    int row = y;
                    // Drops every box already placed at this y (target, rename, idle networks,
                    // compact buttons), so only the armed Unlink answers clicks on the row.
                    hots.removeIf(hot -> hot.y() == row);
                    hots.add(new Hot(Kind.UNLINK, x, y, w, ROW_H, 0));
                }
                return y + ROW_H + GAP;
            }
            y += BUTTON_H;
            if (model.targetIsMachine()) {
                arrangeTargetButtons(font, x, y, w, model.targetException(), replaced, machine != null);
                Hot unlink = hot(Kind.UNLINK);
                if (model.unlinkArmed() && unlink != null) { // confirmation widened the button into a
                    // bar: nothing may still answer clicks through it
                    int armedW = font.width(PanelModel.tr("range.unlink.armed")) + 6;
                    hots.removeIf(hot -> hot.kind() == Kind.HIGHLIGHT || hot.kind() == Kind.REVERT
                            || hot.kind() == Kind.UPDATE || hot.kind() == Kind.UNLINK);
                    // The armed bar reaches at least to the old Unlink button's right edge, and at
                    // least fits its text, but never wider than the row.
                    hots.add(new Hot(Kind.UNLINK, x, y, Math.min(w, Math.max(unlink.x() + unlink.w() - x, armedW)), ROW_H, 0));
                }
                y += BUTTON_H;
            }
        }
        return y;
    }

    /** Target picked from the list: a bar with an optional equalize button and no action row.
     *  Returns the next free y. */
    private int arrangeTargetBar(Font font, PanelModel model, int x, int y, int w) {
        targetY = y;
        int labelW = font.width(PanelModel.panelTr("target")) + EDIT_PAD;
        compactTarget = false;
        revertIcon = false;
        // Room the name needs: its text, DROP_TEXT_PAD and a ROW_H-wide slot.
        int need = font.width(model.targetName(model.snapshot().target())) + DROP_TEXT_PAD + ROW_H;
        int equalizeW = 0;
        if (model.targetException()) {
            // Equalize button: text first, then an icon, then the label goes
            revertLabel = PanelModel.panelTr("target.equalize");
            equalizeW = font.width(revertLabel) + 6;
            if (w - labelW - equalizeW - GAP < need) { // icon only
                revertIcon = true;
                equalizeW = ROW_H;
            }
            if (w - labelW - equalizeW - GAP < need) { // still too narrow: drop the label
                compactTarget = true;
                labelW = 0;
            }
            hots.add(new Hot(Kind.REVERT, x + w - equalizeW, y, equalizeW, ROW_H, 0));
        }
        int pillW = w - labelW - (equalizeW > 0 ? equalizeW + GAP : 0);
        if (pillW < need && labelW > 0) { // drop the label before squeezing the name
            compactTarget = true;
            pillW += labelW;
            labelW = 0;
        }
        hots.add(new Hot(Kind.TARGET, x + labelW, y, pillW, ROW_H, 0));
        // The bar is followed by an extra TARGET_PAD that the machine target row does not get.
        return y + ROW_H + GAP + TARGET_PAD;
    }

    /**
     * Compact-mode icon buttons, laid right to left from {@code right}. Returns the consumed width.
     */
    private int arrangeCompactButtons(int right, int y, boolean exception, boolean replaced, boolean unlink) {
        highlightIcon = true;
        revertIcon = true; // compact never spends width on text
        int bx = right;
        // Walks right to left from the right edge, so the on-screen order still matches
        // TARGET_BUTTONS.
        for (int i = TARGET_BUTTONS.length - 1; i >= 0; i--) {
            Kind kind = TARGET_BUTTONS[i];
            // HIGHLIGHT is always shown; REVERT needs an exception, UPDATE a replaced machine,
            // UNLINK a machine.
            if (kind == Kind.REVERT ? !exception : kind == Kind.UPDATE ? !replaced : kind == Kind.UNLINK && !unlink) {
                continue; // a button that isn't shown costs no width
            }
            bx -= ROW_H;
            hots.add(new Hot(kind, bx, y, ROW_H, ROW_H, 0));
            bx -= GAP;
        }
        // Includes one trailing GAP that separates the buttons from the pill. All four buttons
        // cost 4 * (12 + 2) = 56.
        return right - bx;
    }

    /** Idle-networks button left of Rename; it turns into an icon when the target name would not
     * fit beside its text. Returns consumed width. */
    private int arrangeIdleNetworks(Font font, PanelModel model, int right, int y, int pillW) {
        int bw = font.width(IdleNetworks.label()) + 6;
        int nameW = font.width(model.targetName(model.snapshot().target()));
        // The text button is kept only if the name still fits beside it plus GAP and
        // DROP_TEXT_PAD.
        idleIcon = pillW - bw - GAP - DROP_TEXT_PAD < nameW;
        if (idleIcon) {
            bw = ROW_H;
        }
        hots.add(new Hot(Kind.IDLE_NETWORKS, right - bw, y, bw, ROW_H, 0));
        return bw + GAP;
    }

    /** Network, filter, redstone and priority rows, each only when it fits above {@code bottom}. */
    private void arrangeControls(Font font, PanelModel model, int x, int y, int w, int bottom) {
        networkY = -1;
        filterY = -1;
        redstoneY = -1;
        prioY = -1;
        cardX = -1;
        cardY = -1;
        // A body narrower than 190 drops the label column. The fields then start at x, and
        // priority falls back to its own label width.
        labelW = w >= LABEL_MIN_BODY ? LABEL_W : 0;
        prioLabelW = labelW > 0 ? labelW : font.width(PanelModel.panelTr("priority")) + 4;
        int fieldX = x + labelW;
        int fieldW = w - labelW;
        // Each row's y advances even when the row is skipped, so every row keeps its fixed offset.
        // The four rows plus gaps add up to 14+3+18+3+14+3+14 = 69, which is ROWS_H.
        if (y + BUTTON_H <= bottom) {
            networkY = y;
            hots.add(new Hot(Kind.NETWORK, fieldX, y, fieldW, BUTTON_H, 0));
        }
        y += BUTTON_H + ROW_GAP;
        if (y + FILTER_H <= bottom) {
            filterY = y;
            if (model.hasFilter()) {
                Component edit = PanelModel.tr("filter.edit");
                int editW = font.width(edit) + 2 * EDIT_PAD;
                // Centred in the 18 px filter row: (18 - 14) / 2 = GAP.
                hots.add(new Hot(Kind.EDIT, x + w - editW, y + GAP, editW, BUTTON_H, 0));
                int right = x + w - editW - ROW_GAP;
                if (cardSlots) {
                    cardX = right - CARDS_W;
                    cardY = y;
                    hots.add(new Hot(Kind.CARDS, cardX, y, CARDS_W, FILTER_H, 0));
                    right = cardX - ROW_GAP;
                }
                hots.add(new Hot(Kind.FILTER, fieldX, y + GAP, Math.max(0, right - fieldX), BUTTON_H, 0));
            }
        }
        y += FILTER_H + ROW_GAP;
        if (y + BUTTON_H <= bottom) {
            redstoneY = y;
            // Next takes the last 9 px and Prev the 9 px before it, so the two meet without
            // overlap. The field ends where Prev starts.
            hots.add(new Hot(Kind.REDSTONE_NEXT, x + w - ARROW_W - 1, y, ARROW_W + 1, BUTTON_H, 0));
            hots.add(new Hot(Kind.REDSTONE_PREV, x + w - 2 * ARROW_W - GAP, y, ARROW_W + 1, BUTTON_H, 0));
            hots.add(new Hot(Kind.REDSTONE, fieldX, y, fieldW - 2 * ARROW_W - GAP, BUTTON_H, 0));
        }
        y += BUTTON_H + ROW_GAP;
        if (y + BUTTON_H <= bottom) {
            prioY = y;
            int px = x + prioLabelW;
            hots.add(new Hot(Kind.PRIO_MINUS, px, y, PRIO_BUTTON_W, BUTTON_H, 0));
            // The PRIO_VALUE_W gap between the two buttons is left for the value.
            hots.add(new Hot(Kind.PRIO_PLUS, px + PRIO_BUTTON_W + PRIO_VALUE_W, y, PRIO_BUTTON_W, BUTTON_H, 0));
        }
        PanelNoticePayload notice = PanelNotices.current();
        if (notice != null && notice.undo() != PanelNoticePayload.Undo.NONE) {
            int undoW = NoticeBand.undoWidth(font);
            // Added last, yet hotAt() checks it first.
            hots.add(new Hot(Kind.UNDO, x + w - undoW, noticeY(), undoW, 13, 0));
        }
    }

    /**
     * Target-action row sized to fit {@code w}: the highlight label goes icon first, then revert
     * falls back to its shorter labels and an icon, and last unlink and update are squeezed to an
     * equal share.
     */
    private void arrangeTargetButtons(Font font, int x, int y, int w, boolean exception, boolean replaced, boolean unlink) {
        int unlinkW = unlink ? font.width(PanelModel.tr("range.unlink")) + 6 : 0;
        int updateW = replaced ? font.width(PanelModel.tr("range.update")) + 6 : 0;
        int highlightW = font.width(LitFooter.SHOW) + 6 + HIGHLIGHT_EYE;
        // Highlight is always counted.
        int count = 1 + (unlink ? 1 : 0) + (replaced ? 1 : 0) + (exception ? 1 : 0);
        int revertW = 0;
        if (exception) {
            revertLabel = PanelModel.panelTr("target.revert"); // full label first; short/icon are overflow rungs
            revertW = font.width(revertLabel) + 6;
        }
        // Highlight goes to an icon before revert starts to shorten.
        highlightIcon = total(highlightW, revertW, updateW, unlinkW) > w;
        if (highlightIcon) {
            highlightW = ROW_H;
        }
        if (exception) { // revert ladder: full → short → icon
            // Stops at the first label that fits, so the shortest is used only when needed.
            for (String shorter : new String[]{"range.revert", "range.revert.short"}) {
                if (total(highlightW, revertW, updateW, unlinkW) <= w) {
                    break;
                }
                revertLabel = PanelModel.tr(shorter);
                revertW = font.width(revertLabel) + 6;
            }
        }
        revertIcon = exception && total(highlightW, revertW, updateW, unlinkW) > w;
        if (revertIcon) {
            revertW = ROW_H;
        }
        // Still too wide: squeeze unlink and update to an equal share; revert takes what is left.
        if (total(highlightW, revertW, updateW, unlinkW) > w) {
            // Example: w = 120 with 4 buttons gives (120 - 6) / 4 = 28.
            int share = (w - (count - 1) * GAP) / count;
            unlinkW = Math.min(unlinkW, share);
            updateW = Math.min(updateW, share);
            if (exception) {
                // total() with a 0 for revert leaves out revert's own gap, hence the extra GAP.
                // The ROW_H floor can overrun w; the clip at placement handles that.
                revertW = Math.max(ROW_H, w - total(highlightW, 0, updateW, unlinkW) - GAP); // keeps its glyph
            }
        }
        int bx = x;
        for (Kind kind : TARGET_BUTTONS) {
            int bw = switch (kind) {
                case HIGHLIGHT -> highlightW;
                case REVERT -> revertW;
                case UPDATE -> updateW;
                default -> unlinkW;
            };
            if (bw <= 0) {
                continue; // omitted control: consumes no width
            }
            // Clipped at the row's right edge, so an overflow from the floors above cannot spill
            // past the body.
            hots.add(new Hot(kind, bx, y, Math.min(bw, x + w - bx), ROW_H, 0));
            bx += bw + GAP;
        }
    }

    /** Summed width of the shown controls, inter-gaps included. */
    private static int total(int... widths) {
        int sum = 0;
        int shown = 0;
        for (int width : widths) {
            if (width > 0) {
                sum += width;
                shown++;
            }
        }
        // total(40, 0, 30) = 70 + 2 = 72; zeros add neither width nor a gap.
        return sum + Math.max(0, shown - 1) * GAP;
    }

    int noticeY() {
        return bodyY + bodyH - noticeH;
    }

    /** First hot box of the given kind, or null. */
    @Nullable
    Hot hot(Kind kind) {
        return hots.stream().filter(hot -> hot.kind() == kind).findFirst().orElse(null);
    }

    /** Hot box of the given kind and argument, or null. */
    @Nullable
    Hot hot(Kind kind, int arg) {
        return hots.stream().filter(hot -> hot.kind() == kind && hot.arg() == arg).findFirst().orElse(null);
    }

    @Nullable
    Hot hotAt(double mx, double my) {
        Hot undo = hot(Kind.UNDO); // first: the band sits above any row it overlays
        if (undo != null && undo.contains(mx, my)) {
            return undo;
        }
        // Insertion order decides overlaps: tabs, then the frame, then the body rows.
        return hots.stream().filter(hot -> hot.contains(mx, my)).findFirst().orElse(null);
    }

    /** Whether the point lies on the notice band; never while the body is collapsed. */
    boolean inNotice(double mx, double my) {
        return bodyW > 0 && PanelNotices.current() != null
                && mx >= bodyX && mx < bodyX + bodyW && my >= noticeY() && my < noticeY() + noticeH;
    }
}
