package io.github.sylelor.wirelessautomate.menu;

import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.network.FaceConfig;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.packet.PanelNoticePayload;
import io.github.sylelor.wirelessautomate.preset.PresetApplier;
import io.github.sylelor.wirelessautomate.preset.PresetPaste;
import io.github.sylelor.wirelessautomate.range.AttachedMember;
import io.github.sylelor.wirelessautomate.range.EditTarget;
import io.github.sylelor.wirelessautomate.range.MachineConfig;
import io.github.sylelor.wirelessautomate.range.MachineGroup;
import io.github.sylelor.wirelessautomate.range.MachineNames;
import io.github.sylelor.wirelessautomate.range.RemoteMachine;
import io.github.sylelor.wirelessautomate.range.RemoteMachines;
import io.github.sylelor.wirelessautomate.range.RemoteSide;

import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.jetbrains.annotations.Nullable;

/**
 * Copy and Paste of a <strong>whole profile</strong>: a machine, a group or the
 * router's attached machine is copied to the player's {@link MachineClipboard}
 * and pasted onto the current selection.
 */
public final class MachineCopyPaste {
    private MachineCopyPaste() {}

    /**
     * values() returns a new array on each call, so the arrays are cached once for the loops in
     * merge and readAttached.
     */
    private static final ResourceType[] TYPES = ResourceType.values();
    private static final RemoteSide[] SIDES = RemoteSide.values();
    private static final Direction[] DIRECTIONS = Direction.values();

    private static final String NOTICE = "gui.wirelessautomate.panel.notice.";

    /** Outcome of a paste: what changed, where, and whether an undo is offered. */
    public record Pasted(boolean changed, int exceptionsKept, int keptFaces,
                         Component source, Component where, boolean undo,
                         boolean noMachine) {
        /** Builds the notice shown in the panel. */
        public PanelNoticePayload notice(int containerId) {
            // With no machine to paste into, the other fields are ignored.
            if (noMachine) return PanelNoticePayload.plain(
                    Component.translatable(NOTICE + "range.paste_no_machine"));
            MutableComponent notice = Component.translatable(NOTICE + "range.pasted",
                    source, where);
            // A count of exactly 1 picks the ".one" key; any larger count uses the plural key.
            if (exceptionsKept > 0) notice.append(" · ").append(Component.translatable(
                    NOTICE + (exceptionsKept == 1
                            ? "exceptions_kept.one" : "exceptions_kept"),
                    exceptionsKept));
            if (keptFaces > 0) notice.append(" · ").append(Component.translatable(
                    NOTICE + (keptFaces == 1
                            ? "range.kept_networks.one" : "range.kept_networks"),
                    keptFaces));
            return new PanelNoticePayload(notice, undo
                    ? PanelNoticePayload.Undo.UNDO_MACHINE_PASTE
                    : PanelNoticePayload.Undo.NONE, containerId, ResourceType.ITEM,
                    Direction.UP);
        }
    }

    /** Stores the selection's configuration. Needs no permission: copying is reading. */
    public static boolean copy(ServerPlayer player, RouterEditHost host) {
        // Returns false and stores nothing when there is no selection or router, or the machine or
        // group is gone.
        EditTarget target = host.actionTarget();
        RouterBlockEntity router = host.editedRouter();
        if (target == null || router == null) return false;
        RemoteMachines remotes = router.remoteMachines();
        switch (target.kind()) {
            case MACHINE -> {
                RemoteMachine m = remotes.machine(target.id());
                if (m == null) return false;
                // What the machine actually runs with, exception included.
                MachineClipboard.put(player.getUUID(), remotes.effective(m).copy(),
                        remotes.groupOf(m).block(), MachineNames.machine(remotes, m.pos()));
            }
            case GROUP -> {
                MachineGroup g = remotes.group(target.id());
                if (g == null) return false;
                MachineClipboard.put(player.getUUID(), g.profile().copy(), g.block(),
                        profileName(g));
            }
            case ATTACHED -> {
                // Without an effective attached configuration, the router's own
                // faces are copied instead.
                MachineConfig effective = remotes.effectiveAttached();
                // The clipboard gets its own copy, so later edits on the router do not change what
                // is pasted.
                MachineClipboard.put(player.getUUID(),
                        effective == null ? readAttached(router) : effective.copy(),
                        attachedBlock(router), attachedName(router));
            }
        }
        host.editApplied();
        return true;
    }

