package io.github.sylelor.wirelessautomate.client.router;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.menu.RangeView;
import io.github.sylelor.wirelessautomate.range.EditTarget;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The Range tab's tree — the scrollable list of every tracked group. A group
 * row folds its machines beneath it; the attached machine sits inside the
 * group it belongs to, one level deep under that group.
 */
final class RangeList {
    /**
     * Row heights in pixels: the top-level attached row and group rows are 13, machine lines (the
     * attached machine inside a group included) are 12.
     */
    static final int ATTACHED_H = 13;
    static final int GROUP_H = 13;
    static final int MACHINE_H = 12;
    /**
     * One wheel notch scrolls 12 px, one machine row, whatever the wheel delta.
     */
    private static final int SCROLL_STEP = 12;
    /** The arrow zone: a click within it on a group row toggles the group. */
    static final int ARROW_ZONE = 9;
    /** Where a group's text starts — past the fold arrow. */
    static final int GROUP_TEXT_X = 24;
    /** Where the attached machine's text starts — past its icon. */
    static final int ATTACHED_TEXT_X = 19;

    enum Kind {
        ATTACHED,
        GROUP,
        MACHINE
    }

    /**
     * top is the row's offset in content space, before scroll and border; group is -1 for the
     * top-level attached row; machine is an index into view.machines(), -1 for non-machine rows.
     */
    record Row(Kind kind, int group, int machine, int top, int height) {
        boolean attachedInGroup() {
            return kind == Kind.ATTACHED && group >= 0;
        }

        /** A machine line, the attached machine inside a group included. */
        boolean machineLike() {
            return kind == Kind.MACHINE || attachedInGroup();
        }

        EditTarget target() {
            return switch (kind) {
                case ATTACHED -> EditTarget.ATTACHED_TARGET;
                case GROUP -> EditTarget.group(group);
                case MACHINE -> EditTarget.machine(machine);
            };
        }
    }

    /**
     * Group ids currently unfolded. Kept across views, so every change to it must invalidate the
     * row cache.
     */
    private final Set<Integer> open = new HashSet<>();
    private final RangeRowButtons buttons = new RangeRowButtons();
    private final MachineRow machineRow;
    private final GroupRow groupRow = new GroupRow();
    private final RowRename rename;
    private int scroll;
    private int x;
    private int y;
    private int width;
    private int height;
    /** The target the list was last synced to. */
    @Nullable
    private EditTarget shownTarget;
    /** The group that target sat under. */
    private int shownGroup = -1;
    /** The row list is cached for one view instance; valid only while it is that view. */
    @Nullable
    private RangeView cachedView;
    @Nullable
    private List<Row> cachedRows;
    /** The attached interface's synced label, passed on to the row buttons. */
    private String attachedLabel = "";

    RangeList(RowRename rename, MachineRow machineRow) {
        this.rename = rename;
        this.machineRow = machineRow;
    }

    void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    boolean contains(double mouseX, double mouseY) {
        return mouseX >= x
                && mouseX < x + width
                && mouseY >= y
                && mouseY < y + height;
    }

    /** The visible rows, top-down: the attached row (unless it sits in a group), every group and the open groups' members. */
    List<Row> rows(RangeView view) {
        // The cache is keyed by view identity, so a new view instance always rebuilds, while fold
        // changes on the same view rely on invalidate().
        if (view == cachedView && cachedRows != null) {
            return cachedRows;
        }
        List<Row> rows = new ArrayList<>();
        int top = 0;
        int attachedGroup = view.attachedGroup();
        // The attached row heads the list only when it belongs to no group.
        if (attachedGroup < 0 && view.attachedShown()) {
            rows.add(new Row(Kind.ATTACHED, -1, -1, top, ATTACHED_H));
            top += ATTACHED_H;
        }
        for (RangeView.GroupView group : view.groups()) {
            rows.add(new Row(Kind.GROUP, group.id(), -1, top, GROUP_H));
            top += GROUP_H;
            if (!open.contains(group.id())) {
                continue;
            }
            // The attached machine comes first under its own group.
            if (group.id() == attachedGroup) {
                rows.add(new Row(Kind.ATTACHED, group.id(), -1, top, MACHINE_H));
                top += MACHINE_H;
            }
            // i is the index into view.machines(), kept so the row can address the machine later;
            // members appear in view order.
            for (int i = 0; i < view.machines().size(); i++) {
                if (view.machines().get(i).group() == group.id()) {
                    rows.add(new Row(Kind.MACHINE, group.id(), i, top, MACHINE_H));
                    top += MACHINE_H;
                }
            }
        }
        cachedView = view;
        // Immutable, so callers cannot change the cached list.
        cachedRows = List.copyOf(rows);
        return cachedRows;
    }

