package io.github.sylelor.wirelessautomate.menu;

import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.network.LoadedTypes;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.network.NodeProbe;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.network.WaNetwork;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * The tablet's server-side rules about nodes: who sees a node or a network, a node's status dot,
 * and the router behind an index entry, read without ever loading a chunk.
 */
final class TabletNodes {
    /** The types whose movement and full destinations the tablet samples. */
    static final List<ResourceType> TRANSFER_TYPES = LoadedTypes.LIST;

    private TabletNodes() {
    }

    /** A network is seen by whoever may use it: owner, guest, team, anyone when public, or an operator. */
    static boolean visible(WaNetwork network, boolean operator, UUID me) {
        return network.canUse(me, operator);
    }

    /**
     * A node is seen by an operator, by whoever placed it, and by whoever may use one of the
     * networks still on its faces.
     */
    static boolean visible(NodeIndex.Entry entry, NetworkSavedData data, boolean operator, UUID me) {
        if (operator || me.equals(entry.placedBy())) return true;
        for (UUID id : distinctNetworks(entry)) {
            WaNetwork network = data.network(id);
            if (network != null && network.canUse(me, operator)) return true;
        }
        return false;
    }

    /** The networks on the node's faces, each once, in type then first-seen order. */
    static Set<UUID> distinctNetworks(NodeIndex.Entry entry) {
        Set<UUID> ids = new LinkedHashSet<>();
        for (ResourceType type : LoadedTypes.LIST) ids.addAll(entry.networks(type));
        return ids;
    }

    /** Whether one of the networks on the node's faces still exists. */
    static boolean hasExistingNetwork(NodeIndex.Entry entry, NetworkSavedData data) {
        for (ResourceType type : LoadedTypes.LIST) {
            for (UUID id : entry.networks(type)) {
                if (data.network(id) != null) return true;
            }
        }
        return false;
    }

    /**
     * The node's dot: unloaded first, then without a network, then paused (every network it is on
     * is paused), then moving, then with a full destination, else idle.
     */
    static TabletSnapshot.NodeStatus status(NodeIndex.Entry entry, boolean loaded, int full, boolean moved,
                                            NetworkSavedData data) {
        if (!loaded) return TabletSnapshot.NodeStatus.UNLOADED;
        boolean any = false;
        boolean running = false;
        for (UUID id : distinctNetworks(entry)) {
            if (data.network(id) == null) continue;
            any = true;
            if (!data.isPaused(id)) running = true;
        }
        if (!any) return TabletSnapshot.NodeStatus.NO_NETWORK;
        if (!running) return TabletSnapshot.NodeStatus.PAUSED;
        if (moved) return TabletSnapshot.NodeStatus.ACTIVE;
        return full > 0 ? TabletSnapshot.NodeStatus.FULL : TabletSnapshot.NodeStatus.IDLE;
    }

    /** How many destination ports of the router, over the sampled types, are full now. */
    static int fullDestinations(RouterBlockEntity router, long tick) {
        int full = 0;
        for (ResourceType type : TRANSFER_TYPES) full += NodeProbe.fullDestinations(router, type, tick);
        return full;
    }

    /**
     * The entry's router when its chunk is loaded; null otherwise. The chunk is checked before
     * the block entity is read, so an unloaded node never loads its chunk.
     */
    @Nullable
    static RouterBlockEntity loadedRouter(MinecraftServer server, NodeIndex index, NodeIndex.Entry entry) {
        RouterBlockEntity router = entry.router();
        if (router != null) return router;
        ServerLevel level = server.getLevel(entry.key().dimension());
        if (level == null || !level.isLoaded(entry.key().pos())) return null;
        return level.getBlockEntity(entry.key().pos()) instanceof RouterBlockEntity found && !found.isRemoved()
                ? found : null;
    }

    /** The node's router if the player sees the node, it is loaded and it is within the tablet's reach. */
    @Nullable
    static RouterBlockEntity reachableRouter(ServerPlayer player, NodeIndex.NodeKey key) {
        MinecraftServer server = player.server;
        NodeIndex index = NodeIndex.get(server);
        NodeIndex.Entry entry = index.entry(key);
        if (entry == null || !visible(entry, NetworkSavedData.get(server), player.hasPermissions(2), player.getUUID())) {
            return null;
        }
        RouterBlockEntity router = loadedRouter(server, index, entry);
        return router != null && TabletMenu.inReach(player, router) ? router : null;
    }
}
