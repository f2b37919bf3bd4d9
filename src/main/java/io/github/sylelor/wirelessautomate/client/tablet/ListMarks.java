package io.github.sylelor.wirelessautomate.client.tablet;

import io.github.sylelor.wirelessautomate.menu.TabletMarks;
import io.github.sylelor.wirelessautomate.menu.TabletMarks.MachineKey;
import io.github.sylelor.wirelessautomate.menu.TabletTree.GroupKey;
import io.github.sylelor.wirelessautomate.network.NodeIndex;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * <p>The multi-select set — the local copy of this tablet's marks. It keeps the marked routers,
 * machines, groups and blocks, a per-router / per-group / per-block count of the marks living under
 * each branch (so a branch can tell "all" from "some"), and a version stamp bumped when the marks
 * change.</p>
 *
 * <p>Toggling a machine that is only covered by its group or block mark splits that mark: the branch
 * mark is dropped and every other machine of the branch is marked on its own. Toggling a group or
 * block first drops any machines of it marked on their own, then flips the branch mark.</p>
 */
final class ListMarks {

    /** Whether a branch is fully marked, partly marked, or not marked. */
    enum Box { NONE, PART, ALL }

    /**
     * Insertion-ordered, so the caps in nodeList and payload keep the earliest marks.
     */
    private final Set<NodeIndex.NodeKey> nodes = new LinkedHashSet<>();
    /**
     * Callers get a read-only live view, so every change to the node marks goes through methods
     * that bump the version.
     */
    private final Set<NodeIndex.NodeKey> nodesView = Collections.unmodifiableSet(nodes);
    private int version;

    // Each machine remembers the group and block it was marked under, so its counts can be undone.
    private final Map<MachineKey, Where> machines = new LinkedHashMap<>();
    /**
     * Group and block marks map to the machine total given when they were marked, which
     * machineCount adds in.
     */
    private final Object2IntMap<GroupKey> groups = new Object2IntLinkedOpenHashMap<>();
    private final Object2IntMap<ResourceLocation> blocks = new Object2IntLinkedOpenHashMap<>();

    // Counts of the marks under each router, group and block.
    private final Object2IntMap<NodeIndex.NodeKey> perNode = new Object2IntOpenHashMap<>();
    private final Object2IntMap<GroupKey> perGroup = new Object2IntOpenHashMap<>();
    private final Object2IntMap<ResourceLocation> perBlock = new Object2IntOpenHashMap<>();

    /** Bumped when the marks change. */
    int version() { return version; }

    Set<NodeIndex.NodeKey> nodes() { return nodesView; }

    /**
     * The per-branch counts are left out because they only ever hold entries while machine or
     * group marks exist.
     */
    boolean isEmpty() { return nodes.isEmpty() && machines.isEmpty() && groups.isEmpty() && blocks.isEmpty(); }

    void clear() {
        version++;
        nodes.clear();
        machines.clear();
        groups.clear();
        blocks.clear();
        perNode.clear();
        perGroup.clear();
        perBlock.clear();
    }

    Box node(NodeIndex.NodeKey key) {
        // A marked router reads ALL whatever its counts; the count maps keep only positive
        // entries, so a missing key means zero.
        return nodes.contains(key) ? Box.ALL : perNode.getInt(key) > 0 ? Box.PART : Box.NONE;
    }

    Box group(GroupKey key) {
        return groups.containsKey(key) ? Box.ALL : perGroup.getInt(key) > 0 ? Box.PART : Box.NONE;
    }

    Box block(ResourceLocation type) {
        return blocks.containsKey(type) ? Box.ALL : perBlock.getInt(type) > 0 ? Box.PART : Box.NONE;
    }

    /** A machine is covered when its own id, its group, or its block has been marked. */
    boolean machine(MachineKey key, @Nullable GroupKey group, @Nullable ResourceLocation block) {
        return machines.containsKey(key)
                || (group != null && groups.containsKey(group))
                || (block != null && blocks.containsKey(block));
    }

    void toggleNode(NodeIndex.NodeKey key) {
        version++;
        // remove returns false when the key is absent, so one call both tests and unmarks.
        if (!nodes.remove(key)) nodes.add(key);
    }

    void addNodes(Collection<NodeIndex.NodeKey> keys) { version++; nodes.addAll(keys); }

    /**
     * The version is bumped even when none of the keys were marked.
     */
    void removeNodes(Collection<NodeIndex.NodeKey> keys) { version++; keys.forEach(nodes::remove); }

    /** Keep only the node marks found in {@code keep}. */
    void retainNodes(Collection<NodeIndex.NodeKey> keep) { if (nodes.retainAll(keep)) version++; }

