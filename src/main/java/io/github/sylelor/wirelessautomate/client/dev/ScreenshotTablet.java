/*
 * Builds a fixed sequence of screenshot steps for the network tablet screen, each a runnable
 * paired with an output name, plus the sample data those steps feed to it. The first step creates
 * one TabletScreen over a TabletMenu holding a sample snapshot and stores it in the static field.
 * Every later step reuses that screen and changes only what earlier steps left behind, so the
 * steps must run in list order. Networks get the same name-based UUIDs and nodes get keys from
 * fixed positions, so a network or node resolves to the same ID or key each time the samples are
 * rebuilt. mode packs per-side port modes into the long that nodes carry as face modes.
 */
package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.GuiTheme;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.client.GuiThemes;
import io.github.sylelor.wirelessautomate.client.tablet.TabletScreen;
import io.github.sylelor.wirelessautomate.menu.PanelAccess;
import io.github.sylelor.wirelessautomate.menu.RouterSnapshot;
import io.github.sylelor.wirelessautomate.menu.TabletMachineRows;
import io.github.sylelor.wirelessautomate.menu.TabletMenu;
import io.github.sylelor.wirelessautomate.menu.TabletRows;
import io.github.sylelor.wirelessautomate.menu.TabletSnapshot;
import io.github.sylelor.wirelessautomate.network.FlowStats;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.packet.TabletFlowsPayload;
import io.github.sylelor.wirelessautomate.packet.TabletPanelPayload;
import io.github.sylelor.wirelessautomate.preset.ProfileDiff;
import io.github.sylelor.wirelessautomate.range.RemoteSide;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** Telas do tablet: lista, grade, mapa, fluxos, redes, grupos e perfis de config. */
final class ScreenshotTablet {
    /**
     * Only static members; the class is never instantiated.
     */
    private ScreenshotTablet() {}

