package io.github.sylelor.wirelessautomate.network;

import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

/** One registered router and all its ports, attached and remote, plus the sampler's bookkeeping. */
final class NodePorts {
    private static final int TYPES = ResourceType.values().length;

    final RouterBlockEntity node;

    /** The sampler's phase bucket and slot in it. */
    @Nullable
    List<NodePorts> flowPhase;
    int flowSlot = -1;
    @Nullable
    FlowSampler.NodeFlows flowRead;
    @Nullable
    FlowSampler.NodeConfig flowConfig;
    /** [0] grows whenever the node's ports change. */
    final int[] flowChanges = new int[1];

    /** Ports by key: see {@link #key}. */
    final Map<Key, Port> ports = new HashMap<>();
    private final Port[][] byType = new Port[TYPES][];
    /** The networks of every port. */
    final Set<UUID> networks = new HashSet<>();
    boolean dirty = true;

    NodePorts(RouterBlockEntity node) {
        this.node = node;
    }

    record Key(long pos, int face, int type, boolean remote) {}

    static Key key(BlockPos pos, Direction face, ResourceType type, boolean remote) {
        return new Key(pos.asLong(), face.ordinal(), type.ordinal(), remote);
    }

    /** The node's ports of that type, or null when it has none. */
    @Nullable
    Port[] collected(ResourceType type) {
        return byType[type.ordinal()];
    }

    /** Re-files the ports by type after a collection. */
    void index() {
        int[] counts = new int[TYPES];
        for (Port port : ports.values()) counts[port.type.ordinal()]++;
        for (int t = 0; t < TYPES; t++) byType[t] = counts[t] == 0 ? null : new Port[counts[t]];
        int[] at = new int[TYPES];
        networks.clear();
        for (Port port : ports.values()) {
            int t = port.type.ordinal();
            byType[t][at[t]++] = port;
            networks.add(port.networkId);
        }
        flowChanges[0]++;
    }

    /** The port at a face: {@code remote} null for the attached machine. */
    @Nullable
    Port find(@Nullable BlockPos remote, ResourceType type, Direction face) {
        Port[] ports = byType[type.ordinal()];
        if (ports == null) return null;
        for (Port port : ports) {
            if (port.face != face) continue;
            if (remote == null ? !port.remote : port.remote && port.machinePos.equals(remote)) return port;
        }
        return null;
    }
}
