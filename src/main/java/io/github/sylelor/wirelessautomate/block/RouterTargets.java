/*
 * Resolves an EditTarget (the attached member, one remote machine, or a machine group) to the face
 * config, port edits and card slots that apply to it. Attached targets go through RouterAttached.
 * Group targets edit the group profile and then drop machine exceptions that match it again.
 * Machine targets edit the machine's own exception, starting from a copy of its group profile when
 * it has none, and drop the exception once it equals the profile again. Remote edits that change
 * something report the type's bit through router.changed, and bulk edits run inside
 * router.batchChanges.
 */
package io.github.sylelor.wirelessautomate.block;

import io.github.sylelor.wirelessautomate.filter.Filter;
import io.github.sylelor.wirelessautomate.network.FaceConfig;
import io.github.sylelor.wirelessautomate.network.LoadedTypes;
import io.github.sylelor.wirelessautomate.network.NetworkManager;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.RedstoneMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.range.AttachedMember;
import io.github.sylelor.wirelessautomate.range.EditTarget;
import io.github.sylelor.wirelessautomate.range.IdleNetworkFace;
import io.github.sylelor.wirelessautomate.range.MachineConfig;
import io.github.sylelor.wirelessautomate.range.MachineGroup;
import io.github.sylelor.wirelessautomate.range.RemoteMachine;
import io.github.sylelor.wirelessautomate.range.RemoteMachines;
import io.github.sylelor.wirelessautomate.range.RemoteSide;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Which machine or profile the router editor is looking at, and the edits aimed
 * at it — its faces, ports, network assignment, and card slots. Stateless over
 * the router: the current target arrives on each call.
 */
final class RouterTargets {
    private final RouterBlockEntity router;
    private final RouterAttached attached;
    private final RemoteMachines remotes;

    RouterTargets(RouterBlockEntity router, RouterAttached attached, RemoteMachines remotes) {
        this.router = router;
        this.attached = attached;
        this.remotes = remotes;
    }

    /**
     * Assigns the network for each listed type and returns the count that
     * RouterFaces.setNetworkAll builds up in kept. When a non-null network is set and
     * attached.ensureMember() returns true, every type is reported changed.
     */
    int setNetworkAll(Collection<ResourceType> types, @Nullable UUID network, Predicate<UUID> canLeave) {
        // One-element array so the lambda can hand its count back out.
        int[] kept = new int[1];
        router.batchChanges(() -> {
            if (network != null && attached.ensureMember()) {
                router.changed(NetworkManager.ALL_TYPES);
            }
            for (ResourceType type : types) {
                if (RouterFaces.setNetworkAll(remotes, attached.draft(), type, network, canLeave, kept)) {
                    router.changed(NetworkManager.typeBit(type));
                }
            }
            // Runs once, after every listed type has been assigned, so it sees all the new
            // networks together.
            RouterFaces.dropExceptionsLikeProfile(remotes);
        });
        return kept[0];
    }

    @Nullable
    private MachineGroup groupFor(EditTarget target) {
        return switch (target.kind()) {
            case ATTACHED -> remotes.attachedGroup();
            case MACHINE -> {
                RemoteMachine machine = remotes.machine(target.id());
                yield machine == null ? null : remotes.groupOf(machine);
            }
            case GROUP -> remotes.group(target.id());
        };
    }

    /** A face's config for the target; a blank one if the target is gone. */
    FaceConfig face(EditTarget target, ResourceType type, Direction side) {
        // MACHINE reads the machine's effective config, while GROUP reads the profile directly. A
        // missing machine or group gives a fresh FaceConfig, so any edit made to it is lost.
        // Remote lookups convert the side with remoteSide.
        return switch (target.kind()) {
            case ATTACHED -> router.face(type, side);
            case MACHINE -> {
                RemoteMachine machine = remotes.machine(target.id());
                yield machine == null ? new FaceConfig() : remotes.effective(machine).face(type, remoteSide(side));
            }
            case GROUP -> {
                MachineGroup group = remotes.group(target.id());
                yield group == null ? new FaceConfig() : group.profile().face(type, remoteSide(side));
            }
        };
    }

