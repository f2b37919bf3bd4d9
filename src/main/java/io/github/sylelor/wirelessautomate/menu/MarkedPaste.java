package io.github.sylelor.wirelessautomate.menu;

import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.network.FaceConfig;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.network.RelativeSide;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.network.RouterPreset;
import io.github.sylelor.wirelessautomate.preset.PresetApplier;
import io.github.sylelor.wirelessautomate.preset.PresetPaste;
import io.github.sylelor.wirelessautomate.preset.ProfileSides;
import io.github.sylelor.wirelessautomate.preset.ProfileSource;
import io.github.sylelor.wirelessautomate.range.AttachedMember;
import io.github.sylelor.wirelessautomate.range.MachineConfig;
import io.github.sylelor.wirelessautomate.range.MachineGroup;
import io.github.sylelor.wirelessautomate.range.RemoteMachine;
import io.github.sylelor.wirelessautomate.range.RemoteMachines;
import io.github.sylelor.wirelessautomate.range.RemoteSide;

import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;

/**
 * Pastes the clipboard rule onto all marked targets. Group and machine configs are merged with the
 * rule instead of being replaced.
 */
final class MarkedPaste {

    private static final ResourceType[] TYPES = ResourceType.values();
    private static final RelativeSide[] SIDES = RelativeSide.values();
    private static final RemoteSide[] REMOTE_SIDES = RemoteSide.values();

    /** What was pasted, by scope, plus kept exceptions, skipped marks and whether machine targets were refused. */
    record Result(int routers, int groups, int machines, int exceptionsKept, int skipped, boolean refusedOld) {
        /**
         * True when at least one scope was pasted onto.
         */
        boolean pastedAny() {
            return routers + groups + machines > 0;
        }
    }

    private MarkedPaste() {
    }

    /**
     * Pastes the checked rule onto {@code marked} and records every change in {@code undo}.
     * Marks whose router is unloaded or out of reach are counted as skipped. When {@code source}
     * cannot paste on machines, group and machine targets are dropped ({@link Result#refusedOld}).
     * The source's own node is never pasted onto.
     */
    static Result paste(ServerPlayer viewer, Map<NodeIndex.NodeKey, MarkedTargets.Marked> marked,
            PresetApplier.Checked rule, ProfileSource source, Map<NodeIndex.NodeKey, PasteUndo> undo) {
        NodeIndex index = NodeIndex.get(viewer.server);
        RouterPreset preset = rule.preset();
        Predicate<UUID> canLeave = PresetPaste.canLeave(viewer);
        int routers = 0;
        int groups = 0;
        int machines = 0;
        int kept = 0;
        int skipped = 0;
        boolean refusedOld = false;
        for (Map.Entry<NodeIndex.NodeKey, MarkedTargets.Marked> entry : marked.entrySet()) {
            NodeIndex.NodeKey key = entry.getKey();
            MarkedTargets.Marked marks = entry.getValue();
            RouterBlockEntity router = TabletNodes.loadedRouter(viewer.server, index, marks.entry);
            // Unlike moving, pasting also requires the router to be within the viewer's reach.
            if (router == null || !TabletMenu.inReach(viewer, router)) {
                skipped++;
                continue;
            }
            MarkedTargets.Resolved targets = MarkedTargets.resolve(router, marks);
            boolean attachedMarked = marks.node || targets.attached();
            boolean remote = targets.remote();
            // A source that cannot paste on machines drops all group and machine targets. An
            // attached member that resolve folded into a marked group is restored as an attached
            // target.
            if (remote && !source.pastesOnMachines()) {
                refusedOld = true;
                remote = false;
                attachedMarked |= targets.attachedInGroup();
            }
            // The source's own node only loses its attached paste; its machines can still be
            // targets.
            boolean attached = attachedMarked && !key.equals(source.origin());
            if (!attached && !remote) {
                continue;// nothing left to paste on this node
            }
            // Captured before any write so the undo entry can diff against it.
            PasteUndo.State before = PasteUndo.State.of(router, attached, remote);
            // Effectively final copy for the lambda, because remote is reassigned above.
            boolean onMachines = remote;
            router.batchChanges(() -> {// all of this router's writes in one batch
                if (attached) {
                    preset.applyTo(router, null, canLeave);
                }
                if (onMachines) {
                    pasteRemote(router, targets, preset, source.frame(), canLeave);
                }
            });
            if (attached) {
                routers++;
            }
            if (remote) {
                groups += targets.groups().size();
                machines += targets.machines().size();
                // The attached member's exception counts only if it existed before this paste.
                kept += exceptionsIn(router.remoteMachines(), targets, before.hadAttachedException());
            }
            // An undo entry is stored only when the paste changed something; otherwise any earlier
            // entry for this node stays.
            PasteUndo change = PasteUndo.between(before, PasteUndo.State.of(router, attached, remote), attached);
            if (change != null) {
                undo.put(key, change);
            }
        }
        return new Result(routers, groups, machines, kept, skipped, refusedOld);
    }

    /** Merges the rule into each targeted group profile and machine exception. */
    private static void pasteRemote(RouterBlockEntity router, MarkedTargets.Resolved targets, RouterPreset preset,
            int frame, Predicate<UUID> canLeave) {
        RemoteMachines remotes = router.remoteMachines();
        for (int id : targets.groups()) {
            MachineGroup group = remotes.group(id);
            if (group == null) {
                continue;
            }
            MachineConfig config = group.profile().copy();
            merge(config, preset, frame, canLeave);
            router.setGroupProfile(id, config);
        }
        for (int i : targets.machines()) {
            RemoteMachine machine = remotes.machine(i);
            if (machine == null) {
                continue;
            }
            MachineConfig config = remotes.effective(machine).copy();// resolved: keep what isn't in the rule
            merge(config, preset, frame, canLeave);
            router.setMachineException(i, config);
        }
    }

    /** Merges the rule into a config, letting every face take the rule's network. */
    static void merge(MachineConfig into, RouterPreset preset, int frame) {
        merge(into, preset, frame, net -> true);
    }

    /** Merges the rule into a config; a face takes the rule's network only when it has none, already has it,
     * or {@code canLeave} allows leaving its current one. */
    static void merge(MachineConfig into, RouterPreset preset, int frame, Predicate<UUID> canLeave) {
        for (ResourceType type : TYPES) {
            for (RelativeSide side : SIDES) {
                FaceConfig from = preset.face(type, side);
                // Maps the rule's side to a machine side through the source's frame, so a rule
                // copied in one frame lands on the matching faces.
                FaceConfig to = into.face(type, REMOTE_SIDES[ProfileSides.toRemote(side.ordinal(), frame)]);
                // Settings are always copied; only the network change is conditional.
                to.copySettingsFrom(from);
                UUID current = to.network();
                // A rule face with no network leaves the target's network unchanged.
                if (from.network() != null && (current == null || current.equals(from.network()) || canLeave.test(current))) {
                    to.setNetwork(from.network());
                }
            }
        }
    }

    /** Machines with their own exception inside the targeted groups; the attached member only counts
     * if it had an exception before the paste. */
    private static int exceptionsIn(RemoteMachines remotes, MarkedTargets.Resolved targets, boolean attachedHadException) {
        AttachedMember attached = remotes.attached();
        int count = attachedHadException && attached != null && attached.hasException()
                && targets.groups().contains(attached.group()) ? 1 : 0;
        for (RemoteMachine machine : remotes.machines()) {
            if (machine.hasException() && targets.groups().contains(machine.group())) {
                count++;
            }
        }
        return count;
    }
}
