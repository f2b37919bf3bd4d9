package io.github.sylelor.wirelessautomate.menu;

import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.network.NodeIndex.NodeKey;
import io.github.sylelor.wirelessautomate.network.RateMath;
import io.github.sylelor.wirelessautomate.network.ResourceType;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;
import it.unimi.dsi.fastutil.objects.ReferenceOpenHashSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * A medição do servidor para as listas do tablet.
 * <p>
 * A taxa de cada nó sai da diferença de {@link RouterBlockEntity#moved(ResourceType)}
 * entre duas leituras; a primeira leitura só guarda os totais.
 */
final class TabletSample {

    private static final ResourceType[] TYPES = ResourceType.values();

    /**
     * A ordem da lista: nós com nome primeiro, depois nome, grau, máquina,
     * dimensão e posição.
     */
    private static final Comparator<NodeIndex.Entry> LIST_ORDER = Comparator.comparing((NodeIndex.Entry entry) -> entry.name().isEmpty())
            .thenComparing(NodeIndex.Entry::name, String.CASE_INSENSITIVE_ORDER)
            .thenComparing(NodeIndex.Entry::tier)
            .thenComparing(NodeIndex.Entry::machine)
            .thenComparing(entry -> entry.key().dimension().location())
            .thenComparingLong(entry -> entry.key().pos().asLong());

    /**
     * Only one sample exists at a time; get() replaces it when asked for a different server.
     */
    private static @Nullable TabletSample instance;

    private final MinecraftServer server;

    /**
     * Long.MIN_VALUE means nothing has been measured yet.
     */
    private long sampleTick = Long.MIN_VALUE;

    /**
     * Para cada nó, o total movido por tipo na leitura anterior.
     */
    private final Map<NodeKey, long[]> lastMoved = new Object2ObjectOpenHashMap<>();

    private final Map<NodeKey, long[]> rates = new Object2ObjectOpenHashMap<>();

    private final Set<NodeKey> active = new ObjectOpenHashSet<>();

    /**
     * Os nós com algum destino cheio.
     */
    private final Set<NodeKey> full = new ObjectOpenHashSet<>();

    private final Set<NodeKey> seen = new ObjectOpenHashSet<>();

    private final List<NodeIndex.Entry> sorted = new ArrayList<>();

    private int sortedVersion = -1;

    private final TabletMachineSample machines = new TabletMachineSample();

    /**
     * A ordem das máquinas, montada sob demanda e descartada quando ninguém a
     * observa há algumas rodadas.
     */
    private @Nullable MachineOrder machineOrder;


    private final Set<Object> machineWatchers = new ReferenceOpenHashSet<>();


    private int rounds;

    private int machineOrderRound;

    private TabletSample(MinecraftServer server) {
        this.server = server;
    }

    static TabletSample get(MinecraftServer server) {
        TabletSample cached = instance;
        if (cached == null || cached.server != server) {
            cached = new TabletSample(server);
            instance = cached;
        }
        return cached;
    }

    static void reset() {
        instance = null;
    }

    /**
     * Mede todos os nós, no máximo uma vez a cada 20 ticks. Depois de mais de
     * 40 ticks sem medir, a leitura recomeça sem taxas.
     */
    void sampleIfDue(NodeIndex index, long tick) {
        if (sampleTick != Long.MIN_VALUE && tick - sampleTick < 20L) return;

        // After a long gap the old totals would spread a large delta over too many ticks, so this
        // round only stores totals. ticks is then 1 and goes unused.
        boolean first = sampleTick == Long.MIN_VALUE || tick - sampleTick > 40L;
        // Example: last sample at tick 100, now at tick 125, so deltas are spread over 25 ticks.
        long ticks = first ? 1 : Math.max(1, tick - sampleTick);
        sampleTick = tick;
        rounds++;
        // The order is dropped when nobody watches it and it has not been asked for in more than
        // two rounds.
        if (machineOrder != null && machineWatchers.isEmpty()
                && rounds - machineOrderRound > 2)
            machineOrder = null;
        machines.beginRound(first);

        // Every set is rebuilt each round, so a node that was active or full stays marked only
        // until the next measurement.
        active.clear();
        rates.clear();
        full.clear();
        seen.clear();

        for (NodeIndex.Entry entry : index.entries()) {
            RouterBlockEntity node = entry.router();
            // Nodes with no router are not added to seen, so their old totals are dropped below.
            if (node == null) continue;
            NodeKey key = entry.key();
            seen.add(key);

            if (measure(key, node, ticks, first)) active.add(key);

            if (TabletNodes.fullDestinations(node, tick) > 0) full.add(key);
        }

        // Nós que sumiram (descarregados, removidos) saem da amostra — não cresce pra sempre.
        lastMoved.keySet().retainAll(seen);
    }

    /**
     * Calcula a taxa do nó contra a leitura anterior e diz se ele moveu algo.
     * Na primeira leitura só guarda os totais.
     */
    private boolean measure(NodeKey key, RouterBlockEntity node, long ticks, boolean first) {
        long[] previous = lastMoved.get(key);
        if (previous != null && !first) {
            boolean moved = false;
            for (ResourceType type : TabletNodes.TRANSFER_TYPES) {
                // A counter that went backwards gives zero instead of a negative rate.
                long delta = Math.max(0, node.moved(type) - previous[type.ordinal()]);
                if (delta > 0) {
                    moved = true;
                    // An array is created only for nodes that moved something, so rates() returns
                    // null for quiet nodes.
                    rates.computeIfAbsent(key, k -> new long[TYPES.length])[type.ordinal()] =
                            RateMath.rate(delta, ticks, type.ratePerTick());
                }
            }
            // All types are stored, not only the transfer types, so the next delta is always taken
            // against this round.
            for (ResourceType type : TYPES) previous[type.ordinal()] = node.moved(type);
            return moved;
        }
        if (previous == null) {
            previous = new long[TYPES.length];
            lastMoved.put(key, previous);
        }
        for (ResourceType type : TYPES)
            previous[type.ordinal()] = node.moved(type);
        return false;
    }

    boolean active(NodeKey key) {
        return active.contains(key);
    }

    /**
     * Se o nó tinha algum destino cheio na última medição.
     */
    boolean full(NodeKey key) {
        return full.contains(key);
    }

    /**
     * A taxa de cada recurso movido pelo nó na última medição, ou {@code null}
     * se ele ficou quieto.
     */
    long @Nullable [] rates(NodeKey key) {
        return rates.get(key);
    }

    TabletMachineSample machines() {
        return machines;
    }

    /**
     * A ordem das máquinas, remontada quando a lista ordenada muda.
     */
    MachineOrder machineOrder(NodeIndex index) {
        List<NodeIndex.Entry> entries = sorted(index);
        MachineOrder order = machineOrder;
        // Also rebuilt when the entry count differs, even if the version matches.
        if (order == null || order.version != sortedVersion || order.routerCount() != entries.size()) {
            order = MachineOrder.build(entries, sortedVersion);
            machineOrder = order;
        }
        // Marks the order as used in this round; sampleIfDue measures its idle rounds from here.
        machineOrderRound = rounds;
        return order;
    }

    /**
     * Enquanto houver observadores, a ordem das máquinas não é descartada.
     */
    void watchMachines(Object watcher) {
        machineWatchers.add(watcher);
    }

    /**
     * When the last watcher leaves on purpose, the order is dropped at once; otherwise the
     * two-round grace period starts now.
     */
    void unwatchMachines(Object watcher, boolean deliberate) {
        if (machineWatchers.remove(watcher) && machineWatchers.isEmpty()) {
            if (deliberate)
                machineOrder = null;
            else
                machineOrderRound = rounds;
        }
    }

    boolean hasMachineOrder() {
        return machineOrder != null;
    }

    /**
     * A lista dos nós em {@link #LIST_ORDER}, reordenada quando os dados do
     * índice mudam.
     */
    List<NodeIndex.Entry> sorted(NodeIndex index) {
        // Sorts again when either the data version or the size differs, so adding or removing
        // nodes is caught even if the version is unchanged.
        if (sortedVersion != index.dataVersion() || sorted.size() != index.size()) {
            sorted.clear();
            sorted.addAll(index.entries());
            sorted.sort(LIST_ORDER);
            sortedVersion = index.dataVersion();
        }
        return sorted;
    }
}