    private void invalidate() {
        cachedRows = null;
    }

    private static int contentHeight(List<Row> rows) {
        // Bottom of the last row, e.g. attached 0..13 then group 13..26 gives 26.
        return rows.isEmpty() ? 0 : rows.getLast().top() + rows.getLast().height();
    }

    /** A row's on-screen top. */
    int rowTop(Row row) {
        // The +1 skips the top border pixel.
        return y + 1 + row.top() - scroll;
    }

    /** The viewport height inside the border. */
    private int innerHeight() {
        // One border pixel at top and bottom.
        return height - 2;
    }

    private int maxScroll(List<Row> rows) {
        return Math.max(0, contentHeight(rows) - innerHeight());
    }

    /** Where a row's text ends — short of the scroller when the list scrolls. */
    int textRight(RangeView view) {
        return rowRight(rows(view));
    }

    private int rowRight(List<Row> rows) {
        // Stops at the right border, plus 3 px more for the scrollbar when there is one.
        return x + width - 1 - (maxScroll(rows) > 0 ? 3 : 0);
    }

    /**
     * {@code target}'s buttons as placed on its row, shared by render, hit-test
     * and the hover tooltip. None while {@code target} is being renamed.
     */
    private List<RangeRowButtons.Button> targetButtons(Font font, RangeView view, EditTarget target) {
        if (rename.editing(target)) {
            return List.of();
        }
        for (Row row : rows(view)) {
            if (row.target().equals(target)) {
                int ry = y + 1 + row.top() - scroll;
                // Machine rows keep room for the eye unless their unlink is armed.
                boolean eye = row.machineLike() && !buttons.unlinkArmed(target);
                // Reserves the same 10 px for the eye that render leaves with right - 10.
                int right = rowRight(rows(view)) - (eye ? 10 : 0);
                return buttons.place(
                        font, view, target, attachedLabel, ry, row.height(), right, x + RowRename.nameX(row));
            }
        }
        return List.of();
    }

    /**
     * Pushes the screen's view into the row buttons, and scrolls the
     * selected row into view — but only when the selection actually changes,
     * so a row the player scrolled away from stays where they put it.
     */
    void sync(RangeView view, EditTarget target, boolean idleNetworks, String attachedLabel, Component clipboard) {
        buttons.idleNetworks(idleNetworks);
        buttons.clipboard(clipboard);
        this.attachedLabel = attachedLabel;
        int group = groupOf(view, target);
        // Re-scrolling here would undo the player's own scrolling each sync.
        if (target.equals(shownTarget) && group == shownGroup) {
            // Same selection: only keep the offset inside the current content.
            scroll = Math.max(0, Math.min(scroll, maxScroll(rows(view))));
            return;
        }
        shownTarget = target;
        shownGroup = group;
        // Expand the group the target sits in, so the row it needs scrolled to exists.
        if (group >= 0 && open.add(group)) {
            invalidate();
        }
        // Scroll just far enough to bring the target's row into view.
        List<Row> rows = rows(view);
        for (Row row : rows) {
            if (row.target().equals(target)) {
                // Above the viewport: align its top. Below: align its bottom, e.g. inner height
                // 100, row at 120 tall 12 gives scroll 32.
                if (row.top() < scroll) {
                    scroll = row.top();
                } else if (row.top() + row.height() > scroll + innerHeight()) {
                    scroll = row.top() + row.height() - innerHeight();
                }
            }
        }
        // The row may sit beyond the reachable range, so the result is clamped to 0..maxScroll.
        scroll = Math.max(0, Math.min(scroll, maxScroll(rows)));
    }

