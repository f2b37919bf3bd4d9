package io.github.sylelor.wirelessautomate.client.router;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.menu.RangeView;
import io.github.sylelor.wirelessautomate.range.EditTarget;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Block;

/**
 * Tooltip copy for the tree's row buttons. Every button gets a head line (what it does) plus a
 * muted detail line.
 */
final class RowButtonTips {
    private RowButtonTips() {
    }

    /**
     * Every key here is relative to "gui.wirelessautomate.router.".
     */
    private static Component tr(String key, Object... args) {
        return Component.translatable("gui.wirelessautomate.router." + key, args);
    }

    /**
     * The armed-state label for the unlink button. For groups it is read off the live view:
     * the remote count when there are remotes, otherwise a clear caption for attached groups
     * or a delete caption for the rest.
     */
    static Component unlinkArmedText(RangeView view, EditTarget target) {
        RangeView.GroupView group = target.kind() == EditTarget.Kind.GROUP
            ? view.group(target.id()) : null;
        if (group == null) {
            // Generic caption for non-group rows.
            return tr("range.unlink.armed");
        }
        if (group.remotes() > 0) {
            return tr("range.unlink_group.armed", group.remotes());
        }
        return tr(group.attached() ? "range.unlink_group.armed.clear" : "range.unlink_group.armed.delete");
    }

    /**
     * Copy and Paste tooltips. Copy explains what is copied for the row kind; Paste names the
     * current clipboard content in its body.
     */
    static Component copy(EditTarget target, RangeRowButtons.Action action, Component clipboard) {
        // The switch has no default, so adding a Kind constant fails to compile until it gets a
        // key suffix here.
        String kind = switch (target.kind()) {
            case GROUP -> "group";
            case MACHINE -> "machine";
            case ATTACHED -> "attached";
        };
        if (action == RangeRowButtons.Action.COPY) {
            return withDetail(tr("range.copy"), tr("range.copy.tooltip." + kind));
        }
        return withDetail(tr("range.paste"),
            tr(target.kind() == EditTarget.Kind.GROUP ? "range.paste.tooltip.group" : "range.paste.tooltip",
                clipboard));
    }

    private static Component withDetail(Component head, Component detail) {
        // copy() yields new mutable components, so appending and recolouring never alter the
        // components passed in.
        return head.copy().append("\n").append(detail.copy().withColor(GuiPaint.TOOLTIP_MUTED));
    }

    static Component tooltip(RangeView view, EditTarget target, RangeRowButtons.Action action, boolean armed) {
        // Null both for non-group rows and when the view has no group with this id; either way the
        // generic captions are used.
        RangeView.GroupView group = target.kind() == EditTarget.Kind.GROUP
            ? view.group(target.id()) : null;
        // Group unlink is handled first, so the UNLINK case below applies only to non-group rows
        // or to a group id the view no longer holds.
        if (action == RangeRowButtons.Action.UNLINK && group != null) {
            return withDetail(armed
                    ? unlinkGroupArmedHead(group)
                    : tr("range.unlink_group"),
                armed
                    ? tr("range.unlink_group.armed.tooltip")
                    : unlinkGroupDetail(group));
        }
        Component head = switch (action) {
            case UPDATE -> tr("range.update");
            case REVERT -> tr("range.revert");
            case REVERT_GROUP -> tr(armed ? "range.revert_group.armed" : "range.revert_group",
                RangeRowButtons.exceptions(view, target));
            case UNLINK -> tr(armed ? "range.unlink.armed" : "range.unlink");
            // Uses the panel's key namespace rather than the router prefix.
            case CLEAR_NETWORKS -> PanelModel.panelTr("idle.clear");
            case RENAME -> tr("range.rename");
            case COPY -> tr("range.copy");
            case PASTE -> tr("range.paste");
        };
        Component detail = switch (action) {
            case UPDATE -> updateDetail(view, target);
            case REVERT -> tr("range.revert.tooltip");
            case REVERT_GROUP -> tr(armed ? "range.revert_group.armed.tooltip" : "range.revert_group.tooltip",
                RangeRowButtons.exceptions(view, target));
            case UNLINK -> tr(armed ? "range.unlink.armed.tooltip" : "range.unlink.tooltip");
            case CLEAR_NETWORKS -> PanelModel.panelTr("idle.clear.tooltip");
            case RENAME -> tr("range.rename.tooltip");
            // Copy and Paste get no detail here; their real tooltips come from copy(...).
            case COPY, PASTE -> Component.empty();
        };
        return withDetail(head, detail);
    }

    /**
     * The group-unlink confirm head: the remote count (singular or plural) and the group name,
     * or, without remotes, a clear or delete question depending on whether the group is attached.
     */
    private static Component unlinkGroupArmedHead(RangeView.GroupView group) {
        Component name = MachineTexts.groupName(group);
        int remotes = group.remotes();
        if (remotes > 0) {
            // Exactly one remote picks the singular key; any higher count uses the plural key.
            return tr(remotes == 1
                    ? "range.unlink_group.armed.head.one"
                    : "range.unlink_group.armed.head", remotes, name);
        }
        return tr(group.attached()
                ? "range.unlink_group.armed.head.clear"
                : "range.unlink_group.armed.head.delete", name);
    }

    /**
     * The group-unlink detail line, keyed by the remote count (none, one, many) and whether
     * the group is attached.
     */
    private static Component unlinkGroupDetail(RangeView.GroupView group) {
        int remotes = group.remotes();
        if (remotes == 0) {
            return tr(group.attached()
                ? "range.unlink_group.tooltip.clear"
                : "range.unlink_group.tooltip.empty");
        }
        String key = "range.unlink_group.tooltip" + (group.attached() ? ".attached" : "");
        // Attached with one remote gives "range.unlink_group.tooltip.attached.one"; three
        // unattached remotes give "range.unlink_group.tooltip" with 3.
        return tr(remotes == 1 ? key + ".one" : key, remotes);
    }

    /** Names the replacement block for a machine, or the replaced count for a group. */
    static Component updateDetail(RangeView view, EditTarget target) {
        if (target.kind() == EditTarget.Kind.GROUP) {
            return tr("range.update.tooltip.group", RangeRowButtons.replaced(view, target.id()));
        }
        RangeView.MachineView machine = view.machine(target.id());
        // "?" is shown when the machine is missing from the view or has no replacement block.
        Component block = machine != null && machine.replacedBy() != null
            ? RouterBlock.machineName(BuiltInRegistries.BLOCK.get(machine.replacedBy()))
            : Component.literal("?");
        return tr("range.update.tooltip.machine", block);
    }
}
