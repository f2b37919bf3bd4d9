/*
 * Turns a range-list row, a footer key or a row button press into the client-to-server payload,
 * each built with the menu id first. Requests that depend on a row look up its group or machine in
 * the current RangeView and return null when that entry is gone, so callers must skip sending on
 * null. Group and machine payloads also carry the block or position read from the view, not from
 * the row.
 */
package io.github.sylelor.wirelessautomate.client.router;

import io.github.sylelor.wirelessautomate.menu.RangeView;
import io.github.sylelor.wirelessautomate.menu.RouterSnapshot;
import io.github.sylelor.wirelessautomate.packet.ClearIdleNetworksPayload;
import io.github.sylelor.wirelessautomate.packet.MachineCopyPayload;
import io.github.sylelor.wirelessautomate.packet.MachinePastePayload;
import io.github.sylelor.wirelessautomate.packet.RevertGroupPayload;
import io.github.sylelor.wirelessautomate.packet.RevertMachinePayload;
import io.github.sylelor.wirelessautomate.packet.SelectTargetPayload;
import io.github.sylelor.wirelessautomate.packet.UnlinkGroupPayload;
import io.github.sylelor.wirelessautomate.packet.UnlinkMachinePayload;
import io.github.sylelor.wirelessautomate.packet.UpdateMachinePayload;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.Nullable;

/**
 * The c2s requests for range rows, their buttons and the footer keys, built
 * in one place.
 */
final class RangeRequests {
    private RangeRequests() {}

    /** The select request for a row — null when it targets a row that is gone. */
    @Nullable
    static CustomPacketPayload select(int id, RangeView range, RangeList.Row row) {
        // Both lookups run before the switch whatever the row's kind; the switch then uses only
        // the one that matches.
        RangeView.GroupView group = range.group(row.group());
        RangeView.MachineView machine = range.machine(row.machine());
        return switch (row.kind()) {
            case ATTACHED -> SelectTargetPayload.attached(id);
            // A group id that no longer resolves in the view yields null instead of a request for
            // a stale group.
            case GROUP -> group == null ? null : SelectTargetPayload.group(id, group.id(), group.block());
            case MACHINE -> machine == null ? null : SelectTargetPayload.machine(id, row.machine(), machine.pos());
        };
    }

    /** A footer key's request. */
    static CustomPacketPayload key(int id, CopyFooter.Request request) {
        return switch (request) {
            case COPY -> new MachineCopyPayload(id, false);
            case PASTE -> MachinePastePayload.paste(id, false);
            case PASTE_GROUP -> MachinePastePayload.paste(id, true);
        };
    }

    /**
     * A row button's request — null when the action has none for that row.
     *
     * <p>{@code shift}, or {@link RangeRowButtons#e2eShift}, makes a paste
     * cover the whole group.
     */
    @Nullable
    static CustomPacketPayload action(
            int id, RouterSnapshot snapshot, RangeList.Row row, RangeRowButtons.Action action, boolean shift) {
        // Copy, paste and clearing idle networks never read the row, so they are answered before
        // any lookup and still work for a row that has vanished.
        if (action == RangeRowButtons.Action.COPY) {
            return new MachineCopyPayload(id, false);
        }
        if (action == RangeRowButtons.Action.PASTE) {
            // For example, with shift false but e2eShift set, true is passed and the paste covers
            // the whole group.
            return MachinePastePayload.paste(id, shift || RangeRowButtons.e2eShift);
        }
        if (action == RangeRowButtons.Action.CLEAR_NETWORKS) {
            return new ClearIdleNetworksPayload(id, false);
        }
        RangeView range = snapshot.range();
        // For a group row only update, revert-group and unlink build a request; any other action
        // falls to null.
        if (row.kind() == RangeList.Kind.GROUP) {
            RangeView.GroupView group = range.group(row.group());
            if (group == null) {
                return null;
            }
            return switch (action) {
                case UPDATE -> UpdateMachinePayload.group(id, group.id(), group.block());
                case REVERT_GROUP -> new RevertGroupPayload(id, group.id(), group.block());
                case UNLINK -> new UnlinkGroupPayload(id, group.id(), group.block());
                default -> null;
            };
        }
        // The attached machine only supports revert. Its position is the block one step opposite
        // the router's facing, taken from the snapshot rather than the range view.
        if (row.kind() == RangeList.Kind.ATTACHED) {
            return action == RangeRowButtons.Action.REVERT
                    ? RevertMachinePayload.attached(id, snapshot.pos().relative(snapshot.facing().getOpposite()))
                    : null;
        }
        // Rows that reach here are machine rows; the row's machine index is sent with the
        // position, and an index the view no longer holds yields null.
        RangeView.MachineView machine = range.machine(row.machine());
        if (machine == null) {
            return null;
        }
        return switch (action) {
            case UPDATE -> UpdateMachinePayload.machine(id, row.machine(), machine.pos());
            case UNLINK -> new UnlinkMachinePayload(id, row.machine(), machine.pos());
            case REVERT -> new RevertMachinePayload(id, row.machine(), machine.pos());
            default -> null;
        };
    }
}
