/*
 * Samples router ports once per second and turns what they moved into report rows per network and
 * resource type. add files each router into one of twenty tick buckets by its position hash. tick
 * reads the bucket for the current tick of the second, and on the last tick close folds the
 * gathered amounts into FlowWindow windows and snapshots the port state counts. Per-cycle state
 * lives in NetworkFlows entries, which are cleared the first time a cycle touches them and dropped
 * at close if that cycle never touched them. NodeFlows caches a node's port reading so that
 * unchanged nodes are replayed, and NodeConfig caches its redstone and no-network face counts.
 * report builds an immutable Report from the last closed second only.
 */
package io.github.sylelor.wirelessautomate.network;

import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.range.MachineConfig;
import io.github.sylelor.wirelessautomate.range.RangeRules;
import io.github.sylelor.wirelessautomate.range.RemoteMachine;
import io.github.sylelor.wirelessautomate.range.RemoteMachines;
import io.github.sylelor.wirelessautomate.range.RemoteSide;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Samples what each network moves, once a second.
 *
 * Routers are spread over the ticks of a second by position, so each tick reads
 * only its own share. The amounts the ports gathered since the last read are
 * taken and reset, summed per network and resource type, and the second is closed
 * on its last tick. Nodes whose state did not change replay their last reading
 * instead of being read again.
 */
public final class FlowSampler {
    /**
     * Ticks per sampled second; both the phase a router is filed under and the tick being read are
     * taken modulo this.
     */
    public static final int SAMPLE_TICKS = 20;

    /**
     * Cached values() arrays, since each values() call returns a new array; per-type arrays are
     * sized by TYPES and indexed by ordinal.
     */
    private static final ResourceType[] TYPES = ResourceType.values();
    /**
     * Only these types are read, closed and reported, although per-type arrays hold a slot for
     * every type.
     */
    private static final ResourceType[] LOADED = NetworkRoutes.TRANSFER_TYPES;
    private static final RelativeSide[] SIDES = RelativeSide.values();
    private static final RemoteSide[] REMOTE_SIDES = RemoteSide.values();

    /** Newest cycle weighs this much in the running average. */
    private static final double AVERAGE_WEIGHT = 0.2D;

    /**
     * Indices into a network's per-type amounts; AMOUNTS is the count and also the number of
     * windows per type.
     */
    private static final int PRODUCED = 0;
    private static final int CONSUMED = 1;
    private static final int STORED = 2;
    private static final int RELEASED = 3;
    private static final int AMOUNTS = 4;

    // Indices into a network's per-type state counters.
    private static final int SOURCES_MOVING = 0;
    /**
     * The order from SOURCES_MOVING through REDSTONE matches the FlowStats.States constructor,
     * since states() passes raw[0] to raw[5] positionally.
     */
    private static final int SOURCES_EMPTY = 1;
    private static final int SOURCES_WAITING = 2;
    private static final int DESTINATIONS_MOVING = 3;
    private static final int DESTINATIONS_FULL = 4;
    private static final int REDSTONE = 5;
    private static final int STATES = 6;

    /**
     * Every router, filed by the tick of the second that reads it.
     */
    private final List<List<NodePorts>> phases = new ArrayList<>(SAMPLE_TICKS);
    /**
     * Player ids; this class only adds, removes and counts them.
     */
    private final Set<UUID> watchers = new HashSet<>();
    /**
     * Entries by network id, kept only while some node touches them each cycle.
     */
    private final Map<UUID, NetworkFlows> flows = new HashMap<>();
    private final FlowHeld heldReader = new FlowHeld();
    /**
     * Faces without a network, per type ordinal, summed over the second being read; closedWithout
     * holds the copy for the last closed second.
     */
    private final int[] withoutNetwork = new int[TYPES.length];
    private final int[] closedWithout = new int[TYPES.length];
    /**
     * Double-buffered with closedNodes: close swaps the two lists, so the report keeps a complete
     * list while the next second fills the other.
     */
    private List<NodeWithoutNetwork> nodesWithout = new ArrayList<>();
    private List<NodeWithoutNetwork> closedNodes = new ArrayList<>();

