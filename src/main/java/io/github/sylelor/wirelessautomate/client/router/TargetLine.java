/*
 * Draws the router panel's target line and runs the target picker and the rename of the current
 * target. render draws each control only when PanelLayout supplies a hot region for it, choosing
 * an icon or a clipped text button from the layout's flags, and greying controls while the model
 * is read-only. The picker's size, rows and current row all come from rows(), which is rebuilt on
 * each call, so a row index is a position in that rebuilt order. startRename opens the
 * LabelEditor, renderLabel positions and draws it over the pill each frame, and the editor's
 * commit sends its payload through the panel actions.
 */
package io.github.sylelor.wirelessautomate.client.router;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.client.highlight.HighlightRenderer;
import io.github.sylelor.wirelessautomate.client.router.PanelLayout.Hot;
import io.github.sylelor.wirelessautomate.menu.RangeView;
import io.github.sylelor.wirelessautomate.menu.RouterSnapshot;
import io.github.sylelor.wirelessautomate.packet.SelectTargetPayload;
import io.github.sylelor.wirelessautomate.range.EditTarget;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The target row with its action buttons, the target list popup it opens, and the rename drawn over the
 * target pill. Regions come from PanelLayout; the rename text is kept by the editor.
 */
final class TargetLine {
    private final PanelModel model;
    private final PanelLayout layout;
    private final LabelEditor label;

    TargetLine(PanelModel model, PanelLayout layout, NodePanel.Actions actions) {
        this.model = model;
        this.layout = layout;
        // The commit callback reads model.range() only when the rename is committed, so the
        // payload carries the range as it stands then, not as it was when the rename began.
        this.label = new LabelEditor((target, pos, name) ->
                actions.send(LabelEditor.payload(actions.containerId(), target, pos, model.range(), name)));
    }

    LabelEditor label() { return label; }

    private static Component tr(String key, Object... args) { return PanelModel.tr(key, args); }
    private static Component panelTr(String key, Object... args) { return PanelModel.panelTr(key, args); }