    /** Forgets the copied profile and refreshes the panel. */
    public static void forget(ServerPlayer player, RouterEditHost host) {
        MachineClipboard.forget(player.getUUID());
        host.editApplied();
    }

    /**
     * Writes the copied profile into the selection, or into the selection's whole
     * group when {@code wholeGroup} is set.
     *
     * <p>{@code null} when there is nothing to paste into: no selection, no
     * machine behind it, or nothing copied.</p>
     */
    @Nullable
    public static Pasted paste(ServerPlayer player, RouterEditHost host,
                               boolean wholeGroup) {
        EditTarget target = host.actionTarget();
        RouterBlockEntity router = host.editedRouter();
        MachineClipboard.Entry copy = MachineClipboard.get(player.getUUID());
        if (target == null || router == null || copy == null) return null;

        RemoteMachines remotes = router.remoteMachines();
        // Built once: both are asked per face during the merge.
        Predicate<UUID> usable = PresetApplier.usable(player);
        Predicate<UUID> canLeave = PresetPaste.canLeave(player);

        if (target.attached()) {
            // The router cannot hold an attached member, so the paste is reported as having no
            // machine and nothing changes.
            if (!router.attachedCanHold())
                return new Pasted(false, 0, 0, copy.source(), attachedName(router),
                        false, true);
            if (remotes.attached() == null) {
                /* No attached member yet: compare against the router's own faces
                   and only create the member when the paste changes something. */
                MachineConfig now = readAttached(router);
                MachineConfig next = now.copy();
                int keptFaces = merge(next, copy.config(), usable, canLeave);
                // Nothing would change, so no attached member is created. The undo flag only
                // reports whether an earlier paste is still held in this panel.
                if (next.sameAs(now)) {
                    host.editApplied();
                    return new Pasted(false, 0, keptFaces, copy.source(),
                            attachedName(router),
                            MachinePasteUndo.heldIn(player.getUUID(), host), false);
                }
                router.ensureAttachedMember();
                // The new member starts from the router's current faces, so the merge below
                // changes only what the paste sets.
                if (!wholeGroup)
                    router.editAttachedConfig(p -> p.copyFrom(now));
            }
        }

        // The group profile is written when the whole group is asked for or a group is selected.
        MachineGroup pasteGroup = !(wholeGroup
                || target.kind() == EditTarget.Kind.GROUP) ? null : groupOf(remotes, target);
        RemoteMachine pasteMachine = target.kind() == EditTarget.Kind.MACHINE
                ? remotes.machine(target.id()) : null;
        // The selected group or machine has vanished, so there is nothing to paste into.
        if ((target.kind() == EditTarget.Kind.GROUP && pasteGroup == null)
                || (target.kind() == EditTarget.Kind.MACHINE && pasteMachine == null))
            return null;

        // A one-element array, because the lambda below cannot assign a local variable.
        int[] kept = new int[1];
        // The snapshot is taken before any write, so the undo can restore this state.
        PasteUndo.State undoBefore = PasteUndo.State.of(router, false, true);
        // Only a group paste reports the exceptions its members keep.
        int exceptions = 0;
        boolean changed;
        Component where;
        if (pasteGroup != null) {
            // The merge runs on a copy, so setGroupProfile can compare against the old profile and
            // report whether it changed.
            MachineConfig profile = pasteGroup.profile().copy();
            kept[0] = merge(profile, copy.config(), usable, canLeave);
            changed = router.setGroupProfile(pasteGroup.id(), profile);
            exceptions = exceptionsIn(remotes, pasteGroup.id());
            where = profileName(pasteGroup);
        } else if (pasteMachine != null) {
            // Starts from what the machine runs with now, so faces the merge leaves alone keep
            // their current behaviour.
            MachineConfig override = remotes.effective(pasteMachine).copy();
            kept[0] = merge(override, copy.config(), usable, canLeave);
            changed = router.setMachineException(target.id(), override);
            where = MachineNames.machine(remotes, pasteMachine.pos());
        } else {
            changed = router.editAttachedConfig(p ->
                    kept[0] = merge(p, copy.config(), usable, canLeave));
            where = attachedName(router);
        }
        PasteUndo undo = changed
                ? PasteUndo.between(undoBefore,
                        PasteUndo.State.of(router, false, true), false)
                : null;
        // An undo is only recorded when something changed. A paste that changed nothing keeps any
        // earlier undo.
        if (undo != null) MachinePasteUndo.remember(player, host, undo);
        host.editApplied();
        return new Pasted(changed, exceptions, kept[0], copy.source(), where,
                undo != null || MachinePasteUndo.heldIn(player.getUUID(), host), false);
    }

