/*
 * Builds one viewer's TabletSnapshot: the router nodes, networks and groups they may see, with
 * counts, facets and either a page of nodes or a page of machine rows. build opens a TeamAccess
 * scope around buildSnapshot. buildSnapshot records the tick and the index and data versions that
 * worldChanged later compares against. It then walks the shared sample's sorted entries once in
 * scan, which fills per-network totals, facets and quick counts and collects query matches. Those
 * matches are paged by pageNodes, which also expands open routers through TabletTree, unless the
 * machine list is active, in which case TabletMachines pages rows instead.
 */
package io.github.sylelor.wirelessautomate.menu;

import com.mojang.authlib.GameProfile;

import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.network.LoadedTypes;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.network.RouterPreset;
import io.github.sylelor.wirelessautomate.network.TeamAccess;
import io.github.sylelor.wirelessautomate.network.WaGroup;
import io.github.sylelor.wirelessautomate.network.WaNetwork;
import io.github.sylelor.wirelessautomate.preset.ProfileDiff;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntMaps;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

final class TabletSnapshotBuilder {
    private final ServerPlayer viewer;
    private final TabletQuery query;
    private final TabletTree tree;
    private final TabletMachines machines;
    /**
     * Tick of the last sampled build; set at construction, so the first sample falls due 20 ticks
     * after the builder is created.
     */
    private long sampleTick;
    /**
     * Tick of the last build of any kind, read by rebuildAllowed to throttle rebuilds.
     */
    private long buildTick;
    /**
     * Index and data versions captured by the last build; worldChanged compares the live versions
     * against these.
     */
    private int builtIndexVersion;
    private int builtDataVersion;
    /**
     * Scratch list reused by countMembership so that a node is counted at most once per network
     * across resource types.
     */
    private final List<Totals> counted = new ArrayList<>();
    private boolean listOpen = true;

    TabletSnapshotBuilder(
            ServerPlayer viewer, TabletQuery query, TabletTree tree, TabletMachines machines
    ) {
        this.viewer = viewer;
        this.query = query;
        this.tree = tree;
        this.machines = machines;
        sampleTick = viewer.server.getTickCount();
    }

    void listOpen(boolean open) {
        listOpen = open;
    }

    /**
     * Machine mode needs both the list open and TabletMachines active; when machines are active
     * but the list is closed, buildSnapshot sends LIST_CLOSED instead.
     */
    private boolean byMachine() {
        return listOpen && machines.active();
    }

    boolean sampleDue(long now) {
        // For example, with sampleTick 100 a sample is due from tick 120 on.
        return now - sampleTick >= 20;
    }

    boolean worldChanged(MinecraftServer server) {
        // Either version differing from the last build's values means the snapshot may be stale.
        return NodeIndex.get(server).dataVersion() != builtIndexVersion
                || NetworkSavedData.get(server).version() != builtDataVersion;
    }

    boolean rebuildAllowed(long now) {
        // At least 5 ticks must pass between builds, e.g. a build at tick 40 allows the next one
        // from tick 45.
        return now - buildTick >= 5;
    }

    TabletSnapshot build(boolean sample, Component notice, int noticeId) {
        // The try-with-resources closes the TeamAccess scope even if building throws.
        try (var ignored = TeamAccess.openScope()) {
            return buildSnapshot(sample, notice, noticeId);
        }
    }