    void render(GuiGraphics g, Font font, int mx, int my, boolean open) {
        if (!layout.compactTarget) {
            GuiText.draw(g, font, panelTr("target"), layout.bodyX, layout.targetY + 2, layout.bodyW, GuiPaint.MUTED);
        }
        // The pill's border shows an exception in the accent colour; it is drawn hovered while hovered or open.
        Hot pill = layout.hot(PanelLayout.Kind.TARGET);
        // The pill reacts to input only while readOnly() is null; without a target group it shows
        // no icon.
        if (pill != null) {
            int border = model.targetException() ? GuiPaint.ACCENT : GuiPaint.BUTTON_BORDER;
            var groupView = model.targetGroup();
            PanelPainter.dropButton(g, font, pill, model.targetName(model.snapshot().target()),
                    pill.contains(mx, my) || open, model.readOnly() == null, border,
                    groupView == null ? ItemStack.EMPTY : GroupIcons.of(model.range(), groupView));
        }
        Hot rename = layout.hot(PanelLayout.Kind.RENAME);
        if (rename != null) {
            GuiPaint.box(g, rename.x(), rename.y(), rename.w(), rename.h(), GuiPaint.BUTTON,
                    rename.contains(mx, my) ? GuiPaint.BUTTON_HOVER_BORDER : GuiPaint.BUTTON_BORDER);
            RangeRowButtons.pencil(g, rename.x() + (rename.w() - 6) / 2, rename.y() + (rename.h() - 6) / 2,
                    GuiPaint.FG);
        }
        Hot idle = layout.hot(PanelLayout.Kind.IDLE_NETWORKS);
        // With idleIcon set, the button is a square holding a centred 6-pixel icon; otherwise it
        // falls through to a labelled button that greys out when read-only.
        if (idle != null && layout.idleIcon) {
            boolean idleHot = idle.contains(mx, my);
            GuiPaint.box(g, idle.x(), idle.y(), idle.w(), idle.h(), GuiPaint.BUTTON,
                    idleHot ? GuiPaint.BUTTON_HOVER_BORDER : GuiPaint.BUTTON_BORDER);
            IdleNetworks.icon(g, idle.x() + (idle.w() - 6) / 2, idle.y() + (idle.h() - 6) / 2, GuiPaint.FG);
        } else if (idle != null) {
            clippedButton(g, font, idle, IdleNetworks.label(), idle.contains(mx, my), GuiPaint.BUTTON_BORDER);
        }
        Hot highlight = layout.hot(PanelLayout.Kind.HIGHLIGHT);
        if (highlight != null) renderHighlight(g, font, highlight, highlight.contains(mx, my));
        Hot revert = layout.hot(PanelLayout.Kind.REVERT);
        // The icon form of revert is disabled while read-only: inset fill, a disabled-coloured
        // arrow and no hover border.
        if (revert != null && layout.revertIcon) {
            boolean enabled = model.readOnly() == null;
            GuiPaint.box(g, revert.x(), revert.y(), revert.w(), revert.h(), enabled ? GuiPaint.BUTTON : GuiPaint.INSET,
                    revert.contains(mx, my) && enabled ? GuiPaint.BUTTON_HOVER_BORDER : GuiPaint.BUTTON_BORDER);
            RangeRowButtons.arrow(g, revert.x() + (revert.w() - 6) / 2, revert.y() + (revert.h() - 6) / 2, true,
                    enabled ? GuiPaint.ACCENT : GuiPaint.DISABLED);
        } else if (revert != null) {
            clippedButton(g, font, revert, layout.revertLabel, revert.contains(mx, my), GuiPaint.BUTTON_BORDER);
        }

        Hot update = layout.hot(PanelLayout.Kind.UPDATE);
        // Update passes OK as its resting border, so an interactive update button is outlined in
        // the OK colour even when not hovered.
        if (update != null && layout.compactTarget) {
            iconButton(g, update, update.contains(mx, my), GuiPaint.OK);
            RangeRowButtons.arrow(g, update.x() + (update.w() - 6) / 2, update.y() + (update.h() - 6) / 2, false,
                    GuiPaint.OK);
        } else if (update != null) {
            clippedButton(g, font, update, tr("range.update"), update.contains(mx, my), GuiPaint.OK);
        }
        Hot unlink = layout.hot(PanelLayout.Kind.UNLINK);
        // An armed unlink takes precedence over both other forms: a solid danger box with its
        // armed text and no hover change.
        if (unlink != null && model.unlinkArmed()) {
            GuiPaint.box(g, unlink.x(), unlink.y(), unlink.w(), unlink.h(), GuiPaint.DANGER, GuiPaint.DANGER);
            centered(g, font, unlink, tr("range.unlink.armed"), GuiPaint.SELECTED_TEXT);
        } else if (unlink != null && layout.compactTarget) {
            iconButton(g, unlink, unlink.contains(mx, my), GuiPaint.BUTTON_BORDER);
            RangeRowButtons.cross(g, unlink.x() + (unlink.w() - 6) / 2, unlink.y() + (unlink.h() - 6) / 2, GuiPaint.FG);
        } else if (unlink != null) {
            clippedButton(g, font, unlink, tr("range.unlink"), unlink.contains(mx, my), GuiPaint.BUTTON_BORDER);
        }
    }

    /**
     * Unlike clippedButton, this ignores read-only and always draws the interactive fill.
     */
    private static void iconButton(GuiGraphics g, Hot b, boolean hot, int border) {
        GuiPaint.box(g, b.x(), b.y(), b.w(), b.h(), GuiPaint.BUTTON, hot ? GuiPaint.BUTTON_HOVER_BORDER : border);
    }

    /** Draws the highlight button, coloured while the target's highlight is lit. */
    private void renderHighlight(GuiGraphics g, Font font, Hot b, boolean hot) {
        boolean lit = highlightLit();
        // A lit highlight keeps its colour whether or not the button is hovered.
        int border = lit ? 0xFF3FC9BE : hot ? GuiPaint.BUTTON_HOVER_BORDER : GuiPaint.BUTTON_BORDER;
        GuiPaint.box(g, b.x(), b.y(), b.w(), b.h(), GuiPaint.BUTTON, border);
        int eyeColor = lit ? 0xFF3FC9BE : GuiPaint.MUTED;
        if (layout.highlightIcon) {
            GuiPaint.eye(g, b.x() + (b.w() - 5) / 2, b.y() + (b.h() - 5) / 2, eyeColor);
            return;
        }
        GuiPaint.eye(g, b.x() + 3, b.y() + (b.h() - 5) / 2, eyeColor);
        // In text mode the 5-pixel eye sits 3 pixels in, and the text starts 8 pixels in; for a
        // button at x 100 and 60 wide, textX is 111 and room is 100 + 60 - 3 - 111 = 46.
        int textX = b.x() + 3 + 8;
        int room = b.x() + b.w() - 3 - textX;
        GuiText.draw(g, font, LitFooter.SHOW, textX, b.y() + (b.h() - 8) / 2, room, GuiPaint.FG);
    }

