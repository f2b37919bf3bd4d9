/*
 * Builds the ordered list of end-to-end steps that drive the network Tablet through its screen: it
 * hands the player a tablet and a lone chest-and-router node, then covers search and filters, a
 * node's panel, copying and pasting profiles with undo, groups that pause a network, and setting
 * up router B from twenty blocks away. Each step pairs an action with a check and a failure text.
 * The checks read client screen state and, through E2eWorld.onServer, server state. Order matters:
 * most steps expect a TabletScreen already open, and several checks compare against values an
 * earlier action stored in the static fields. The helpers at the end are shared with the other
 * tablet step modules.
 */
package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.client.router.RouterScreen;
import io.github.sylelor.wirelessautomate.client.tablet.TabletScreen;
import io.github.sylelor.wirelessautomate.menu.PanelAccess;
import io.github.sylelor.wirelessautomate.menu.RemoteRouterMenu;
import io.github.sylelor.wirelessautomate.menu.TabletSnapshot;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.network.RouterPreset;
import io.github.sylelor.wirelessautomate.network.WaGroup;
import io.github.sylelor.wirelessautomate.packet.PanelNoticePayload;
import io.github.sylelor.wirelessautomate.packet.PanelNotices;
import io.github.sylelor.wirelessautomate.preset.ProfileDiff;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModItems;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Passos de ponta a ponta do Tablet: busca, painel, perfis, grupos e configuração à distância — tudo
 * pela tela.
 */
final class E2eTabletSteps {
    /**
     * Holds only static step builders and helpers, so no instance is ever made.
     */
    private E2eTabletSteps() {}

    /** Quanto um passo de ponta a ponta espera pelo jogo. */
    private static final long PERF_TIMEOUT = 20_000L;

    /** O preset de A antes de colar, para conferir o desfazer. */
    private static @Nullable RouterPreset aBeforePaste;

    /** Nome do grupo criado pelo passo "novo grupo". */
    static final String GROUP_NAME = "E2E Grupo";

    /** O que o caminho do longe precisa lembrar: posição de partida e o baú sem rede. */
    private static Vec3 beforeTablet = Vec3.ZERO;
    /**
     * The first search step sets this to chestA moved four blocks along negative X, with the
     * router on the block above it. The last remote step removes both blocks and checks the index
     * through this same position, so it has to keep its value across the whole run.
     */
    private static BlockPos tabletLoneChest = BlockPos.ZERO;

    /**
     * The vanilla chest's registry id. It is the machine id the search suggestions and labels are
     * keyed by, and the id every node must carry while the chest label filters.
     */
    private static final ResourceLocation CHEST_ID = BuiltInRegistries.BLOCK.getKey(Blocks.CHEST);

    /**
     * Appends the tablet steps in a fixed order. The search steps open the tablet and leave B's
     * row on screen for the panel and profile steps. The group steps must run before the remote
     * steps, which switch back from the Networks tab to the List tab.
     */
    static void tabletSteps(List<DevEndToEnd.Step> into) {
        // The id is read from the client player when the list is built, so a player must already
        // be in the world. Server-side actions later look the same player up by this id.
        UUID playerId = Minecraft.getInstance().player.getUUID();
        tabletSearchSteps(into, playerId);
        tabletPanelSteps(into);
        tabletProfileSteps(into);
        E2eTabletTreeSteps.treeSteps(into);
        E2eFlowsSteps.flowsSteps(into);
        tabletGroupSteps(into);
        E2eNetworkSectionSteps.sectionSteps(into);
        E2eAccessSteps.accessSteps(into);
        E2eTabletMachinesSteps.machineSteps(into);
        tabletRemoteSteps(into, playerId);
    }

    /**
     * Leaves the tablet open with the search cleared and no quick filter on, and B's row visible
     * for the panel steps.
     */
    private static void tabletSearchSteps(List<DevEndToEnd.Step> into, UUID playerId) {
        into.add(new DevEndToEnd.Step(
                "Tablet na mão", PERF_TIMEOUT,
                // um baú a quatro blocos de A com o seu próprio roteador, fora de qualquer rede
                () -> E2eWorld.onServer(server -> {
                    // Looks up the server copy of the player, because item and block changes here
                    // have to happen on the server. The check then waits for the held item to sync
                    // to the client.
                    var player = server.getPlayerList().getPlayer(playerId);
                    player.setItemInHand(InteractionHand.MAIN_HAND,
                            new ItemStack(ModItems.NETWORK_TABLET.get()));
                    // Four blocks along negative X from A's chest. The lone chest and its router
                    // stand apart from A's blocks and take no part in any network.
                    tabletLoneChest = E2eWorld.chestA.offset(-4, 0, 0);
                    var level = player.serverLevel();
                    level.setBlockAndUpdate(tabletLoneChest, Blocks.CHEST.defaultBlockState()
                            .setValue(ChestBlock.FACING, Direction.SOUTH));
                    // The router goes on the block above the chest. Every later lookup and removal
                    // uses tabletLoneChest.above() for this reason.
                    level.setBlockAndUpdate(tabletLoneChest.above(), ModBlocks.ROUTER.get()
                            .defaultBlockState().setValue(RouterBlock.FACING, Direction.UP));
                    // Fetches the router's block entity right after placement so it can be named
                    // and registered in NodeIndex.
                    RouterBlockEntity lone = E2eWorld.router(server, tabletLoneChest.above());
                    lone.setName("E2E Sem rede");
                    // registra o nó como colocado pelo jogador
                    NodeIndex.placedBy(lone, playerId);
                    // The server callback must return a value, so null stands in for "no result".
                    return null;
                }),
                () -> Minecraft.getInstance().player.getMainHandItem()
                        .is(ModItems.NETWORK_TABLET.get())
                        && E2eWorld.onServer(server -> NodeIndex.get(server).entry(
                                new NodeIndex.NodeKey(Level.OVERWORLD, tabletLoneChest.above())) != null),
                () -> "na mão: " + Minecraft.getInstance().player.getMainHandItem()));

        into.add(new DevEndToEnd.Step(
                "abrir o Tablet", PERF_TIMEOUT,
                () -> {
                    var mc = Minecraft.getInstance();
                    // Opening the tablet assumes no other screen is up. If one is left over, the
                    // step fails right away and names that screen.
                    if (mc.screen != null) {
                        throw new DevEndToEnd.StepFailure("ainda há uma tela aberta: "
                                + DevEndToEnd.describe(mc.screen));
                    }
                    // Simulates a right-click with the main-hand item, which is the tablet given
                    // by the previous step. The check then needs the search box to hold focus,
                    // because the next step types straight into it.
                    mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
                },
                // o cursor já vem na busca
                () -> Minecraft.getInstance().screen instanceof TabletScreen tablet
                        && tablet.searchBox().isFocused(),
                () -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen)));

