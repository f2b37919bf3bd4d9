/*
 * Registers every payload group on one registrar tied to the protocol version, then handles the
 * router edit requests that any RouterEditHost menu can send. Each server handler first resolves
 * the sender's open host through host, which checks the container id, edit rights and an edited
 * router; most then also need an action target. A change is applied to the RouterBlockEntity and
 * ends with editApplied. Handlers return whether anything changed (a face count, or -1 when
 * refused, for clearing idle networks). Some handlers send a PanelNoticePayload back, one of them
 * with an undo. Linked machines are addressed by index plus position, reconciled through
 * machineIndex.
 */
package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.client.linker.LinkerOpenClient;
import io.github.sylelor.wirelessautomate.client.tuner.TunerProposal;
import io.github.sylelor.wirelessautomate.item.ConfiguratorItem;
import io.github.sylelor.wirelessautomate.item.LinkerItem;
import io.github.sylelor.wirelessautomate.item.tuner.ConfiguratorTuner;
import io.github.sylelor.wirelessautomate.linker.LinkerOpen;
import io.github.sylelor.wirelessautomate.menu.ChestUpgradeSlots;
import io.github.sylelor.wirelessautomate.menu.CompactingPanel;
import io.github.sylelor.wirelessautomate.menu.RecipeEditorMenu;
import io.github.sylelor.wirelessautomate.menu.RouterMenu;
import io.github.sylelor.wirelessautomate.menu.StorageListMenu;

import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.menu.EditTargetRef;
import io.github.sylelor.wirelessautomate.menu.IdleNetworkUndo;
import io.github.sylelor.wirelessautomate.menu.RouterEditHost;
import io.github.sylelor.wirelessautomate.network.LoadedTypes;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.network.WaNetwork;
import io.github.sylelor.wirelessautomate.range.EditTarget;
import io.github.sylelor.wirelessautomate.range.IdleNetworkFace;
import io.github.sylelor.wirelessautomate.range.MachineGroup;
import io.github.sylelor.wirelessautomate.range.RemoteMachine;
import io.github.sylelor.wirelessautomate.range.RemoteMachines;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.jetbrains.annotations.Nullable;

/**
 * The one place every payload of the mod is registered, with the handler of each side. The
 * groups of their own areas (dock, range, tablet, resonator, signal screen) register themselves
 * through their {@code register(PayloadRegistrar)}.
 */
public final class ModPayloads {

    /** Protocol version; a client and a server of different versions refuse each other. */
    public static final String VERSION = "1";

