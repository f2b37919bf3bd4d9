/*
 * Runs every transfer between ports on the server from one singleton. Routers register through
 * addNode. specs and collect turn their face and remote-machine configs into Port objects, which
 * are filed into one NetworkRoutes per network and type. Changes only mark nodes, networks or
 * routes dirty, and tick applies them in a fixed order: pending config, then dirty nodes collected
 * again, then dirty routes rebuilt and empty ones dropped. After that every route transfers with
 * visiting set, and the visitors, the flow sampler and the budget close follow. Backoffs, wake
 * calls and the bulk-total check decide which sources and destinations are asked each tick.
 */
package io.github.sylelor.wirelessautomate.network;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.filter.FilterSet;
import io.github.sylelor.wirelessautomate.filter.StockLimit;
import io.github.sylelor.wirelessautomate.range.MachineCaches;
import io.github.sylelor.wirelessautomate.range.MachineConfig;
import io.github.sylelor.wirelessautomate.range.RangeRules;
import io.github.sylelor.wirelessautomate.range.RemoteIndex;
import io.github.sylelor.wirelessautomate.range.RemoteMachine;
import io.github.sylelor.wirelessautomate.range.RemoteMachines;
import io.github.sylelor.wirelessautomate.range.RemoteSide;
import io.github.sylelor.wirelessautomate.storage.BulkEnergy;
import io.github.sylelor.wirelessautomate.storage.BulkSource;
import io.github.sylelor.wirelessautomate.storage.ItemStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * The server's transfer engine. Routers register as nodes; their faces become {@link Port ports}
 * grouped by (network, type) into {@link NetworkRoutes}. Every server tick, inside the
 * {@link TickBudget}, each route serves its sources round-robin: a source offers what it holds to
 * the destinations by priority (round-robin among equals, scalar amounts split evenly among
 * equals), within its tier's rate, the filters, redstone and paused groups. A source that moves
 * nothing and a destination that refuses everything sleep with an exponential backoff, and wake
 * on a change at their machine. The engine also runs the {@link EngineVisitor visitors} and the
 * {@link FlowSampler}.
 */
public final class NetworkManager {
    /**
     * The one instance, shared by every caller through get(); all state below lives on it except
     * the visiting and configPending flags.
     */
    private static final NetworkManager INSTANCE = new NetworkManager();

    private static final ResourceType[] TYPES = ResourceType.values();
    private static final Direction[] DIRECTIONS = Direction.values();
    private static final RemoteSide[] REMOTE_SIDES = RemoteSide.values();

    /** Every type's bit. */
    public static final int ALL_TYPES = (1 << TYPES.length) - 1;

    /** How long a refused item or fluid kind stays refused at a destination. */
    private static final int REFUSAL_TICKS = 100;
    /** Moves one source may make in one tick, so a huge inventory cannot stall the tick. */
    private static final int MAX_MOVES = 512;

    /** True while the engine is transferring or visiting: changes it causes are not wakes. */
    private static boolean visiting;
    /**
     * Set by configChanged and cleared at the start of the next tick. It starts true, so the first
     * tick marks every node dirty and reads the config.
     */
    private static volatile boolean configPending = true;

    /**
     * Keyed by identity, so router entities are told apart by instance rather than by equals.
     */
    private final Map<RouterBlockEntity, NodePorts> nodes = new IdentityHashMap<>();
    /**
     * Holds one slot per ResourceType ordinal for each network. A slot is null until a port of
     * that type joins, and tick nulls it again when its route empties.
     */
    private final Map<UUID, NetworkRoutes[]> routes = new HashMap<>();
    /** Networks touched by a change not yet rebuilt. */
    private final Set<UUID> dirtyNetworks = new HashSet<>();
    private final EngineVisitors visitors = new EngineVisitors();
    private final FlowSampler sampler = new FlowSampler();
    private final TickBudget budget = new TickBudget();

    private NetworkManager() {}

    public static NetworkManager get() {
        return INSTANCE;
    }

    public static int typeBit(ResourceType type) {
        return 1 << type.ordinal();
    }

    /** The longest sleep of a port of that kind; FLUID stands for every scalar kind. */
    public static int maxSleepTicks(ResourceType type) {
        return type == ResourceType.ITEM ? 64 : 32;
    }

    public static boolean visiting() {
        return visiting;
    }

    /** The config changed: ports, ranges and rates are read again on the next tick. */
    public static void configChanged() {
        configPending = true;
    }

    public TickBudget budget() {
        return budget;
    }

    public FlowSampler flows() {
        return sampler;
    }

    // --- nodes ---

    public void addNode(RouterBlockEntity router) {
        // Adding a router that is already known only marks it changed, so no second NodePorts is
        // ever created for it.
        if (nodes.containsKey(router)) {
            nodeChanged(router);
            return;
        }
        NodePorts ports = new NodePorts(router);
        nodes.put(router, ports);
        sampler.add(ports);
        // Marks the networks its faces name as dirty, so the routes that gain its ports rebuild on
        // the next tick.
        dirtyNetworks.addAll(scanNetworks(router));
        // onLoad runs a tick after placement: the ports join at once, so the node is a member now.
        if (!visiting && router.getLevel() != null && router.getLevel().getServer() != null) {
            collect(ports, NetworkSavedData.get(router.getLevel().getServer()));
        }
    }

    public void removeNode(RouterBlockEntity router) {
        // Out of the manager, out of the remote index too (update indexes only members).
        RemoteIndex.get().remove(router);
        NodePorts ports = nodes.remove(router);
        if (ports == null) return;
        for (Port port : ports.ports.values()) {
            // Each port leaves its route before the map is cleared, so no route keeps a port of a
            // router that has gone.
            if (port.network != null) port.network.remove(port);
        }
        dirtyNetworks.addAll(ports.networks);
        ports.ports.clear();
        ports.index();
        sampler.remove(ports);
    }

    /** The router's faces, range or orientation changed: its ports are collected again next tick. */
    public void nodeChanged(RouterBlockEntity router) {
        NodePorts ports = nodes.get(router);
        if (ports == null) return;
        // dirty defers collecting to the next tick. Bumping flowChanges makes the sampler read
        // this node again.
        ports.dirty = true;
        ports.flowChanges[0]++;
        dirtyNetworks.addAll(ports.networks);
        // Both the networks the node is in now and those its faces name now are dirtied. A face
        // moved from one network to another therefore rebuilds both routes.
        dirtyNetworks.addAll(scanNetworks(router));
        // While visiting, the unlinked ports stay until the next tick's collect rather than being
        // removed mid-pass.
        if (!visiting) dropUnlinked(ports);
    }