        // Typing works without a click because the previous check proved the search box has focus.
        into.add(new DevEndToEnd.Step(
                "achar B pela busca (o cursor já está nela)", PERF_TIMEOUT,
                () -> E2eUi.type("Baú B E2E"),
                () -> {
                    var t = tabletScreen();
                    var snap = t.getMenu().snapshot();
                    // The search must echo the exact typed text, match exactly one node, and show
                    // B's row, so that later steps can click that row.
                    return snap.query().text().equals("Baú B E2E") && snap.nodes().size() == 1
                            && t.nodeRowCenter(nodeB()) != null;
                },
                () -> "busca \"" + tabletScreen().getMenu().snapshot().query().text()
                        + "\", nós " + tabletScreen().getMenu().snapshot().nodes().stream()
                                .map(n -> n.key().pos().toShortString()).toList()));
        into.add(DevEndToEnd.capture("7-tablet-lista"));

        into.add(new DevEndToEnd.Step(
                "busca: sugestão da máquina", PERF_TIMEOUT,
                // o prefixo vem do próprio nome da máquina, no idioma do jogo
                () -> {
                    // Clears the earlier search text first, so only the three-letter prefix drives
                    // the suggestions.
                    tabletScreen().list().clearAll();
                    // Takes the first three characters of the chest's display name in the current
                    // game language. The step therefore works under any language, as long as that
                    // name has at least three characters.
                    E2eUi.type(RouterBlock.machineName(Blocks.CHEST).getString().substring(0, 3));
                },
                () -> tabletScreen().list().suggestionCenter(CHEST_ID) != null,
                () -> "sugestões abertas " + tabletScreen().list().suggestionsOpen()));
        into.add(DevEndToEnd.capture("7a-tablet-sugestoes"));

        into.add(new DevEndToEnd.Step(
                "busca: a sugestão vira etiqueta e filtra", PERF_TIMEOUT,
                () -> {
                    // Returns the suggestion's screen x and y. The previous check already proved
                    // it is not null.
                    int[] c = tabletScreen().list().suggestionCenter(CHEST_ID);
                    E2eUi.click(tabletScreen(), c[0], c[1]);
                },
                () -> {
                    var snap = tabletScreen().getMenu().snapshot();
                    // Choosing the suggestion turns it into a label: exactly one label and one
                    // machine in the query, both the chest id. The typed text is emptied, and the
                    // node list is non-empty with only chest nodes in it.
                    return tabletScreen().list().labelIds().equals(java.util.List.of(CHEST_ID))
                            && snap.query().machines().equals(java.util.List.of(CHEST_ID))
                            && snap.query().text().isEmpty()
                            && !snap.nodes().isEmpty()
                            && snap.nodes().stream().allMatch(n -> n.machine().equals(CHEST_ID));
                },
                () -> "etiquetas " + tabletScreen().list().labelIds() + ", consulta "
                        + tabletScreen().getMenu().snapshot().query()));

        into.add(new DevEndToEnd.Step(
                "busca: o ✕ tira a etiqueta", PERF_TIMEOUT,
                () -> {
                    // Takes the first label, which is the only one after the previous step.
                    // Clicking its ✕ must clear both the label row and the query's machines.
                    int[] c = tabletScreen().list().labelCenter(0);
                    E2eUi.click(tabletScreen(), c[0], c[1]);
                },
                () -> tabletScreen().list().labelIds().isEmpty()
                        && tabletScreen().getMenu().snapshot().query().machines().isEmpty(),
                () -> "etiquetas " + tabletScreen().list().labelIds()));

