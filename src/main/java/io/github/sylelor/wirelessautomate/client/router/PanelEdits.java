package io.github.sylelor.wirelessautomate.client.router;

import io.github.sylelor.wirelessautomate.menu.RangeView;
import io.github.sylelor.wirelessautomate.menu.RouterSnapshot;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.RedstoneMode;
import io.github.sylelor.wirelessautomate.packet.FaceActionPayload;
import io.github.sylelor.wirelessautomate.packet.MachinePastePayload;
import io.github.sylelor.wirelessautomate.packet.OpenFilterPayload;
import io.github.sylelor.wirelessautomate.packet.PanelNoticePayload;
import io.github.sylelor.wirelessautomate.packet.PanelNotices;
import io.github.sylelor.wirelessautomate.packet.RevertMachinePayload;
import io.github.sylelor.wirelessautomate.packet.SetFacePayload;
import io.github.sylelor.wirelessautomate.packet.SetNetworkPayload;
import io.github.sylelor.wirelessautomate.packet.UnlinkMachinePayload;
import io.github.sylelor.wirelessautomate.packet.UpdateMachinePayload;
import io.github.sylelor.wirelessautomate.range.EditTarget;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The user-initiated edits a {@link NodePanel} sends to the server: the per-face properties,
 * the network and target choices made in the popup lists, and the undo of notices.
 * Face changes are sent as packets rather than applied locally.
 */
final class PanelEdits {
    private final PanelModel model;
    private final NodePanel.Actions actions;
    private final PanelLists lists;
    private final TargetLine targetLine;

    /**
     * A redstone pick equal to the current mode sends nothing.
     */
    final PanelLists.Choice choice = new PanelLists.Choice() {
        @Override public void network(Optional<UUID> graph) { PanelEdits.this.chooseNetwork(graph); }
        @Override public void redstone(RedstoneMode mode) {
            RouterSnapshot.FaceView v = PanelEdits.this.model.view();
            if (mode != v.redstone()) PanelEdits.this.sendFace(v.mode(), v.priority(), mode);
        }
        @Override public void target(EditTarget target) { PanelEdits.this.chooseTarget(target); }
    };

    PanelEdits(PanelModel model, NodePanel.Actions actions, PanelLists lists, TargetLine targetLine) {
        this.model = model;
        this.actions = actions;
        this.lists = lists;
        this.targetLine = targetLine;
    }

    /** Sends a face edit for the selected face, if it is editable. */
    void sendFace(PortMode mode, int priority, RedstoneMode redstone) {
        // Every face packet goes through this check against the selected face's view. A face that
        // is not editable is dropped silently, so callers such as changePriority need no check of
        // their own.
        if (!model.editable(model.view())) return;
        actions.send(new SetFacePayload(actions.containerId(), model.type(), model.face(), mode, priority, redstone));
    }

    /**
     * Steps the selected face's mode. A left click goes forward, a right click backwards;
     * with Shift the mode is set to NONE.
     */
    void cycleMode(int button) {
        RouterSnapshot.FaceView v = model.view();
        if (!model.editable(v)) return;

        // Shift overrides the button. Shift on a face already set to NONE sends nothing, because
        // of the equality check below.
        PortMode next = Screen.hasShiftDown() ? PortMode.NONE
                : button == 1 ? ModeCycle.previous(v.mode()) : ModeCycle.next(v.mode());
        if (next != v.mode()) sendFace(next, v.priority(), v.redstone());
    }

    /// The clear button arms on the first click and clears on the second; Shift is passed
    /// along with the request.
    private void clearFaces() {
        // readOnly is tested first so a read-only panel never arms the button. click returns true
        // only on the confirming second click.
        if (model.readOnly() == null && model.clearArm().click(System.currentTimeMillis()))
            actions.send(FaceActionPayload.clear(actions.containerId(), model.type(), Screen.hasShiftDown()));
    }

    /// Remembers the selected face for a later paste.
    private void copyFace() {
        // Only the resource type and the face are kept. The settings are read by the server when
        // the paste is sent.
        if (model.canCopy()) model.setCopied(new PanelModel.Copied(model.type(), model.face()));
    }

    private void pasteFace() {
        PanelModel.Copied from = model.copied();
        // The paste names both the copied face and the currently selected face, and the server
        // does the copy.
        if (from != null && model.canPaste())
            actions.send(FaceActionPayload.paste(actions.containerId(), model.type(), from.face(), model.face()));
    }

    /**
     * Steps the redstone mode of the selected face, wrapping around the mode list.
     */
    private void stepRedstone(int delta) {
        RouterSnapshot.FaceView v = model.view();
        if (!model.editable(v)) return;
        RedstoneMode[] all = RedstoneMode.values();
        // floorMod wraps both ways. With n modes, stepping back from ordinal 0 gives (0 - 1) mod n
        // = n - 1, the last mode.
        RedstoneMode next = all[Math.floorMod(v.redstone().ordinal() + delta, all.length)];
        sendFace(v.mode(), v.priority(), next);
    }