    /** Tela montada no primeiro passo e reaproveitada pelos seguintes. */
    static TabletScreen tabletScreen;

/**
 * Returns the steps in run order. Each step tweaks the shared tabletScreen, and a step that
 * changes resizing, theme, selection, search text or tab is followed by one that undoes it before
 * moving on.
 */
static List<DevScreenshot.Step> tabletSteps() {
    return List.of(
        // a rede aberta no tablet, com o painel de um nó escolhido
        new DevScreenshot.Step(() -> {
            // The chained assignment sets both mouse coordinates to -1 before the screen is built.
            DevScreenshot.mouseY = DevScreenshot.mouseX = -1;
            TabletMenu m = new TabletMenu(0, new Inventory(null), sampleTablet(false));
            tabletScreen = new TabletScreen(m, new Inventory(null),
                Component.translatable("item.wirelessautomate.network_tablet"), true);
            Minecraft mc = Minecraft.getInstance();
            // init must run before any preview call, since it sizes the screen to the current
            // GUI-scaled window.
            tabletScreen.init(mc, mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
            // The 420x280 preview size set here is kept until t3d shrinks it to 300x240, and t4
            // restores it.
            tabletScreen.previewResize(420, 280);
            choosePanel(PanelAccess.EDIT);
        }, "t1-tablet-lista"),
        new DevScreenshot.Step(() -> tabletScreen.previewGrid(true), "t1b-tablet-grade"),
        new DevScreenshot.Step(() -> {
            tabletScreen.previewGrid(false);
            // nodeRowCenter gives the x,y centre of that node's row, which becomes the mouse
            // position for this shot.
            int[] anchor = tabletScreen.nodeRowCenter(tabletNodeKey("Fornalha 2"));
            DevScreenshot.mouseX = anchor[0]; DevScreenshot.mouseY = anchor[1];
        }, "t2-tablet-lista-dica"),
        new DevScreenshot.Step(() -> {
            DevScreenshot.mouseY = DevScreenshot.mouseX = -1;
            // Filters the list with the search text "forn"; the next step clears it with an empty
            // string.
            tabletScreen.list().previewText("forn");
        }, "t2b-tablet-busca"),
        // o mesmo recorte com perfis no snapshot
        new DevScreenshot.Step(() -> {
            tabletScreen.list().previewText("");
            // The same menu receives the snapshot built with profiles, so the list shown next
            // carries the profile comparison.
            tabletScreen.getMenu().applySnapshot(sampleTablet(true));
            DevScreenshot.mouseY = DevScreenshot.mouseX = -1;
        }, "t2c-tablet-perfil"),
        new DevScreenshot.Step(() -> {
            DevScreenshot.mouseY = DevScreenshot.mouseX = -1;
            tabletScreen.previewMulti(true, 3);
        }, "t3-tablet-selecionar"),
        // painel só de leitura, fora de alcance, com o mouse sobre a face
        new DevScreenshot.Step(() -> {
            // Clears the multi-select of the previous step (count 0) before the read-only panel is
            // chosen.
            tabletScreen.previewMulti(false, 0);
            choosePanel(PanelAccess.READ_OUT_OF_REACH);
            int[] face = tabletScreen.nodePanel().faceCenter(tabletScreen.nodePanel().face());
            // faceCenter can yield null; both coordinates then fall back to -1.
            DevScreenshot.mouseX = face == null ? -1 : face[0];
            DevScreenshot.mouseY = face == null ? -1 : face[1];
        }, "t3b-tablet-so-leitura"),
        // o mesmo painel com o tema escuro
        new DevScreenshot.Step(() -> {
            DevScreenshot.mouseY = DevScreenshot.mouseX = -1;
            choosePanel(PanelAccess.EDIT);
            // The current theme is saved here, and t3e restores it from themeBefore after the dark
            // shots.
            DevScreenshot.themeBefore = GuiThemes.current();
            GuiThemes.preview(GuiTheme.DARK);
        }, "t3c-tablet-escuro"),
        // o mesmo no tamanho mínimo, ainda no escuro
        new DevScreenshot.Step(() -> tabletScreen.previewResize(300, 240), "t3d-tablet-escuro-minimo"),
        new DevScreenshot.Step(() -> GuiThemes.preview(DevScreenshot.themeBefore), "t3e-tablet-minimo"),
        new DevScreenshot.Step(() -> {
            tabletScreen.previewResize(420, 280);
            // Steps from here switch tabs; the map, flows and networks tabs each build on the
            // state left by the previous tab step.
            tabletScreen.previewTab(TabletScreen.Tab.MAP);
            tabletScreen.previewMapSelect(3);
        }, "t4-tablet-mapa"),
        new DevScreenshot.Step(() -> {
            tabletScreen.previewTab(TabletScreen.Tab.FLOWS);
            // Flows are applied only now, so earlier steps render without flow data.
            tabletScreen.getMenu().applyFlows(sampleFlows());
            tabletScreen.flows().previewOpen(ResourceType.ENERGY, true);
        }, "t5-tablet-fluxos"),
        new DevScreenshot.Step(() -> tabletScreen.flows().previewMode(true), "t5b-tablet-fluxos-rede"),
        // --- Redes e grupos ---
        new DevScreenshot.Step(() -> {
            // Resets the flows mode set by t5b before leaving the flows tab.
            tabletScreen.flows().previewMode(false);
            tabletScreen.previewTab(TabletScreen.Tab.NETWORKS);
            tabletScreen.previewNetwork(0);
        }, "t6-tablet-redes"),
        new DevScreenshot.Step(() -> {
            tabletScreen.previewNetwork(2); // rede alheia
            tabletScreen.previewNewOpen("Utilidades"); // nova rede
        }, "t7-tablet-redes-alheia-nova"),
        new DevScreenshot.Step(() -> tabletScreen.previewGroup(0), "t8-tablet-grupos"));
}

/**
 * Escolhe a "Fornalha 3" na lista e entrega ao menu o painel dela, montado a partir do roteador de
 * amostra, com o acesso dado.
 */
private static void choosePanel(PanelAccess access) {
    // Resolves the key from a freshly built sample; this matches the node in the menu because keys
    // come only from position and dimension.
    NodeIndex.NodeKey furnace3 = tabletNodeKey("Fornalha 3");
    tabletScreen.list().previewChoose(furnace3);
    // Copies every field of the sample router except position and name, which are taken from the
    // chosen node.
    RouterSnapshot live = ScreenshotRouter.sample();
    // o roteador de amostra com a posição e o nome do nó escolhido
    RouterSnapshot shown = new RouterSnapshot(furnace3.pos(), "Fornalha 3", live.tier(), live.facing(),
        live.attachedFront(), live.networks(), live.powered(), live.machine(), live.machineState(), live.faces());
    // The payload's numeric argument is 300 for READ_OUT_OF_REACH and 18 for any other access; 128
    // is passed unchanged in both cases.
    tabletScreen.getMenu().applyPanel(new TabletPanelPayload(0,
        java.util.Optional.of(furnace3), java.util.Optional.of(shown), access,
        access == PanelAccess.READ_OUT_OF_REACH ? 300 : 18, 128));
}

/**
 * Builds a new profile-free sample on each call and returns the key of the first node with exactly
 * that name; orElseThrow fails with NoSuchElementException if no node matches.
 */
private static NodeIndex.NodeKey tabletNodeKey(String name) {
    return sampleTablet(false).nodes().stream()
        .filter(n -> n.name().equals(name)).findFirst().orElseThrow().key();
}

/** Fluxos de amostra por rede para a aba de fluxos. */
private static TabletFlowsPayload sampleFlows() {
    // nameUUIDFromBytes is deterministic, so these strings give the same IDs as the networks in
    // sampleTablet, linking each flow entry to its network.
    var base = java.util.UUID.nameUUIDFromBytes("base".getBytes());
    var fluids = java.util.UUID.nameUUIDFromBytes("fluidos".getBytes());
    var energy = java.util.UUID.nameUUIDFromBytes("energia".getBytes());
    var line = java.util.UUID.nameUUIDFromBytes("linha".getBytes());
    FlowStats.States itemStates = new FlowStats.States(3, 1, 3, 4, 1, 0);
    FlowStats.States quiet = new FlowStats.States(2, 0, 0, 2, 0, 0);
    // Four network entries; the "linha" one is flagged true with zero total and an empty flow
    // list.
    List<TabletFlowsPayload.NetworkFlows> networks = List.of(
        new TabletFlowsPayload.NetworkFlows(base, false, 42_000L, List.of(
            flow(base, ResourceType.ITEM, 1_850L, 1_870L, 0L, 20L, itemStates),
            flow(base, ResourceType.ENERGY, 4_800_000L, 3_150_000L, 1_650_000L, 0L, quiet))),
        new TabletFlowsPayload.NetworkFlows(fluids, false, 18_000L, List.of(
            flow(fluids, ResourceType.FLUID, 10_000L, 10_000L, 0L, 0L, quiet))),
        new TabletFlowsPayload.NetworkFlows(energy, false, 9_000L, List.of(
            flow(energy, ResourceType.ENERGY, 4_000_000L, 4_000_000L, 0L, 0L, quiet))),
        // linha: sem fluxos
        new TabletFlowsPayload.NetworkFlows(line, true, 0L, List.of()));
    // Five zero entries passed as the rollover list.
    List<Integer> rolloverTops = List.of(0, 0, 0, 0, 0);
    return new TabletFlowsPayload(0, 80_000L, 500_000L, networks, rolloverTops);
}

private static FlowStats flow(java.util.UUID network, ResourceType type, long produced, long consumed,
        long stored, long released, FlowStats.States states) {
    // Forwards every argument unchanged and passes the constant 5 in the slot between released and
    // states.
    return new FlowStats(network, type, produced, consumed, stored, released, 5, states);
}

/** Grava o modo de um lado nos bits: 2 bits por lado, 6 lados por tipo de recurso. */
static long mode(long bits, ResourceType type, RemoteSide side, PortMode mode) {
    // Slot index is type ordinal times 6 plus side ordinal, two bits per slot; for example type
    // ordinal 1 and side ordinal 2 give (6+2)*2 = 16, so the mode occupies bits 16 and 17. Slots
    // stay inside the long only while the index is below 32.
    int shift = (type.ordinal() * 6 + side.ordinal()) * 2;
    // OR cannot clear bits, so the target slot must still be zero; setting the same slot twice
    // mixes the two modes' bits.
    return bits | ((long) mode.ordinal() << shift);
}

/**
 * Snapshot de tablet de amostra: 14 nós, 5 redes e dois grupos ("Linha 5x" e "Base principal"). Com
 * {@code perfisDeConfig}, os nós trazem a comparação com o perfil "Fornalha Elite" e o resumo do perfil.
 */
private static TabletSnapshot sampleTablet(boolean perfisDeConfig) {
    // The same name strings as in sampleFlows, giving matching network IDs.
    var base = java.util.UUID.nameUUIDFromBytes("base".getBytes());
    var fluids = java.util.UUID.nameUUIDFromBytes("fluidos".getBytes());
    var energy = java.util.UUID.nameUUIDFromBytes("energia".getBytes());
    var mine = java.util.UUID.nameUUIDFromBytes("minerio".getBytes());
    var line = java.util.UUID.nameUUIDFromBytes("linha".getBytes());
    List<TabletSnapshot.NetworkView> networks = List.of(
        new TabletSnapshot.NetworkView(base, "Base", 0x45D6CC, "Dev", true, true, false, false, 5, 1),
        new TabletSnapshot.NetworkView(fluids, "Fluidos", 0x3D8BFF, "Dev", true, true, false, false, 2, 0),
        new TabletSnapshot.NetworkView(energy, "Energia", 0xFFB020, "Convidado", false, false, true, false, 3, 0),
        new TabletSnapshot.NetworkView(mine, "Minério", 0xD8875A, "Dev", true, true, true, true, 4, 0),
        new TabletSnapshot.NetworkView(line, "Linha de fundição", 0xA46CFF, "Dev", true, true, false, true, 8, 0));

    // Role bits computed per resource type and index; combined roles are built later by OR-ing
    // these values per node.
    int itemExtract = NodeIndex.role(ResourceType.ITEM, 0);
    int itemInsert = NodeIndex.role(ResourceType.ITEM, 1);
    int fluidInsert = NodeIndex.role(ResourceType.FLUID, 1);
    int energyExtract = NodeIndex.role(ResourceType.ENERGY, 0);
    int energyInsert = NodeIndex.role(ResourceType.ENERGY, 1);
    int skyItems = NodeIndex.role(ResourceType.ITEM, 2);

    // modos de face por tipo de máquina
    long furnace = mode(mode(mode(0L, ResourceType.ITEM, RemoteSide.TOP, PortMode.INSERT),
        ResourceType.ITEM, RemoteSide.BOTTOM, PortMode.EXTRACT), ResourceType.ENERGY, RemoteSide.BACK, PortMode.INSERT);
    long storage = mode(0L, ResourceType.ITEM, RemoteSide.TOP, PortMode.INSERT);
    long barrel = mode(0L, ResourceType.ITEM, RemoteSide.TOP, PortMode.BOTH);
    long tank = mode(0L, ResourceType.FLUID, RemoteSide.TOP, PortMode.INSERT);
    long producer = mode(0L, ResourceType.ENERGY, RemoteSide.BOTTOM, PortMode.EXTRACT);
    // com perfis: as fornalhas batem com o perfil, menos a 4, que difere no filtro
    var diff = ProfileDiff.ProfileMatch.EQUAL;
    // Fourteen nodes; their order matters, because the profile anchor below is taken by index.
    List<TabletSnapshot.NodeView> nodes = List.of(
        tabletNode(12, 64, -20, "Barril de pedra", "barrel", RouterTier.ADVANCED, line, null, null, skyItems, TabletSnapshot.NodeStatus.ACTIVE, barrel, 64,
            perfisDeConfig ? ProfileDiff.ProfileMatch.differs(ResourceType.ITEM, RemoteSide.TOP, ProfileDiff.What.MODE) : null),
        tabletNode(14, 64, -20, "Barril de sobras", "barrel", RouterTier.ADVANCED, base, null, null, skyItems, TabletSnapshot.NodeStatus.ACTIVE, barrel, 12,
            perfisDeConfig ? ProfileDiff.ProfileMatch.differs(ResourceType.ITEM, RemoteSide.TOP, ProfileDiff.What.MODE) : null),
        tabletNode(-60, 40, -75, "Reator de fissão", "beacon", RouterTier.ULTIMATE, null, null, energy, energyExtract, TabletSnapshot.NodeStatus.ACTIVE, producer, 0, null),
        tabletNode(44, 64, 46, "Separador eletrolítico", "blast_furnace", RouterTier.ELITE, mine, fluids, energy,
            fluidInsert | energyInsert, TabletSnapshot.NodeStatus.PAUSED, tank, 0, null),
        tabletNode(38, 64, 40, "Tanque de água", "cauldron", RouterTier.ADVANCED, null, fluids, null, fluidInsert, TabletSnapshot.NodeStatus.IDLE, tank, 0, null),
        tabletNode(5, 66, -2, "", "chest", RouterTier.ELITE, base, null, null, itemInsert, TabletSnapshot.NodeStatus.IDLE, storage, 0,
            perfisDeConfig ? ProfileDiff.ProfileMatch.differs(ResourceType.ITEM, RemoteSide.BOTTOM, ProfileDiff.What.MODE) : null),
        tabletNode(5, 66, 2, "Baú de lingotes 2", "chest", RouterTier.ELITE, base, null, null, itemInsert, TabletSnapshot.NodeStatus.FULL, storage, 0, null),
        // baú sem rede nenhuma
        tabletNode(7, 66, 2, "Baú de minério", "chest", RouterTier.BASIC, null, null, null, skyItems, TabletSnapshot.NodeStatus.NO_NETWORK, barrel, 0, null),
        // dropper sem rede e sem modos
        tabletNode(0, 64, 9, "", "dropper", RouterTier.BASIC, null, null, null, 0, TabletSnapshot.NodeStatus.NO_NETWORK, 0, 0, null),
        // as fornalhas da Linha de fundição
        tabletNode(-5, 66, -2, "Fornalha 2", "furnace", RouterTier.ELITE, line, null, energy, itemExtract | itemInsert | energyInsert, TabletSnapshot.NodeStatus.IDLE, furnace, 0,
            perfisDeConfig ? diff : null),
        tabletNode(-5, 66, 2, "Fornalha 3", "furnace", RouterTier.ELITE, line, null, energy, itemExtract | itemInsert | energyInsert, TabletSnapshot.NodeStatus.ACTIVE, furnace, 8, perfisDeConfig ? diff : null),
        tabletNode(-7, 66, 2, "Fornalha 4", "furnace", RouterTier.ELITE, line, null, energy, itemExtract | itemInsert, TabletSnapshot.NodeStatus.FULL, furnace, 0,
            perfisDeConfig ? ProfileDiff.ProfileMatch.differs(ResourceType.ITEM, RemoteSide.BOTTOM, ProfileDiff.What.FILTER) : null),
        tabletNode(-9, 66, 2, "Fornalha Elite", "furnace", RouterTier.ELITE, line, null, energy, itemExtract | itemInsert | energyInsert, TabletSnapshot.NodeStatus.ACTIVE, furnace, 12, perfisDeConfig ? diff : null),
        // fazenda num chunk descarregado
        tabletNode(-70, 70, 47, "Fazenda de cana", "hopper", RouterTier.BASIC, base, null, null, itemExtract, TabletSnapshot.NodeStatus.UNLOADED,
            mode(0L, ResourceType.ITEM, RemoteSide.BOTTOM, PortMode.EXTRACT), 0, null));

    // Two groups: the first lists three networks and has an icon, the second lists only base and
    // has no icon.
    List<TabletSnapshot.GroupView> groups = List.of(
        new TabletSnapshot.GroupView(java.util.UUID.nameUUIDFromBytes("g1".getBytes()), "Linha 5x",
            "Dev", true, true, List.of(mine, line, fluids), java.util.Optional.of(
                net.minecraft.resources.ResourceLocation.withDefaultNamespace("iron_pickaxe"))),
        new TabletSnapshot.GroupView(java.util.UUID.nameUUIDFromBytes("g2".getBytes()), "Base principal",
            "Dev", true, false, List.of(base), java.util.Optional.empty()));

    // contagens por máquina e por rede para os filtros
    var machs = new LinkedHashMap<net.minecraft.resources.ResourceLocation, Integer>();
    var nets = new LinkedHashMap<java.util.UUID, Integer>();
    // LinkedHashMap keeps first-seen order, so facets follow node order; for example "furnace"
    // appears four times and ends with count 4.
    for (var node : nodes) {
        machs.merge(node.machine(), 1, Integer::sum);
        // cada nó conta uma vez por rede, mesmo presente nela por mais de um tipo
        Set<java.util.UUID> inNets = new HashSet<>();
        // A set gathers the node's networks across all types first, so a network used for both
        // items and energy adds 1, not 2. Separador eletrolítico adds 1 each to mine, fluids and
        // energy.
        for (ResourceType type : ResourceType.values()) inNets.addAll(node.networks(type));
        inNets.forEach(netId -> nets.merge(netId, 1, Integer::sum));
    }
    List<TabletSnapshot.Facet<net.minecraft.resources.ResourceLocation>> machineFacets = new java.util.ArrayList<>();
    machs.forEach((id, count) -> machineFacets.add(new TabletSnapshot.Facet<>(id, count)));
    List<TabletSnapshot.Facet<java.util.UUID>> networkFacets = new java.util.ArrayList<>();
    nets.forEach((id, count) -> networkFacets.add(new TabletSnapshot.Facet<>(id, count)));

    // o resumo do perfil aponta para a Fornalha Elite
    TabletSnapshot.NodeView anchor = nodes.get(12);
    java.util.Optional<TabletSnapshot.ProfileSummary> profiles = perfisDeConfig
        ? java.util.Optional.of(new TabletSnapshot.ProfileSummary("Fornalha Elite", anchor.machine(),
            anchor.key(), List.of(ResourceType.ITEM, ResourceType.ENERGY), 3))
        : java.util.Optional.empty();
    // The node count is passed twice, both equal to 14 here, and base is passed as the optional
    // network.
    return new TabletSnapshot(false, net.minecraft.resources.ResourceLocation.withDefaultNamespace("overworld"),
        Optional.of(base), TabletSnapshot.Query.DEFAULT,
        nodes.size(), nodes.size(), networks, groups, machineFacets, networkFacets,
        new TabletSnapshot.QuickCounts(5, 2, 1),
        63,
        profiles, nodes, TabletRows.EMPTY, TabletMachineRows.EMPTY, Component.empty(), 0);
}

/** Nó de amostra: no máximo uma rede por tipo de recurso; só itens têm taxa. */
private static TabletSnapshot.NodeView tabletNode(int x, int y, int z, String name, String machine,
        RouterTier tier, @Nullable java.util.UUID item, @Nullable java.util.UUID fluid,
        @Nullable java.util.UUID energy, int combined, TabletSnapshot.NodeStatus status,
        long faceModes, long itemRate, ProfileDiff.@Nullable ProfileMatch diff) {
    // One list per ResourceType in ordinal order, holding the given ID or nothing, so each type
    // has at most one network.
    List<List<java.util.UUID>> networks = new java.util.ArrayList<>();
    for (var t : ResourceType.values()) {
        var id = switch (t) {
            case ITEM -> item;
            case FLUID -> fluid;
            case ENERGY -> energy;
            // Any type other than these three gets an empty list.
            default -> null;
        };
        networks.add(id == null ? List.of() : List.of(id));
    }
    List<Long> rates = new java.util.ArrayList<>();
    // Only the ITEM position gets itemRate; every other type gets 0.
    for (var t : ResourceType.values()) rates.add(t == ResourceType.ITEM ? itemRate : 0L);
    // The key uses the overworld and the given position, which is what lets tabletNodeKey find the
    // same key across rebuilt samples; a null diff becomes an empty Optional.
    return new TabletSnapshot.NodeView(
        new NodeIndex.NodeKey(Level.OVERWORLD, new BlockPos(x, y, z)), name, "",
        net.minecraft.resources.ResourceLocation.withDefaultNamespace(machine), tier,
        networks, combined, status, false, faceModes, List.copyOf(rates), java.util.Optional.ofNullable(diff), 0);
}
}