    void toggleMachine(MachineKey key, @Nullable GroupKey group, @Nullable ResourceLocation block,
                        List<MachineKey> branch) {
        version++;
        // A machine's own mark is simply removed, and any branch mark is left as it is.
        if (machines.containsKey(key)) { remove(key); return; }
        if (branchPartial(group, block)) {
            // Splitting: drop the branch-level mark and mark every other sibling that was not already
            // marked, so only this machine leaves the selection.
            if (group != null && groups.containsKey(group)) { groups.removeInt(group); bump(perNode, group.node(), -1); }
            else blocks.removeInt(block);
            // Siblings are recorded under the same group and block, so removing them later undoes
            // exactly the counts added here.
            for (MachineKey sibling : branch) {
                if (!sibling.equals(key) && !machines.containsKey(sibling)) add(sibling, new Where(group, block));
            }
            return;
        }
        add(key, new Where(group, block));
    }

    void toggleGroup(GroupKey key, int total, List<MachineKey> branch) {
        version++;
        // Own machine marks go first in either direction, so afterwards the branch is covered by
        // its branch mark alone or not at all.
        dropAll(branch);
        // A group mark counts once toward its router so the router shows PART; block marks have no
        // router and leave perNode alone.
        if (groups.containsKey(key)) { groups.removeInt(key); bump(perNode, key.node(), -1); }
        else { groups.put(key, total); bump(perNode, key.node(), 1); }
    }

    void toggleBlock(ResourceLocation type, int total, List<MachineKey> branch) {
        version++;
        dropAll(branch);
        if (blocks.containsKey(type)) blocks.removeInt(type);
        else blocks.put(type, total);
    }

    /**
     * Mark or unmark an assortment of blocks at once — the page. An assortment with any unmarked
     * block is filled in whole, and only once every block is marked does a click clear them all.
     */
    void toggleBlocks(Map<ResourceLocation, Integer> pageBlocks) {
        version++;
        // Page {a, b} with only a marked fills in both; with both marked, it clears both. An empty
        // page counts as fully marked and clears nothing.
        if (blocks.keySet().containsAll(pageBlocks.keySet())) {
            pageBlocks.keySet().forEach(blocks::removeInt);
            return;
        }
        // Blocks that were already marked get the page's total in place of their old one.
        pageBlocks.forEach(blocks::put);
    }

    // The group and block a machine mark was taken under.
    private record Where(@Nullable GroupKey group, @Nullable ResourceLocation block) {}

    /** Whether the machine's group or block carries a mark of its own. */
    private boolean branchPartial(@Nullable GroupKey group, @Nullable ResourceLocation block) {
        return (group != null && groups.containsKey(group)) || (block != null && blocks.containsKey(block));
    }

    /** Remove every machine of a branch that is already in the set, ahead of replacing the branch mark. */
    private void dropAll(List<MachineKey> branch) {
        // remove reads the stored Where, so it is called only for machines actually in the map.
        for (MachineKey key : branch) if (machines.containsKey(key)) remove(key);
    }

    private void add(MachineKey key, Where where) {
        machines.put(key, where);
        bump(perNode, key.node(), 1);
        if (where.group() != null) bump(perGroup, where.group(), 1);
        if (where.block() != null) bump(perBlock, where.block(), 1);
    }

    private void remove(MachineKey key) {
        // where is non-null because every caller checks containsKey first.
        Where where = machines.remove(key);
        bump(perNode, key.node(), -1);
        if (where.group() != null) bump(perGroup, where.group(), -1);
        if (where.block() != null) bump(perBlock, where.block(), -1);
    }

    private static <K> void bump(Object2IntMap<K> counts, K key, int delta) {
        // getInt gives zero for a missing key. Counts reaching zero or less are removed, so any
        // entry present means a real positive count.
        int next = counts.getInt(key) + delta;
        if (next <= 0) counts.removeInt(key);
        else counts.put(key, next);
    }

    /** The number of marked routers. */
    int routers() { return nodes.size(); }

    /**
     * Marked machines, counting each group or block mark as the total it was taken with.
     */
    int machineCount() {
        // Two own marks plus a group marked with total 5 give 7.
        int count = machines.size();
        for (int covered : groups.values()) count += covered;
        for (int covered : blocks.values()) count += covered;
        return count;
    }

    /** Marked routers, at most {@code cap} of them. */
    List<NodeIndex.NodeKey> nodeList(int cap) {
        // A set has no subList, so it is copied to a list first; List.copyOf then detaches the
        // result from later mark changes.
        List<NodeIndex.NodeKey> list = new ArrayList<>(nodes);
        return List.copyOf(list.size() > cap ? list.subList(0, cap) : list);
    }

    /** The marks as a {@link TabletMarks} payload, each list capped. */
    TabletMarks payload() {
        List<MachineKey> machineList = new ArrayList<>(machines.keySet());
        List<GroupKey> groupList = new ArrayList<>(groups.keySet());
        List<ResourceLocation> blockList = new ArrayList<>(blocks.keySet());
        // Lists follow marking order, so with 1500 machine marks only the first 1024 are sent.
        return new TabletMarks(cap(machineList, 1024), cap(groupList, 256), cap(blockList, 256));
    }

    private static <T> List<T> cap(List<T> list, int max) {
        // The sublist is a view of the fresh list built in payload, not of the marks themselves.
        return list.size() > max ? list.subList(0, max) : list;
    }
}
