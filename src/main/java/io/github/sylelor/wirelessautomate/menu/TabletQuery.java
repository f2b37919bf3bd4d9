package io.github.sylelor.wirelessautomate.menu;

import io.github.sylelor.wirelessautomate.network.LoadedTypes;
import io.github.sylelor.wirelessautomate.network.NetworkOrder;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.network.WaNetwork;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * O filtro da lista do tablet no servidor. Guarda a última consulta já
 * preparada: as palavras da pesquisa são partidas só quando o texto muda, e os
 * filtros de máquina e de rede viram conjuntos.
 */
final class TabletQuery {

    /**
     * Runs of spaces and commas count as one separator, so "a, b" gives two words, not an empty
     * one between them.
     */
    private static final Pattern SEARCH_SPLIT = Pattern.compile("[\\s,]+");

    private TabletSnapshot.Query query = TabletSnapshot.Query.DEFAULT;
    private String[] searchWords = new String[0];
    private Set<ResourceLocation> textMachines = Set.of();
    /** Os blocos de máquina escolhidos como filtro; vazio deixa passar todos. */
    private Set<ResourceLocation> machineLabels = Set.of();

    /** As redes escolhidas como filtro; vazio deixa passar todas. */
    private Set<UUID> networkLabels = Set.of();

    /**
     * The network bits of lastRouter. They are only valid while lastRouter is the node being read,
     * and only mean something when networkLabels is not empty.
     */
    private long lastNetworkBits;

    /**
     * O nome de cada rede em caixa baixa, refeito quando a versão dos dados de
     * rede muda.
     */
    @Nullable
    private Map<UUID, String> searchNames;
    private int searchNamesVersion;

    /**
     * Compared by identity in remember(). It is cleared in set() and beginMachines() so cached
     * bits from an older filter or an older pass are never reused.
     */
    private NodeIndex.@Nullable Entry lastRouter;
    private String lastRouterName = "";
    private @Nullable ResourceLocation lastBlock;
    private String lastBlockText = "";

    TabletSnapshot.Query query() {
        return query;
    }

    /**
     * Troca a consulta: as palavras só são partidas de novo quando o texto muda,
     * e os conjuntos de filtro são copiados.
     */
    void set(TabletSnapshot.Query query) {
        // The words are reused when only the filters change, which avoids splitting the text
        // again.
        if (!query.text().equals(this.query.text())) {
            searchWords = searchWords(query.text());
        }
        textMachines = Set.copyOf(query.textMachines());
        machineLabels = Set.copyOf(query.machines());
        networkLabels = Set.copyOf(query.networks());
        // lastNetworkBits was computed against the old networkLabels, so the cached node must be
        // forgotten.
        lastRouter = null;
        this.query = query;
    }

    /** O nome das redes em caixa baixa, ou vazio se não há palavras a procurar. */
    Map<UUID, String> networkNames(NetworkSavedData data) {
        // With no words, the name map is never built or read.
        return searchWords.length == 0 ? Map.of() : searchNames(data);
    }

    /**
     * Se o nó passa por todos os filtros: estado, máquina, rede, tipo e texto.
     */
    boolean matches(NodeIndex.Entry entry, boolean problem, boolean noNetwork, boolean unloaded,
                    Map<UUID, String> networkNames) {
        return matchesQuick(problem, noNetwork, unloaded)
                && matchesLabels(entry)
                && matchesType(entry, query.type())
                && matchesText(entry, networkNames);
    }

    /**
     * O filtro dos botões de estado: cada botão ligado exige o seu estado.
     */
    boolean matchesQuick(boolean problem, boolean noNetwork, boolean unloaded) {
        for (TabletSnapshot.QuickFilter filter : query.quick()) {
            boolean ok = switch (filter) {
                case PROBLEM -> problem;
                case NO_NETWORK -> noNetwork;
                case UNLOADED -> unloaded;
            };
            if (!ok) return false;
        }
        return true;
    }

    /**
     * Começa uma passagem pela lista de máquinas, esquecendo o nó e o bloco
     * guardados da passagem anterior.
     */
    void beginMachines() {
        lastRouter = null;
        lastBlock = null;
    }

    /**
     * Se uma máquina ligada ao nó passa pelos filtros. Quando os papéis da
     * máquina já foram lidos, usa os papéis e as redes dela; senão, os do nó.
     */
    boolean matchesMachine(NodeIndex.Entry entry, ResourceLocation machine, int roles, long reserved, String machineName) {
        // The block filter is the cheapest check, so it runs before the network and role checks.
        if (!machineLabels.isEmpty() && !machineLabels.contains(machine)) return false;
        boolean warm = entry.machineRolesRead();
        if (!networkLabels.isEmpty()) {
            // Once the machine's roles have been read, its own reserved bits are checked against
            // the node's bits for the chosen networks. Before that, any network of the node
            // counts.
            boolean inNetwork = warm
                    ? NetworkOrder.passes(reserved, networkBits(entry)) : inLabeledNetwork(entry);
            if (!inNetwork) return false;
        }
        if (query.type().isPresent()) {
            ResourceType t = query.type().get();
            // A node or machine passes if it has any of the three roles of the chosen type.
            int mask = NodeIndex.role(t, 0)
                    | NodeIndex.role(t, 1)
                    | NodeIndex.role(t, 2);
            if (((warm ? roles : entry.roles()) & mask) == 0) return false;
        }
        // A machine whose block is in textMachines passes the text test without checking the
        // words.
        return searchWords.length == 0 || textMachines.contains(machine)
                || machineText(entry, machine, machineName);
    }