    /**
     * Number of closed seconds; an entry whose cycle differs from this has not been touched in the
     * current second.
     */
    private int cycle;
    /** Bumped by configChanged(); forces every node's config to be recounted. */
    private int configEpoch;
    /** Bumped by routesChanged(); invalidates every cached node reading. */
    private int routesEpoch;
    private boolean skipUnchanged = true;
    /**
     * Count of replays, only read through skippedForTests.
     */
    private long skipped;

    /** False through the first cycle, which started partway and is dropped instead of counted. */
    private boolean primed;
    /**
     * Tick of the last close, or -1 before any close; report() and build() key off it.
     */
    private long closedAt = -1L;
    private Report report = Report.EMPTY;
    /**
     * The closedAt that the cached report was built from.
     */
    private long reportAt = -1L;

    /**
     * Number of closed seconds timed; cycleNanos and cyclePeakNanos gather the second being
     * filled, and the fields after them hold the results of closed seconds.
     */
    private long samples;
    private long cycleNanos;
    private long cyclePeakNanos;
    private long lastNanos;
    private long peakNanos;
    private double averageNanos;
    private long totalNanos;

    /**
     * Creates all twenty buckets up front so add and tick can index any phase directly.
     */
    FlowSampler() {
        for (int i = 0; i < SAMPLE_TICKS; i++) {
            phases.add(new ArrayList<>());
        }
    }

    /**
     * Files a router under a fixed phase and records its bucket and slot on the ports for
     * constant-time removal; ports should not already be filed, or the old slot stays behind.
     */
    void add(NodePorts ports) {
        // floorMod keeps the phase in 0..19 for negative hashes: a hash of 45 gives 5, and -3
        // gives 17, where % would give -3.
        int phase = Math.floorMod(ports.node.getBlockPos().hashCode(), SAMPLE_TICKS);
        List<NodePorts> bucket = phases.get(phase);
        ports.flowPhase = bucket;
        ports.flowSlot = bucket.size();
        bucket.add(ports);
    }

    void remove(NodePorts ports) {
        List<NodePorts> bucket = ports.flowPhase;
        // Ports never added, or already removed, have no bucket.
        if (bucket == null) {
            return;
        }
        // Swap-remove: the last element fills the gap. With [A, B, C] and A removed, C moves to
        // slot 0 and its flowSlot becomes 0; if the removed ports were the tail, nothing moves.
        NodePorts tail = bucket.remove(bucket.size() - 1);
        if (tail != ports) {
            bucket.set(ports.flowSlot, tail);
            tail.flowSlot = ports.flowSlot;
        }
        // Clearing the bucket makes a second remove a no-op.
        ports.flowPhase = null;
        ports.flowSlot = -1;
    }

    /**
     * Forces every node's NodeConfig to recount on its next read.
     */
    void configChanged() {
        configEpoch++;
    }

    /**
     * Invalidates every cached NodeFlows, because still() compares this epoch.
     */
    void routesChanged() {
        routesEpoch++;
    }

    /** Off reads every port every cycle instead of replaying unchanged nodes. */
    public void skipUnchangedForTests(boolean skip) {
        skipUnchanged = skip;
    }

    /** How many cached reads were replayed. */
    public long skippedForTests() {
        return skipped;
    }

    /** False if the player was already watching. */
    public boolean watch(UUID player) {
        return watchers.add(player);
    }

    public boolean unwatch(UUID player) {
        return watchers.remove(player);
    }

    public boolean isWatching(UUID player) {
        return watchers.contains(player);
    }

    /**
     * The newest closed second. Not the second being filled: what is reported has
     * to be a complete reading.
     */
    public Report report() {
        // Builds at most once per closed second; later calls within the same second return the
        // same instance.
        if (reportAt != closedAt) {
            report = build();
            reportAt = closedAt;
        }
        return report;
    }

    /** Time spent sampling, and how many players are watching. */
    public Cost cost() {
        // Snapshot of the timing fields; watchers is the only live count.
        return new Cost(watchers.size(), samples, averageNanos, lastNanos, peakNanos, totalNanos);
    }