    void setFaceNetwork(EditTarget target, ResourceType type, Direction side, @Nullable UUID network) {
        // The changed flag from editFace is not used here.
        editFace(target, type, side, config -> config.setNetwork(network));
    }

    /** A face's mode, priority and redstone in one step; joins the network if the face has none. */
    void configureFace(EditTarget target, ResourceType type, Direction side,
            PortMode mode, int priority, RedstoneMode redstone, @Nullable UUID joinNetwork) {
        editFace(target, type, side, config -> {
            // Non-short-circuit | so all three setters always run; with || a changed mode would
            // skip the priority and redstone updates.
            boolean changed = config.setMode(mode)
                    | config.setPriority(priority)
                    | config.setRedstone(redstone);
            // Joins only a face that has no network; an existing network is kept.
            if (joinNetwork != null && config.network() == null) {
                changed |= config.setNetwork(joinNetwork);
            }
            return changed;
        });
    }

    /**
     * The predicate edits the config in place and returns whether anything changed; that result is
     * passed back to the caller.
     */
    private boolean editFace(EditTarget target, ResourceType type, Direction side, Predicate<FaceConfig> edit) {
        return target.attached()
                ? attached.edit(type, side, edit)
                : editRemote(target, type, side, edit);
    }

    /** Turns off every port of every listed type. */
    int clearFaces(EditTarget target, Collection<ResourceType> types) {
        int[] count = new int[1];
        router.batchChanges(() -> {
            // Counts faces actually turned off, e.g. two types times six directions gives at most
            // 12.
            for (ResourceType type : types)
                for (Direction side : Direction.values())
                    if (editFace(target, type, side, config -> config.setMode(PortMode.NONE)))
                        count[0]++;
        });
        return count[0];
    }

    /** Copies the config of one face onto another, within the same type. */
    boolean pasteFace(EditTarget target, ResourceType type, Direction from, Direction to) {
        // Pasting a face onto itself changes nothing.
        if (from == to) return false;
        // Detached copy, so the values pasted stay fixed while the destination face is written.
        FaceConfig source = new FaceConfig();
        source.copyFrom(face(target, type, from));
        boolean[] changed = new boolean[1];
        router.batchChanges(() -> changed[0] = editFace(target, type, to, config -> config.copyFrom(source)));
        return changed[0];
    }

    /**
     * Drops the network each idle face (mode NONE) still holds and returns what
     * was dropped.
     */
    List<IdleNetworkFace> clearIdleNetworks(EditTarget target) {
        // With no own faces (no exception on the attached member or machine, or a missing group)
        // nothing is cleared and an empty list comes back.
        if (!hasOwnFaces(target)) return List.of();
        List<IdleNetworkFace> cleared = new ArrayList<>();
        router.batchChanges(() -> {
            for (ResourceType type : LoadedTypes.LIST)
                for (Direction side : Direction.values()) {
                    // Read before editing so the network being dropped can be recorded for
                    // restoreIdleNetworks.
                    FaceConfig face = face(target, type, side);
                    UUID network = face.network();
                    if (face.mode() == PortMode.NONE && network != null
                            && editFace(target, type, side, config -> config.setNetwork(null)))
                        cleared.add(new IdleNetworkFace(type, side, network));
                }
        });
        return cleared;
    }

    /** Hands back what {@link #clearIdleNetworks} dropped where the face is still idle and without a network. */
    int restoreIdleNetworks(EditTarget target, List<IdleNetworkFace> faces) {
        int[] restored = new int[1];
        router.batchChanges(() -> {
            for (IdleNetworkFace idle : faces) {
                // Checks the face's current state, so faces switched on or given a network since
                // clearing are skipped.
                FaceConfig face = face(target, idle.type(), idle.side());
                if (face.mode() == PortMode.NONE && face.network() == null
                        && editFace(target, idle.type(), idle.side(), config -> config.setNetwork(idle.network())))
                    restored[0]++;
            }
        });
        return restored[0];
    }