    /** Whether the target's position is currently highlighted in the world. */
    boolean highlightLit() {
        var pos = model.targetPos();
        return pos != null && HighlightRenderer.isLit(model.snapshot().dimension(), pos);
    }

    /** Toggles the highlight of the target's position, if it has one. */
    void toggleHighlight() {
        var pos = model.targetPos();
        // The router's own position is passed with the target position.
        if (pos != null) HighlightRenderer.toggle(model.snapshot().dimension(), pos, model.snapshot().pos());
    }

    /** The rename is drawn over the target pill. */
    void renderLabel(GuiGraphics g, int mx, int my) {
        Hot pill = layout.hot(PanelLayout.Kind.TARGET);
        // This runs every frame, so an open rename is finished with true as soon as the layout
        // stops providing a pill.
        if (pill == null) {
            label.finish(true); // no pill to place an open rename on
        } else if (label.editing()) {
            label.place(pill.x(), pill.y() + 1, pill.w());
            label.render(g, mx, my);
        }
    }

    private void clippedButton(GuiGraphics g, Font font, Hot b, Component text, boolean hot, int active) {
        boolean interactive = model.readOnly() == null;
        // Read-only always gives the plain border; otherwise a hovered button gets the hover
        // border and a resting one the caller's colour.
        int border = !interactive ? GuiPaint.BUTTON_BORDER : hot ? GuiPaint.BUTTON_HOVER_BORDER : active;
        GuiPaint.box(g, b.x(), b.y(), b.w(), b.h(), interactive ? GuiPaint.BUTTON : GuiPaint.INSET, border);
        centered(g, font, b, text, interactive ? GuiPaint.FG : GuiPaint.DISABLED);
    }

    private static void centered(GuiGraphics g, Font font, Hot b, Component text, int color) {
        // Three pixels of padding on each side; text wider than the room is clamped so it starts
        // at the left padding and is clipped to the room.
        int room = b.w() - 6;
        int textW = Math.min(font.width(text), room);
        // The odd leftover pixel goes to the left: width 50 with 30-pixel text gives room 44 and
        // offset (44 - 30 + 1) / 2 = 7, so text starts at x + 10.
        GuiText.draw(g, font, text, b.x() + 3 + (room - textW + 1) / 2, b.y() + (b.h() - 8) / 2, room,
                color);
    }

    /** The target pill's tooltip: what the target covers, followed by a muted hint line. */
    Component tooltip() {
        var machine = model.targetMachine();
        Component state = model.targetException()
                ? tr("range.machine.exception") : tr("range.machine.follows");
        Component scope;
        // A machine target names that machine, an attached machine inside a group is described
        // like a machine, and anything else is either the group or, when no group resolves, the
        // plain attached text.
        if (machine != null) {
            scope = tr("range.scope.machine",
                    MachineTexts.machineName(model.range(), model.snapshot().target().id()), state);
        } else if (model.attachedInGroup()) {
            scope = tr("range.scope.machine", model.targetName(EditTarget.ATTACHED_TARGET), state);
        } else {
            var group = model.targetGroup();
            // The group line gets the members that follow and the total: 5 members with 2
            // exceptions pass 3 and 5.
            scope = group == null ? panelTr("target.attached")
                    : tr("range.scope.group", MachineTexts.groupName(group),
                    group.count() - group.exceptions(), group.count());
        }
        return scope.copy().append("\n").append(
                panelTr("target.tooltip").copy().withColor(GuiPaint.TOOLTIP_MUTED));
    }

    /** The list's rows: the ungrouped attached machine, then each group followed by its members. */
    List<TargetRow> rows() {
        List<TargetRow> rows = new ArrayList<>();
        RangeView view = model.range();
        int attachedGroup = view.attachedGroup();
        // The attached machine gets its own unindented top row only when it belongs to no group
        // and is shown; inside a group it is listed under that group instead.
        if (attachedGroup < 0 && view.attachedShown()) {
            rows.add(new TargetRow(EditTarget.ATTACHED_TARGET,
                    model.targetName(EditTarget.ATTACHED_TARGET), null, 0, false));
        }
        for (var group : view.groups()) {
            rows.add(new TargetRow(EditTarget.group(group.id()),
                    panelTr("target.group", MachineTexts.groupName(group)),
                    Component.literal(Integer.toString(group.count())), GuiPaint.MUTED, false));
            // Within a group the attached machine comes first, then the group's machines in view
            // order.
            if (group.id() == attachedGroup) {
                rows.add(new TargetRow(EditTarget.ATTACHED_TARGET,
                        model.targetName(EditTarget.ATTACHED_TARGET),
                        view.attachedException() ? panelTr("target.exception") : null, GuiPaint.WARN, true));
            }
            // The machine's target id is its index in view.machines(), so a machine whose group id
            // matches no group is not listed at all.
            for (int i = 0; i < view.machines().size(); i++) {
                var machine = view.machines().get(i);
                if (machine.group() == group.id()) {
                    rows.add(new TargetRow(EditTarget.machine(i), MachineTexts.machineName(view, i),
                            machine.exception() ? panelTr("target.exception") : null, GuiPaint.WARN, true));
                }
            }
        }
        return rows;
    }