    void tick(MinecraftServer server, long now) {
        // Position within the second: now 1239 gives 19, a closing tick, and now 1240 gives 0.
        int wall = (int) (now % SAMPLE_TICKS);
        List<NodePorts> bucket = phases.get(wall);
        boolean closing = wall == SAMPLE_TICKS - 1;
        // Nothing to read and no second to close.
        if (bucket.isEmpty() && !closing) {
            return;
        }
        long started = System.nanoTime();
        if (!bucket.isEmpty()) {
            // Saved data is fetched once per tick and shared by every router in the bucket.
            NetworkSavedData data = NetworkSavedData.get(server);
            for (int i = 0, n = bucket.size(); i < n; i++) {
                read(bucket.get(i), data, now);
            }
        }
        if (closing) {
            close(now);
        }
        long spent = System.nanoTime() - started;
        cycleNanos += spent;
        cyclePeakNanos = Math.max(cyclePeakNanos, spent);
        if (closing) {
            samples++;
            lastNanos = cycleNanos;
            peakNanos = cyclePeakNanos;
            totalNanos += cycleNanos;
            averageNanos += (cycleNanos - averageNanos) * AVERAGE_WEIGHT;
            cycleNanos = 0L;
            cyclePeakNanos = 0L;
        }
    }

    private void read(NodePorts ports, NetworkSavedData data, long now) {
        NodeFlows last = ports.flowRead;
        // A replay needs a cached reading that still() accepts; the first read of a node, or any
        // node while skipping is off, reads the ports.
        if (skipUnchanged && last != null && last.still(ports, routesEpoch, now)) {
            skipped++;
            last.replay(this);
        } else {
            readPorts(ports, now);
        }
        // Runs on both paths, because redstone and no-network counts are not part of the cached
        // NodeFlows.
        addConfig(ports, data);
        // The held reader only visits nodes while some held reading has been requested.
        if (heldReader.any()) {
            heldReader.add(this, ports, now);
        }
    }

    public void requestHeld(UUID network, ResourceType type, long now) {
        // The current cycle number goes with the request so the reader can tell which second it
        // belongs to.
        heldReader.request(network, type, now, cycle);
    }

    @Nullable
    public Held held(UUID network, ResourceType type) {
        // Answers from the closed held values only; null when the network has no entry or the type
        // was not shown at the last close.
        NetworkFlows entry = flows.get(network);
        int t = type.ordinal();
        return entry != null && entry.heldShown[t]
                ? new Held(entry.closedHeld[t], entry.closedHeldCapacity[t])
                : null;
    }

    public long heldReadsForTests() {
        return heldReader.reads();
    }

    /** Stored amount and capacity, from one closed second. */
    public record Held(long stored, long capacity) {
    }

    private void readPorts(NodePorts ports, long now) {
        NodeFlows found = ports.flowRead;
        if (found == null) {
            found = new NodeFlows();
            ports.flowRead = found;
        }
        // Clears the node's groups and flags before any port is read, so a reading covers exactly
        // this pass.
        found.begin();
        for (ResourceType type : LOADED) {
            // A null array means the node has no collected ports of this type.
            Port[] active = ports.collected(type);
            if (active == null) {
                continue;
            }
            int t = type.ordinal();
            for (Port port : active) {
                NetworkRoutes network = port.network;
                if (network == null) {
                    continue;
                }
                // Getting the entry touches it, so its sample is cleared if this is the cycle's
                // first touch.
                NetworkFlows entry = entry(network);
                entry.used[t] = true;
                // The group is made before the stopped check, so a replay still marks the network
                // used for this type even when all its ports are stopped.
                int group = found.group(network, t);
                if (port.stopped) {
                    // A stopped port's amounts are taken but left out of the sample.
                    port.gaveRead += port.gave;
                    port.gotRead += port.got;
                    port.gave = 0L;
                    port.got = 0L;
                    continue;
                }
                // A port can be both source and destination; then both reads run and its amounts
                // go to released and stored.
                if (port.source) {
                    readSource(entry, t, port, now, found, group);
                }
                if (port.destination) {
                    readDestination(entry, t, port, now, found, group);
                }
            }
        }
        // Records the change count and routes epoch the reading was taken under; a reading in
        // which something moved is never replayable.
        found.end(ports, routesEpoch);
    }