        into.add(new DevEndToEnd.Step(
                "filtro rápido Sem rede filtra", PERF_TIMEOUT,
                () -> {
                    // The quick-filter button may be missing from the screen. In that case the
                    // step fails with a clear message instead of clicking at null coordinates.
                    int[] c = tabletScreen().list().quickCenter(
                            TabletSnapshot.QuickFilter.NO_NETWORK);
                    if (c == null) {
                        throw new DevEndToEnd.StepFailure("o filtro rápido Sem rede não aparece");
                    }
                    E2eUi.click(tabletScreen(), c[0], c[1]);
                },
                () -> {
                    var snap = tabletScreen().getMenu().snapshot();
                    // The quick set must be exactly NO_NETWORK. At least the lone node has to
                    // show, and B, which sits in a network, must be gone from the list.
                    return snap.query().quick().equals(java.util.Set.of(TabletSnapshot.QuickFilter.NO_NETWORK))
                            && !snap.nodes().isEmpty()
                            && snap.nodes().stream().noneMatch(n -> n.key().pos().equals(E2eWorld.routerB));
                },
                () -> "consulta " + tabletScreen().getMenu().snapshot().query()));
        into.add(new DevEndToEnd.Step(
                "filtro rápido desliga", PERF_TIMEOUT,
                () -> {
                    // Clicks the same quick-filter button again to switch it off. The previous
                    // step already found it, so no null check is made here.
                    int[] c = tabletScreen().list().quickCenter(
                            TabletSnapshot.QuickFilter.NO_NETWORK);
                    E2eUi.click(tabletScreen(), c[0], c[1]);
                },
                () -> tabletScreen().getMenu().snapshot().query().quick().isEmpty()
                        && tabletScreen().nodeRowCenter(nodeB()) != null,
                () -> "consulta " + tabletScreen().getMenu().snapshot().query()));
    }

    // -----------------------------------------------------------------------------------------------
    // O painel do nó também aparece no Tablet: escolher a linha de B mostra o painel, e a mudança de
    // modo chega ao roteador.
    // -----------------------------------------------------------------------------------------------

    private static void tabletPanelSteps(List<DevEndToEnd.Step> into) {
        // Clicking B's row must open a panel for B with EDIT access and an Items tab. The row
        // position comes from the list state the search steps left behind.
        into.add(new DevEndToEnd.Step(
                "escolher B mostra o painel", PERF_TIMEOUT,
                () -> {
                    int[] row = tabletScreen().nodeRowCenter(nodeB());
                    E2eUi.click(tabletScreen(), row[0], row[1]);
                },
                () -> tabletScreen().nodePanel() != null
                        && tabletScreen().panel().node().equals(java.util.Optional.of(nodeB()))
                        && tabletScreen().panel().access() == PanelAccess.EDIT
                        && tabletScreen().nodePanel().tabCenter(ResourceType.ITEM) != null,
                () -> "painel " + (tabletScreen().panel() == null ? "nenhum"
                        : tabletScreen().panel().node())));
        // Selects the Items tab so the next step reads and changes the ITEM face mode.
        into.add(new DevEndToEnd.Step(
                "painel: aba Itens", PERF_TIMEOUT,
                () -> {
                    int[] c = tabletScreen().nodePanel().tabCenter(ResourceType.ITEM);
                    E2eUi.click(tabletScreen(), c[0], c[1]);
                },
                () -> tabletScreen().nodePanel().type() == ResourceType.ITEM,
                () -> "aba " + tabletScreen().nodePanel().type()));
        into.add(DevEndToEnd.capture("7b-tablet-painel"));
        into.add(new DevEndToEnd.Step(
                "painel: mudar o modo muda o nó", PERF_TIMEOUT,
                () -> {
                    // Records the panel's current face, its mode, and that face's network on the
                    // server before changing anything, so the next step can put all three back.
                    var panel = tabletScreen().nodePanel();
                    PortMode before = panel.snapshot()
                            .face(ResourceType.ITEM, panel.face()).mode();
                    // Toggles between two modes. BOTH becomes INSERT, and any other mode becomes
                    // BOTH; for example, NONE becomes BOTH. The new mode then always differs from
                    // the old one.
                    PortMode after = before == PortMode.BOTH ? PortMode.INSERT : PortMode.BOTH;
                    panelFace = panel.face();
                    panelModeBefore = before;
                    panelNetworkBefore = E2eWorld.onServer(
                            server -> E2eWorld.router(server, E2eWorld.routerB)
                                    .faceNetwork(ResourceType.ITEM, panelFace));
                    panelModeAfter = after;
                    // The change goes through the panel. The check needs the server router and the
                    // panel snapshot to both show the new mode, which proves the round trip from
                    // screen to server and back.
                    panel.chooseMode(after);
                },
                () -> E2eWorld.onServer(server -> E2eWorld.router(server, E2eWorld.routerB)
                                .face(ResourceType.ITEM, panelFace).mode() == panelModeAfter)
                        && tabletScreen().nodePanel().snapshot()
                                .face(ResourceType.ITEM, panelFace).mode() == panelModeAfter,
                () -> E2eWorld.onServer(server -> "modo no servidor "
                        + E2eWorld.router(server, E2eWorld.routerB)
                                .face(ResourceType.ITEM, panelFace).mode())));
        // devolve a face de B ao modo e à rede de antes
        into.add(new DevEndToEnd.Step(
                "painel: modo de volta", PERF_TIMEOUT,
                () -> E2eWorld.onServer(server -> {
                    // Restores B on the server directly rather than through the panel. The check
                    // waits until the panel snapshot shows the old mode again.
                    RouterBlockEntity b = E2eWorld.router(server, E2eWorld.routerB);
                    // Sets the mode first and then the network, putting back both values the
                    // change step recorded.
                    b.setMode(ResourceType.ITEM, panelFace, panelModeBefore);
                    b.setFaceNetwork(ResourceType.ITEM, panelFace, panelNetworkBefore);
                    return null;
                }),
                () -> tabletScreen().nodePanel().snapshot()
                        .face(ResourceType.ITEM, panelFace).mode() == panelModeBefore,
                () -> "modo no painel " + tabletScreen().nodePanel().snapshot()
                        .face(ResourceType.ITEM, panelFace).mode()));
    }

    /** A face e o modo do painel aberto — lembrados do "antes" para a volta. */
    private static net.minecraft.core.Direction panelFace = net.minecraft.core.Direction.UP;
    /**
     * Both are set by the mode-change step. The restore step reads the before value, and the check
     * reads the after value.
     */
    private static PortMode panelModeBefore = PortMode.NONE;
    private static PortMode panelModeAfter = PortMode.NONE;
    /** A rede que a face tinha antes da mudança. */
    private static @Nullable UUID panelNetworkBefore;

    // -----------------------------------------------------------------------------------------------
    // Copiar e colar perfis pela lista do Tablet, com desfazer pelo botão e pelo teclado.
    // -----------------------------------------------------------------------------------------------

    private static void tabletProfileSteps(List<DevEndToEnd.Step> into) {
        // B is still the chosen row from the panel steps, so Copy takes B's profile. The check
        // wants B as the origin and the Forget button visible.
        into.add(new DevEndToEnd.Step(
                "Copiar perfil mostra a faixa", PERF_TIMEOUT,
                () -> {
                    int[] c = tabletScreen().list().copyCenter();
                    E2eUi.click(tabletScreen(), c[0], c[1]);
                },
                () -> tabletScreen().getMenu().snapshot().profile()
                                .map(p -> p.origin().equals(nodeB())).orElse(false)
                        && tabletScreen().list().forgetCenter() != null,
                () -> "perfil " + tabletScreen().getMenu().snapshot().profile()));
        into.add(DevEndToEnd.capture("7h-tablet-perfil"));
        // Runs the shared clip check and the tooltip check while the copied-profile banner is on
        // screen.
        into.add(DevEndToEnd.clipCheck("Tablet: perfil copiado"));
        into.add(listClipTooltip("Tablet: perfil copiado"));

        into.add(new DevEndToEnd.Step(
                "escolher A para colar", PERF_TIMEOUT,
                () -> {
                    // Saves A's preset on the server before A is chosen. Both undo checks compare
                    // A against this exact copy.
                    aBeforePaste = E2eWorld.onServer(server ->
                            RouterPreset.copyOf(E2eWorld.router(server, E2eWorld.routerA)));
                    int[] c = tabletScreen().nodeRowCenter(nodeA());
                    E2eUi.click(tabletScreen(), c[0], c[1]);
                },
                () -> tabletScreen().panel() != null
                        && tabletScreen().panel().node().equals(java.util.Optional.of(nodeA())),
                () -> "painel " + (tabletScreen().panel() == null ? "nenhum"
                        : tabletScreen().panel().node())));
        // Sends Ctrl+V as key V with scancode 0 and the control modifier, pasting onto the chosen
        // row A.
        into.add(new DevEndToEnd.Step(
                "Ctrl+V cola e mostra o aviso", PERF_TIMEOUT,
                () -> tabletScreen().keyPressed(org.lwjgl.glfw.GLFW.GLFW_KEY_V, 0,
                        org.lwjgl.glfw.GLFW.GLFW_MOD_CONTROL),
                () -> {
                    var notice = PanelNotices.current();
                    // Looks for A's row in the client snapshot by router position. It is null if A
                    // is not listed.
                    var a = tabletScreen().getMenu().snapshot().nodes().stream()
                            .filter(n -> n.key().pos().equals(E2eWorld.routerA))
                            .findFirst().orElse(null);
                    // Passes when the notice offers paste undo, A's row reports a profile equal to
                    // the copied one, and the Undo button is shown.
                    return notice != null
                            && notice.undo() == PanelNoticePayload.Undo.UNDO_PASTE
                            && a != null
                            && a.profile().map(ProfileDiff.ProfileMatch::equal).orElse(false)
                            && tabletScreen().list().undoCenter() != null;
                },
                () -> "aviso " + PanelNotices.current() + ", A "
                        + tabletScreen().getMenu().snapshot().nodes().stream()
                                .filter(n -> n.key().pos().equals(E2eWorld.routerA))
                                .map(n -> n.profile().toString()).toList()));
        into.add(DevEndToEnd.capture("7i-tablet-colado"));
        into.add(new DevEndToEnd.Step(
                "Desfazer devolve A", PERF_TIMEOUT,
                () -> {
                    // Clicks the Undo button from the paste notice. Success means A's server
                    // preset equals the copy saved before the paste.
                    int[] c = tabletScreen().list().undoCenter();
                    E2eUi.click(tabletScreen(), c[0], c[1]);
                },
                () -> E2eWorld.onServer(server -> RouterPreset
                        .copyOf(E2eWorld.router(server, E2eWorld.routerA)).equals(aBeforePaste)),
                () -> "A igual ao de antes: " + E2eWorld.onServer(server -> RouterPreset
                        .copyOf(E2eWorld.router(server, E2eWorld.routerA)).equals(aBeforePaste))));

        // esquece o perfil copiado antes de testar o Ctrl+C
        into.add(new DevEndToEnd.Step(
                "esquecer o perfil para o Ctrl+C", PERF_TIMEOUT,
                () -> {
                    // Clears the copied profile, so the Ctrl+C step that follows proves it copies
                    // a profile by itself.
                    int[] c = tabletScreen().list().forgetCenter();
                    E2eUi.click(tabletScreen(), c[0], c[1]);
                },
                () -> tabletScreen().getMenu().snapshot().profile().isEmpty(),
                () -> "perfil " + tabletScreen().getMenu().snapshot().profile()));

        into.add(new DevEndToEnd.Step(
                "escolher B de novo", PERF_TIMEOUT,
                () -> {
                    // Chooses B again, because Ctrl+C copies from the chosen row.
                    int[] c = tabletScreen().nodeRowCenter(nodeB());
                    E2eUi.click(tabletScreen(), c[0], c[1]);
                },
                () -> tabletScreen().panel() != null
                        && tabletScreen().panel().node().equals(java.util.Optional.of(nodeB())),
                () -> "painel " + (tabletScreen().panel() == null ? "nenhum"
                        : tabletScreen().panel().node())));
        into.add(new DevEndToEnd.Step(
                "Ctrl+C na linha escolhida", PERF_TIMEOUT,
                () -> tabletScreen().keyPressed(org.lwjgl.glfw.GLFW.GLFW_KEY_C, 0,
                        org.lwjgl.glfw.GLFW.GLFW_MOD_CONTROL),
                () -> tabletScreen().getMenu().snapshot().profile()
                        .map(p -> p.origin().equals(nodeB())).orElse(false),
                () -> "perfil " + tabletScreen().getMenu().snapshot().profile()));
        // Despite its name, this step only chooses A. The paste itself is done by the next step.
        into.add(new DevEndToEnd.Step(
                "Ctrl+V cola em A", PERF_TIMEOUT,
                () -> {
                    int[] row = tabletScreen().nodeRowCenter(nodeA());
                    E2eUi.click(tabletScreen(), row[0], row[1]);
                },
                () -> tabletScreen().panel() != null
                        && tabletScreen().panel().node().equals(java.util.Optional.of(nodeA())),
                () -> "painel " + (tabletScreen().panel() == null ? "nenhum"
                        : tabletScreen().panel().node())));
        // Succeeds only if A's preset now differs from the one saved before the first paste, so it
        // depends on B's profile differing from A's. It also needs a notice to be shown.
        into.add(new DevEndToEnd.Step(
                "Ctrl+V: A igual ao perfil", PERF_TIMEOUT,
                () -> tabletScreen().keyPressed(org.lwjgl.glfw.GLFW.GLFW_KEY_V, 0,
                        org.lwjgl.glfw.GLFW.GLFW_MOD_CONTROL),
                () -> !E2eWorld.onServer(server -> RouterPreset
                        .copyOf(E2eWorld.router(server, E2eWorld.routerA))
                        .equals(aBeforePaste))
                        && PanelNotices.current() != null,
                () -> "aviso " + PanelNotices.current()));
        // Ctrl+Z must undo the keyboard paste on the server, bringing A back to the same saved
        // preset.
        into.add(new DevEndToEnd.Step(
                "Ctrl+Z desfaz", PERF_TIMEOUT,
                () -> tabletScreen().keyPressed(org.lwjgl.glfw.GLFW.GLFW_KEY_Z, 0,
                        org.lwjgl.glfw.GLFW.GLFW_MOD_CONTROL),
                () -> E2eWorld.onServer(server -> RouterPreset
                        .copyOf(E2eWorld.router(server, E2eWorld.routerA))
                        .equals(aBeforePaste)),
                () -> "A restaurado: " + E2eWorld.onServer(server -> RouterPreset
                        .copyOf(E2eWorld.router(server, E2eWorld.routerA))
                        .equals(aBeforePaste))));
        // não deixa perfil copiado para os passos seguintes
        into.add(new DevEndToEnd.Step(
                "esquecer o perfil", PERF_TIMEOUT,
                () -> {
                    // Leaves no copied profile behind, since later steps use the same menu
                    // snapshot.
                    int[] c = tabletScreen().list().forgetCenter();
                    E2eUi.click(tabletScreen(), c[0], c[1]);
                },
                () -> tabletScreen().getMenu().snapshot().profile().isEmpty(),
                () -> "perfil " + tabletScreen().getMenu().snapshot().profile()));
    }

    // -----------------------------------------------------------------------------------------------
    // Grupos: a aba Redes, o grupo criado com a rede dos itens dentro, e a pausa do grupo segurando
    // as pedras em A até retomar.
    // -----------------------------------------------------------------------------------------------

    private static void tabletGroupSteps(List<DevEndToEnd.Step> into) {
        // Finds the Networks tab by its translated text and clicks it. The New group button
        // appearing is the sign that the tab opened.
        into.add(new DevEndToEnd.Step(
                "aba Redes", PERF_TIMEOUT,
                () -> E2eUi.click(E2eUi.widget(
                        E2eUi.byMessage(Component.translatable(
                                "gui.wirelessautomate.tablet.tab.networks")), "aba Redes")),
                // o botão Novo grupo aparece quando a aba abre
                () -> E2eUi.find(E2eUi.byMessage(
                        Component.translatable("gui.wirelessautomate.tablet.group.new"))) != null,
                () -> "Novo grupo visível"));
        into.add(new DevEndToEnd.Step(
                "novo grupo", PERF_TIMEOUT,
                () -> {
                    // Clicks New group, types the name into the field that opens, and confirms
                    // with Enter.
                    E2eUi.click(E2eUi.widget(
                            E2eUi.byMessage(Component.translatable(
                                    "gui.wirelessautomate.tablet.group.new")), "Novo grupo"));
                    E2eUi.type(GROUP_NAME);
                    tabletScreen().keyPressed(
                            org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER, 0, 0);
                },
                () -> group() != null
                        && tabletScreen().getMenu().snapshot().groups().stream()
                                .anyMatch(g -> g.name().equals(GROUP_NAME))
                        && tabletScreen().groupNetworkCenter(E2eWorld.otherNetwork) != null,
                () -> "grupos na tela " + tabletScreen().getMenu().snapshot().groups()));
        into.add(new DevEndToEnd.Step(
                "rede dos itens no grupo", PERF_TIMEOUT,
                () -> {
                    TabletScreen tablet = tabletScreen();
                    // The network entry may be missing from the column. In that case the step
                    // fails with a message instead of clicking at null coordinates.
                    int[] net = tablet.groupNetworkCenter(E2eWorld.otherNetwork);
                    if (net == null) {
                        throw new DevEndToEnd.StepFailure(
                                "a rede E2E Outra não aparece na coluna do grupo");
                    }
                    E2eUi.click(tablet, net[0], net[1]);
                },
                () -> {
                    // Reads the group from the server and the Pause button from the screen. The
                    // button must be active once the group holds a network.
                    var group = group();
                    var pause = E2eUi.find(E2eUi.byMessage(Component.translatable(
                            "gui.wirelessautomate.tablet.group.pause")));
                    // dois sinais: o do servidor (o pedido do tablet atravessou tudo) e o do cliente
                    // (a linha viu o snapshot)
                    return group != null && group.networks().contains(E2eWorld.otherNetwork)
                            && pause != null && pause.active
                            && tabletScreen().getMenu().snapshot().groups().stream()
                                    .anyMatch(g -> g.name().equals(GROUP_NAME)
                                            && g.networks().contains(E2eWorld.otherNetwork));
                },
                () -> "grupo no servidor " + group()));
        // Clicking Pause must pause otherNetwork on the server and mark the group as paused in the
        // snapshot.
        into.add(new DevEndToEnd.Step(
                "pausar o grupo", PERF_TIMEOUT,
                () -> E2eUi.click(E2eUi.widget(
                        E2eUi.byMessage(Component.translatable(
                                "gui.wirelessautomate.tablet.group.pause")), "Pausar o grupo")),
                // o servidor já pausou e o snapshot já mostra
                () -> E2eWorld.onServer(server -> NetworkSavedData.get(server)
                                .isPaused(E2eWorld.otherNetwork))
                        && tabletScreen().getMenu().snapshot().groups().stream()
                                .anyMatch(g -> g.name().equals(GROUP_NAME) && g.paused()),
                () -> "pausada no servidor: " + E2eWorld.onServer(server -> NetworkSavedData
                        .get(server).isPaused(E2eWorld.otherNetwork))));
        into.add(DevEndToEnd.capture("8-tablet-grupo-pausado"));
        // Puts 64 stone into slot 0 of A's chest on the server. With the network paused, that
        // stone has to stay put.
        into.add(new DevEndToEnd.Step(
                "rede pausada: pedras param", PERF_TIMEOUT,
                // pedras novas em A
                () -> E2eWorld.onServer(server -> {
                    ((net.minecraft.world.Container) server.overworld()
                            .getBlockEntity(E2eWorld.chestA)).setItem(
                            0, new ItemStack(Items.STONE, 64));
                    return null;
                }),
                () -> {
                    // B já tem 192 pedras; qualquer uma a mais veio pela rede pausada
                    int atB = E2eWorld.onServer(server -> E2eWorld.count(
                            server, E2eWorld.chestB, Items.STONE));
                    // Checked on every poll. If B's count ever moves off 192 the step fails at
                    // once rather than waiting out the timeout.
                    if (atB != 192) {
                        throw new DevEndToEnd.StepFailure(
                                "pedras chegaram a B com a rede pausada");
                    }
                    // espera 40 ticks com as pedras paradas em A
                    return DevEndToEnd.stepTicks >= 40
                            && E2eWorld.onServer(server -> E2eWorld.count(
                                    server, E2eWorld.chestA, Items.STONE)) == 64;
                },
                () -> E2eWorld.onServer(server ->
                        "A=" + E2eWorld.count(server, E2eWorld.chestA, Items.STONE)
                                + " B=" + E2eWorld.count(server, E2eWorld.chestB, Items.STONE))));
        // Uses a timeout 1.5 times the usual one, 30,000 instead of 20,000, to give the transfer
        // room. The resume button is found by the pause message key, which it still carries while
        // paused.
        into.add(new DevEndToEnd.Step(
                "retomar: pedras chegam", PERF_TIMEOUT * 3 / 2,
                () -> E2eUi.click(E2eUi.widget(
                        E2eUi.byMessage(Component.translatable(
                                "gui.wirelessautomate.tablet.group.pause")), "Retomar o grupo")),
                () -> E2eWorld.onServer(server ->
                        !NetworkSavedData.get(server).isPaused(E2eWorld.otherNetwork)
                                && E2eWorld.count(server, E2eWorld.chestA, Items.STONE) == 0
                                && E2eWorld.count(server, E2eWorld.chestB, Items.STONE) == 256),
                () -> E2eWorld.onServer(server ->
                        "pausada " + NetworkSavedData.get(server)
                                .isPaused(E2eWorld.otherNetwork) + ", A="
                                + E2eWorld.count(server, E2eWorld.chestA, Items.STONE)
                                + " B=" + E2eWorld.count(server, E2eWorld.chestB, Items.STONE))));
    }

    // -----------------------------------------------------------------------------------------------
    // Configurar à distância: a 20 blocos de B, o painel, o filtro e o próprio roteador de B abrem
    // pelo Tablet.
    // -----------------------------------------------------------------------------------------------

    private static void tabletRemoteSteps(List<DevEndToEnd.Step> into, UUID playerId) {
        // Moves the player away from B so the next steps prove the tablet reaches B from a
        // distance.
        into.add(new DevEndToEnd.Step(
                "afastar 20 blocos", PERF_TIMEOUT,
                () -> E2eWorld.onServer(server -> {
                    var player = server.getPlayerList().getPlayer(playerId);
                    // Saves the starting position so the player can be sent back later.
                    beforeTablet = player.position();
                    // Sends the player to the centre of B's column, 20 blocks along positive Z,
                    // facing yaw 180 with pitch 10. From B's centre that is about 20.006 blocks,
                    // √(0.5² + 20²), well past the 15-block threshold the check uses.
                    player.teleportTo(player.serverLevel(), E2eWorld.routerB.getX() + 0.5,
                            E2eWorld.routerB.getY(), E2eWorld.routerB.getZ() + 20.5, 180f, 10f);
                    return null;
                }),
                () -> Minecraft.getInstance().player.position()
                        .distanceTo(Vec3.atCenterOf(E2eWorld.routerB)) > 15.0,
                () -> "distância " + Minecraft.getInstance().player.position()
                        .distanceTo(Vec3.atCenterOf(E2eWorld.routerB))));
        into.add(new DevEndToEnd.Step(
                "filtro de B a 20 blocos pelo painel", PERF_TIMEOUT,
                () -> {
                    // Switches back to the List tab, since the group steps left the Networks tab
                    // open. B's row only exists in the list.
                    E2eUi.click(E2eUi.widget(
                            E2eUi.byMessage(Component.translatable(
                                    "gui.wirelessautomate.tablet.tab.list")), "aba Lista"));
                    int[] row = tabletScreen().nodeRowCenter(nodeB());
                    // B's row may not appear from this distance. In that case the step fails with
                    // a message instead of clicking at null coordinates.
                    if (row == null) {
                        throw new DevEndToEnd.StepFailure("B não está na lista");
                    }
                    E2eUi.click(tabletScreen(), row[0], row[1]);
                },
                () -> tabletScreen().nodePanel() != null
                        && tabletScreen().panel().node().equals(java.util.Optional.of(nodeB()))
                        && tabletScreen().panel().access() == PanelAccess.EDIT
                        && tabletScreen().nodePanel().tabCenter(ResourceType.ITEM) != null,
                () -> "painel " + (tabletScreen().panel() == null ? "nenhum"
                        : tabletScreen().panel().access())));
        into.add(new DevEndToEnd.Step(
                "painel de B na aba Itens", PERF_TIMEOUT,
                () -> {
                    // Selects the Items tab. The check needs the Edit button that opens B's
                    // filter.
                    int[] c = tabletScreen().nodePanel().tabCenter(ResourceType.ITEM);
                    E2eUi.click(tabletScreen(), c[0], c[1]);
                },
                () -> tabletScreen().nodePanel().editCenter() != null,
                () -> "aba " + tabletScreen().nodePanel().type()));

        into.add(new DevEndToEnd.Step(
                "Editar abre o filtro a 20 blocos", PERF_TIMEOUT,
                () -> {
                    // Clicking Edit must open the FilterScreen. The check accepts it only once at
                    // least 20 ticks of the step have passed.
                    int[] c = tabletScreen().nodePanel().editCenter();
                    E2eUi.click(tabletScreen(), c[0], c[1]);
                },
                () -> DevEndToEnd.stepTicks >= 20
                        && Minecraft.getInstance().screen instanceof io.github.sylelor.wirelessautomate.client.filter.FilterScreen,
                () -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen)));
        // The filter's Back button must return to the tablet in the List tab, with B still chosen
        // and B's panel open.
        into.add(new DevEndToEnd.Step(
                "Voltar retorna ao Tablet com B escolhido", PERF_TIMEOUT,
                () -> E2eUi.click(E2eUi.widget(
                        E2eUi.byMessage(Component.translatable(
                                "gui.wirelessautomate.filter.back")), "Voltar")),
                () -> Minecraft.getInstance().screen instanceof TabletScreen tablet
                        && tablet.currentTab() == TabletScreen.Tab.LIST
                        && nodeB().equals(tablet.list().chosen())
                        && tablet.panel() != null
                        && tablet.panel().node().equals(java.util.Optional.of(nodeB())),
                () -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen)));
        // o duplo clique na linha de B abre o roteador à distância
        into.add(new DevEndToEnd.Step(
                "duplo clique abre B à distância", PERF_TIMEOUT,
                () -> {
                    TabletScreen tablet = tabletScreen();
                    int[] row = tablet.nodeRowCenter(nodeB());
                    if (row == null) {
                        throw new DevEndToEnd.StepFailure("B não está na lista");
                    }
                    // Both clicks hit the same point, five pixels below the row centre, one after
                    // the other.
                    E2eUi.click(tablet, row[0], row[1] + 5); // dois cliques seguidos fazem o duplo clique
                    E2eUi.click(tablet, row[0], row[1] + 5);
                },
                () -> {
                    // Does not accept any screen during the first 20 ticks of the step.
                    if (DevEndToEnd.stepTicks < 20) {
                        return false;
                    }
                    // The client must show a RouterScreen for B's position, and the server player
                    // must have a RemoteRouterMenu open. Both ends of the remote open are checked.
                    return Minecraft.getInstance().screen instanceof RouterScreen remote
                            && remote.getMenu().snapshot().pos().equals(E2eWorld.routerB)
                            // ...e o servidor tem aberto o menu remoto
                            && E2eWorld.onServer(server ->
                                    server.getPlayerList().getPlayer(playerId).containerMenu
                                            instanceof RemoteRouterMenu);
                },
                () -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen)));
        into.add(DevEndToEnd.capture("9-roteador-a-distancia"));
        // Adds the shared step that closes the remote router screen.
        into.add(E2eSteps.close("fechar B à distância"));

        // o jogador volta para perto dos baús e o nó sem rede sai
        into.add(new DevEndToEnd.Step(
                "voltar para perto dos baús", PERF_TIMEOUT,
                () -> E2eWorld.onServer(server -> {
                    // Teleports back to the saved position, facing yaw 180 with pitch 30. The
                    // check needs the client position within half a block of it.
                    var player = server.getPlayerList().getPlayer(playerId);
                    player.teleportTo(player.serverLevel(),
                            beforeTablet.x, beforeTablet.y, beforeTablet.z, 180f, 30f);
                    return null;
                }),
                () -> Minecraft.getInstance().player.position().distanceTo(beforeTablet) < 0.5,
                () -> "distância " + Minecraft.getInstance().player.position()
                        .distanceTo(beforeTablet)));
        into.add(new DevEndToEnd.Step(
                "tirar o nó sem rede", PERF_TIMEOUT,
                () -> E2eWorld.onServer(server -> {
                    // derruba o roteador e depois o baú debaixo dele
                    server.overworld().removeBlock(tabletLoneChest.above(), false);
                    server.overworld().removeBlock(tabletLoneChest, false);
                    return null;
                }),
                () -> E2eWorld.onServer(server -> NodeIndex.get(server).entry(
                        new NodeIndex.NodeKey(Level.OVERWORLD, tabletLoneChest.above())) == null),
                () -> "nó sem rede ainda no índice"));
    }

    // -----------------------------------------------------------------------------------------------
    // Auxiliares partilhados com os outros módulos do Tablet.
    // -----------------------------------------------------------------------------------------------

    /** A dica de um texto cortado na lista tem de trazer o texto inteiro. */
    static DevEndToEnd.Step listClipTooltip(String text) {
        // Holds the last clipped text that failed, so the failure text can report it. A
        // one-element array is used because lambdas can only capture effectively final locals.
        String[] missing = {""};
        // The action does nothing. All the work happens in the check, against the tablet as it
        // stands.
        return new DevEndToEnd.Step(text + ": dica com o texto cortado inteiro", PERF_TIMEOUT,
                () -> { },
                () -> {
                    var tablet = tabletScreen();
                    // For each clip centre GuiText reports, clipAt gives the full text that was
                    // cut. The list tooltip at that point must contain it, or the check stops at
                    // the first miss and records it.
                    for (int[] c : io.github.sylelor.wirelessautomate.client.GuiText.clipCenters()) {
                        net.minecraft.network.chat.Component clipped =
                                io.github.sylelor.wirelessautomate.client.GuiText.clipAt(c[0], c[1]);
                        var tip = tablet.list().tooltip(c[0], c[1]);
                        if (clipped != null && (tip == null || !tip.getString()
                                .contains(clipped.getString()))) {
                            missing[0] = clipped.getString() + " -> "
                                    + (tip == null ? "sem dica" : tip.getString());
                            return false;
                        }
                    }
                    return true;
                },
                () -> "dica sem o texto inteiro: " + missing[0]);
    }

    /**
     * Returns the open TabletScreen or throws StepFailure with the current screen's description.
     * Any lambda calling it then fails with a readable message instead of a null or cast error.
     */
    static TabletScreen tabletScreen() throws DevEndToEnd.StepFailure {
        var screen = Minecraft.getInstance().screen;
        if (screen instanceof TabletScreen t) {
            return t;
        }
        throw new DevEndToEnd.StepFailure("o Tablet não está aberto (tela: "
                + DevEndToEnd.describe(screen) + ")");
    }

    /**
     * B's node key in the overworld. Lists and panels identify nodes by this key.
     */
    private static NodeIndex.NodeKey nodeB() {
        return new NodeIndex.NodeKey(Level.OVERWORLD, E2eWorld.routerB);
    }

    /**
     * A's node key in the overworld, built the same way as B's.
     */
    private static NodeIndex.NodeKey nodeA() {
        return new NodeIndex.NodeKey(Level.OVERWORLD, E2eWorld.routerA);
    }

    /**
     * Looks on the server for the first group named GROUP_NAME. It returns null until the
     * new-group step has created one.
     */
    static @Nullable WaGroup group() throws Exception {
        return E2eWorld.onServer(server -> NetworkSavedData.get(server).groups().stream()
                .filter(g -> g.name().equals(GROUP_NAME)).findFirst().orElse(null));
    }
}