    @Nullable TargetRow currentRow() {
        // Returns null when the current target has no row, for example an attached machine that is
        // hidden and ungrouped.
        for (var row : rows()) if (row.target().equals(model.snapshot().target())) return row;
        return null;
    }

    /**
     * The popup is at least as wide as its anchor and grows to fit the widest row.
     */
    int listWidth(Font font, int anchorW) {
        int width = anchorW;
        for (var row : rows()) {
            int right = row.right() == null ? 0 : font.width(row.right()) + 6;
            // Row width is label plus right text and a 6-pixel gap, plus padding of 18 indented or
            // 10 otherwise; a 40-pixel indented label with 12-pixel right text needs 76.
            width = Math.max(width, font.width(row.label()) + right + (row.indent() ? 18 : 10));
        }
        return width;
    }

    /** Draws one row at the given position. */
    void renderRow(GuiGraphics g, Font font, int x, int ry, int w, int index, boolean hot) {
        // The index must be below rows().size(); rows are rebuilt here, so it refers to the
        // current model state.
        TargetRow row = rows().get(index);
        if (hot) g.fill(x + 1, ry, x + w - 1, ry + 12, GuiPaint.ROW_SELECTED);
        if (row.target().equals(model.snapshot().target())) {
            // A 1-pixel accent stripe on the left edge marks the row of the current target,
            // separate from the hover fill.
            g.fill(x + 1, ry, x + 2, ry + 12, GuiPaint.ACCENT);
        }
        int left = x + (row.indent() ? 14 : 6);
        int rightW = 0;
        if (row.right() != null) {
            // The right-hand text is capped at half the row width so the name always keeps some
            // room.
            rightW = Math.min(font.width(row.right()), w / 2);
            GuiText.draw(g, font, row.right(), x + w - 5 - rightW, ry + 2, rightW,
                    row.rightColor());
        }
        // The name stops four pixels before the right-hand text, if there is any.
        GuiText.draw(g, font, row.label(), left, ry + 2,
                x + w - 5 - rightW - (rightW > 0 ? 4 : 0) - left, GuiPaint.FG);
    }

    /**
     * A machine target that resolves takes precedence; otherwise an attached target uses the
     * snapshot's label with the router machine's block name as default, and a group uses its name;
     * an unresolved group or machine starts nothing.
     */
    void startRename() {
        var target = model.snapshot().target();
        var machine = model.targetMachine();
        if (machine != null) {
            label.start(target, machine.pos(), machine.label(),
                    MachineTexts.blockName(model.range(), target.id()));
        } else if (target.kind() == EditTarget.Kind.ATTACHED) {
            var snapshot = model.snapshot();
            label.start(target, null, snapshot.attachedLabel(),
                    RouterBlock.machineName(snapshot.machineState().getBlock()));
        } else {
            var group = target.kind() == EditTarget.Kind.GROUP
                    ? model.range().group(target.id()) : null;
            if (group != null) {
                label.start(target, null, group.name(), MachineTexts.groupName(group));
            }
        }
    }

    /** The payload that selects the target, or null when its group or machine is no longer in the range. */
    @Nullable CustomPacketPayload select(int containerId, EditTarget target) {
        // Attached always yields a payload; group and machine yield null when no longer in the
        // range, a group payload carrying its id and block, a machine payload its index and
        // position.
        return switch (target.kind()) {
            case ATTACHED -> SelectTargetPayload.attached(containerId);
            case GROUP -> {
                var group = model.range().group(target.id());
                yield group == null ? null
                        : SelectTargetPayload.group(containerId, group.id(), group.block());
            }
            case MACHINE -> {
                var machine = model.range().machine(target.id());
                yield machine == null ? null
                        : SelectTargetPayload.machine(containerId, target.id(), machine.pos());
            }
        };
    }

    /** One row of the target list. */
    record TargetRow(EditTarget target, Component label, @Nullable Component right, int rightColor, boolean indent) {}
}
