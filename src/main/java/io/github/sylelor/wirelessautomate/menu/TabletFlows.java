package io.github.sylelor.wirelessautomate.menu;

import io.github.sylelor.wirelessautomate.network.FlowSampler;
import io.github.sylelor.wirelessautomate.network.FlowStats;
import io.github.sylelor.wirelessautomate.network.NetworkManager;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.network.TickBudget;
import io.github.sylelor.wirelessautomate.network.WaNetwork;
import io.github.sylelor.wirelessautomate.packet.TabletFlowsPayload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * A aba Fluxos por dentro: observa o sampler enquanto a aba esta aberta, deixa de observar na
 * saida, e manda o relatorio so quando dele nasceu estado novo.
 */
final class TabletFlows {
    private final ServerPlayer viewer;
    private final int containerId;

    private boolean watching;
    /** O instante do ultimo sample lido. */
    private long readSample = Long.MIN_VALUE;
    /** O ultimo relatorio despachado &mdash; o gate de mudanca, para nao mandar o mesmo de novo. */
    @Nullable
    private TabletFlowsPayload sent;

    TabletFlows(ServerPlayer viewer, int containerId) {
        this.viewer = viewer;
        this.containerId = containerId;
    }

    /** Troca de aba: a aba 1 (Fluxos) passa a observar o sampler; qualquer outra para. */
    void tab(int tab) {
        if (tab == 1) {
            // watch and unwatch are each called once per period, keyed by the viewer's id, so the
            // calls stay paired.
            if (!watching) {
                watching = true;
                NetworkManager.get().flows().watch(viewer.getUUID());
            }
        } else {
            stop();
        }
    }

    /** Para de observar o sampler e limpa o estado da aba. */
    void stop() {
        if (watching) {
            watching = false;
            NetworkManager.get().flows().unwatch(viewer.getUUID());
        }
        // Cleared even when not watching, so the next time the tab opens it sends a fresh report.
        readSample = Long.MIN_VALUE;
        sent = null;
    }

    /** O relatorio novo, se houve sample novo e o resultado mudou; {@code null} senao. */
    @Nullable
    TabletFlowsPayload poll() {
        if (!watching) {
            return null;
        }
        FlowSampler.Report report = NetworkManager.get().flows().report();
        // A negative sampledAt means there is no sample yet. An equal one means this sample was
        // already read.
        if (report.sampledAt() < 0 || report.sampledAt() == readSample) {
            return null;
        }
        readSample = report.sampledAt();
        TabletFlowsPayload built = build(report);
        // readSample has already advanced, so a sample whose filtered result is unchanged is not
        // rebuilt again.
        if (built.equals(sent)) {
            return null;
        }
        sent = built;
        return built;
    }

    /** Monta o payload da aba a partir do relatorio, filtrado para quem olha. */
    private TabletFlowsPayload build(FlowSampler.Report report) {
        MinecraftServer server = viewer.server;
        NetworkSavedData data = NetworkSavedData.get(server);
        boolean operator = viewer.hasPermissions(2);
        java.util.UUID me = viewer.getUUID();
        // Groups the sampled flows by network id, so each visible network finds its own list.
        Map<java.util.UUID, List<FlowStats>> byNetwork = new HashMap<>();
        for (FlowStats stats : report.flows()) {
            byNetwork.computeIfAbsent(stats.network(), id -> new ArrayList<>()).add(stats);
        }
        List<TabletFlowsPayload.NetworkFlows> networks = new ArrayList<>();
        for (WaNetwork network : data.networks()) {
            if (!TabletNodes.visible(network, operator, me)) {
                continue;
            }
            boolean paused = data.isPaused(network.id());
            List<FlowStats> types = byNetwork.getOrDefault(network.id(), List.of());
            // A paused network with no flow still gets a row, so its paused state stays visible.
            if (types.isEmpty() && !paused) {
                continue; // sem fluxo e nao pausada: nao faz linha
            }
            List<FlowStats> sorted = new ArrayList<>(types);
            // Sorted by resource type, so the row does not depend on the order of the report.
            sorted.sort(Comparator.comparingInt(flow -> flow.type().ordinal()));
            networks.add(new TabletFlowsPayload.NetworkFlows(network.id(), paused,
                    Math.round(NetworkManager.get().averageNanos(network.id())), List.copyOf(sorted)));
        }
        // Ordem estavel por id, para o payload so mudar quando os dados mudam.
        networks.sort(java.util.Comparator.comparing(TabletFlowsPayload.NetworkFlows::id));
        TickBudget budget = NetworkManager.get().budget();
        return new TabletFlowsPayload(
                containerId, Math.round(budget.averageUsedNanos()), budget.limitNanos(),
                List.copyOf(networks),
                // Operador ve a contagem inteira dos nodos sem rede; os demais, so a dos visiveis.
                operator ? report.withoutNetwork() : withoutNetwork(report, data, me));
    }

    /**
     * As contagens por tipo de recurso dos nodos sem rede, somando so os nodos visiveis a quem
     * olha.
     */
    private List<Integer> withoutNetwork(FlowSampler.Report report, NetworkSavedData data,
                                         java.util.UUID me) {
        // One slot per resource type. Counts for nodes without a network are summed per type.
        int[] counts = new int[ResourceType.values().length];
        if (!report.nodesWithout().isEmpty()) {
            NodeIndex index = NodeIndex.get(viewer.server);
            for (FlowSampler.NodeWithoutNetwork node : report.nodesWithout()) {
                NodeIndex.Entry entry = index.entry(node.node());
                // Visibility is checked here with operator false, because this path only runs for
                // non-operators.
                if (entry == null || !TabletNodes.visible(entry, data, false, me)) {
                    continue;
                }
                // Stops at the shorter of the two lengths, so a counts list of a different size
                // neither overflows the array nor fails.
                for (int t = 0; t < counts.length && t < node.counts().size(); t++) {
                    counts[t] += node.counts().get(t);
                }
            }
        }
        List<Integer> list = new ArrayList<>(counts.length);
        for (int count : counts) {
            list.add(count);
        }
        return List.copyOf(list);
    }
}
