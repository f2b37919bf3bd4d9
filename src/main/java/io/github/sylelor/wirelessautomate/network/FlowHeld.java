package io.github.sylelor.wirelessautomate.network;

import io.github.sylelor.wirelessautomate.storage.StorageMath;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * What the inventories on each demanded network hold, read from the inventories themselves.
 *
 * <p>Demand is kept per network and per resource type, and lapses {@link #LEASE_TICKS} ticks
 * after the last request.
 */
final class FlowHeld {

    /** How long a request keeps a network's type demanded, in ticks. */
    static final long LEASE_TICKS = 60L;

    private static final int TYPE_COUNT = ResourceType.values().length;
    private static final ResourceType[] LOADED = NetworkRoutes.TRANSFER_TYPES;
    /** An instant long past: no request yet. */
    private static final long NO_REQUEST = Long.MIN_VALUE / 2;

    private static final class Demand {
        /** Per type: the game tick of the last request. */
        final long[] last = new long[TYPE_COUNT];
        /** Per type: the first cycle of the current stretch of requests. */
        final int[] since = new int[TYPE_COUNT];

        Demand() {
            Arrays.fill(last, NO_REQUEST);
        }
    }

    private final Map<UUID, Demand> demands = new HashMap<>();
    /** Bit per type, set while *some* network wants it: gates the whole scan. */
    private int types;
    /**
     * Inventories already read this cycle, keyed by position, network and type.
     */
    private final LongOpenHashSet seen = new LongOpenHashSet();
    private final long[] scratch = new long[2];
    /** Inventory reads since startup. */
    private long reads;

    boolean any() {
        return types != 0;
    }

    long reads() {
        return reads;
    }

    void request(UUID network, ResourceType type, long now, int cycle) {
        Demand demand = demands.computeIfAbsent(network, id -> new Demand());
        int t = type.ordinal();
        // A gap longer than the lease starts a new stretch from the next cycle.
        if (now - demand.last[t] > LEASE_TICKS) {
            demand.since[t] = cycle + 1;
        }
        demand.last[t] = now;
        // The bit stays set until endCycle finds the type lapsed on every network.
        types |= 1 << t;
    }

    /**
     * Reads the inventories behind the collected ports that are both source and destination on a
     * demanded network, each at most once per cycle, and sums them into the sampler.
     */
    void add(FlowSampler sampler, NodePorts ports, long now) {
        for (ResourceType type : LOADED) {
            int t = type.ordinal();
            // Types that no network demands are skipped without looking at the ports.
            Port[] group = (types >> t & 1) == 0 ? null : ports.collected(type);
            if (group == null) continue;
            for (Port port : group) {
                NetworkRoutes net = port.network;
                if (net == null || !port.source || !port.destination) continue;
                Demand demand = demands.get(net.id);
                if (demand == null || now - demand.last[t] > LEASE_TICKS) continue;
                // This key makes each inventory be read once per cycle per network and type;
                // endCycle clears seen.
                long key = port.machinePos.asLong()
                        ^ net.id.getLeastSignificantBits() * 0x9E3779B97F4A7C15L
                        ^ (long) t << 60;
                if (!seen.add(key)) continue;
                // The shared scratch is zeroed before each read, and values are summed only when
                // the read reports success.
                scratch[0] = 0L;
                scratch[1] = 0L;
                reads++;
                if (HeldReader.read(port, scratch)) {
                    FlowSampler.NetworkFlows flows = sampler.entry(net);
                    flows.held[t] += scratch[0];
                    flows.heldCapacity[t] = StorageMath.add(flows.heldCapacity[t], scratch[1]);
                }
            }
        }
    }

    /**
     * Decides whether the network's held quantity for the type is shown, and if so closes it.
     *
     * <p>It is shown only while the demand is live and its stretch began by `stretch`.
     */
    void close(FlowSampler.NetworkFlows flows, int t, long now, int stretch) {
        Demand demand = demands.get(flows.id);
        boolean held = demand != null
                && demand.since[t] <= stretch
                && now - demand.last[t] <= LEASE_TICKS;
        flows.heldShown[t] = held;
        // When not shown, the previous closed values are left as they were.
        if (held) {
            flows.closedHeld[t] = flows.held[t];
            flows.closedHeldCapacity[t] = flows.heldCapacity[t];
        }
    }

    /**
     * Closes the cycle: forgets what was read, drops lapsed demands and recomputes the live types.
     */
    void endCycle(long now) {
        // With no demands, seen and types are already empty: the call that removed the last demand
        // cleared them, and add records nothing without a demand.
        if (demands.isEmpty()) return;
        seen.clear();
        types = 0;
        for (Iterator<Demand> it = demands.values().iterator(); it.hasNext(); ) {
            Demand demand = it.next();
            int live = 0;
            for (int t = 0; t < TYPE_COUNT; t++) {
                if (now - demand.last[t] <= LEASE_TICKS) live |= 1 << t;
            }
            if (live == 0) it.remove();
            types |= live;
        }
    }
}