    /** Takes what a source gave, and counts why it gave nothing. */
    private static void readSource(NetworkFlows entry, int t, Port port, long now, NodeFlows found, int group) {
        // Amounts are taken and zeroed, and the taken amount also added to gaveRead, so each unit
        // given is counted in exactly one second.
        int[] states = entry.states[t];
        long gave = port.gave;
        port.gave = 0L;
        port.gaveRead += gave;
        // A port that is also a destination counts what it gives as released.
        entry.amounts[t][port.destination ? RELEASED : PRODUCED] += gave;
        if (gave > 0L) {
            // Moving counts are not stored per group, because a reading with movement is never
            // replayed.
            states[SOURCES_MOVING]++;
            found.moved();
        } else if (port.order == null) {
            // No order: only a pure source counts as waiting.
            if (!port.destination) {
                states[SOURCES_WAITING]++;
                found.add(group, SOURCES_WAITING);
            }
        } else if (port.sourceBackoff.isSleeping(now)) {
            // The cached reading expires when this port's backoff wakes, since the counts may
            // change then without anything moving.
            found.until(port.sourceBackoff.wakeAt());
            // waitsDestination separates a source with nothing to give, counted as empty, from one
            // waiting on destinations; only pure sources count as waiting.
            if (!port.waitsDestination) {
                states[SOURCES_EMPTY]++;
                found.add(group, SOURCES_EMPTY);
            } else if (!port.destination) {
                states[SOURCES_WAITING]++;
                found.add(group, SOURCES_WAITING);
            }
        }
    }

    /**
     * Takes what a destination received and counts whether it is full.
     */
    private static void readDestination(NetworkFlows entry, int t, Port port, long now, NodeFlows found, int group) {
        long got = port.got;
        port.got = 0L;
        port.gotRead += got;
        // A source-and-destination port adds what it took to STORED; a pure destination adds to
        // CONSUMED.
        entry.amounts[t][port.source ? STORED : CONSUMED] += got;
        if (got > 0L) {
            entry.states[t][DESTINATIONS_MOVING]++;
            found.moved();
            // A destination that received something is not checked for being full.
            return;
        }
        // A sleeping destination backoff bounds the cached reading's validity, as for sources.
        if (port.destinationBackoff.isSleeping(now)) {
            found.until(port.destinationBackoff.wakeAt());
        }
        // Full is what the probe last read.
        if (NodeProbe.isFull(port, now)) {
            entry.states[t][DESTINATIONS_FULL]++;
            found.add(group, DESTINATIONS_FULL);
        }
    }

    /**
     * Uses the entry cached on the routes unless close has dropped it; a dropped entry is looked
     * up, or recreated, by id and cached again.
     */
    NetworkFlows entry(NetworkRoutes routes) {
        NetworkFlows entry = routes.flowEntry;
        if (entry == null || entry.removed) {
            entry = entry(routes.id);
            routes.flowEntry = entry;
        } else {
            touch(entry);
        }
        return entry;
    }

    /**
     * Creates the entry on first sight of a network id; either way it is touched for the current
     * cycle.
     */
    private NetworkFlows entry(UUID network) {
        NetworkFlows entry = flows.get(network);
        if (entry == null) {
            entry = new NetworkFlows(network);
            flows.put(network, entry);
        }
        touch(entry);
        return entry;
    }

    /**
     * Lazy per-cycle reset: the first touch in a cycle clears last cycle's amounts, states, held
     * values and used flags.
     */
    private void touch(NetworkFlows entry) {
        if (entry.cycle != cycle) {
            entry.cycle = cycle;
            entry.clearSample();
        }
    }

    /**
     * Adds the node's redstone-stopped faces and its faces without a network. The
     * counts are cached and recounted only when the node, its power, the saved data
     * or the config epoch changed.
     */
    private void addConfig(NodePorts ports, NetworkSavedData data) {
        RouterBlockEntity node = ports.node;
        NodeConfig config = ports.flowConfig;
        if (config == null) {
            config = new NodeConfig();
            ports.flowConfig = config;
        }
        // Any of these differing means the cached counts may be out of date, so all of them are
        // recounted together.
        if (!config.counted
                || config.changeVersion != node.changeVersion()
                || config.powered != node.powered()
                || config.dataVersion != data.version()
                || config.epoch != configEpoch) {
            config.recount(node, data);
            config.changeVersion = node.changeVersion();
            config.powered = node.powered();
            config.dataVersion = data.version();
            config.epoch = configEpoch;
            config.counted = true;
        }
        for (int i = 0; i < config.redstoneSize; i++) {
            // Looking up by id creates an entry for a network even if this node read none of its
            // ports, so its redstone-stopped faces still produce a row.
            entry(config.redstoneNetworks[i]).states[config.redstoneTypes[i]][REDSTONE] += config.redstoneCounts[i];
        }
        // Null when the node has no face without a network, or when recount found no level.
        if (config.withoutNetwork != null) {
            for (int t = 0; t < TYPES.length; t++) {
                withoutNetwork[t] += config.withoutNetwork.counts().get(t);
            }
            nodesWithout.add(config.withoutNetwork);
        }
    }