    /** Ports on machines the router no longer links leave at once: their caches are gone already. */
    private static void dropUnlinked(NodePorts node) {
        RemoteMachines remotes = node.node.remoteMachines();
        boolean dropped = false;
        for (Iterator<Port> it = node.ports.values().iterator(); it.hasNext(); ) {
            Port port = it.next();
            // Attached ports are always kept. A remote port stays only while its machine's
            // position is still listed among the router's remote machines (index 0 or more).
            if (!port.remote || remotes.index(port.machinePos) >= 0) continue;
            if (port.network != null) port.network.remove(port);
            it.remove();
            dropped = true;
        }
        if (dropped) node.index();
    }

    public boolean contains(RouterBlockEntity router) {
        return nodes.containsKey(router);
    }

    public boolean isMember(UUID network, RouterBlockEntity router) {
        NodePorts ports = nodes.get(router);
        return ports != null && ports.networks.contains(network);
    }

    /** Whether the route needs a rebuild on the next tick. */
    public boolean isDirty(UUID network, ResourceType type) {
        if (dirtyNetworks.contains(network)) return true;
        NetworkRoutes[] byType = routes.get(network);
        // A route can also be dirty on its own, for instance after collect saw a port change role
        // or priority.
        return byType != null && byType[type.ordinal()] != null && byType[type.ordinal()].dirty;
    }

    /** A network was deleted: the faces in it leave on the next tick. */
    void networkRemoved(UUID network) {
        for (NodePorts ports : nodes.values()) {
            // Only nodes in that network collect again. collect then drops their faces, because
            // the saved data no longer holds the network.
            if (ports.networks.contains(network)) ports.dirty = true;
        }
        dirtyNetworks.add(network);
    }

    // --- wakes ---

    /** A block next to the router changed. */
    public void wake(RouterBlockEntity router) {
        // Changes made by the engine's own moves are ignored, so a transfer does not wake the
        // ports it has just served.
        if (visiting) return;
        NodePorts ports = nodes.get(router);
        if (ports == null) return;
        for (Port port : ports.ports.values()) wakePort(port);
    }

    /** The machine at {@code pos} (attached or remote) changed. */
    public void wakeMachine(RouterBlockEntity router, BlockPos pos) {
        if (visiting) return;
        NodePorts ports = nodes.get(router);
        if (ports == null) return;
        for (Port port : ports.ports.values()) {
            if (port.machinePos.equals(pos)) wakePort(port);
        }
    }

    /** A capability cache of the machine at {@code pos} ({@code null}: the attached one) was invalidated. */
    public void capabilityChanged(RouterBlockEntity router, @Nullable BlockPos pos, ResourceType type, Direction face) {
        NodePorts ports = nodes.get(router);
        if (ports == null) return;
        for (Port port : ports.ports.values()) {
            // A null pos selects the attached machine, so only non-remote ports of that type
            // match. Otherwise only remote ports at pos match.
            if (port.type == type && (pos == null ? !port.remote : port.remote && port.machinePos.equals(pos))) {
                wakePort(port);
            }
        }
    }

    /** The router's redstone signal changed: stopped faces are read again. */
    public void poweredChanged(RouterBlockEntity router) {
        NodePorts ports = nodes.get(router);
        if (ports == null) return;
        ports.flowChanges[0]++;
        // Every port of the router is woken, clearing its backoff, so the new signal takes effect
        // at the next transfer rather than after a sleep.
        for (Port port : ports.ports.values()) wakePort(port);
    }

    /** A chunk loaded: the ports on machines inside it wake. */
    void chunkLoaded(Level level, ChunkPos chunk) {
        for (NodePorts ports : nodes.values()) {
            if (ports.node.getLevel() != level) continue;
            for (Port port : ports.ports.values()) {
                // Only chunk coordinates are compared; the level check above keeps machines in
                // other levels out.
                if (new ChunkPos(port.machinePos).equals(chunk)) wakePort(port);
            }
        }
    }

    /**
     * Wakes a port. A destination that wakes may have room again, so the sources of its route
     * that wait for room wake too; a source that wakes may hold new kinds, so the destinations
     * that refused everything are asked again.
     */
    private void wakePort(Port port) {
        port.wake();
        NetworkRoutes route = port.network;
        if (route == null) return;
        for (Port other : route.ports) {
            // Only sources that slept for lack of room wake for a destination; a source that slept
            // because it held nothing stays asleep.
            if (port.destination && other.source && other.waitsDestination) other.sourceBackoff.wake();
            // Any destination of the route may have been refusing the waking source's old
            // contents, so all of them are asked again.
            if (port.source && other.destination) other.destinationBackoff.wake();
        }
    }

    // --- visitors ---

    public void addVisitor(EngineVisitor visitor) {
        visitors.add(visitor);
    }

    public void removeVisitor(EngineVisitor visitor) {
        visitors.remove(visitor);
    }

    public boolean hasVisitor(EngineVisitor visitor) {
        return visitors.contains(visitor);
    }

    public void wakeVisitor(EngineVisitor visitor) {
        visitors.wake(visitor);
    }

    /** Tells every visitor the config changed, now. */
    public void applyVisitorsConfig() {
        visitors.configChanged();
    }

    /** The running average of what a tick spends on the network, in nanoseconds. */
    public double averageNanos(UUID network) {
        // Sums the per-type averages of the network's routes; an unknown network gives 0.
        NetworkRoutes[] byType = routes.get(network);
        if (byType == null) return 0.0D;
        double sum = 0.0D;
        for (NetworkRoutes route : byType) {
            if (route != null) sum += route.averageNanos;
        }
        return sum;
    }

    // --- the tick ---