    private TabletSnapshot buildSnapshot(boolean sample, Component notice, int noticeId) {
        MinecraftServer server = viewer.server;
        long now = server.getTickCount();
        // Recorded before any work so rebuildAllowed measures from the start of this build.
        buildTick = now;
        NetworkSavedData data = NetworkSavedData.get(server);
        NodeIndex index = NodeIndex.get(server);
        builtIndexVersion = index.dataVersion();
        builtDataVersion = data.version();
        // Permission level 2 makes the viewer an operator for visibility, so all networks and
        // groups pass the owner filters.
        boolean operator = viewer.hasPermissions(2);
        UUID me = viewer.getUUID();
        TabletSample shared = TabletSample.get(server);
        // The sample flag only moves this builder's sampleTick; the shared sample refreshes on its
        // own schedule through sampleIfDue.
        if (sample) {
            sampleTick = now;
        }
        shared.sampleIfDue(index, now);

        // Insertion order follows data.networks(), which fixes the order of the network views;
        // only visible networks get a Totals, so membership in other networks is never counted.
        Map<UUID, Totals> totals = new LinkedHashMap<>();
        for (WaNetwork network : data.networks()) {
            if (TabletNodes.visible(network, operator, me)) {
                totals.put(network.id(), new Totals());
            }
        }
        Map<UUID, String> networkNames = query.networkNames(data);
        Scan scan = scan(shared.sorted(index), shared, data, totals, operator, me, networkNames);
        List<Match> matches = scan.matches;
        RouterPreset profile = TabletProfile.storedProfile(viewer);
        // Pruning before paging stops routers that vanished or became invisible from producing
        // tree rows.
        tree.prune(index, data, operator, me);
        List<TabletRows.Row> rows = new ArrayList<>();
        List<TabletRows.MachineLive> lives = new ArrayList<>();
        boolean byMachine = byMachine();
        List<TabletSnapshot.NodeView> nodes = byMachine
                ? List.of()
                : pageNodes(matches, shared, data, profile, rows, lives, now);
        // Three cases: machine mode pages machines, active machines with a closed list send
        // LIST_CLOSED, otherwise EMPTY.
        TabletMachineRows machineRows = byMachine
                ? machines.page(shared, index, query, now)
                : machines.active() ? TabletMachineRows.LIST_CLOSED : TabletMachineRows.EMPTY;

        // Owner names are cached across networks and groups so each owner is looked up once per
        // build.
        Map<UUID, String> names = new HashMap<>();
        List<TabletSnapshot.NetworkView> networks = new ArrayList<>();
        totals.forEach((id, t) -> {
            // The lookup does not return null here because every key in totals came from
            // data.networks() earlier in this build.
            WaNetwork network = data.network(id);
            networks.add(new TabletSnapshot.NetworkView(
                    id, network.name(), network.color(),
                    ownerName(server, network.owner(), names), network.owner().equals(me),
                    network.canManage(viewer), network.isPublic(), data.isPaused(id),
                    t.nodes, t.unloaded,
                    network.canManage(viewer)
                            ? TabletAccess.view(server, network)
                            : TabletSnapshot.AccessView.EMPTY));
        });
        List<TabletSnapshot.GroupView> groups = new ArrayList<>();
        for (WaGroup group : data.groups()) {
            // Non-operators only see groups they own.
            if (!operator && !group.owner().equals(me)) {
                continue;
            }
            groups.add(new TabletSnapshot.GroupView(
                    group.id(), group.name(), ownerName(server, group.owner(), names),
                    group.canManage(viewer), group.paused(), group.networks(),
                    Optional.ofNullable(group.icon())));
        }
        return new TabletSnapshot(
                operator, viewer.level().dimension().location(),
                Optional.ofNullable(data.activeNetwork(me)).filter(id -> data.network(id) != null),
                query.query(),
                scan.total,
                matches.size(),
                List.copyOf(networks), List.copyOf(groups),
                facets(scan.machineCounts), facets(scan.networkCounts),
                new TabletSnapshot.QuickCounts(scan.problemCount, scan.noNetworkCount, scan.unloadedCount),
                scan.machineTotal,
                TabletProfile.profileSummary(viewer, profile),
                List.copyOf(nodes),
                rows.isEmpty() ? TabletRows.EMPTY : new TabletRows(List.copyOf(rows), List.copyOf(lives)),
                machineRows,
                notice, noticeId);
    }

