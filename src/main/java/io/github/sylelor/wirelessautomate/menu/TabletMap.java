package io.github.sylelor.wirelessautomate.menu;

import io.github.sylelor.wirelessautomate.network.MapNearest;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.packet.TabletMapPayload;

import it.unimi.dsi.fastutil.bytes.ByteArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * O mapa da rede no tablet: as posições e os estados dos roteadores que o
 * jogador vê na dimensão onde está, reenviados enquanto a aba do mapa está
 * aberta. Dos que estão em outras dimensões vai só a quantidade.
 */
final class TabletMap {

    private final ServerPlayer viewer;
    private final int containerId;

    private boolean watching;
    private long lastBuild;
    @Nullable
    private TabletMapPayload sent;

    TabletMap(ServerPlayer viewer, int containerId) {
        this.viewer = viewer;
        this.containerId = containerId;
    }

    /** Muda a aba: só a aba 2 (o mapa) é acompanhada. */
    void tab(int tab) {
        if (tab == 2) {
            watching = true;
        } else {
            stop();
        }
    }

    /** Para de acompanhar e esquece o último mapa enviado. */
    void stop() {
        watching = false;
        // Clearing sent makes the next poll on the map tab send the map even if it is unchanged.
        sent = null;
    }

    /**
     * A transmissão que vale mandar agora: {@code null} fora da aba do mapa,
     * antes de passarem 20 ticks da última leitura ou quando nada mudou.
     */
    @Nullable
    TabletMapPayload poll() {
        if (!watching) {
            return null;
        }
        long now = viewer.server.getTickCount();
        // No máximo uma leitura do índice a cada 20 ticks.
        if (sent != null && now >= lastBuild && now - lastBuild < 20) {
            return null;
        }
        // This is set before building, so an unchanged map also restarts the 20-tick wait.
        lastBuild = now;
        TabletMapPayload built = build();
        if (built.equals(sent)) {
            return null;
        }
        sent = built;
        return built;
    }

    /** Monta a transmissão de agora, do índice, respeitando o que o portador vê. */
    private TabletMapPayload build() {
        MinecraftServer server = viewer.server;
        NodeIndex index = NodeIndex.get(server);
        TabletSample shared = TabletSample.get(server);
        NetworkSavedData data = NetworkSavedData.get(server);
        boolean operator = viewer.hasPermissions(2);
        UUID me = viewer.getUUID();
        ResourceKey<Level> dimension = viewer.level().dimension();

        LongArrayList positions = new LongArrayList();
        ByteArrayList statuses = new ByteArrayList();
        int other = 0;

        List<NodeIndex.Entry> entries = shared.sorted(index);
        for (int i = 0, n = entries.size(); i < n; i++) {
            NodeIndex.Entry entry = entries.get(i);
            if (!TabletNodes.visible(entry, data, operator, me)) {
                continue;
            }
            // Outra dimensão: não desenha, só conta.
            if (!entry.key().dimension().equals(dimension)) {
                other++;
                continue;
            }
            // Only a loaded router can count as full or active; an unloaded one passes 0 and
            // false.
            boolean loaded = entry.router() != null;
            TabletSnapshot.NodeStatus status = TabletNodes.status(entry, loaded,
                    loaded && shared.full(entry.key()) ? 1 : 0, loaded && shared.active(entry.key()), data);
            positions.add(entry.key().pos().asLong());
            statuses.add((byte) status.ordinal());
        }

        // Até 1024 vão inteiros. Se são mais, ficam os 1024 mais perto do
        // jogador. O total vai junto, cabendo ou não.
        int total = positions.size();
        if (total <= TabletMapPayload.MAX_POINTS) {
            return new TabletMapPayload(containerId, other, total, positions.toLongArray(), statuses.toByteArray());
        }
        BlockPos at = viewer.blockPosition();
        long[] distances = new long[total];
        for (int i = 0; i < total; i++) {
            long dx = BlockPos.getX(positions.getLong(i)) - at.getX();
            long dz = BlockPos.getZ(positions.getLong(i)) - at.getZ();
            // Squared horizontal distance; height is ignored. Using longs keeps the square from
            // overflowing an int at world-border distances. Example: a router at x 100, z -50 and
            // the player at x 40, z 30 give dx 60 and dz -80, so the distance is 3600 + 6400 =
            // 10000.
            distances[i] = dx * dx + dz * dz;
        }
        // kept holds indexes into positions. statuses uses the same indexes, so each kept position
        // keeps its own status.
        int[] kept = MapNearest.pick(distances, TabletMapPayload.MAX_POINTS);
        long[] keptPositions = new long[kept.length];
        byte[] keptStatuses = new byte[kept.length];
        for (int i = 0; i < kept.length; i++) {
            keptPositions[i] = positions.getLong(kept[i]);
            keptStatuses[i] = statuses.getByte(kept[i]);
        }
        return new TabletMapPayload(containerId, other, total, keptPositions, keptStatuses);
    }
}