    public void tick(MinecraftServer server) {
        // Steps run in order: pending config marks every node dirty; dirty nodes collect their
        // ports; dirty routes rebuild and empty ones are dropped; then routes transfer inside
        // visiting, followed by the visitors, the sampler and closing the budget.
        long now = server.getTickCount();
        budget.open(System.nanoTime());
        if (configPending) {
            configPending = false;
            // Iterates over a copy, so the node map may change while the nodes' configChanged
            // callbacks run.
            for (NodePorts ports : List.copyOf(nodes.values())) {
                ports.dirty = true;
                dirtyNetworks.addAll(ports.networks);
                // A removed router still gets marked dirty but is not told about the config.
                if (!ports.node.isRemoved()) ports.node.configChanged();
            }
            sampler.configChanged();
        }
        NetworkSavedData data = NetworkSavedData.get(server);
        boolean rebuilt = false;
        for (NodePorts ports : List.copyOf(nodes.values())) {
            if (ports.dirty) {
                collect(ports, data);
                rebuilt = true;
            }
        }
        for (Iterator<NetworkRoutes[]> it = routes.values().iterator(); it.hasNext(); ) {
            NetworkRoutes[] byType = it.next();
            boolean any = false;
            for (int t = 0; t < byType.length; t++) {
                NetworkRoutes route = byType[t];
                if (route == null) continue;
                // A route with no ports is freed. A network whose every slot ends up null leaves
                // the map through the iterator.
                if (route.ports.isEmpty()) {
                    byType[t] = null;
                    continue;
                }
                any = true;
                if (route.dirty) {
                    route.rebuild();
                    rebuilt = true;
                }
            }
            if (!any) it.remove();
        }
        // From here until the next change, isDirty answers only from the routes' own dirty flags.
        dirtyNetworks.clear();
        if (rebuilt) sampler.routesChanged();

        boolean served = false;
        visiting = true;
        try {
            // The first route served turns every tick, so a spent budget never starves the same routes.
            List<NetworkRoutes[]> all = List.copyOf(routes.values());
            // floorMod of the tick count picks which network goes first. For example, with 3
            // networks at tick 10 the one at index 1 starts, then 2, then 0.
            int first = all.isEmpty() ? 0 : (int) Math.floorMod(now, (long) all.size());
            for (int r = 0; r < all.size(); r++) {
                for (NetworkRoutes route : all.get((first + r) % all.size())) {
                    if (route == null) continue;
                    long started = System.nanoTime();
                    // served carries over from route to route, so a transfer may stop on the
                    // budget only once something has moved somewhere this tick.
                    served |= transfer(route, data, now, served);
                    // Exponential moving average with weight 0.05. A 1,000,000 ns average and a
                    // 2,000,000 ns pass give 1,000,000 + 1,000,000 × 0.05 = 1,050,000.
                    route.averageNanos += (System.nanoTime() - started - route.averageNanos) * 0.05D;
                }
            }
            visitors.pass(now, budget, served);
        } finally {
            // Reset in finally, so an exception during a transfer or visit does not leave wakes
            // ignored for good.
            visiting = false;
        }
        sampler.tick(server, now);
        budget.close(System.nanoTime());
    }

    // --- collecting ports ---

    /** A face that becomes a port. */
    private record Spec(NodePorts.Key key, MachineCaches machine, BlockPos pos, Direction face, ResourceType type,
            boolean remote, FaceConfig config) {}

    /**
     * Lists the ports a router should have. Attached faces come from the router's own face config.
     * Remote faces come from each ACTIVE remote machine's effective config, with each side turned
     * into an absolute direction by the machine's front. Faces with mode NONE or no network are
     * skipped. The list is empty on the client, without a level, or for a removed router.
     */
    private static List<Spec> specs(RouterBlockEntity router) {
        List<Spec> specs = new ArrayList<>();
        Level level = router.getLevel();
        if (level == null || level.isClientSide || router.isRemoved()) return specs;
        BlockPos machinePos = router.machinePos();
        MachineCaches attached = router.attachedCaches();
        for (ResourceType type : NetworkRoutes.TRANSFER_TYPES) {
            for (Direction face : DIRECTIONS) {
                FaceConfig config = router.face(type, face);
                if (config.mode() == PortMode.NONE || config.network() == null) continue;
                specs.add(new Spec(NodePorts.key(machinePos, face, type, false), attached, machinePos, face, type,
                        false, config));
            }
        }
        if (router.rangeActive()) {
            RemoteMachines remotes = router.remoteMachines();
            List<RemoteMachine> machines = remotes.machines();
            RangeRules.Reach[] reach = router.machineReach();
            for (int i = 0; i < machines.size(); i++) {
                // Only machines whose reach is ACTIVE give ports. A null reach array, or one
                // shorter than the machine list, skips the machines it does not cover.
                if (reach == null || i >= reach.length || reach[i] != RangeRules.Reach.ACTIVE) continue;
                RemoteMachine machine = machines.get(i);
                // A machine whose block was replaced has no ports; its watched caches see it come back.
                router.rereadRemote(machine);
                if (machine.replaced()) {
                    router.remoteCaches(machine.pos());
                    continue;
                }
                MachineConfig config = remotes.effective(machine);
                MachineCaches caches = null;
                for (ResourceType type : NetworkRoutes.TRANSFER_TYPES) {
                    for (RemoteSide side : REMOTE_SIDES) {
                        FaceConfig face = config.face(type, side);
                        if (face.mode() == PortMode.NONE || face.network() == null) continue;
                        // Caches are fetched lazily, only once the machine has at least one face
                        // that becomes a port.
                        if (caches == null) caches = router.remoteCaches(machine.pos());
                        // toAbsolute yields an index into Direction.values(), which DIRECTIONS
                        // holds in the same order.
                        Direction absolute = DIRECTIONS[side.toAbsolute(machine.front())];
                        specs.add(new Spec(NodePorts.key(machine.pos(), absolute, type, true), caches, machine.pos(),
                                absolute, type, true, face));
                    }
                }
            }
        }
        return specs;
    }

    /** Every network a face of the router names, with or without a mode. */
    private static Set<UUID> scanNetworks(RouterBlockEntity router) {
        Set<UUID> found = new HashSet<>();
        for (Spec spec : specs(router)) found.add(spec.config.network());
        for (ResourceType type : NetworkRoutes.TRANSFER_TYPES) {
            for (Direction face : DIRECTIONS) found.add(router.face(type, face).network());
            if (!router.rangeActive()) continue;
            RemoteMachines remotes = router.remoteMachines();
            for (RemoteMachine machine : remotes.machines()) {
                for (RemoteSide side : REMOTE_SIDES) found.add(remotes.effective(machine).face(type, side).network());
            }
        }
        // Faces with no network add null to the set, and it is removed here.
        found.remove(null);
        return found;
    }