    /**
     * Walks the sorted entries once; the loop index i is the entry's position in that list and is
     * what markRouter receives.
     */
    private Scan scan(
            List<NodeIndex.Entry> entries, TabletSample shared, NetworkSavedData data,
            Map<UUID, Totals> totals, boolean operator, UUID me, Map<UUID, String> networkNames
    ) {
        Scan scan = new Scan();
        boolean byMachine = byMachine();
        if (byMachine) machines.beginRouters();
        int n = entries.size();
        for (int i = 0; i < n; i++) {
            NodeIndex.Entry entry = entries.get(i);
            if (!TabletNodes.visible(entry, data, operator, me)) {
                continue;
            }
            scan.total++;
            // Counts the router plus its remotes, e.g. a router with 3 remote machines adds 4.
            scan.machineTotal += 1 + entry.remotes().total();
            NodeIndex.NodeKey key = entry.key();
            RouterBlockEntity router = entry.router();
            boolean loaded = router != null;
            boolean moved = loaded && shared.active(key);
            countMembership(entry, totals, loaded);
            TabletSnapshot.NodeStatus status = TabletNodes.status(
                    entry, loaded, loaded && shared.full(key) ? 1 : 0, moved, data);
            // Unloaded, no-network and full nodes all count as problems for the problem quick
            // filter.
            boolean problem = status == TabletSnapshot.NodeStatus.UNLOADED
                    || status == TabletSnapshot.NodeStatus.NO_NETWORK
                    || status == TabletSnapshot.NodeStatus.FULL;
            // Computed from the entry itself rather than from status, so an unloaded node with no
            // existing network adds to both unloadedCount and noNetworkCount.
            boolean noNetwork = !TabletNodes.hasExistingNetwork(entry, data);
            if (problem) scan.problemCount++;
            if (noNetwork) scan.noNetworkCount++;
            if (!loaded) scan.unloadedCount++;
            scan.machineCounts.addTo(entry.machine(), 1);
            // Each distinct network counts once per node, and only networks this viewer can see
            // get a facet count.
            for (UUID id : TabletNodes.distinctNetworks(entry)) {
                if (totals.containsKey(id)) {
                    scan.networkCounts.addTo(id, 1);
                }
            }
            // Machine mode marks routers by the quick filters alone; the text query is applied
            // only to node matches.
            if (byMachine && query.matchesQuick(problem, noNetwork, !loaded)) {
                machines.markRouter(i);
            }
            if (query.matches(entry, problem, noNetwork, !loaded, networkNames)) {
                scan.matches.add(new Match(entry, status));
            }
        }
        return scan;
    }

    /**
     * Builds node views in match order, sharing one budget of 256 entries between node views and
     * tree rows.
     */
    private List<TabletSnapshot.NodeView> pageNodes(
            List<Match> matches, TabletSample shared, NetworkSavedData data,
            RouterPreset profile, List<TabletRows.Row> rows, List<TabletRows.MachineLive> lives, long now
    ) {
        List<TabletSnapshot.NodeView> nodes = new ArrayList<>();
        // For example, after 10 nodes and 240 rows the loop stops once six more entries have been
        // added.
        for (int i = 0; i < matches.size() && nodes.size() + rows.size() < 256; i++) {
            Match match = matches.get(i);
            NodeIndex.Entry entry = match.entry;
            List<List<UUID>> networks = new ArrayList<>();
            boolean removed = false;
            // One list per resource type in ordinal order; types missing from LoadedTypes get an
            // empty list.
            for (ResourceType type : ResourceType.values()) {
                List<UUID> existing = new ArrayList<>();
                for (UUID id : LoadedTypes.contains(type) ? entry.networks(type) : List.<UUID>of()) {
                    // Ids of networks that no longer exist are dropped and the node is flagged
                    // removed.
                    if (data.network(id) != null) {
                        existing.add(id);
                    } else {
                        removed = true;
                    }
                }
                networks.add(List.copyOf(existing));
            }
            RouterBlockEntity loadedNode = entry.router();
            // A profile comparison exists only when the viewer has a stored profile and the router
            // is loaded.
            Optional<ProfileDiff.ProfileMatch> comparison = profile != null && loadedNode != null
                    ? Optional.of(ProfileDiff.match(profile, loadedNode))
                    : Optional.empty();
            // A node without sampled rates reports zero for every type.
            long[] rates = shared.rates(entry.key());
            List<Long> rateList = new ArrayList<>(ResourceType.values().length);
            for (ResourceType type : ResourceType.values()) {
                rateList.add(rates == null ? 0L : rates[type.ordinal()]);
            }
            nodes.add(new TabletSnapshot.NodeView(
                    entry.key(), entry.name(), entry.attachedLabel(), entry.machine(), entry.tier(),
                    List.copyOf(networks), entry.roles(), match.status, removed,
                    entry.faceModes(), List.copyOf(rateList), comparison, entry.remotes().total()));
            // Tree rows are skipped in machine mode; the parent index is this node's position, and
            // the budget is what is left, e.g. 10 nodes and 40 rows leave 206.
            if (!machines.active() && tree.isOpen(entry.key())) {
                tree.appendRows(
                        entry, nodes.size() - 1,
                        256 - nodes.size() - rows.size(),
                        rows, lives, shared.machines(), now);
            }
        }
        return nodes;
    }

