/*
 * Holds one viewer's expansion state for the tablet's router tree: open routers, collapsed groups
 * and groups showing all machines. apply changes this state from client actions after checking
 * visibility and caps, save and restore carry it across sessions, and prune drops routers that
 * vanished or became hidden. Group state is kept only below open routers: apply, restoreGroups and
 * prune all tie group keys to the open set. appendRows is called per open router and feeds the
 * router's remotes to TreeOrder.plan through one reused Emitter, which appends rows and live
 * entries to the caller's lists.
 */
package io.github.sylelor.wirelessautomate.menu;

import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.network.IndexRemotes;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.packet.TabletTreePayload;

import it.unimi.dsi.fastutil.objects.ObjectLinkedOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Session-local tree expansion state. Open routers and groups are capped so
 * packets or saved state cannot grow it without bound.
 */
public final class TabletTree {
    public static final int MAX_OPEN = 64;
    /**
     * The cap applies to collapsed and showAll separately, so up to 512 group keys can exist in
     * total.
     */
    public static final int MAX_GROUPS = 256;

    /** Group body identity in the open-router tree state. */
    public record GroupKey(NodeIndex.NodeKey node, int group) {
    }

    /** Persisted tree state; groups are only restored below open routers. */
    public record Saved(
            List<NodeIndex.NodeKey> open, List<GroupKey> collapsed, List<GroupKey> showAll
    ) {
        public static final Saved EMPTY = new Saved(List.of(), List.of(), List.of());
    }

    private final ServerPlayer viewer;
    /**
     * The linked set keeps opening order, which save carries into the saved list.
     */
    private final Set<NodeIndex.NodeKey> open = new ObjectLinkedOpenHashSet<>();
    private final Set<GroupKey> collapsed = new ObjectOpenHashSet<>();
    private final Set<GroupKey> showAll = new ObjectOpenHashSet<>();
    private final Emitter emitter = new Emitter();

    TabletTree(ServerPlayer viewer) {
        this.viewer = viewer;
    }

    /**
     * Returns whether the action was accepted; removal actions always succeed, even for keys that
     * are absent.
     */
    boolean apply(TabletTreePayload.Action action, NodeIndex.NodeKey node, int group) {
        GroupKey groupKey = new GroupKey(node, group);
        return switch (action) {
            // Re-opening an open router succeeds without checks; a new one must be visible and fit
            // under MAX_OPEN.
            case OPEN -> open.contains(node)
                    || visible(node) != null && open.size() < MAX_OPEN && open.add(node);
            case CLOSE -> {
                open.remove(node);
                // Group state is dropped on close so it does not return if the router is opened
                // again.
                forgetGroups(node);
                yield true;
            }
            case COLLAPSE_GROUP -> addGroup(collapsed, groupKey);
            case EXPAND_GROUP -> {
                collapsed.remove(groupKey);
                yield true;
            }
            case SHOW_ALL -> addGroup(showAll, groupKey);
            case SHOW_FEW -> {
                showAll.remove(groupKey);
                yield true;
            }
        };
    }

    /** Adds a group below an open, visible router; an already present group counts as success. */
    private boolean addGroup(Set<GroupKey> set, GroupKey key) {
        if (set.contains(key)) {
            return true;
        }
        if (!open.contains(key.node())) {
            return false;
        }
        NodeIndex.Entry entry = visible(key.node());
        // The group must exist among the router's remotes; an unknown group id gives index -1 and
        // is rejected.
        return entry != null && entry.remotes().groupIndex(key.group()) >= 0
                && set.size() < MAX_GROUPS
                && set.add(key);
    }

    /**
     * Returns null when the node is missing from the index or hidden from this viewer.
     */
    private NodeIndex.@Nullable Entry visible(NodeIndex.NodeKey node) {
        MinecraftServer server = viewer.server;
        NodeIndex.Entry entry = NodeIndex.get(server).entry(node);
        return entry != null && TabletNodes.visible(
                entry, NetworkSavedData.get(server), viewer.hasPermissions(2), viewer.getUUID())
                ? entry : null;
    }