    /**
     * Adjusts the selected face's priority, one step at a time or ten with shift,
     * kept within -999..999.
     */
    void changePriority(int delta) {
        RouterSnapshot.FaceView v = model.view();
        int step = Screen.hasShiftDown() ? 10 : 1;
        // The result is clamped to -999..999. For example, 995 plus 10 with Shift gives 999, and
        // at 999 a further step equals the current value, so no packet is sent.
        int next = Math.max(-999, Math.min(999, v.priority() + delta * step));
        if (next != v.priority()) sendFace(v.mode(), next, v.redstone());
    }

    /**
     * Assigns the face to a network, or clears it with an empty choice.
     */
    private void chooseNetwork(Optional<UUID> graph) {
        lists.close();
        // Choosing the network the face already has sends nothing. An empty choice is always sent,
        // even when the face has no network.
        if (graph.isPresent() && graph.equals(model.snapshot().network(model.type(), model.face()))) return;
        actions.send(new SetNetworkPayload(actions.containerId(), model.type(), model.face(), graph));
    }

    /**
     * Selects a target through [TargetLine.select] and sends the resulting payload, if any.
     */
    private void chooseTarget(EditTarget target) {
        lists.close();
        // The list is closed even when the same target is picked again and nothing is sent.
        if (target.equals(model.snapshot().target())) return;
        CustomPacketPayload payload = targetLine.select(actions.containerId(), target);
        // select may yield no payload, in which case nothing is sent.
        if (payload != null) actions.send(payload);
    }

    /// Clears the notice and carries out the undo it offers.
    void undo(PanelNoticePayload notice) {
        // The notice is cleared before the undo runs, so it disappears even for NONE.
        PanelNotices.clear();
        switch (notice.undo()) {
            // The face to clear comes from the notice's container, resource and face, not from the
            // current selection.
            case CLEAR_FACE_NETWORK -> actions.send(new SetNetworkPayload(
                    notice.containerId(), notice.resource(), notice.face(), Optional.empty()));
            case UNDO_PASTE -> actions.undoPaste();
            case RESTORE_IDLE_NETWORKS -> actions.clearIdleNetworks(true);
                    // Undone against the container the notice came from.
            case UNDO_MACHINE_PASTE ->
                    actions.send(MachinePastePayload.undo(notice.containerId()));
            case NONE -> { }
        }
    }

    /** Activates one button. The hit test already resolved the cell, so this switches on data, not on where the cursor sits. */
    void click(PanelLayout.Hot hot) {
        RouterSnapshot.FaceView v = model.view();
        RangeView.MachineView machineView = model.targetMachine();
        // Highlight and the undo button are not gated by this flag. Every other writing control
        // is.
        boolean writable = model.readOnly() == null;
        switch (hot.kind()) {
            case CLEAR -> clearFaces();
            case COPY -> copyFace();
            case PASTE -> pasteFace();
            case REDSTONE_PREV -> stepRedstone(-1);
            case REDSTONE_NEXT -> stepRedstone(1);
            case NETWORK -> { if (writable) lists.open(PanelLists.Popup.NETWORK, 0); }
            case EDIT -> { if (writable && model.hasFilter()) actions.send(new OpenFilterPayload(actions.containerId(), model.type(), model.face())); }
            case PRIO_MINUS -> changePriority(-1);
            case PRIO_PLUS -> changePriority(1);
            case REDSTONE -> { if (model.editable(v)) lists.open(PanelLists.Popup.REDSTONE, 0); }
            case TARGET -> { if (writable) lists.open(PanelLists.Popup.TARGET, lists.targetScroll()); }
            case RENAME -> { if (writable) targetLine.startRename(); }
            case IDLE_NETWORKS -> { if (writable) actions.clearIdleNetworks(false); }
            case HIGHLIGHT -> targetLine.toggleHighlight();
            case REVERT -> {
                // A block attached in a group is reverted by its position.
                BlockPos attached = model.attachedInGroup() ? model.targetPos() : null;
                if (writable && attached != null) actions.send(RevertMachinePayload.attached(actions.containerId(), attached));
                else if (writable && machineView != null)
                    actions.send(new RevertMachinePayload(actions.containerId(), model.snapshot().target().id(), machineView.pos()));
            }
            case UPDATE -> { if (writable && machineView != null) actions.send(UpdateMachinePayload.machine(actions.containerId(), model.snapshot().target().id(), machineView.pos())); }
            // The short-circuit keeps the unlink button from arming unless it is writable and a
            // machine is targeted.
            case UNLINK -> { if (writable && machineView != null && model.unlinkArm().click(System.currentTimeMillis()))
                actions.send(new UnlinkMachinePayload(actions.containerId(), model.snapshot().target().id(), machineView.pos())); }
            case UNDO -> { PanelNoticePayload notice = PanelNotices.current(); if (notice != null) undo(notice); }
            // TAB, FACE and CARDS never reach this point, because NodePanel handles or declines
            // them first.
            default -> { }
        }
    }
}