    /** Restores the state before the last paste made in this panel, if it is still held. */
    @Nullable
    public static PanelNoticePayload undo(ServerPlayer player, RouterEditHost host) {
        PasteUndo held = MachinePasteUndo.take(player, host);
        RouterBlockEntity router = host.editedRouter();
        if (held == null || router == null) return null;
        // A restore of 0 is reported as refused. The undo is consumed either way.
        int restored = held.restore(router);
        host.editApplied();
        return PanelNoticePayload.plain(Component.translatable(NOTICE
                + (restored > 0 ? "range.paste_undone" : "range.paste_undo_refused")));
    }

    /**
     * Copies every face's settings from {@code from} into {@code into}. A network
     * is only switched when the new one is usable and the current one may be left;
     * returns how many faces kept their own network instead.
     */
    static int merge(MachineConfig into, MachineConfig from, Predicate<UUID> usable,
                     Predicate<UUID> canLeave) {
        // Settings are always copied. For example, when the source network is N and the face has
        // M, the face switches only if N is usable and M may be left; otherwise kept grows by 1. A
        // null source network, or one equal to the current network, is not counted.
        int kept = 0;
        for (ResourceType type : TYPES) {
            for (RemoteSide side : SIDES) {
                FaceConfig source = from.face(type, side);
                FaceConfig face = into.face(type, side);
                face.copySettingsFrom(source);
                UUID network = source.network();
                UUID current = face.network();
                if (network == null || network.equals(current)) continue;
                if (usable.test(network) && (current == null || canLeave.test(current)))
                    face.setNetwork(network);
                else
                    kept++;
            }
        }
        return kept;
    }

    /** The group the target belongs to, or null if it has none. */
    @Nullable
    private static MachineGroup groupOf(RemoteMachines remotes, EditTarget target) {
        return switch (target.kind()) {
            case MACHINE -> {
                RemoteMachine m = remotes.machine(target.id());
                yield m == null ? null : remotes.groupOf(m);
            }
            case GROUP -> remotes.group(target.id());
            case ATTACHED -> remotes.attachedGroup();
        };
    }

    /** How many members of the group keep an exception of their own. */
    private static int exceptionsIn(RemoteMachines remotes, int groupId) {
        AttachedMember attached = remotes.attached();
        // The attached member is only read when the group holds it, and it counts at most once.
        int count = remotes.groupHasAttached(groupId) && attached.hasException() ? 1 : 0;
        for (RemoteMachine m : remotes.machines()) {
            if (m.group() == groupId && m.hasException()) count++;
        }
        return count;
    }

    private static Component profileName(MachineGroup group) {
        return Component.translatable("gui.wirelessautomate.router.range.copy.group",
                MachineNames.group(group));
    }

    /** The router's own faces, turned to sides relative to the attached machine's front. */
    private static MachineConfig readAttached(RouterBlockEntity router) {
        MachineConfig config = new MachineConfig();
        int front = router.attachedFront();
        for (ResourceType type : TYPES) {
            for (Direction face : DIRECTIONS) {
                // The front turns each absolute direction (ordinal 0–5) into a side relative to
                // the attached machine.
                config.face(type, RemoteSide.fromAbsolute(front, face.ordinal()))
                        .copyFrom(router.face(type, face));
            }
        }
        return config;
    }

    private static Component attachedName(RouterBlockEntity router) {
        // An empty label falls back to the translated row name.
        return router.attachedLabel().isEmpty()
                ? Component.translatable("gui.wirelessautomate.router.range.attached.row")
                : Component.literal(router.attachedLabel());
    }

    /** The attached group's block, else the block in front of the router (air when unloaded). */
    private static ResourceLocation attachedBlock(RouterBlockEntity router) {
        MachineGroup group = router.remoteMachines().attachedGroup();
        if (group != null) return group.block();
        Level level = router.getLevel();
        BlockPos pos = router.machinePos();
        // Checking isLoaded first keeps the lookup off unloaded positions, which report as air.
        return BuiltInRegistries.BLOCK.getKey(level != null && level.isLoaded(pos)
                ? level.getBlockState(pos).getBlock() : Blocks.AIR);
    }
}