    private long networkBits(NodeIndex.Entry entry) {
        remember(entry);
        return lastNetworkBits;
    }

    private boolean machineText(NodeIndex.Entry entry, ResourceLocation machine, String machineName) {
        remember(entry);
        if (!machine.equals(lastBlock)) {
            lastBlock = machine;
            lastBlockText = machine.toString();
        }
        // Empty names skip the lowercasing; an empty key then matches no word, because every word
        // is non-empty.
        String machineKey = machineName.isEmpty() ? "" : machineName.toLowerCase(Locale.ROOT);
        // Each word may match a different source, so "furnace base" passes when the block has
        // "furnace" and the node's name has "base".
        for (String word : searchWords) {
            if (!machineKey.contains(word)
                    && !lastBlockText.contains(word)
                    && !lastRouterName.contains(word)) return false;
        }
        return true;
    }

    /** Guarda o nome e os bits de rede do nó, para as máquinas seguidas do mesmo nó. */
    private void remember(NodeIndex.Entry entry) {
        if (entry != lastRouter) {
            lastRouter = entry;
            lastRouterName = entry.name().toLowerCase(Locale.ROOT);
            // Zero when there is no network filter; matchesMachine does not read the bits in that
            // case.
            lastNetworkBits = networkLabels.isEmpty() ? 0 : NetworkOrder.bits(entry, networkLabels);
        }
    }

    /**
     * Os filtros de máquina e de rede escolhidos.
     */
    private boolean matchesLabels(NodeIndex.Entry entry) {
        if (!machineLabels.isEmpty() && !machineLabels.contains(entry.machine())) return false;
        return networkLabels.isEmpty() || inLabeledNetwork(entry);
    }

    private boolean inLabeledNetwork(NodeIndex.Entry entry) {
        for (ResourceType type : LoadedTypes.LIST)
            for (UUID network : entry.networks(type))
                if (networkLabels.contains(network)) return true;
        return false;
    }

    /**
     * Falso se o nó não tem nenhum papel desse tipo.
     */
    private static boolean matchesType(NodeIndex.Entry entry, Optional<ResourceType> type) {
        if (type.isEmpty()) return true;
        int mask = NodeIndex.role(type.get(), 0)
                | NodeIndex.role(type.get(), 1)
                | NodeIndex.role(type.get(), 2);
        return (entry.roles() & mask) != 0;
    }

    /**
     * Falso se alguma palavra não aparece nem no texto do nó nem no nome de uma
     * das redes dele.
     */
    private boolean matchesText(NodeIndex.Entry entry, Map<UUID, String> networkNames) {
        // Words are checked against the node's own text first; the network names are only searched
        // for the words missing from it.
        if (searchWords.length == 0 || textMachines.contains(entry.machine())) return true;
        String text = entry.searchText();
        for (String word : searchWords) {
            if (text.contains(word)) continue;
            if (!inNetworkName(entry, word, networkNames)) return false;
        }
        return true;
    }

    /**
     * Se a palavra aparece no nome de uma das redes do nó.
     */
    private static boolean inNetworkName(NodeIndex.Entry entry, String word, Map<UUID, String> networkNames) {
        for (ResourceType type : LoadedTypes.LIST)
            for (UUID id : entry.networks(type)) {
                String name = networkNames.get(id);
                // Ids that are not in the map are skipped. For example, the map from
                // networkNames() is empty when there are no words.
                if (name != null && name.contains(word)) return true;
            }
        return false;
    }

    private Map<UUID, String> searchNames(NetworkSavedData network) {
        // The cache depends only on the version number, so a different NetworkSavedData with the
        // same version reuses the old names.
        if (searchNames == null || searchNamesVersion != network.version()) {
            Map<UUID, String> names = new HashMap<>();
            for (WaNetwork wa : network.networks())
                names.put(wa.id(), wa.name().toLowerCase(Locale.ROOT));
            searchNames = names;
            searchNamesVersion = network.version();
        }
        return searchNames;
    }

    /**
     * O texto da pesquisa partido em palavras (sem brancos nem vírgulas, já em
     * caixa baixa).
     */
    static String[] searchWords(String text) {
        // Example: " Pump, Tank  " becomes ["pump", "tank"]. Blank text, or text that is only
        // commas, gives an empty array, which disables the text filter.
        return Arrays.stream(SEARCH_SPLIT.split(text.strip().toLowerCase(Locale.ROOT)))
                .filter(word -> !word.isEmpty()).toArray(String[]::new);
    }
}