    /** The group holding {@code target}, or -1 when it is in none. */
    private static int groupOf(RangeView view, EditTarget target) {
        return switch (target.kind()) {
            case ATTACHED -> view.attachedGroup();
            case GROUP -> target.id();
            case MACHINE -> {
                RangeView.MachineView machine = view.machine(target.id());
                // An unknown machine counts as ungrouped.
                yield machine == null ? -1 : machine.group();
            }
        };
    }

    /** The row under the cursor, only while it is both on a row and inside the viewport. */
    @Nullable
    Row rowAt(RangeView view, double mouseX, double mouseY) {
        // Border pixels count as inside the list but hit no row.
        if (!contains(mouseX, mouseY) || mouseY < y + 1 || mouseY >= y + 1 + innerHeight()) {
            return null;
        }
        // Converts the screen y into the same content space as Row.top.
        double content = mouseY - (y + 1) + scroll;
        for (Row row : rows(view)) {
            if (content >= row.top() && content < row.top() + row.height()) {
                return row;
            }
        }
        return null;
    }

    /**
     * The list's left click. The selected row's buttons go first, then a
     * rename double click on a row's name, then folding a group by its arrow
     * or by clicking the selected group; otherwise the click selects the row.
     *
     * @return whether the click belonged to the list at all
     */
    boolean click(
            Font font,
            RangeView view,
            EditTarget target,
            double mouseX,
            double mouseY,
            Consumer<Row> select,
            BiConsumer<Row, RangeRowButtons.Action> act) {
        if (!contains(mouseX, mouseY)) {
            return false;
        }
        Row row = rowAt(view, mouseX, mouseY);
        // A click on the list's empty space is still consumed, it just selects nothing.
        if (row == null) {
            return true;
        }
        // Only the selected target's row has buttons, so they are tested before anything else.
        RangeRowButtons.Button button = RangeRowButtons.at(targetButtons(font, view, target), mouseX, mouseY);
        if (button != null) {
            RangeRowButtons.Action action = buttons.press(button, target);
            // A press that yields no action still consumes the click.
            if (action != null) {
                act.accept(row, action);
            }
            return true;
        }
        // A double click on the row's name starts a rename instead of selecting.
        if (rename.doubleClick(row, mouseX >= x + RowRename.nameX(row))) {
            act.accept(row, RangeRowButtons.Action.RENAME);
            return true;
        }
        // The arrow zone starts after the 1 px border, so it spans 9 px from x + 1.
        if (row.kind() == Kind.GROUP && (mouseX < x + 1 + ARROW_ZONE || row.target().equals(target))) {
            // The arrow, or the already selected group, folds or unfolds it.
            if (!open.remove(row.group())) {
                open.add(row.group());
            }
            invalidate();
            // Folding shrinks the content, so the offset is clamped again.
            scroll = Math.max(0, Math.min(scroll, maxScroll(rows(view))));
            return true;
        }
        // Clicking the already selected row does not re-send a selection.
        if (!row.target().equals(target)) {
            select.accept(row);
        }
        return true;
    }

    /** Scrolls the list under the cursor; returns whether it was over the list. */
    boolean scroll(RangeView view, double mouseX, double mouseY, double scrollY) {
        if (!contains(mouseX, mouseY) || scrollY == 0) {
            return false;
        }
        // signum makes every event one fixed step; a positive scrollY moves toward the top.
        scroll = Math.max(0, Math.min(scroll - (int) Math.signum(scrollY) * SCROLL_STEP, maxScroll(rows(view))));
        return true;
    }

    /** The hover tooltip for a row. */
    Component tooltip(RangeView view, Row row, Component attachedName, String attachedLabel) {
        return switch (row.kind()) {
            case ATTACHED -> MachineRow.attachedTooltip(view, row.attachedInGroup(), attachedName, attachedLabel);
            case GROUP -> {
                RangeView.GroupView group = view.group(row.group());
                // A group gone from the view gets an empty tooltip.
                if (group == null) {
                    yield Component.empty();
                }
                Component text = MachineTexts.tr("range.group.count", MachineTexts.groupName(group), group.count());
                if (group.exceptions() > 0) {
                    text = text.copy()
                            .append("\n")
                            .append(MachineTexts.exceptions(group).copy().withColor(GuiPaint.ACCENT));
                }
                yield text.copy()
                        .append("\n")
                        .append(MachineTexts.tr("range.group.tooltip")
                                .copy()
                                .withColor(GuiPaint.TOOLTIP_MUTED));
            }
            case MACHINE -> MachineRow.tooltip(view, row.machine());
        };
    }