    /** Collects the node's ports again, keeping the ports whose key and network stay. */
    private void collect(NodePorts node, NetworkSavedData data) {
        node.dirty = false;
        // Old ports are matched by key, so a port that stays keeps its backoffs, counters and
        // route membership. Only ports left unmatched in old at the end leave their routes.
        Map<NodePorts.Key, Port> old = new HashMap<>(node.ports);
        node.ports.clear();
        for (Spec spec : specs(node.node)) {
            UUID network = spec.config.network();
            // Faces naming a network the saved data no longer holds are skipped. This is how the
            // nodes dirtied by networkRemoved lose their ports.
            if (network == null || data.network(network) == null) continue;
            Port port = old.remove(spec.key);
            // The same key on a different network: the old port leaves its route and a new port is
            // built for the new one.
            if (port != null && !port.networkId.equals(network)) {
                if (port.network != null) port.network.remove(port);
                port = null;
            }
            if (port == null) {
                port = new Port(node.node, spec.machine, spec.pos, spec.face, spec.type, spec.remote, network);
                route(network, spec.type).add(port);
            }
            PortMode mode = spec.config.mode();
            // Only a change of role or priority marks the route dirty. Redstone and filter are
            // read from the port itself at transfer time.
            boolean changed = port.source != mode.extracts() || port.destination != mode.inserts()
                    || port.priority != spec.config.priority();
            port.source = mode.extracts();
            port.destination = mode.inserts();
            port.priority = spec.config.priority();
            port.redstone = spec.config.redstone();
            // Remote faces carry their filter in the face config; attached faces use the router's
            // filter set for that type and face.
            port.filter = spec.remote ? spec.config.filter().asSet() : node.node.filterSet(spec.type, spec.face);
            // A kept port that no longer has a route joins one again here.
            if (port.network == null) {
                route(network, spec.type).add(port);
            } else if (changed) {
                port.network.dirty = true;
            }
            node.ports.put(spec.key, port);
        }
        for (Port gone : old.values()) {
            if (gone.network != null) gone.network.remove(gone);
        }
        node.index();
    }

    private NetworkRoutes route(UUID network, ResourceType type) {
        NetworkRoutes[] byType = routes.computeIfAbsent(network, id -> new NetworkRoutes[TYPES.length]);
        NetworkRoutes route = byType[type.ordinal()];
        if (route == null) {
            route = new NetworkRoutes(network, type);
            byType[type.ordinal()] = route;
        }
        return route;
    }

    // --- transfers ---

    /** Serves one route's sources round-robin; returns whether anything moved. */
    private boolean transfer(NetworkRoutes route, NetworkSavedData data, long now, boolean served) {
        // stopped is recomputed for every port of the route on each call, from the network's pause
        // flag and the router's redstone, before any source runs.
        boolean paused = data.isPaused(route.id);
        for (Port port : route.ports) {
            port.stopped = paused || !port.redstone.allows(port.router.powered());
        }
        Port[] sources = route.sources;
        int size = sources.length;
        if (size == 0 || route.destinations.length == 0) return false;
        // The cursor can point past the end after the route shrank; it then restarts at 0.
        int start = route.cursor < size ? route.cursor : 0;
        int stoppedAt = -1;
        boolean moved = false;
        for (int done = 0; done < size; done++) {
            int at = (start + done) % size;
            Port source = sources[at];
            if (source.stopped || source.order == null) continue;
            // A sleeping source is re-read only when its bulk total differs from the one recorded
            // when it fell asleep. Faces without bulk storage give -1 both times, so they sleep
            // out their backoff.
            if (source.sourceBackoff.isSleeping(now)) {
                // A bulk storage is cheap to watch: a changed total ends the sleep.
                if (bulkTotal(source) == source.sleepTotal) continue;
                source.sourceBackoff.wake();
            }
            // Once anything has moved this tick, the budget may end the pass. The first source to
            // move in a tick is never cut off by it.
            if ((served || moved) && !budget.hasTime(System.nanoTime())) break;
            long allowance = allowance(source, now);
            if (allowance <= 0L) continue;
            List<Port> targets = destinationsFor(source, route, now);
            long gave;
            if (targets.isEmpty()) {
                // -1 means no destination was open. The else branch below reads that as waiting
                // for a destination.
                gave = -1L;
            } else {
                for (Port target : targets) {
                    target.refusedThisPass = false;
                    target.tookThisPass = false;
                }
                // offered is an instance field. The move methods set it, and it is read below to
                // tell "no room" apart from "nothing to give".
                offered = false;
                gave = switch (route.type) {
                    case ITEM -> moveItems(source, targets, allowance, now);
                    case FLUID -> moveFluids(source, targets, allowance, now);
                    case ENERGY -> moveEnergy(source, targets, allowance);
                    case CHEMICAL -> moveChemicals(source, targets, allowance);
                    // In this arm SOURCE names this class's ScalarAccess field; only the case
                    // label is the enum constant.
                    case SOURCE -> moveScalar(SOURCE, source, targets, allowance);
                };
                for (Port target : targets) {
                    if (target.tookThisPass) {
                        // A destination that took anything resets its backoff and clears fullAt.
                        // One that only refused sleeps with the type's longest sleep.
                        target.destinationBackoff.reset();
                        target.fullAt = -1L;
                        // The flow sampler must read this node again rather than replay its idle reading.
                        NodePorts took = nodes.get(target.router);
                        if (took != null) took.flowChanges[0]++;
                    } else if (target.refusedThisPass) {
                        target.destinationBackoff.sleep(now, maxSleepTicks(route.type));
                    }
                }
            }
            if (gave > 0L) {
                moved = true;
                // As for a destination that took: the sampler reads the giving node again.
                NodePorts gaveNode = nodes.get(source.router);
                if (gaveNode != null) gaveNode.flowChanges[0]++;
                source.router.addMoved(route.type, gave);
                // stoppedAt keeps the last source that moved; SourceCursor.next uses it to choose
                // where the next tick starts.
                stoppedAt = at;
                // Advancing the source's order cursor below rotates which destination of equal
                // priority destinationsFor lists first next time.
                source.sourceBackoff.reset();
                source.waitsDestination = false;
                ((NetworkRoutes.Order) source.order).cursor++;
            } else {
                // -1: every destination was asleep; 0 with something offered: no room; 0 else: empty.
                source.waitsDestination = gave < 0L || offered;
                source.sourceBackoff.sleep(now, maxSleepTicks(route.type));
                // The bulk total is recorded so that a later change to it can end this sleep
                // early.
                source.sleepTotal = bulkTotal(source);
            }
        }
        // Saved for the next call; transfer reads it back through start.
        route.cursor = SourceCursor.next(start, stoppedAt, size);
        return moved;
    }