    /**
     * Closes the second: drops untouched entries, rolls windows, snapshots states and swaps the
     * no-network buffers.
     */
    private void close(long now) {
        for (Iterator<NetworkFlows> it = flows.values().iterator(); it.hasNext();) {
            NetworkFlows entry = it.next();
            // The removed flag makes any NetworkRoutes still holding this entry fetch a fresh one
            // on its next read.
            if (entry.cycle != cycle) {
                entry.removed = true;
                it.remove();
                continue;
            }
            for (ResourceType type : LOADED) {
                int t = type.ordinal();
                // Held values are closed per type only while requests exist.
                if (heldReader.any()) {
                    heldReader.close(entry, t, now, cycle);
                }
                int[] states = entry.states[t];
                if (!entry.used[t] && states[REDSTONE] == 0) {
                    // Unused and not stopped by redstone: no row.
                    entry.windows[t] = null;
                    entry.shown[t] = false;
                    continue;
                }
                // Windows are created on the first shown close, and recreated empty after a type
                // went unused.
                FlowWindow[] windows = entry.windows[t];
                if (windows == null) {
                    windows = newWindows();
                    entry.windows[t] = windows;
                }
                long[] amounts = entry.amounts[t];
                for (int k = 0; k < AMOUNTS; k++) {
                    // The first close only resets windows, because that second began partway and
                    // would undercount; after it, each close adds the second's amount and rolls.
                    if (primed) {
                        windows[k].add(amounts[k]);
                        windows[k].roll();
                    } else {
                        windows[k].reset();
                    }
                }
                // Copied because states are cleared on the entry's next touch, while the report
                // must keep the closed second's counts.
                System.arraycopy(states, 0, entry.closedStates[t], 0, STATES);
                entry.shown[t] = true;
            }
        }
        // Ends the held reader's cycle once all entries are closed.
        heldReader.endCycle(now);
        // Snapshot then zero, so the next second sums from nothing.
        System.arraycopy(withoutNetwork, 0, closedWithout, 0, withoutNetwork.length);
        Arrays.fill(withoutNetwork, 0);
        // Swap instead of copy: the filled list becomes closedNodes, and the old closed list is
        // cleared for reuse.
        List<NodeWithoutNetwork> swap = closedNodes;
        closedNodes = nodesWithout;
        nodesWithout = swap;
        nodesWithout.clear();
        // Every later close counts into the windows.
        primed = true;
        closedAt = now;
        // Incrementing the cycle makes every entry stale, so each is cleared on its first touch
        // next second.
        cycle++;
    }

    private Report build() {
        // Nothing closed yet.
        if (closedAt < 0L) {
            return Report.EMPTY;
        }
        List<FlowStats> rows = new ArrayList<>();
        for (NetworkFlows entry : flows.values()) {
            for (ResourceType type : LOADED) {
                int t = type.ordinal();
                if (!entry.shown[t]) {
                    continue;
                }
                FlowWindow[] windows = entry.windows[t];
                // All four windows roll together, so the PRODUCED window's seconds stand for all
                // four.
                rows.add(new FlowStats(entry.id, type,
                        windows[PRODUCED].total(),
                        windows[CONSUMED].total(),
                        windows[STORED].total(),
                        windows[RELEASED].total(),
                        windows[PRODUCED].seconds(),
                        states(entry.closedStates[t])));
            }
        }
        // Boxed copy of the closed no-network counts, one per type ordinal.
        List<Integer> noNetwork = new ArrayList<>(TYPES.length);
        for (int count : closedWithout) {
            noNetwork.add(count);
        }
        // The counts and the node list come from the same closed second as the rows.
        return new Report(closedAt, List.copyOf(rows), List.copyOf(noNetwork), List.copyOf(closedNodes));
    }