    /** The tooltip for the selected row's button, when the cursor is on one. */
    @Nullable
    Component buttonTooltip(Font font, RangeView view, EditTarget target, double mouseX, double mouseY) {
        Row row = rowAt(view, mouseX, mouseY);
        RangeRowButtons.Button button =
                row == null ? null : RangeRowButtons.at(targetButtons(font, view, target), mouseX, mouseY);
        return button == null ? null : buttons.tooltip(view, target, button.action());
    }

    /** Renders the scrollable list, scissored. */
    void render(
            GuiGraphics g,
            Font font,
            RangeView view,
            EditTarget target,
            ItemStack attachedIcon,
            String attachedLabel,
            int mouseX,
            int mouseY) {
        g.fill(x + 1, y + 1, x + width - 1, y + height - 1, GuiPaint.PANEL);
        GuiPaint.outline(g, x, y, width, height, GuiPaint.LINE);
        List<Row> rows = rows(view);
        int max = maxScroll(rows);
        // Clamped each frame, as the view can shrink between syncs.
        scroll = Math.max(0, Math.min(scroll, max));
        // Rows stop short of the scrollbar when there is one.
        int right = rowRight(rows);
        Row hovered = rowAt(view, mouseX, mouseY);
        int top = y + 1;
        int bottom = y + 1 + innerHeight();
        g.enableScissor(x + 1, top, x + width - 1, bottom);
        boolean targetShown = false;
        rename.beginFrame();
        for (Row row : rows) {
            // Screen top of the row for this frame.
            int ry = top + row.top() - scroll;
            // Skip rows wholly outside the viewport.
            if (ry + row.height() <= top || ry >= bottom) {
                continue;
            }
            boolean selected = row.target().equals(target);
            if (selected) {
                // Selected: a tint plus an accent bar on the left.
                g.fill(x + 1, ry, right, ry + row.height(), GuiPaint.ROW_SELECTED);
                g.fill(x + 1, ry, x + 2, ry + row.height(), GuiPaint.ACCENT);
            } else if (row.equals(hovered)) {
                g.fill(x + 1, ry, right, ry + row.height(), GuiPaint.ROW_HOVER);
            }
            // Only the selected row gets buttons; other rows use the full width.
            List<RangeRowButtons.Button> placed = selected ? targetButtons(font, view, target) : List.of();
            // Text stops short of the row's buttons.
            int textRight = placed.isEmpty() ? right : placed.getLast().x() - 1;
            switch (row.kind()) {
                case ATTACHED -> {
                    if (row.attachedInGroup()) {
                        machineRow.renderAttached(
                                g,
                                font,
                                view,
                                attachedLabel,
                                !attachedIcon.isEmpty(),
                                x,
                                ry,
                                placed.isEmpty() ? (right - 10) : textRight,
                                right,
                                placed.isEmpty());
                    } else {
                        renderAttached(g, font, attachedIcon, attachedLabel, ry, textRight);
                    }
                }
                case GROUP -> {
                    groupRow.render(g, font, view, row.group(), open.contains(row.group()), x, ry, textRight, right);
                }
                case MACHINE -> {
                    // The eye is hidden while this row's unlink is armed.
                    machineRow.render(
                            g,
                            font,
                            view,
                            row.machine(),
                            x,
                            ry,
                            placed.isEmpty() ? (right - 10) : textRight,
                            right,
                            placed.isEmpty(),
                            !selected || !buttons.unlinkArmed(target));
                }
            }
            // Only a fully visible row can host the rename field.
            if (ry >= top && ry + row.height() <= bottom) {
                rename.place(row, x, ry, right);
            }
            if (selected) {
                targetShown = true;
                buttons.track(target, placed, mouseX, mouseY);
                buttons.render(g, font, view, target, placed, mouseX, mouseY);
            }
        }

        // With the target off screen, the buttons track nothing.
        if (!targetShown) {
            // Lets the buttons drop their hover state once the target scrolls away.
            buttons.track(target, List.of(), mouseX, mouseY);
        }
        // Hint when no machine is listed and either the attached machine is in a group or there
        // are no groups at all.
        if (view.machines().isEmpty() && (view.attachedGroup() >= 0 || view.groups().isEmpty())) {
            Component hint =
                    MachineTexts.tr(view.attachedGroup() >= 0 ? "range.list.only_attached" : "range.list.empty");
            // Drawn 3 px below the last row and scrolled with the content.
            int hy = top + contentHeight(rows) + 3 - scroll;
            GuiText.wrap(g, font, hint, x + 5, hy, right - x - 8, 4, GuiPaint.MUTED);
        }
        g.disableScissor();
        // Thin vertical scrollbar on the right edge — only while there's something to scroll.
        if (max > 0) {
            int track = innerHeight();
            // Thumb size is track share of track plus overflow, at least 8, e.g. track 100 and max
            // 100 give 50; its offset follows scroll / max.
            int thumb = Math.max(8, track * track / (track + max));
            int thumbY = top + (track - thumb) * scroll / max;
            g.fill(x + width - 3, top, x + width - 2, bottom, GuiPaint.INSET);
            g.fill(x + width - 3, thumbY, x + width - 2, thumbY + thumb, GuiPaint.LINE);
        }
        // After the scissor is off, so the rename field is not clipped by it.
        rename.endFrame(view, g, mouseX, mouseY);
    }

