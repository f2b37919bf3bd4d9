package io.github.sylelor.wirelessautomate.network;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * The route table of one (network, resource type): its ports, the sources in round-robin order
 * and the destinations by priority. Rebuilt lazily when a member changes; ports and their
 * {@link Order orders} are kept across rebuilds.
 */
final class NetworkRoutes {
    /** The loaded types, the ones the engine moves. */
    static final ResourceType[] TRANSFER_TYPES = LoadedTypes.LIST.toArray(new ResourceType[0]);

    private static final Port[] NONE = new Port[0];
    /** Higher priority first; at equal priority consumers (INSERT) before storages (BOTH). */
    private static final Comparator<Port> DESTINATION_ORDER = Comparator
            .comparingInt((Port port) -> -port.priority)
            .thenComparing(port -> port.source);

    final UUID id;
    final ResourceType type;
    /** The sampler's cached entry of this network. */
    @Nullable
    FlowSampler.NetworkFlows flowEntry;

    final List<Port> ports = new ArrayList<>();
    Port[] sources = NONE;
    Port[] destinations = NONE;
    /** Where the sources' round-robin resumes. */
    int cursor;
    boolean dirty = true;
    /** Running average of the nanoseconds a tick spends on this route. */
    double averageNanos;

    /** A source's cursor over its destinations. Compared by identity in tests. */
    static final class Order {
        int cursor;
    }

    NetworkRoutes(UUID id, ResourceType type) {
        this.id = id;
        this.type = type;
    }

    void add(Port port) {
        ports.add(port);
        port.network = this;
        dirty = true;
    }

    void remove(Port port) {
        if (ports.remove(port)) {
            if (port.network == this) port.network = null;
            dirty = true;
        }
    }

    void rebuild() {
        List<Port> src = new ArrayList<>();
        List<Port> dst = new ArrayList<>();
        for (Port port : ports) {
            if (port.source) src.add(port);
            if (port.destination) dst.add(port);
        }
        dst.sort(DESTINATION_ORDER);
        sources = src.toArray(NONE);
        destinations = dst.toArray(NONE);
        for (Port port : ports) {
            if (!port.source) {
                port.order = null;
            } else if (hasDestinationFor(port)) {
                if (port.order == null) port.order = new Order();
            } else {
                port.order = null;
            }
        }
        if (cursor >= sources.length) cursor = 0;
        dirty = false;
    }

    private boolean hasDestinationFor(Port source) {
        for (Port destination : destinations) {
            if (accepts(source, destination)) return true;
        }
        return false;
    }

    /**
     * Whether {@code destination} may take from {@code source}: another machine face, and a
     * storage (BOTH) only feeds pure destinations, never another storage.
     */
    static boolean accepts(Port source, Port destination) {
        if (destination == source || destination.machinePos.equals(source.machinePos)) return false;
        return !(source.destination && destination.source);
    }
}