    /**
     * Returns the shared NONE instance when every count is zero, avoiding an allocation for idle
     * rows.
     */
    private static FlowStats.States states(int[] raw) {
        boolean none = true;
        for (int count : raw) {
            none &= count == 0;
        }
        return none
                ? FlowStats.States.NONE
                : new FlowStats.States(raw[0], raw[1], raw[2], raw[3], raw[4], raw[5]);
    }

    /**
     * One fresh window per amount index.
     */
    private static FlowWindow[] newWindows() {
        FlowWindow[] windows = new FlowWindow[AMOUNTS];
        for (int k = 0; k < AMOUNTS; k++) {
            windows[k] = new FlowWindow();
        }
        return windows;
    }

    /**
     * An immutable reading of one closed second; sampledAt is the tick it closed on, or -1 for
     * EMPTY.
     */
    public record Report(long sampledAt, List<FlowStats> flows, List<Integer> withoutNetwork,
            List<NodeWithoutNetwork> nodesWithout) {
        /**
         * EMPTY still holds one zero per type, so withoutNetwork(type) works before any second has
         * closed.
         */
        public static final Report EMPTY = new Report(
                -1L, List.of(), zeros(), List.of());

        private static List<Integer> zeros() {
            List<Integer> zeros = new ArrayList<>(TYPES.length);
            for (int i = 0; i < TYPES.length; i++) {
                zeros.add(0);
            }
            return List.copyOf(zeros);
        }

        /**
         * Indexed by ordinal, matching how the counts were filled.
         */
        public int withoutNetwork(ResourceType type) {
            return withoutNetwork.get(type.ordinal());
        }

        /** One stats row for one network and one resource, if the closed second saw both. */
        @Nullable
        public FlowStats get(UUID network, ResourceType type) {
            // Linear scan; at most one row exists per network and type.
            for (FlowStats stats : flows) {
                if (stats.type() == type && stats.network().equals(network)) {
                    return stats;
                }
            }
            return null;
        }
    }

    /**
     * A node with faces that have no existing network, and how many per resource type.
     */
    public record NodeWithoutNetwork(NodeIndex.NodeKey node, List<Integer> counts) {
    }

    /**
     * Timing in nanoseconds: average is the running average per closed second, last and peak come
     * from the last closed second, total sums all closed seconds.
     */
    public record Cost(int watchers, long samples, double averageNanos, long lastNanos,
                       long peakNanos, long totalNanos) {
    }

    /**
     * One network's sample and windows, cached on {@link NetworkRoutes#flowEntry}.
     */
    static final class NetworkFlows {
        final UUID id;
        /**
         * Per type: the four amounts and six state counts of the second being read; closedStates
         * is the copy made at close.
         */
        final long[][] amounts = new long[TYPES.length][AMOUNTS];
        final int[][] states = new int[TYPES.length][STATES];
        final int[][] closedStates = new int[TYPES.length][STATES];
        /**
         * used is set when a port or replay touched the type this second; shown records whether
         * the type got a row at the last close.
         */
        final boolean[] used = new boolean[TYPES.length];
        final boolean[] shown = new boolean[TYPES.length];
        /**
         * Windows per type, null until the type is first shown and nulled again when it goes
         * unused.
         */
        final FlowWindow[][] windows = new FlowWindow[TYPES.length][];
        /**
         * -1 never equals a cycle number, so the first touch clears the new entry.
         */
        int cycle = -1;
        /** Held amounts of the cycle being read. */
        final long[] held = new long[TYPES.length];
        final long[] heldCapacity = new long[TYPES.length];
        /**
         * Held stored amount and capacity as of the last close, read by held().
         */
        final long[] closedHeld = new long[TYPES.length];
        final long[] closedHeldCapacity = new long[TYPES.length];
        final boolean[] heldShown = new boolean[TYPES.length];
        /**
         * Set when close drops the entry from the map.
         */
        boolean removed;

        NetworkFlows(UUID id) {
            this.id = id;
        }

        /**
         * Clears only the open second; closed states, shown flags, windows and closed held values
         * stay for the report.
         */
        void clearSample() {
            for (int t = 0; t < TYPES.length; t++) {
                Arrays.fill(amounts[t], 0L);
                Arrays.fill(states[t], 0);
                held[t] = 0L;
                heldCapacity[t] = 0L;
                used[t] = false;
            }
        }
    }

