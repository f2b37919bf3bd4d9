package io.github.sylelor.wirelessautomate.menu;

import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.range.AttachedMember;
import io.github.sylelor.wirelessautomate.range.RemoteMachine;
import io.github.sylelor.wirelessautomate.range.RemoteMachines;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntLinkedOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.IntPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * The set the marked actions work on: the marked nodes plus the attached blocks, profile groups
 * and individual machines marked inside their preview.
 */
final class MarkedTargets {

    /** One node's marks: whether the block itself is marked, plus its marked machines by scope. */
    static final class Marked {
        final NodeIndex.Entry entry;
        boolean node;
        boolean attached;
        final IntLinkedOpenHashSet groups = new IntLinkedOpenHashSet();
        final LongLinkedOpenHashSet machines = new LongLinkedOpenHashSet();

        Marked(NodeIndex.Entry entry) {
            this.entry = entry;
        }

        boolean remote() {
            return !groups.isEmpty() || !machines.isEmpty();
        }
    }

    /**
     * The normalized targets of one node: whether the attached member, which groups and which
     * individual machines are addressed. Fully marked groups are addressed as groups, and a marked
     * machine whose group is addressed is covered by it.
     */
    record Resolved(boolean attached, IntArrayList groups, IntArrayList machines, boolean attachedInGroup) {
        boolean remote() {
            return !groups.isEmpty() || !machines.isEmpty();
        }
    }

    private MarkedTargets() {
    }

    /**
     * Collects the marks into per-node targets, keeping only nodes visible to the viewer.
     * Marked blocks are expanded through {@code view}, up to a fixed number of machines;
     * without a view they are skipped.
     *
     * @param nodes all marked routers
     * @param view the preview the marks were made in; may be {@code null}
     */
    static Map<NodeIndex.NodeKey, Marked> collect(ServerPlayer viewer, Collection<NodeIndex.NodeKey> nodes,
            TabletMarks marks, @Nullable TabletMachines view) {
        NodeIndex index = NodeIndex.get(viewer.server);
        NetworkSavedData data = NetworkSavedData.get(viewer.server);
        // Permission level 2 decides operator visibility of nodes.
        boolean operator = viewer.hasPermissions(2);
        Map<NodeIndex.NodeKey, Marked> result = new LinkedHashMap<>();
        // Returns the node's Marked, creating it on first use. Unknown or invisible nodes give
        // null, so their marks are dropped. The map keeps first-seen order.
        Function<NodeIndex.NodeKey, Marked> of = key -> {
            Marked found = result.get(key);
            if (found != null) {
                return found;
            }
            NodeIndex.Entry entry = index.entry(key);
            if (entry != null && TabletNodes.visible(entry, data, operator, viewer.getUUID())) {
                found = new Marked(entry);
                result.put(key, found);
                return found;
            }
            return null;
        };
        for (NodeIndex.NodeKey key : nodes) {
            Marked marked = of.apply(key);
            if (marked != null) {
                marked.node = true;
            }
        }
        for (TabletMarks.MachineKey machine : marks.machines()) {
            Marked marked = of.apply(machine.node());
            // A mark on the attached member sets the flag instead of storing a position.
            if (marked != null && machine.isAttached()) {
                marked.attached = true;
            } else if (marked != null) {
                marked.machines.add(machine.pos());
            }
        }
        for (TabletTree.GroupKey group : marks.groups()) {
            Marked marked = of.apply(group.node());
            if (marked != null) {
                marked.groups.add(group.group());
            }
        }
        if (view != null) {
            // One cap of 1024 machines shared by all marked blocks. Each call gets what is left
            // and subtracts what it reports.
            int[] left = {1024};
            for (ResourceLocation block : marks.blocks()) {
                left[0] -= view.forEachInBlock(block, left[0], (entry, machineIndex) -> {
                    Marked marked = of.apply(entry.key());
                    // Machine index -1 stands for the attached member.
                    if (marked != null && machineIndex == -1) {
                        marked.attached = true;
                    } else if (marked != null) {
                        marked.machines.add(entry.remotes().pos(machineIndex));
                    }
                });
            }
        }
        return result;
    }

    /**
     * Normalizes {@code marked} against the router's current machines: a group whose members are
     * all marked is addressed as a group, and a marked member inside an addressed group is covered by it.
     */
    static Resolved resolve(RouterBlockEntity router, Marked marked) {
        // A marked position equal to the router's own machine also counts as the attached member.
        boolean attached = marked.attached || marked.machines.contains(router.machinePos().asLong());
        RemoteMachines remotes = router.remoteMachines();
        AttachedMember member = remotes.attached();
        int attachedGroup = member == null ? -1 : member.group();
        IntLinkedOpenHashSet groups = new IntLinkedOpenHashSet();
        for (int id : marked.groups) {
            if (remotes.group(id) != null) {// skip groups that no longer exist
                groups.add(id);
            }
        }
        IntOpenHashSet chosen = new IntOpenHashSet();
        for (long pos : marked.machines) {
            // Positions that are no longer among the router's machines are dropped.
            int i = remotes.index(BlockPos.of(pos));
            if (i >= 0) {
                chosen.add(i);
            }
        }
        List<RemoteMachine> all = remotes.machines();
        for (int g = 0; g < remotes.groupCount(); g++) {
            int id = remotes.groupAt(g).id();
            // The attached member is not in the machine list, so its group is promoted only if the
            // attached member is marked too.
            if (!groups.contains(id) && everyMachineOf(all, id, chosen, id != attachedGroup || attached)) {
                groups.add(id);
            }
        }
        // The group covers the attached member. The flag records this so pasting can fall back to
        // an attached target.
        boolean attachedInGroup = attached && groups.contains(attachedGroup);
        if (attachedInGroup) {
            attached = false;
        }
        IntPredicate inGroup = slot -> groups.contains(all.get(slot).group());
        IntArrayList machines = new IntArrayList();
        for (int i = 0; i < all.size(); i++) {
            // Machines come out in index order and exclude any covered by an addressed group.
            if (chosen.contains(i) && !inGroup.test(i)) {
                machines.add(i);
            }
        }
        return new Resolved(attached, new IntArrayList(groups), machines, attachedInGroup);
    }

    /** Whether {@code group} has members and every one of them is marked; always false when
     * {@code attachedOk} is false. */
    private static boolean everyMachineOf(List<RemoteMachine> all, int group, IntOpenHashSet marked, boolean attachedOk) {
        if (!attachedOk) {
            return false;
        }
        // A group with no listed members is never promoted.
        boolean any = false;
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).group() == group) {
                if (!marked.contains(i)) {
                    return false;
                }
                any = true;
            }
        }
        return any;
    }
}