    /** The attached row when it is not inside a group. */
    private void renderAttached(GuiGraphics g, Font font, ItemStack icon, String label, int ry, int nameRight) {
        if (!icon.isEmpty()) {
            g.pose().pushPose();
            // 4 px in and half a pixel down; at 0.75 a 16 px item draws at 12 px.
            g.pose().translate(x + 4, ry + 0.5f, 0);
            g.pose().scale(0.75f, 0.75f, 1.0f);
            g.renderItem(icon, 0, 0);
            g.pose().popPose();
        }
        int textX = x + ATTACHED_TEXT_X;
        if (!rename.editing(EditTarget.ATTACHED_TARGET)) {
            GuiText.draw(
                    g,
                    font,
                    label.isEmpty() ? MachineTexts.tr("range.attached") : Component.literal(label),
                    textX,
                    ry + 2,
                    nameRight - textX - 2,
                    GuiPaint.FG);
        }
    }

    /** {@code target}'s row centre on the current frame, or null when it is not on screen. */
    int @Nullable [] rowCenter(RangeView view, EditTarget target) {
        for (Row row : rows(view)) {
            if (row.target().equals(target)) {
                int ry = y + 1 + row.top() - scroll;
                // A row only partly in the viewport counts as off screen.
                if (ry < y + 1 || ry + row.height() > y + 1 + innerHeight()) {
                    return null;
                }
                // Horizontal centre of the whole list, not of the row text.
                return new int[] {x + width / 2, ry + row.height() / 2};
            }
        }
        return null;
    }

    /** {@code act}'s button centre on {@code target}'s current row, or null when it is not on screen. */
    int @Nullable [] buttonCenter(Font font, RangeView view, EditTarget target, RangeRowButtons.Action act) {
        // The visibility check comes first; button positions are only worth reporting for an
        // on-screen row.
        return rowCenter(view, target) == null
                ? null
                : RangeRowButtons.center(targetButtons(font, view, target), act);
    }

    boolean unlinkArmed(EditTarget target) {
        return buttons.unlinkArmed(target);
    }

    /** A point on a group row's fold arrow, or null when the row is not on screen. */
    int @Nullable [] arrowPoint(RangeView view, int group) {
        int[] center = rowCenter(view, EditTarget.group(group));
        // x + 4 falls inside the arrow zone, so a click there folds the group.
        return center == null ? null : new int[] {x + 4, center[1]};
    }
}