    private void forgetGroups(NodeIndex.NodeKey node) {
        collapsed.removeIf(key -> key.node().equals(node));
        showAll.removeIf(key -> key.node().equals(node));
    }

    Saved save() {
        // With nothing open, group state is not saved, since groups are only restored below open
        // routers.
        if (open.isEmpty()) {
            return Saved.EMPTY;
        }
        return new Saved(List.copyOf(open), List.copyOf(collapsed), List.copyOf(showAll));
    }

    /**
     * Adds to the current state rather than replacing it; opens are restored first so
     * restoreGroups can check them, and visibility is left to the next prune, e.g. 70 saved
     * routers keep only the first 64.
     */
    void restore(Saved saved) {
        for (NodeIndex.NodeKey key : saved.open()) {
            if (open.size() < MAX_OPEN) {
                open.add(key);
            }
        }
        restoreGroups(collapsed, saved.collapsed());
        restoreGroups(showAll, saved.showAll());
    }

    private void restoreGroups(Set<GroupKey> set, List<GroupKey> keys) {
        for (GroupKey key : keys) {
            if (set.size() < MAX_GROUPS && open.contains(key.node())) {
                set.add(key);
            }
        }
    }

    boolean isOpen(NodeIndex.NodeKey node) {
        return open.contains(node);
    }

    /**
     * Drops open routers that are gone or no longer visible, together with
     * their group state.
     */
    void prune(NodeIndex index, NetworkSavedData data, boolean operator, UUID me) {
        boolean removed = false;
        var keys = open.iterator();
        while (keys.hasNext()) {
            NodeIndex.NodeKey key = keys.next();
            NodeIndex.Entry entry = index.entry(key);
            if (entry == null || !TabletNodes.visible(entry, data, operator, me)) {
                keys.remove();
                removed = true;
            }
        }
        // Groups are only rechecked when some router was removed, saving two set scans otherwise.
        if (!removed) {
            return;
        }
        collapsed.removeIf(key -> !open.contains(key.node()));
        showAll.removeIf(key -> !open.contains(key.node()));
    }

    /**
     * Orders one open router's machines through {@link TreeOrder} and appends
     * their rows, up to {@code budget} rows.
     *
     * @return the result of {@link TreeOrder#plan}
     */
    int appendRows(
            NodeIndex.Entry entry, int parent, int budget, List<TabletRows.Row> rows,
            List<TabletRows.MachineLive> lives, TabletMachineSample sample, long now
    ) {
        NodeIndex.NodeKey key = entry.key();
        // The emitter serves TreeOrder as both the machine source and the row sink; it is loaded
        // before planning and cleared in finally so it keeps no lists or block entity afterwards.
        emitter.start(entry, parent, rows, lives, sample, now);
        try {
            return TreeOrder.plan(
                    entry.showsAttached(), entry.attachedGroup(), emitter, id -> collapsed.contains(new GroupKey(key, id)),
                    id -> showAll.contains(new GroupKey(key, id)), budget, emitter);
        } finally {
            emitter.clear();
        }
    }

    /**
     * Adds directly, without the visibility and cap checks that apply makes.
     */
    public void openForTests(NodeIndex.NodeKey node) {
        open.add(node);
    }

    public void restoreForTests(Saved saved) {
        restore(saved);
    }

    public boolean isOpenForTests(NodeIndex.NodeKey node) {
        return open.contains(node);
    }

    public void collapseForTests(GroupKey key) {
        collapsed.add(key);
    }

    public int openCountForTests() {
        return open.size();
    }

    public int groupCountForTests() {
        return collapsed.size() + showAll.size();
    }