    private ModPayloads() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Every group registers on this one registrar, so all payloads share the single VERSION
        // string.
        PayloadRegistrar registrar = event.registrar(VERSION);
        DockPayloads.register(registrar);
        RangePayloads.register(registrar);
        TabletPayloads.register(registrar);
        ResonatorPayloads.register(registrar);
        TvPayloads.register(registrar);
        FilterPayloads.register(registrar);
        registerRouterEdits(registrar);
        registerStorage(registrar);
        registerLinker(registrar);
        // The recipe edit reaches RecipeEditorMenu.handle with a player that may be null; the
        // snapshot reply is handled on the client by onSnapshot.
        registrar.playToServer(RecipeEditPayload.TYPE, RecipeEditPayload.STREAM_CODEC,
                (payload, ctx) -> RecipeEditorMenu.handle(serverPlayer(ctx), payload));
        registrar.playToClient(RecipeEditorSnapshotPayload.TYPE, RecipeEditorSnapshotPayload.STREAM_CODEC,
                RecipeEditorMenu::onSnapshot);
    }

    /** Router screen edits (attached, group and machine targets) and the notices they answer with. */
    private static void registerRouterEdits(PayloadRegistrar registrar) {
        registrar.playToServer(SelectTargetPayload.TYPE, SelectTargetPayload.STREAM_CODEC,
                (payload, ctx) -> handleSelectTarget(serverPlayer(ctx), payload));
        registrar.playToServer(SetFacePayload.TYPE, SetFacePayload.STREAM_CODEC,
                (payload, ctx) -> handleSetFace(serverPlayer(ctx), payload));
        registrar.playToServer(SetNetworkPayload.TYPE, SetNetworkPayload.STREAM_CODEC,
                (payload, ctx) -> handleSetNetwork(serverPlayer(ctx), payload));
        registrar.playToServer(FaceActionPayload.TYPE, FaceActionPayload.STREAM_CODEC,
                (payload, ctx) -> handleFaceAction(serverPlayer(ctx), payload));
        registrar.playToServer(RenameRouterPayload.TYPE, RenameRouterPayload.STREAM_CODEC,
                (payload, ctx) -> handleRename(serverPlayer(ctx), payload));
        registrar.playToServer(RenameTargetPayload.TYPE, RenameTargetPayload.STREAM_CODEC,
                (payload, ctx) -> handleRenameTarget(serverPlayer(ctx), payload));
        registrar.playToServer(RevertMachinePayload.TYPE, RevertMachinePayload.STREAM_CODEC,
                (payload, ctx) -> handleRevertMachine(serverPlayer(ctx), payload));
        registrar.playToServer(RevertGroupPayload.TYPE, RevertGroupPayload.STREAM_CODEC,
                (payload, ctx) -> handleRevertGroup(serverPlayer(ctx), payload));
        registrar.playToServer(UnlinkMachinePayload.TYPE, UnlinkMachinePayload.STREAM_CODEC,
                (payload, ctx) -> handleUnlinkMachine(serverPlayer(ctx), payload));
        registrar.playToServer(UpdateMachinePayload.TYPE, UpdateMachinePayload.STREAM_CODEC,
                (payload, ctx) -> handleUpdateMachine(serverPlayer(ctx), payload));
        registrar.playToServer(ClearIdleNetworksPayload.TYPE, ClearIdleNetworksPayload.STREAM_CODEC,
                (payload, ctx) -> handleClearIdleNetworks(serverPlayer(ctx), payload));
        // Notices are only shown on the client; any undo they offer is sent back later as its own
        // server payload.
        registrar.playToClient(PanelNoticePayload.TYPE, PanelNoticePayload.STREAM_CODEC,
                (payload, ctx) -> PanelNotices.show(payload));
        registrar.playToClient(RouterSnapshotPayload.TYPE, RouterSnapshotPayload.STREAM_CODEC,
                RouterMenu::onSnapshot);
    }

    /** Storage screens (list clicks, contents) and chest upgrades: the crafting grid filled from JEI and the compacting rules. */
    private static void registerStorage(PayloadRegistrar registrar) {
        registrar.playToServer(ChestCraftFillPayload.TYPE, ChestCraftFillPayload.STREAM_CODEC,
                (payload, ctx) -> ChestUpgradeSlots.handleFill(serverPlayer(ctx), payload));
        registrar.playToServer(CompactingRulePayload.TYPE, CompactingRulePayload.STREAM_CODEC,
                (payload, ctx) -> CompactingPanel.handle(serverPlayer(ctx), payload));
        registrar.playToClient(CompactingStatePayload.TYPE, CompactingStatePayload.STREAM_CODEC,
                CompactingPanel::onState);
        registrar.playToServer(StorageActionPayload.TYPE, StorageActionPayload.STREAM_CODEC,
                (payload, ctx) -> StorageListMenu.handle(serverPlayer(ctx), payload));
        registrar.playToClient(StorageViewPayload.TYPE, StorageViewPayload.STREAM_CODEC, StorageListMenu::onView);
    }

    /** The linker's OPEN mode list, the configurator's tuner proposal and their wheel cycling. */
    private static void registerLinker(PayloadRegistrar registrar) {
        registrar.playToClient(LinkerOpenListPayload.TYPE, LinkerOpenListPayload.STREAM_CODEC,
                (payload, ctx) -> LinkerOpenClient.show(payload));
        // Unlike the other handlers here, this one checks for a null player itself before calling
        // LinkerOpen.pick.
        registrar.playToServer(LinkerOpenPickPayload.TYPE, LinkerOpenPickPayload.STREAM_CODEC, (payload, ctx) -> {
            ServerPlayer player = serverPlayer(ctx);
            if (player != null) LinkerOpen.pick(player, payload.machine(), payload.router());
        });
        registrar.playToClient(ConfiguratorProposalPayload.TYPE, ConfiguratorProposalPayload.STREAM_CODEC,
                (payload, ctx) -> TunerProposal.receive(payload));
        // discard receives the player, possibly null, and the machine named by the payload.
        registrar.playToServer(ConfiguratorCancelPayload.TYPE, ConfiguratorCancelPayload.STREAM_CODEC,
                (payload, ctx) -> ConfiguratorTuner.discard(serverPlayer(ctx), payload.machine()));
        // Shift + wheel: the Linker's mode (its older "type" payload steps the same mode) and the
        // Configurator's type.
        registrar.playToServer(CycleLinkerModePayload.TYPE, CycleLinkerModePayload.STREAM_CODEC,
                (payload, ctx) -> LinkerItem.cycleMode(serverPlayer(ctx), payload.direction()));
        // Sent to the same cycleMode as CycleLinkerModePayload, so either payload steps the
        // Linker's mode.
        registrar.playToServer(CycleLinkerTypePayload.TYPE, CycleLinkerTypePayload.STREAM_CODEC,
                (payload, ctx) -> LinkerItem.cycleMode(serverPlayer(ctx), payload.direction()));
        registrar.playToServer(CycleConfiguratorTypePayload.TYPE, CycleConfiguratorTypePayload.STREAM_CODEC,
                (payload, ctx) -> ConfiguratorItem.cycleType(serverPlayer(ctx), payload.direction()));
    }

    // ---- router edits (any RouterEditHost: router menu, remote menu, tablet) ----

    private static final String NOTICE = "gui.wirelessautomate.panel.notice.";

    /**
     * The player's open edit host for {@code containerId}, when it may edit and has a router;
     * otherwise null.
     */
    @Nullable
    public static RouterEditHost host(@Nullable ServerPlayer player, int containerId) {
        // All conditions must pass. The open menu must be a RouterEditHost with this exact
        // container id, so a payload meant for a screen the player has since closed or replaced is
        // dropped. The host must also have an edited router and let this player edit.
        if (player == null || !(player.containerMenu instanceof RouterEditHost host)
                || host.containerId() != containerId || host.editedRouter() == null || !host.canEdit(player)) {
            return null;
        }
        return host;
    }

    public static void sendNotice(ServerPlayer player, PanelNoticePayload notice) {
        // Only a player with a connection is sent the notice; one without a connection is skipped
        // without error.
        if (player.connection != null) PacketDistributor.sendToPlayer(player, notice);
    }

    /** "N networks cleared", with an undo that puts them back. */
    public static PanelNoticePayload idleClearedNotice(int containerId, int count) {
        // Exactly one uses the singular key; for example, a count of 3 uses idle_cleared with 3 as
        // its argument. The item type and the UP face are fixed fields here; the undo is
        // identified by RESTORE_IDLE_NETWORKS and the container id.
        return new PanelNoticePayload(Component.translatable(NOTICE + (count == 1 ? "idle_cleared.one" : "idle_cleared"),
                count), PanelNoticePayload.Undo.RESTORE_IDLE_NETWORKS, containerId, ResourceType.ITEM, Direction.UP);
    }

    public static boolean handleSelectTarget(@Nullable ServerPlayer player, SelectTargetPayload payload) {
        RouterEditHost host = host(player, payload.containerId());
        if (host == null) return false;
        // The optional machine position and block are passed as null when the payload leaves them
        // out.
        boolean selected = host.selectTarget(new EditTarget(payload.kind(), payload.id()),
                payload.machinePos().orElse(null), payload.block().orElse(null));
        // editApplied runs only when the selection was accepted.
        if (selected) host.editApplied();
        return selected;
    }

    /** Mode, priority and redstone of one face; never attaches a network. */
    public static boolean handleSetFace(@Nullable ServerPlayer player, SetFacePayload payload) {
        RouterEditHost host = host(player, payload.containerId());
        // actionTarget is read only when a host exists, and a null target refuses the edit.
        EditTarget target = host == null ? null : host.actionTarget();
        if (target == null) return false;
        // Only the router's own menu moves its selection to the edited resource and face; other
        // hosts skip this step.
        if (host instanceof RouterMenu menu) menu.select(payload.resource(), payload.face());
        // configureFace takes no network argument, which is why this path never attaches one.
        host.editedRouter().configureFace(target, payload.resource(), payload.face(), payload.mode(),
                payload.priority(), payload.redstone());
        host.editApplied();
        return true;
    }

    /** Puts a face on a network the player may use, or on none. */
    public static boolean handleSetNetwork(@Nullable ServerPlayer player, SetNetworkPayload payload) {
        RouterEditHost host = host(player, payload.containerId());
        EditTarget target = host == null ? null : host.actionTarget();
        if (target == null) return false;
        UUID network = payload.network().orElse(null);
        // player is not null here, because host returns null for a null player.
        NetworkSavedData data = NetworkSavedData.get(player.server);
        if (network != null) {
            // A network id that no longer exists, or one the player may not use, refuses the edit;
            // an absent id means detach.
            WaNetwork found = data.network(network);
            if (found == null || !found.canUse(player)) return false;
        }
        RouterBlockEntity router = host.editedRouter();
        UUID current = router.faceNetwork(target, payload.resource(), payload.face());
        // Keeping the same network skips the leave check. For example, moving a face from A to B
        // needs edit rights on A and use rights on B, while moving it from a deleted network to B
        // needs only use rights on B.
        if (current != null && !current.equals(network)) {
            // a face leaves a network only by someone who may edit it (a removed one is free)
            WaNetwork held = data.network(current);
            if (held != null && !held.canEdit(player)) return false;
        }
        router.setFaceNetwork(target, payload.resource(), payload.face(), network);
        host.editApplied();
        return true;
    }

    /** Clears a type's faces (or every loaded type's), or pastes one face onto another. */
    public static boolean handleFaceAction(@Nullable ServerPlayer player, FaceActionPayload payload) {
        RouterEditHost host = host(player, payload.containerId());
        EditTarget target = host == null ? null : host.actionTarget();
        if (target == null) return false;
        RouterBlockEntity router = host.editedRouter();
        // CLEAR succeeds when at least one face was cleared, across every loaded type if allTypes
        // is set or else only the payload's type. Any other action pastes one face onto another
        // and is refused when from equals to.
        boolean changed = payload.action() == FaceActionPayload.Action.CLEAR
                ? router.clearFaces(target, payload.allTypes() ? LoadedTypes.LIST : List.of(payload.resource())) > 0
                : payload.from() != payload.to() && router.pasteFace(target, payload.resource(), payload.from(), payload.to());
        if (changed) host.editApplied();
        return changed;
    }

    /** Renames the router; false when refused (too long) or unchanged. */
    public static boolean handleRename(@Nullable ServerPlayer player, RenameRouterPayload payload) {
        RouterEditHost host = host(player, payload.containerId());
        if (host == null) return false;
        // The length limit is checked on the cleaned name, not on the raw text the client sent.
        String name = RenameRouterPayload.clean(payload.name());
        RouterBlockEntity router = host.editedRouter();
        // An unchanged name returns false before touching the router, so no editApplied runs.
        if (name.length() > RenameRouterPayload.MAX_LENGTH || name.equals(router.name())) return false;
        router.setName(name);
        host.editApplied();
        return true;
    }

    /** Labels the attached machine, a group or a linked machine; false when refused or unchanged. */
    public static boolean handleRenameTarget(@Nullable ServerPlayer player, RenameTargetPayload payload) {
        RouterEditHost host = host(player, payload.containerId());
        if (host == null) return false;
        String name = RenameRouterPayload.clean(payload.name());
        if (name.length() > RenameRouterPayload.MAX_LENGTH) return false;
        RouterBlockEntity router = host.editedRouter();
        EditTarget target = new EditTarget(payload.kind(), payload.id());
        // A machine rename that carries a position re-derives the index. If index 4 now holds a
        // different position, the lookup by position finds where that machine moved; if the
        // machine is gone, the rename is refused.
        if (payload.kind() == EditTarget.Kind.MACHINE && payload.machinePos().isPresent()) {
            int index = machineIndex(router, payload.id(), payload.machinePos().get());
            if (index < 0) return false;
            target = EditTarget.machine(index);
        }
        // The target must still resolve on this router, or the rename is refused.
        if (EditTargetRef.resolve(router, target, payload.machinePos().orElse(null),
                payload.block().orElse(null)) == null) return false;
        boolean changed = router.renameTarget(target, name);
        if (changed) host.editApplied();
        return changed;
    }

    /** Drops one machine's exception (the attached machine's when the payload says so). */
    public static boolean handleRevertMachine(@Nullable ServerPlayer player, RevertMachinePayload payload) {
        RouterEditHost host = host(player, payload.containerId());
        if (host == null) return false;
        RouterBlockEntity router = host.editedRouter();
        boolean changed;
        // The attached machine must still be at the payload's position, or the revert is refused.
        if (payload.attached()) {
            changed = router.machinePos().equals(payload.pos()) && router.revertAttachedToProfile();
        } else {
            int index = machineIndex(router, payload.index(), payload.pos());
            changed = index >= 0 && router.revertToProfile(index);
        }
        if (changed) host.editApplied();
        return changed;
    }

    /** Drops every exception of a group. */
    public static boolean handleRevertGroup(@Nullable ServerPlayer player, RevertGroupPayload payload) {
        RouterEditHost host = host(player, payload.containerId());
        if (host == null) return false;
        RouterBlockEntity router = host.editedRouter();
        MachineGroup group = router.remoteMachines().group(payload.group());
        // The group's block must equal the payload's, so a group whose block differs from what the
        // client saw is refused.
        boolean changed = group != null && group.block().equals(payload.block())
                && router.revertGroupToProfile(group.id()) > 0;
        if (changed) host.editApplied();
        return changed;
    }

    /** Unlinks one machine; its cards go back to the player. */
    public static boolean handleUnlinkMachine(@Nullable ServerPlayer player, UnlinkMachinePayload payload) {
        RouterEditHost host = host(player, payload.containerId());
        if (host == null) return false;
        RouterBlockEntity router = host.editedRouter();
        int index = machineIndex(router, payload.index(), payload.pos());
        if (index < 0) return false;
        int cards = router.unlinkMachine(index, player);
        // A negative card count means the router refused the unlink.
        if (cards < 0) return false;
        // Called after the machine list has changed and before editApplied; its returned target is
        // not used here.
        host.validTarget();
        host.editApplied();
        // The notice always counts one unlinked machine and adds the card part only when cards
        // came back; for example, 2 cards appends the plural cards_returned key with 2.
        MutableComponent message = Component.translatable(NOTICE + "range.unlinked.one", 1);
        if (cards > 0) {
            message.append(" · ").append(Component.translatable(
                    NOTICE + (cards == 1 ? "range.cards_returned.one" : "range.cards_returned"), cards));
        }
        sendNotice(player, PanelNoticePayload.plain(message));
        return true;
    }

    /** Moves replaced machines (one, or a group's) to the group of the block now standing there. */
    public static boolean handleUpdateMachine(@Nullable ServerPlayer player, UpdateMachinePayload payload) {
        RouterEditHost host = host(player, payload.containerId());
        if (host == null) return false;
        RouterBlockEntity router = host.editedRouter();
        var remotes = router.remoteMachines();
        List<Integer> replaced = new ArrayList<>();
        // The edited target is captured before any regrouping, so it can be checked for a vanished
        // group afterwards.
        EditTarget before = host.validTarget();
        if (payload.kind() == EditTarget.Kind.MACHINE) {
            // A machine request without a position is refused, because the index cannot be checked
            // against one.
            int index = payload.pos().isEmpty() ? -1 : machineIndex(router, payload.id(), payload.pos().get());
            if (index < 0) return false;
            RemoteMachine machine = remotes.machine(index);
            // rereadRemote runs before replaced() is read, so the check sees the block standing
            // there now.
            router.rereadRemote(machine);
            if (machine.replaced()) replaced.add(index);
        } else if (payload.kind() == EditTarget.Kind.GROUP) {
            MachineGroup group = remotes.group(payload.id());
            // The payload must name a block equal to the group's current block, or the update is
            // refused.
            if (group == null || payload.block().isEmpty() || !group.block().equals(payload.block().get())) return false;
            List<RemoteMachine> machines = remotes.machines();
            for (int i = 0; i < machines.size(); i++) {
                RemoteMachine machine = machines.get(i);
                // i indexes the full machine list, so replaced holds positions in
                // remotes.machines() for updateReplaced.
                if (machine.group() != group.id()) continue;
                router.rereadRemote(machine);
                if (machine.replaced()) replaced.add(i);
            }
        }
        // When no machine was replaced there is nothing to move, and updateReplaced is never
        // called.
        if (replaced.isEmpty()) return false;
        RemoteMachines.Regroup result = router.updateReplaced(replaced, player);
        if (result.isEmpty()) return false;
        // If the group being edited no longer exists after the regroup, the host switches to the
        // destination group taken from the first value in destinations.
        if (before.kind() == EditTarget.Kind.GROUP && remotes.group(before.id()) == null) {
            // the edited group went away: follow its machines to their new group
            MachineGroup destination = remotes.group(result.destinations().values().iterator().next());
            if (destination != null) host.selectTarget(EditTarget.group(destination.id()), null, destination.block());
        }
        host.validTarget();
        host.editApplied();
        sendNotice(player, RangePayloads.updatedNotice(result));
        return true;
    }

    /**
     * Takes networks off the faces without a port mode (remembering them for one undo), or with
     * {@code undo} puts the remembered ones back. Returns how many faces changed, -1 when refused
     * (no editable host, or nothing to undo in this panel).
     */
    public static int handleClearIdleNetworks(@Nullable ServerPlayer player, ClearIdleNetworksPayload payload) {
        RouterEditHost host = host(player, payload.containerId());
        EditTarget target = host == null ? null : host.actionTarget();
        if (target == null) return -1;
        RouterBlockEntity router = host.editedRouter();
        if (payload.undo()) {
            // take gives null when this host has no remembered clear for the player, which refuses
            // the undo.
            List<IdleNetworkFace> faces = IdleNetworkUndo.take(player, host);
            if (faces == null) return -1;
            // networks removed since the clear are not put back
            NetworkSavedData data = NetworkSavedData.get(player.server);
            List<IdleNetworkFace> alive = new ArrayList<>();
            // Faces whose network was removed since the clear are skipped; for example, three
            // remembered faces with one deleted network restore at most two.
            for (IdleNetworkFace face : faces) if (data.network(face.network()) != null) alive.add(face);
            // When every remembered network is gone, the router is not called and the undo reports
            // 0.
            int restored = alive.isEmpty() ? 0 : router.restoreIdleNetworks(target, alive);
            if (restored > 0) host.editApplied();
            return restored;
        }
        List<IdleNetworkFace> cleared = router.clearIdleNetworks(target);
        if (cleared.isEmpty()) {
            // A clear that changed nothing drops any undo remembered for this player and sends no
            // notice.
            IdleNetworkUndo.forget(player.getUUID());
            return 0;
        }
        // The cleared faces are remembered for this host before the notice goes out, so the
        // notice's undo has something to restore.
        IdleNetworkUndo.remember(player, host, cleared);
        host.editApplied();
        sendNotice(player, idleClearedNotice(host.containerId(), cleared.size()));
        return cleared.size();
    }

    /** The index of the linked machine at {@code pos}: {@code index} when still right, else looked up. */
    private static int machineIndex(RouterBlockEntity router, int index, BlockPos pos) {
        RemoteMachine machine = router.remoteMachines().machine(index);
        // Keeps the given index when that machine still sits at pos; otherwise it looks pos up,
        // and callers treat a negative result as refusal.
        return machine != null && machine.pos().equals(pos) ? index : router.remoteMachines().index(pos);
    }

    /** The sending player, or null when the context's player is not a server player. */
    @Nullable
    static ServerPlayer serverPlayer(IPayloadContext ctx) {
        // Every server handler in this class receives this possibly null player; host treats null
        // as refusal.
        return ctx.player() instanceof ServerPlayer player ? player : null;
    }
}