    /** What a bulk storage at the source face holds, or -1 without one. */
    private static long bulkTotal(Port source) {
        return switch (source.type) {
            case ITEM -> {
                var bulk = source.machine.bulkItems(source.face);
                yield bulk == null ? -1L : bulk.total();
            }
            case FLUID -> {
                var bulk = source.machine.bulkFluids(source.face);
                yield bulk == null ? -1L : bulk.total();
            }
            case ENERGY -> {
                var bulk = source.machine.bulkEnergy(source.face);
                yield bulk == null ? -1L : bulk.stored();
            }
            case SOURCE -> {
                var bulk = source.machine.bulkSource(source.face);
                yield bulk == null ? -1L : bulk.stored();
            }
            // Chemicals have no bulk reading here, so a chemical source always sleeps out its
            // backoff.
            default -> -1L;
        };
    }

    /** Set by the move methods: the source held something it could offer. */
    private boolean offered;

    /** What the source may move this tick: its tier's rate, items spread over the second. */
    private static long allowance(Port source, long now) {
        // A rate of 0 or less means unlimited. Types with a per-tick rate get the full rate every
        // tick. The others spread a per-second rate over 20 ticks, and the totals telescope to
        // exactly the rate. For example, rate 30 gives 1, 2, 1, 2, … for ticks 0 to 19, summing to
        // 30.
        long rate = Config.TIERS.get(source.router.tier()).rate(source.type);
        if (rate <= 0L) return Long.MAX_VALUE;
        if (source.type.ratePerTick()) return rate;
        long t = Math.floorMod(now, 20L);
        return rate * (t + 1) / 20L - rate * t / 20L;
    }

    /**
     * The destinations open to the source, by priority, rotated by its order among equals.
     */
    private static List<Port> destinationsFor(Port source, NetworkRoutes route, long now) {
        // Groups runs of adjacent destinations that share priority and source flag, so
        // route.destinations must keep equals together. Each group is rotated by the source's
        // order cursor.
        List<Port> out = new ArrayList<>();
        Port[] all = route.destinations;
        int rotation = ((NetworkRoutes.Order) source.order).cursor;
        int i = 0;
        while (i < all.length) {
            int j = i;
            while (j < all.length && all[j].priority == all[i].priority && all[j].source == all[i].source) j++;
            int group = j - i;
            for (int k = 0; k < group; k++) {
                // For example, a group of 3 with cursor 4 starts at offset 1 and visits offsets 1,
                // 2, 0.
                Port target = all[i + Math.floorMod(rotation + k, group)];
                boolean open = !target.destinationBackoff.isSleeping(now)
                        || (source.type == ResourceType.ITEM && target.hints != null && target.hints.learnedSize() > 0);
                if (!target.stopped && open && NetworkRoutes.accepts(source, target)) {
                    out.add(target);
                }
            }
            i = j;
        }
        return out;
    }

    // items

    private long moveItems(Port source, List<Port> targets, long allowance, long now) {
        // Reset here as well, so a return before anything is offered leaves offered false.
        offered = false;
        IItemHandler from = source.machine.items(source.face);
        if (from == null) return 0L;
        long left = allowance;
        long total = 0L;
        int moves = 0;
        // Stops on the tick's allowance, on MAX_MOVES moves, or at the last slot, whichever comes
        // first.
        for (int slot = 0; slot < from.getSlots() && left > 0L && moves < MAX_MOVES; slot++) {
            ItemStack present = from.getStackInSlot(slot);
            if (present.isEmpty() || !passes(source.filter, present)) continue;
            boolean progress = true;
            while (progress && left > 0L && moves < MAX_MOVES) {
                progress = false;
                // Capped to an int because extractItem and insertItem take int counts.
                long want = Math.min(left, Integer.MAX_VALUE);
                long keep = source.filter == null ? 0L : source.filter.itemKeep(present);
                // With a keep amount, StockLimit.extractable bounds want using the count held
                // across every slot of the source, not just this one.
                if (keep > 0L) want = StockLimit.extractable(count(from, present, source.filter.itemExact(present)), keep, want);
                if (want <= 0L) break;
                // This extraction is simulated, so nothing leaves the slot until some destination
                // has shown room.
                ItemStack offer = from.extractItem(slot, (int) want, true);
                if (offer.isEmpty()) break;
                offered = true;
                for (Port target : targets) {
                    if (!passes(target.filter, offer)) continue;
                    // A sleeping destination only takes what it is known to accept.
                    if (target.destinationBackoff.isSleeping(now) && !learned(target, offer)) continue;
                    // Kinds this destination refused within the last REFUSAL_TICKS (100) ticks are
                    // skipped without asking its handler again.
                    if (target.hints != null && target.hints.refused(offer, now, REFUSAL_TICKS)) {
                        target.refusedThisPass = true;
                        continue;
                    }
                    IItemHandler to = target.machine.items(target.face);
                    if (to == null) continue;
                    // room is what a simulated insert across every slot of the destination would
                    // take.
                    int room = offer.getCount() - insert(to, offer, true).getCount();
                    long stock = target.filter == null ? 0L : target.filter.itemStock(offer);
                    if (stock > 0L && room > 0) {
                        // A stock limit can shrink room below what the handler could take.
                        // Reaching 0 here marks a refusal but does not record the kind in the
                        // hints.
                        room = (int) StockLimit.acceptable(stock(target, to, offer, target.filter.itemExact(offer)), stock, room);
                        if (room <= 0) {
                            target.refusedThisPass = true;
                            continue;
                        }
                    }
                    // A full refusal is remembered in the hints, so the next 100 ticks skip this
                    // kind at this destination.
                    if (room <= 0) {
                        target.hints().refuse(offer, now);
                        target.refusedThisPass = true;
                        continue;
                    }
                    // Only room items are extracted for real, so the source loses no more than the
                    // destination said it could take.
                    ItemStack taken = from.extractItem(slot, room, false);
                    if (taken.isEmpty()) break;
                    ItemStack rest = insert(to, taken, false);
                    long in = taken.getCount() - rest.getCount();
                    if (in > 0) {
                        target.got += in;
                        target.tookThisPass = true;
                        target.hints().learn(taken);
                    }
                    // What the target did not take after all is offered to the other destinations
                    // and then returned to the source.
                    rest = rescue(rest, targets, target);
                    int back = putBack(from, slot, rest, source);
                    // putBack counts the whole leftover, dropped items included, so only items
                    // that reached some destination count as given.
                    long out = taken.getCount() - back;
                    source.gave += out;
                    total += out;
                    left -= out;
                    moves++;
                    // After one destination is served the target loop ends, and the while loop
                    // simulates again on the same slot. It moves to the next slot once a round
                    // moves nothing.
                    progress = out > 0;
                    break;
                }
            }
        }
        return total;
    }

