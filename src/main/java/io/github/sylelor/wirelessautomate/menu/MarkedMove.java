/*
 * Moves the active faces of marked routers onto one target network. move walks every marked node
 * and counts unloaded routers. A whole-node mark goes to the router in a single call. Other marks
 * are resolved into the attached block, groups and machines. Group and machine configs are changed
 * on copies and written back only when something moved, while the router's own faces are changed
 * in place. Both helpers ask leaves whether a face may go, and leaves counts refusals in a shared
 * kept counter.
 */
package io.github.sylelor.wirelessautomate.menu;

import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.network.FaceConfig;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.RelativeSide;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.range.MachineConfig;
import io.github.sylelor.wirelessautomate.range.MachineGroup;
import io.github.sylelor.wirelessautomate.range.RemoteMachine;
import io.github.sylelor.wirelessautomate.range.RemoteMachines;
import io.github.sylelor.wirelessautomate.range.RemoteSide;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Moves the faces of marked nodes, attached blocks, profile groups and individual machines
 * onto another network.
 */
final class MarkedMove {

    /**
     * The values() arrays are cached once, because each call to values() would clone a new array
     * on every face loop.
     */
    private static final RelativeSide[] SIDES = RelativeSide.values();
    private static final RemoteSide[] REMOTE_SIDES = RemoteSide.values();

    /** What was moved, by scope, plus unloaded nodes and faces kept on a network they may not leave. */
    record Result(int routers, int groups, int machines, int unloaded, int kept) {
    }

    private MarkedMove() {
    }

    /**
     * Unloaded routers are only counted and left untouched. A null network is passed straight
     * through as the face's new network.
     */
    static Result move(MinecraftServer server, Map<NodeIndex.NodeKey, MarkedTargets.Marked> marked, Collection<ResourceType> types,
            @Nullable UUID network, Predicate<UUID> canLeave) {
        NodeIndex index = NodeIndex.get(server);
        int routers = 0;
        int groups = 0;
        int machines = 0;
        int unloaded = 0;
        // One-element array so the batch lambda and the helpers can add to a single counter; a
        // captured local int could not be changed.
        int[] kept = new int[1];
        for (MarkedTargets.Marked marks : marked.values()) {
            RouterBlockEntity router = TabletNodes.loadedRouter(server, index, marks.entry);
            if (router == null) {
                unloaded++;
                continue;
            }
            if (marks.node) {
                // The router handles every face itself, and its returned count is added to kept.
                // The node counts as one router whatever it returns.
                kept[0] += router.setNetworkAllFaces(types, network, canLeave);// whole block
                routers++;
                continue;
            }
            MarkedTargets.Resolved targets = MarkedTargets.resolve(router, marks);
            // Index 0 counts groups and index 1 counts machines. A moved attached block is counted
            // as a machine, not a router.
            int[] moved = new int[2];
            router.batchChanges(() -> {// all of this router's groups and machines in one batch
                if (targets.attached() && moveAttached(router, types, network, canLeave, kept)) {
                    moved[1]++;
                }
                RemoteMachines remotes = router.remoteMachines();
                for (int id : targets.groups()) {
                    MachineGroup group = remotes.group(id);
                    if (group == null) {
                        continue;
                    }
                    // Works on a copy of the profile and writes it back through setGroupProfile
                    // only when at least one face left its network.
                    MachineConfig config = group.profile().copy();
                    if (moveFaces(config, types, network, canLeave, kept)) {
                        router.setGroupProfile(id, config);
                        moved[0]++;
                    }
                }
                for (int i : targets.machines()) {
                    RemoteMachine machine = remotes.machine(i);
                    if (machine == null) {
                        continue;
                    }
                    MachineConfig config = remotes.effective(machine).copy();// resolved: keep inherited faces
                    if (moveFaces(config, types, network, canLeave, kept)) {
                        router.setMachineException(i, config);
                        moved[1]++;
                    }
                }
            });
            // The totals add up only groups and machines whose faces actually changed, not every
            // marked target.
            groups += moved[0];
            machines += moved[1];
        }
        return new Result(routers, groups, machines, unloaded, kept[0]);
    }

    /** Moves the router's own active faces of the given types. */
    private static boolean moveAttached(RouterBlockEntity router, Collection<ResourceType> types, @Nullable UUID network,
            Predicate<UUID> canLeave, int[] kept) {
        boolean changed = false;
        for (ResourceType type : types) {
            for (RelativeSide side : SIDES) {
                FaceConfig face = router.face(type, side);
                // Faces whose mode is NONE stay on their current network even if they belong to a
                // moved type.
                if (face.mode() != PortMode.NONE && leaves(face.network(), network, canLeave, kept)) {
                    router.setFaceNetwork(type, side, network);
                    changed = true;
                }
            }
        }
        return changed;
    }

    /** Moves a machine config's active faces of the given types. */
    private static boolean moveFaces(MachineConfig config, Collection<ResourceType> types, @Nullable UUID network,
            Predicate<UUID> canLeave, int[] kept) {
        boolean changed = false;
        for (ResourceType type : types) {
            for (RemoteSide side : REMOTE_SIDES) {
                FaceConfig face = config.face(type, side);
                if (face.mode() != PortMode.NONE && leaves(face.network(), network, canLeave, kept)) {
                    face.setNetwork(network);
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * Whether a face may leave {@code from} for {@code to}: not when already there, and not when
     * {@code canLeave} refuses its current network, which is counted in {@code kept}.
     */
    private static boolean leaves(@Nullable UUID from, @Nullable UUID to, Predicate<UUID> canLeave, int[] kept) {
        // A face already on the target does not move and is not counted as kept; this includes
        // null to null.
        if (Objects.equals(from, to)) {
            return false;
        }
        // A face on no network may always join one. Example: from A to B with canLeave refusing A
        // raises kept by 1, and the face stays on A.
        if (from != null && !canLeave.test(from)) {
            kept[0]++;
            return false;
        }
        return true;
    }
}