    /**
     * What one node's last read resolved to, per (network, type) group. A replay
     * adds these counts to the network of each group instead of reading the ports.
     *
     * The reading stays valid while nothing moved, the node's changes and the routes
     * epoch are the same, and no sleeping port has woken.
     */
    static final class NodeFlows {
        private static final NetworkRoutes[] NO_ROUTES = new NetworkRoutes[0];
        private static final int[] NO_INTS = new int[0];

        /**
         * Parallel arrays, one slot per (network, type) group; only the first size slots are live.
         */
        private NetworkRoutes[] routes = NO_ROUTES;
        private int[] types = NO_INTS;
        private int[] empty = NO_INTS;
        private int[] waiting = NO_INTS;
        private int[] full = NO_INTS;
        private int size;
        /** Something moved this cycle. Such a reading is never replayed. */
        private boolean moved;
        /** Earliest time a sleeping port wakes at. The counts can change without the ports moving. */
        private long validUntil;
        private int changes;
        private int routesEpoch;
        private boolean valid;

        /**
         * Resets validUntil to the maximum, so a reading with no sleeping port never expires by
         * time.
         */
        void begin() {
            size = 0;
            moved = false;
            validUntil = Long.MAX_VALUE;
            valid = false;
        }

        /**
         * Finds the group by routes identity and type, or appends one with zero counts; linear
         * search, as a node has few groups.
         */
        int group(NetworkRoutes network, int type) {
            for (int i = 0; i < size; i++) {
                if (routes[i] == network && types[i] == type) {
                    return i;
                }
            }
            if (size == routes.length) {
                // Capacity grows 0, 2, 4, 8, and all five arrays stay the same length.
                int grown = Math.max(2, size * 2);
                routes = Arrays.copyOf(routes, grown);
                types = Arrays.copyOf(types, grown);
                empty = Arrays.copyOf(empty, grown);
                waiting = Arrays.copyOf(waiting, grown);
                full = Arrays.copyOf(full, grown);
            }
            routes[size] = network;
            types[size] = type;
            empty[size] = 0;
            waiting[size] = 0;
            full[size] = 0;
            return size++;
        }

        /**
         * Any state other than empty or waiting is counted as full; only those three are passed
         * here.
         */
        void add(int group, int state) {
            switch (state) {
                case SOURCES_EMPTY -> empty[group]++;
                case SOURCES_WAITING -> waiting[group]++;
                default -> full[group]++;
            }
        }

        void moved() {
            moved = true;
        }

        void until(long wakeAt) {
            validUntil = Math.min(validUntil, wakeAt);
        }

        /**
         * flowChanges[0] is compared again in still() to tell whether the node changed since this
         * reading.
         */
        void end(NodePorts ports, int epoch) {
            changes = ports.flowChanges[0];
            routesEpoch = epoch;
            valid = !moved;
        }

        /**
         * Valid only if nothing moved, the node's change count and the routes epoch match, and now
         * is before the earliest wake. A port waking at tick 500 makes the reading replayable up
         * to tick 499.
         */
        boolean still(NodePorts ports, int epoch, long now) {
            return valid && changes == ports.flowChanges[0] && routesEpoch == epoch && now < validUntil;
        }

        /**
         * Re-adds only the empty, waiting and full counts; moving counts are zero in any
         * replayable reading.
         */
        void replay(FlowSampler sampler) {
            for (int i = 0; i < size; i++) {
                // Goes through entry(), so each replayed network is touched and cleared for the
                // current cycle like a real read.
                NetworkFlows entry = sampler.entry(routes[i]);
                int t = types[i];
                entry.used[t] = true;
                int[] states = entry.states[t];
                states[SOURCES_EMPTY] += empty[i];
                states[SOURCES_WAITING] += waiting[i];
                states[DESTINATIONS_FULL] += full[i];
            }
        }
    }

    /** Everything one node counts into the tables: redstone-stopped faces, and faces without a network. */
    static final class NodeConfig {
        private static final int[] NO_TYPES = new int[0];
        private static final UUID[] NO_NETWORKS = new UUID[0];

        /**
         * The versions and power state the counts were taken under; addConfig compares them before
         * using the counts.
         */
        int changeVersion;
        boolean powered;
        int dataVersion;
        int epoch;
        boolean counted;
        @Nullable
        NodeWithoutNetwork withoutNetwork;