    private static boolean learned(Port target, ItemStack stack) {
        ItemHints hints = target.hints;
        if (hints == null) return false;
        for (int i = 0; i < hints.learnedSize(); i++) {
            if (ItemStack.isSameItemSameComponents(hints.learned(i), stack)) return true;
        }
        return false;
    }

    private static boolean passes(@Nullable FilterSet filter, ItemStack stack) {
        return filter == null || filter.testItem(stack);
    }

    /** Offers a leftover to the other destinations; what they take counts for them. */
    private static ItemStack rescue(ItemStack rest, List<Port> targets, Port skip) {
        // The target that just inserted is skipped, since it has already shown it would not take
        // the rest.
        for (Port target : targets) {
            if (rest.isEmpty()) break;
            if (target == skip || !passes(target.filter, rest)) continue;
            IItemHandler to = target.machine.items(target.face);
            if (to == null) continue;
            ItemStack after = insert(to, rest, false);
            long in = rest.getCount() - after.getCount();
            if (in > 0) {
                target.got += in;
                target.tookThisPass = true;
            }
            rest = after;
        }
        return rest;
    }

    /** Puts a leftover back into the source; returns how many went back (a last remainder is dropped). */
    private static int putBack(IItemHandler from, int slot, ItemStack rest, Port source) {
        if (rest.isEmpty()) return 0;
        int count = rest.getCount();
        // The original slot is tried first, then any slot. Only what neither takes is dropped at
        // the source machine and logged.
        ItemStack after = from.insertItem(slot, rest, false);
        if (!after.isEmpty()) after = insert(from, after, false);
        if (!after.isEmpty()) {
            Level level = source.router.getLevel();
            BlockPos pos = source.machinePos;
            if (level != null) Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), after);
            WirelessAutomate.LOGGER.warn("Dropped {} that neither destination nor source would take at {}", after, pos);
        }
        return count;
    }

    /** How many of the stack's kind the handler holds: that variant only, or every variant of the item. */
    private static long count(IItemHandler handler, ItemStack kind, boolean exact) {
        long total = 0L;
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            ItemStack stack = handler.getStackInSlot(slot);
            if (exact ? ItemStack.isSameItemSameComponents(stack, kind) : ItemStack.isSameItem(stack, kind)) {
                total += stack.getCount();
            }
        }
        return total;
    }

    /** The destination's stock of the kind: a storage chest counts its compacting chain too. */
    private static long stock(Port target, IItemHandler to, ItemStack kind, boolean exact) {
        // An ItemStorage bulk store counts through stockCount; any other handler is counted by
        // scanning its slots.
        return target.machine.bulkItems(target.face) instanceof ItemStorage storage
                ? storage.stockCount(kind, exact) : count(to, kind, exact);
    }

    /** How much of the fluid the handler holds. */
    private static long count(IFluidHandler handler, FluidStack kind) {
        long total = 0L;
        for (int tank = 0; tank < handler.getTanks(); tank++) {
            FluidStack stack = handler.getFluidInTank(tank);
            if (FluidStack.isSameFluidSameComponents(stack, kind)) total += stack.getAmount();
        }
        return total;
    }

    /** Inserts across every slot, returning the remainder. */
    private static ItemStack insert(IItemHandler to, ItemStack stack, boolean simulate) {
        ItemStack rest = stack;
        // Stops as soon as nothing is left, so a full insert does not visit the remaining slots.
        for (int slot = 0; slot < to.getSlots() && !rest.isEmpty(); slot++) {
            rest = to.insertItem(slot, rest, simulate);
        }
        return rest;
    }

    // fluids

    private long moveFluids(Port source, List<Port> targets, long allowance, long now) {
        // Follows moveItems with three differences: refusals are kept in refusedKinds rather than
        // item hints, the leftover is spread over the other destinations inline, and what remains
        // is filled back into the source rather than dropped.
        offered = false;
        IFluidHandler from = source.machine.fluids(source.face);
        if (from == null) return 0L;
        long left = allowance;
        long total = 0L;
        int moves = 0;
        for (int tank = 0; tank < from.getTanks() && left > 0L && moves < MAX_MOVES; tank++) {
            FluidStack present = from.getFluidInTank(tank);
            if (present.isEmpty() || (source.filter != null && !source.filter.testFluid(present))) continue;
            boolean progress = true;
            while (progress && left > 0L && moves < MAX_MOVES) {
                progress = false;
                long want = Math.min(left, Integer.MAX_VALUE);
                long keep = source.filter == null ? 0L : source.filter.fluidKeep(present);
                if (keep > 0L) want = StockLimit.extractable(count(from, present), keep, want);
                if (want <= 0L) break;
                // Draining a copy of the tank's fluid limits the simulation to that fluid, up to
                // want.
                FluidStack offer = from.drain(present.copyWithAmount((int) want), IFluidHandler.FluidAction.SIMULATE);
                if (offer.isEmpty()) break;
                offered = true;
                for (Port target : targets) {
                    if (target.filter != null && !target.filter.testFluid(offer)) continue;
                    // Fluids refused within REFUSAL_TICKS ticks are skipped by fluid identity,
                    // without a simulated fill.
                    if (target.refusedKinds.contains(offer.getFluid(), RefusedKinds.EQUALS, now, REFUSAL_TICKS)) {
                        target.refusedThisPass = true;
                        continue;
                    }
                    IFluidHandler to = target.machine.fluids(target.face);
                    if (to == null) continue;
                    int room = to.fill(offer, IFluidHandler.FluidAction.SIMULATE);
                    long stock = target.filter == null ? 0L : target.filter.fluidStock(offer);
                    if (stock > 0L && room > 0) {
                        room = (int) StockLimit.acceptable(count(to, offer), stock, room);
                        if (room <= 0) {
                            target.refusedThisPass = true;
                            continue;
                        }
                    }
                    if (room <= 0) {
                        target.refusedKinds.add(offer.getFluid(), RefusedKinds.EQUALS, now);
                        target.refusedThisPass = true;
                        continue;
                    }
                    FluidStack taken = from.drain(offer.copyWithAmount(room), IFluidHandler.FluidAction.EXECUTE);
                    if (taken.isEmpty()) break;
                    int in = to.fill(taken, IFluidHandler.FluidAction.EXECUTE);
                    if (in > 0) {
                        target.got += in;
                        target.tookThisPass = true;
                    }
                    int rest = taken.getAmount() - in;
                    for (Port other : targets) {
                        if (rest <= 0) break;
                        if (other.filter != null && !other.filter.testFluid(taken)) continue;
                        // other == target gives no handler, so the target that just filled is not
                        // asked twice.
                        IFluidHandler alt = other == target ? null : other.machine.fluids(other.face);
                        if (alt == null) continue;
                        int more = alt.fill(taken.copyWithAmount(rest), IFluidHandler.FluidAction.EXECUTE);
                        if (more > 0) {
                            other.got += more;
                            other.tookThisPass = true;
                            rest -= more;
                        }
                    }
                    // What no destination took is filled back into the source. out then counts
                    // taken minus anything still left over.
                    if (rest > 0) rest -= from.fill(taken.copyWithAmount(rest), IFluidHandler.FluidAction.EXECUTE);
                    long out = taken.getAmount() - Math.max(0, rest);
                    source.gave += out;
                    total += out;
                    left -= out;
                    moves++;
                    progress = out > 0;
                    break;
                }
            }
        }
        return total;
    }

    // chemicals (Mekanism's, handled through Chemicals)

    private long moveChemicals(Port source, List<Port> targets, long allowance) {
        // Here the simulated extract is itself the offer: up to left from the current tank, with
        // the filter checked on its id. There is no refusal memory, so a full destination is asked
        // again on every offer.
        offered = false;
        Object from = source.machine.chemicals(source.face);
        if (from == null) return 0L;
        long left = allowance;
        long total = 0L;
        int moves = 0;
        for (int tank = 0; tank < Chemicals.tanks(from) && left > 0L && moves < MAX_MOVES; tank++) {
            boolean progress = true;
            while (progress && left > 0L && moves < MAX_MOVES) {
                progress = false;
                Object offer = Chemicals.extract(from, tank, left, true);
                ResourceLocation id = Chemicals.id(offer);
                // An empty tank has a null id, and that or a chemical the filter rejects ends this
                // tank.
                if (id == null || (source.filter != null && !source.filter.testChemical(id))) break;
                long want = Chemicals.amount(offer);
                long keep = source.filter == null ? 0L : source.filter.chemicalKeep(id);
                if (keep > 0L) want = StockLimit.extractable(Chemicals.count(from, offer), keep, want);
                if (want <= 0L) break;
                offer = Chemicals.copyWithAmount(offer, want);
                offered = true;
                for (Port target : targets) {
                    if (target.filter != null && !target.filter.testChemical(id)) continue;
                    Object to = target.machine.chemicals(target.face);
                    if (to == null) continue;
                    long room = Chemicals.insert(to, offer, true);
                    long stock = target.filter == null ? 0L : target.filter.chemicalStock(id);
                    if (stock > 0L && room > 0L) room = StockLimit.acceptable(Chemicals.count(to, offer), stock, room);
                    if (room <= 0L) {
                        target.refusedThisPass = true;
                        continue;
                    }
                    // Extracted for real from the same tank, limited to the room the destination
                    // reported.
                    Object taken = Chemicals.extract(from, tank, room, false);
                    if (Chemicals.isEmptyStack(taken)) break;
                    long in = Chemicals.insert(to, taken, false);
                    if (in > 0L) {
                        target.got += in;
                        target.tookThisPass = true;
                    }
                    long rest = Chemicals.amount(taken) - in;
                    // The leftover is inserted back into the source handler, and out counts only
                    // what did not stay outside.
                    if (rest > 0L) rest -= Chemicals.insert(from, Chemicals.copyWithAmount(taken, rest), false);
                    long out = Chemicals.amount(taken) - Math.max(0L, rest);
                    source.gave += out;
                    total += out;
                    left -= out;
                    moves++;
                    progress = out > 0L;
                    break;
                }
            }
        }
        return total;
    }

    // energy (and any plain scalar)

    /** Energy through the mod's bulk storage when the face has one, else Forge Energy. */
    static final ScalarAccess ENERGY = new ScalarAccess() {
        // A bulk store takes long amounts directly. Forge Energy amounts are clamped to int on the
        // way in, and negative results to 0 on the way out.
        @Override
        public @Nullable Object handler(MachineCaches caches, Direction side) {
            BulkEnergy bulk = caches.bulkEnergy(side);
            return bulk != null ? bulk : caches.energy(side);
        }

        @Override
        public boolean canExtract(Object handler) {
            // A bulk store always allows both directions; a Forge Energy storage is asked.
            return !(handler instanceof IEnergyStorage fe) || fe.canExtract();
        }

        @Override
        public boolean canReceive(Object handler) {
            return !(handler instanceof IEnergyStorage fe) || fe.canReceive();
        }

        @Override
        public long extract(Object handler, long amount, boolean simulate) {
            if (handler instanceof BulkEnergy bulk) return Math.max(0L, bulk.extract(amount, simulate));
            return Math.max(0, ((IEnergyStorage) handler).extractEnergy((int) Math.min(amount, Integer.MAX_VALUE), simulate));
        }

        @Override
        public long insert(Object handler, long amount, boolean simulate) {
            if (handler instanceof BulkEnergy bulk) return Math.max(0L, bulk.insert(amount, simulate));
            return Math.max(0, ((IEnergyStorage) handler).receiveEnergy((int) Math.min(amount, Integer.MAX_VALUE), simulate));
        }
    };

    /** Source through the mod's bulk storage when the face has one, else Ars Nouveau's handler. */
    static final ScalarAccess SOURCE = new ScalarAccess() {
        // Same shape as ENERGY: the mod's bulk store takes precedence over the Sources bridge,
        // which answers as for "nothing" when its mod is absent.
        @Override
        public @Nullable Object handler(MachineCaches caches, Direction side) {
            BulkSource bulk = caches.bulkSource(side);
            return bulk != null ? bulk : caches.arsSource(side);
        }

        @Override
        public boolean canExtract(Object handler) {
            return handler instanceof BulkSource || Sources.canExtract(handler);
        }

        @Override
        public boolean canReceive(Object handler) {
            return handler instanceof BulkSource || Sources.canReceive(handler);
        }

        @Override
        public long extract(Object handler, long amount, boolean simulate) {
            if (handler instanceof BulkSource bulk) return Math.max(0L, bulk.extract(amount, simulate));
            return Sources.extract(handler, amount, simulate);
        }

        @Override
        public long insert(Object handler, long amount, boolean simulate) {
            if (handler instanceof BulkSource bulk) return Math.max(0L, bulk.insert(amount, simulate));
            return Sources.insert(handler, amount, simulate);
        }
    };

    private long moveEnergy(Port source, List<Port> targets, long allowance) {
        return moveScalar(ENERGY, source, targets, allowance);
    }

    /**
     * Moves a scalar amount, splitting it evenly among the destinations of equal priority; what
     * one of them cannot take is offered to the others of the group, then to the next group.
     */
    private long moveScalar(ScalarAccess access, Port source, List<Port> targets, long allowance) {
        // Example: available 10 to a group of 3 gives shares 4, 3, 3, since the remainder of 1
        // goes to the first. If the second takes only 1, the second loop offers the unplaced 2
        // whole to each member in turn, and the next priority group gets what is still left.
        offered = false;
        Object from = access.handler(source.machine, source.face);
        if (from == null || !access.canExtract(from)) return 0L;
        // A simulated extraction of the allowance bounds everything the groups are offered.
        long available = access.extract(from, allowance, true);
        if (available <= 0L) return 0L;
        offered = true;
        long total = 0L;
        int i = 0;
        while (i < targets.size() && total < available) {
            int j = i;
            while (j < targets.size() && targets.get(j).priority == targets.get(i).priority) j++;
            List<Port> group = targets.subList(i, j);
            long remaining = available - total;
            long share = remaining / group.size();
            long extra = remaining % group.size();
            for (int k = 0; k < group.size(); k++) {
                total += give(access, source, from, group.get(k), share + (k < extra ? 1 : 0));
            }
            // The second pass offers the full remainder to each member of the group in order,
            // until it is placed or the group runs out.
            for (Port target : group) {
                if (total >= available) break;
                total += give(access, source, from, target, available - total);
            }
            i = j;
        }
        return total;
    }

    private static long give(ScalarAccess access, Port source, Object from, Port target, long offer) {
        // Each give simulates the insert, extracts room for real, inserts for real, and puts
        // whatever the target did not take back into the source.
        if (offer <= 0L) return 0L;
        Object to = access.handler(target.machine, target.face);
        if (to == null || !access.canReceive(to)) return 0L;
        long room = access.insert(to, offer, true);
        if (room <= 0L) {
            target.refusedThisPass = true;
            return 0L;
        }
        long taken = access.extract(from, room, false);
        long in = taken <= 0L ? 0L : access.insert(to, taken, false);
        // The return to the source keeps the source from losing what the target refused after
        // extraction.
        if (taken > in) access.insert(from, taken - in, false);
        if (in > 0L) {
            target.got += in;
            target.tookThisPass = true;
            // The source's gave counts only what arrived at the target.
            source.gave += in;
        }
        return in;
    }

    // --- test hooks and probes ---

    @Nullable
    private Port port(RouterBlockEntity router, @Nullable BlockPos remote, ResourceType type, Direction face) {
        NodePorts ports = nodes.get(router);
        return ports == null ? null : ports.find(remote, type, face);
    }

    /** The router's ports, for {@link NodeProbe}; null when it is not registered. */
    @Nullable
    NodePorts nodePorts(RouterBlockEntity router) {
        return nodes.get(router);
    }

    /**
     * Sets the source backoff for exactly ticks through sleepFor; false when no such port exists.
     */
    public boolean sleepForTests(RouterBlockEntity router, @Nullable BlockPos remote, ResourceType type,
            Direction face, long now, int ticks) {
        Port port = port(router, remote, type, face);
        if (port == null) return false;
        port.sourceBackoff.sleepFor(now, ticks);
        return true;
    }

    public boolean sourceAwake(RouterBlockEntity router, @Nullable BlockPos remote, ResourceType type,
            Direction face, long now) {
        Port port = port(router, remote, type, face);
        return port != null && !port.sourceBackoff.isSleeping(now);
    }

    public long sourceWakeAt(RouterBlockEntity router, @Nullable BlockPos remote, ResourceType type, Direction face) {
        Port port = port(router, remote, type, face);
        return port == null ? -1L : port.sourceBackoff.wakeAt();
    }

    public boolean waitsDestination(RouterBlockEntity router, @Nullable BlockPos remote, ResourceType type,
            Direction face) {
        Port port = port(router, remote, type, face);
        return port != null && port.waitsDestination;
    }

    public int sourceSleepInterval(RouterBlockEntity router, ResourceType type, Direction face) {
        Port port = port(router, null, type, face);
        return port == null ? -1 : port.sourceBackoff.interval;
    }

    public int destinationSleepInterval(RouterBlockEntity router, ResourceType type, Direction face) {
        Port port = port(router, null, type, face);
        return port == null ? -1 : port.destinationBackoff.interval;
    }

    @Nullable
    public Object sourceOrderForTests(RouterBlockEntity router, ResourceType type, Direction face) {
        Port port = port(router, null, type, face);
        return port == null ? null : port.order;
    }

    public long gaveForTests(RouterBlockEntity router, @Nullable BlockPos remote, ResourceType type, Direction face) {
        Port port = port(router, remote, type, face);
        // Adds gaveRead to gave to give the port's full count; it is 0 for a missing port.
        return port == null ? 0L : port.gaveRead + port.gave;
    }

    public long gotForTests(RouterBlockEntity router, @Nullable BlockPos remote, ResourceType type, Direction face) {
        Port port = port(router, remote, type, face);
        return port == null ? 0L : port.gotRead + port.got;
    }

    /** How many types have ports on the machine ({@code null}: the attached one). */
    public int portTypesForTests(RouterBlockEntity router, @Nullable BlockPos machine) {
        NodePorts ports = nodes.get(router);
        if (ports == null) return 0;
        // Types are collected in a bit mask, so several faces of one type count once.
        int mask = 0;
        for (Port port : ports.ports.values()) {
            if (machine == null ? !port.remote : port.remote && port.machinePos.equals(machine)) {
                mask |= typeBit(port.type);
            }
        }
        return Integer.bitCount(mask);
    }

    public boolean hasRemotePort(RouterBlockEntity router, BlockPos remote, ResourceType type, Direction face) {
        return port(router, remote, type, face) != null;
    }
}