    /**
     * Builds rows directly from the node's group arrays, counting exceptions
     * per group into a reused array. One instance is reused for every open
     * router.
     */
    private final class Emitter implements TreeOrder.Machines, TreeOrder.Rows {
        private @Nullable NodeIndex.Entry entry;
        private IndexRemotes remotes = IndexRemotes.EMPTY;
        private @Nullable RouterBlockEntity router;
        private int parent;
        private @Nullable List<TabletRows.Row> rows;
        private @Nullable List<TabletRows.MachineLive> lives;
        private @Nullable TabletMachineSample sample;
        private long now;
        /**
         * Grown only when a router has more groups than before; otherwise just the first
         * groupCount slots are zeroed.
         */
        private int[] exceptions = new int[0];

        void start(
                NodeIndex.Entry entry, int parent, List<TabletRows.Row> rows,
                List<TabletRows.MachineLive> lives, TabletMachineSample sample, long now
        ) {
            this.entry = entry;
            this.remotes = entry.remotes();
            this.router = entry.router();
            this.parent = parent;
            this.rows = rows;
            this.lives = lives;
            this.sample = sample;
            this.now = now;
            int groups = remotes.groupCount();
            if (exceptions.length < groups) {
                exceptions = new int[groups];
            } else {
                Arrays.fill(exceptions, 0, groups, 0);
            }
            int n = remotes.exceptionCount();
            for (int k = 0; k < n; k++) {
                // Each exception machine counts toward its group's slot, e.g. an exception in
                // group id 7 stored at index 2 raises exceptions[2]; groups without an index are
                // skipped.
                int g = remotes.groupIndex(remotes.group(remotes.exception(k)));
                if (g >= 0) exceptions[g]++;
            }
            // An exception on the attached block counts toward the attached group too.
            if (remotes.attachedException()) {
                int g = remotes.groupIndex(remotes.attachedGroup());
                if (g >= 0) exceptions[g]++;
            }
        }

        /**
         * parent and now are not reset because start overwrites them before the next use.
         */
        void clear() {
            entry = null;
            remotes = IndexRemotes.EMPTY;
            router = null;
            rows = null;
            lives = null;
            sample = null;
        }

        @Override
        public int size() {
            return remotes.size();
        }

        @Override
        public int machineGroup(int i) {
            return remotes.group(i);
        }

        @Override
        public int groupCount() {
            return remotes.groupCount();
        }

        @Override
        public int groupId(int g) {
            return remotes.groupId(g);
        }

        @Override
        public int groupTotal(int g) {
            return remotes.groupMachines(g);
        }

        @Override
        public void attached() {
            // The side is opposite the router's facing, and is empty when the router is not
            // loaded.
            rows.add(new TabletRows.Attached(
                    parent,
                    router == null ? Optional.empty() : Optional.of(router.facing().getOpposite()),
                    remotes.attachedException()));
        }

        @Override
        public void group(int g) {
            int groupId = remotes.groupId(g);
            GroupKey key = new GroupKey(entry.key(), groupId);
            // The attached block counts toward its group's total, e.g. 3 machines plus the
            // attached block give 4.
            int total = remotes.groupMachines(g)
                    + (groupId == remotes.attachedGroup() ? 1 : 0);
            rows.add(new TabletRows.Group(
                    parent, groupId, remotes.groupBlock(g),
                    clip(remotes.groupName(g)), total, exceptions[g],
                    TabletTree.this.collapsed.contains(key),
                    TabletTree.this.showAll.contains(key)));
        }

        @Override
        public void machine(int i) {
            long pos = remotes.pos(i);
            rows.add(new TabletRows.Machine(parent, i, pos, clip(remotes.label(i)), remotes.hasException(i)));
            // Every machine row adds exactly one live entry, so lives follows the order of the
            // machine rows, but not of the other row kinds.
            lives.add(sample.live(router, entry.key(), i, pos, now));
        }

        @Override
        public void more(int g, int hidden) {
            rows.add(new TabletRows.More(parent, remotes.groupId(g), hidden));
        }

        private static String clip(String text) {
            // Names longer than 64 characters are cut to their first 64.
            return text.length() > 64 ? text.substring(0, 64) : text;
        }
    }
}