    /** Checks one entry against the current query and quick filters. */
    boolean matchesQuery(
            NodeIndex.Entry entry, NetworkSavedData data, Map<UUID, String> networkNames
    ) {
        // Uses the same status and problem rules as scan, reading the shared sample directly.
        boolean loaded = entry.router() != null;
        TabletSample shared = TabletSample.get(viewer.server);
        TabletSnapshot.NodeStatus status = TabletNodes.status(
                entry, loaded, loaded && shared.full(entry.key()) ? 1 : 0,
                loaded && shared.active(entry.key()), data);
        boolean problem = status == TabletSnapshot.NodeStatus.UNLOADED
                || status == TabletSnapshot.NodeStatus.NO_NETWORK
                || status == TabletSnapshot.NodeStatus.FULL;
        return query.matches(entry, problem,
                !TabletNodes.hasExistingNetwork(entry, data), !loaded, networkNames);
    }

    /**
     * Facets are sorted by count descending, then id ascending, e.g. counts a=3, b=5, c=3 give b,
     * a, c.
     */
    private static <T extends Comparable<T>> List<TabletSnapshot.Facet<T>> facets(
            Object2IntOpenHashMap<T> counts
    ) {
        List<TabletSnapshot.Facet<T>> facets = new ArrayList<>(counts.size());
        for (Object2IntMap.Entry<T> count : Object2IntMaps.fastIterable(counts)) {
            facets.add(new TabletSnapshot.Facet<>(count.getKey(), count.getIntValue()));
        }
        facets.sort(Comparator
                .comparingInt(TabletSnapshot.Facet<T>::count).reversed()
                .thenComparing(TabletSnapshot.Facet<T>::id));
        return facets;
    }

    private void countMembership(
            NodeIndex.Entry entry, Map<UUID, Totals> totals, boolean loaded
    ) {
        // Cleared per entry; the list stays short because it holds at most one Totals per network
        // the node belongs to.
        counted.clear();
        for (ResourceType type : LoadedTypes.LIST) {
            for (UUID id : entry.networks(type)) {
                Totals network = totals.get(id);
                if (network == null || counted.contains(network)) {
                    continue;
                }
                counted.add(network);
                network.nodes++;
                // Unloaded nodes are counted in both nodes and unloaded for each network.
                if (!loaded) network.unloaded++;
            }
        }
    }

    /**
     * Resolves a name from online players, then the server profile cache, then falls back to the
     * first 8 characters of the UUID string; each result is cached per owner.
     */
    private static String ownerName(
            MinecraftServer server, UUID owner, Map<UUID, String> cache
    ) {
        return cache.computeIfAbsent(owner, id -> {
            ServerPlayer online = server.getPlayerList().getPlayer(id);
            if (online != null) {
                return online.getGameProfile().getName();
            }
            if (server.getProfileCache() != null) {
                Optional<GameProfile> profile = server.getProfileCache().get(id);
                if (profile.isPresent()) {
                    return profile.get().getName();
                }
            }
            return id.toString().substring(0, 8);
        });
    }

    /**
     * Per-network node and unloaded counts shown in the network views.
     */
    private static final class Totals {
        int nodes;
        int unloaded;
    }

    /** One matched node. */
    private record Match(NodeIndex.Entry entry, TabletSnapshot.NodeStatus status) {
    }

    /** Mutable aggregate for one filtered snapshot scan. */
    private static final class Scan {
        final Object2IntOpenHashMap<ResourceLocation> machineCounts = new Object2IntOpenHashMap<>();
        final Object2IntOpenHashMap<UUID> networkCounts = new Object2IntOpenHashMap<>();
        int problemCount;
        int noNetworkCount;
        int unloadedCount;
        final List<Match> matches = new ArrayList<>();
        /**
         * Visible nodes regardless of the query; matches holds only the nodes that also pass the
         * query.
         */
        int total;
        int machineTotal;
    }
}