        /**
         * Parallel arrays of (network, type ordinal, stopped face count), with redstoneSize live
         * slots.
         */
        UUID[] redstoneNetworks = NO_NETWORKS;
        int[] redstoneTypes = NO_TYPES;
        int[] redstoneCounts = NO_TYPES;
        int redstoneSize;
        /**
         * Per-type counts of faces without a network, allocated on first need and reused across
         * recounts.
         */
        private int[] without = NO_TYPES;
        private boolean anyWithout;

        /**
         * Counts the node's own faces for every loaded type and side, then those of remote
         * machines, all against the node's current power.
         */
        void recount(RouterBlockEntity node, NetworkSavedData data) {
            redstoneSize = 0;
            anyWithout = false;
            // Zeroes the reused counts in place, since the node-without record holds its own copy.
            if (without.length > 0) {
                Arrays.fill(without, 0);
            }
            boolean powered = node.powered();
            for (ResourceType type : LOADED) {
                for (RelativeSide side : SIDES) {
                    count(node.face(type, side), type, powered, data);
                }
            }
            // Remote faces are counted only while the node's range is active; reach is read by the
            // same index as machines.
            if (node.rangeActive()) {
                RemoteMachines remotes = node.remoteMachines();
                List<RemoteMachine> machines = remotes.machines();
                if (!machines.isEmpty()) {
                    RangeRules.Reach[] reach = node.machineReach();
                    for (int i = 0, n = machines.size(); i < n; i++) {
                        if (reach[i] != RangeRules.Reach.ACTIVE) {
                            continue; // Only machines in active reach are counted.
                        }
                        MachineConfig config = remotes.effective(machines.get(i));
                        for (ResourceType type : LOADED) {
                            for (RemoteSide side : REMOTE_SIDES) {
                                count(config.face(type, side), type, powered, data);
                            }
                        }
                    }
                }
            }
            // A record is made only when some face lacked a network; without a level there is no
            // key for it.
            withoutNetwork = anyWithout && node.getLevel() != null
                    ? new NodeWithoutNetwork(NodeIndex.NodeKey.of(node.getLevel(), node.getBlockPos()), list(without))
                    : null;
        }

        /**
         * Faces in NONE mode count nowhere. A face naming no network, or one missing from the
         * saved data, counts as without a network; otherwise it is checked against redstone.
         */
        private void count(FaceConfig face, ResourceType type, boolean powered, NetworkSavedData data) {
            if (face.mode() == PortMode.NONE) {
                return;
            }
            UUID network = face.network();
            // A network id unknown to the saved data counts the same as having none.
            if (network == null || data.network(network) == null) {
                if (without.length == 0) {
                    without = new int[TYPES.length];
                }
                without[type.ordinal()]++;
                anyWithout = true;
                return;
            }
            // A face whose redstone setting does not allow the current power counts as stopped.
            if (!face.redstone().allows(powered)) {
                addRedstone(network, type.ordinal());
            }
        }

        /**
         * Adds one stopped face to its (network, type) slot, making a slot on first sight;
         * capacity grows 0, 4, 8, 16.
         */
        private void addRedstone(UUID network, int type) {
            for (int i = 0; i < redstoneSize; i++) {
                if (redstoneTypes[i] == type && redstoneNetworks[i].equals(network)) {
                    redstoneCounts[i]++;
                    return;
                }
            }
            if (redstoneSize == redstoneNetworks.length) {
                int grown = Math.max(4, redstoneSize * 2);
                redstoneNetworks = Arrays.copyOf(redstoneNetworks, grown);
                redstoneTypes = Arrays.copyOf(redstoneTypes, grown);
                redstoneCounts = Arrays.copyOf(redstoneCounts, grown);
            }
            redstoneNetworks[redstoneSize] = network;
            redstoneTypes[redstoneSize] = type;
            redstoneCounts[redstoneSize] = 1;
            redstoneSize++;
        }

        /**
         * Copies the counts into an immutable list, so later recounts on the reused array leave
         * earlier records unchanged.
         */
        private static List<Integer> list(int[] counts) {
            List<Integer> list = new ArrayList<>(counts.length);
            for (int count : counts) {
                list.add(count);
            }
            return List.copyOf(list);
        }

    }
}