    private boolean hasOwnFaces(EditTarget target) {
        return switch (target.kind()) {
            // True only when the attached member exists and carries its own exception rather than
            // following the profile.
            case ATTACHED -> remotes.attached() != null && remotes.attached().hasException();
            case MACHINE -> {
                RemoteMachine machine = remotes.machine(target.id());
                yield machine != null && machine.hasException();
            }
            case GROUP -> remotes.group(target.id()) != null;
        };
    }

    void setFilter(EditTarget target, ResourceType type, Direction side, Filter filter) {
        editFace(target, type, side, config -> config.setFilter(filter));
    }

    private boolean editRemote(EditTarget target, ResourceType type, Direction side, Predicate<FaceConfig> edit) {
        RemoteSide remote = remoteSide(side);
        if (target.kind() == EditTarget.Kind.GROUP) {
            MachineGroup group = remotes.group(target.id());
            // A missing group or an edit that changed nothing returns false and reports no change.
            if (group == null || !edit.test(group.profile().face(type, remote))) return false;
            // Exceptions of this group's machines that now match the profile again are dropped.
            for (RemoteMachine machine : remotes.machines()) {
                MachineConfig exception = machine.exception();
                if (machine.group() == group.id() && exception != null && exception.sameAs(group.profile()))
                    machine.setException(null);
            }
            // Same for the attached member when it belongs to this group.
            AttachedMember member = remotes.attached();
            if (remotes.groupHasAttached(group.id()) && member.hasException()
                    && member.exception().sameAs(group.profile()))
                member.setException(null);
            // Only the edited type's bit is reported.
            router.changed(NetworkManager.typeBit(type));
            return true;
        }
        RemoteMachine machine = remotes.machine(target.id());
        if (machine == null) return false;
        MachineConfig profile = remotes.groupOf(machine).profile();
        MachineConfig exception = machine.exception();
        // Edits the existing exception, or a copy of the profile when there is none, so the group
        // profile itself is never touched from a machine target.
        MachineConfig config = exception != null ? exception : profile.copy();
        if (!edit.test(config.face(type, remote))) return false;
        // If the result equals the profile the exception is removed, e.g. setting a machine face
        // back to the group's mode leaves it following the group again.
        machine.setException(config.sameAs(profile) ? null : config);
        router.changed(NetworkManager.typeBit(type));
        return true;
    }

    private static RemoteSide remoteSide(Direction canonical) {
        // Maps the direction by its ordinal through RemoteSide.fromCanonical.
        return RemoteSide.fromCanonical(canonical.ordinal());
    }

    /** One slot of a face's two. */
    ItemStack card(EditTarget target, ResourceType type, Direction side, int slot) {
        // Attached targets read their cards from RouterAttached and never from a group.
        if (target.attached()) return attached.card(type, side, slot);
        MachineGroup group = groupFor(target);
        // A missing group reads as an empty slot.
        return group == null ? ItemStack.EMPTY : group.card(type, remoteSide(side), slot);
    }

    /** Puts a card into one slot of a face. */
    void setCard(EditTarget target, ResourceType type, Direction side, int slot, ItemStack stack) {
        if (target.attached()) {
            attached.setCard(type, side, slot, stack);
            return;
        }
        MachineGroup group = groupFor(target);
        // A change is reported only when the group says the slot changed; the attached path
        // reports nothing here.
        if (group != null && group.setCard(type, remoteSide(side), slot, stack))
            router.changed(NetworkManager.typeBit(type));
    }

    /** Number of occupied card slots on a face. */
    int cardCount(EditTarget target, ResourceType type, Direction side) {
        if (target.attached()) return attached.cardCount(type, side);
        int count = 0;
        // Remote faces are checked over slots 0 and 1.
        for (int slot = 0; slot < 2; slot++)
            if (!card(target, type, side, slot).isEmpty()) count++;
        return count;
    }
}
