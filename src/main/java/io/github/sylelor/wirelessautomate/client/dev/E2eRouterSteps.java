/*
 * Builds the end-to-end test steps for the router, each a `DevEndToEnd.Step` made of a label, a
 * time limit of 20_000 or 30_000, an action, a completion check and a text that describes the
 * current state. Most checks read the server side through `E2eWorld.onServer` and the client's
 * menu snapshot, and pass only when both agree. The step lists depend on order: `openingSteps`
 * ends with router B open, and `networkSteps` acts on that open screen. The static helpers at the
 * end find the open `RouterScreen` or throw `StepFailure`, and they drive its panel by screen
 * coordinates.
 */
package io.github.sylelor.wirelessautomate.client.dev;

import com.mojang.blaze3d.platform.InputConstants;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.client.TabLayout;
import io.github.sylelor.wirelessautomate.client.router.NodePanel;
import io.github.sylelor.wirelessautomate.client.router.RouterScreen;
import io.github.sylelor.wirelessautomate.menu.RouterMenu;
import io.github.sylelor.wirelessautomate.menu.RouterSnapshot;
import io.github.sylelor.wirelessautomate.network.LoadedTypes;
import io.github.sylelor.wirelessautomate.network.NetworkManager;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.range.RemoteSide;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

/**
 * Roteador: abrir, configurar faces e abas e redes, layouts da tela e a transferência entre tipos.
 */
final class E2eRouterSteps {

    /** Versão de sincronização do menu antes de cada clique — a confirmação é uma versão maior. */
    private static int versionBefore;

    /**
     * Holds only static step builders and helpers, so it is never instantiated.
     */
    private E2eRouterSteps() {
    }

    /** Prepara o mundo com os dois roteadores, liga as faces e vê a vazão chegar. */
    static void openingSteps(List<DevEndToEnd.Step> steps) {
        // The action builds the world. The check first needs both routers to be registered with
        // the server's `NetworkManager`, and only then asks whether the client has loaded the
        // router blocks at both positions.
        steps.add(new DevEndToEnd.Step("preparar", 20_000, E2eWorld::setUpWorld, () -> {
            return E2eWorld.onServer(server ->
                    NetworkManager.get().contains(E2eWorld.router(server, E2eWorld.routerA))
                            && NetworkManager.get().contains(E2eWorld.router(server, E2eWorld.routerB)))
                    && clientSees(E2eWorld.routerA) && clientSees(E2eWorld.routerB);
        }, () -> "roteadores em " + E2eWorld.routerA.toShortString()
                + " e " + E2eWorld.routerB.toShortString()
                + " na rede " + E2eWorld.mainNetwork));

        // Dois roteadores: o que extrai e o que insere.
        steps.add(E2eSteps.open("abrir A", () -> E2eWorld.routerA));
        // Selects the Up face on router A and sets it to extract. The check needs three things:
        // the mode on the server, the same mode in the client snapshot, and a menu version higher
        // than the one recorded before the clicks.
        steps.add(new DevEndToEnd.Step("A: Cima e Extrai", 20_000,
                () -> {
                    // The version is recorded before the clicks. A larger value in the check then
                    // shows that a menu sync arrived after them, so the screen is not still
                    // showing a stale snapshot that happens to match.
                    versionBefore = routerScreen().getMenu().version();
                    // The face is picked first and the mode second, so the mode lands on the Up
                    // face that the check inspects.
                    clickFace(Direction.UP);
                    clickMode(PortMode.EXTRACT);
                },
                () -> E2eWorld.onServer(server ->
                                E2eWorld.router(server, E2eWorld.routerA)
                                        .face(ResourceType.ITEM, Direction.UP).mode())
                        == PortMode.EXTRACT
                        && clientMode() == PortMode.EXTRACT
                        && routerScreen().getMenu().version() > versionBefore,
                () -> "servidor e tela em " + clientModeText()));
        // Adds a capture step named for this state, placed after the step that proved the server
        // and screen agree.
        steps.add(DevEndToEnd.capture("1-roteador-a-extrai"));
        // Closes A before B is opened, because `routerScreen` always returns whichever router
        // screen is currently open.
        steps.add(E2eSteps.close("fechar A"));
        steps.add(E2eSteps.open("abrir B", () -> E2eWorld.routerB));
        // Repeats A's pattern on router B with the insert mode, so items can move from A's chest
        // to B's chest.
        steps.add(new DevEndToEnd.Step("B: Cima e Insere", 20_000,
                () -> {
                    // This overwrites the shared static `versionBefore`, so these steps must run
                    // one after another and never interleave.
                    versionBefore = routerScreen().getMenu().version();
                    clickFace(Direction.UP);
                    clickMode(PortMode.INSERT);
                },
                () -> E2eWorld.onServer(server ->
                                E2eWorld.router(server, E2eWorld.routerB)
                                        .face(ResourceType.ITEM, Direction.UP).mode())
                        == PortMode.INSERT
                        && clientMode() == PortMode.INSERT
                        && routerScreen().getMenu().version() > versionBefore,
                () -> "servidor e tela em " + clientModeText()));
        // A pedra sai toda de A e chega toda a B.
        steps.add(new DevEndToEnd.Step("pedras chegam ao baú B", 30_000,
                () -> {},
                () -> E2eWorld.onServer(server ->
                        E2eWorld.count(server, E2eWorld.chestA, Items.STONE) == 0
                                && E2eWorld.count(server, E2eWorld.chestB, Items.STONE) == 64),
                () -> E2eWorld.onServer(server ->
                                "A=" + E2eWorld.count(server, E2eWorld.chestA, Items.STONE)
                                        + " B=" + E2eWorld.count(server, E2eWorld.chestB, Items.STONE))
                        + ", vazão na tela " + routerScreen().getMenu()
                        .throughput()[ResourceType.ITEM.ordinal()] + "/s"));
        // Captures router B after the first batch of 64 stones has fully reached chest B.
        steps.add(DevEndToEnd.capture("2-roteador-b-insere"));
        steps.add(E2eSteps.close("fechar B"));

        // Uma pilha nova em A: o pico de vazão precisa aparecer enquanto ela vai para B.
        steps.add(E2eSteps.open("abrir A de novo", () -> E2eWorld.routerA));
        // Refills chest A with a new stack and waits for two things: a peak throughput above zero,
        // and chest B at 128 stones, which is the earlier 64 plus this stack of 64.
        steps.add(new DevEndToEnd.Step("vazão chega à tela de A", 20_000,
                () -> {
                    // Resets the peak so that a rate recorded during the earlier transfer cannot
                    // satisfy this check.
                    DevEndToEnd.maxItemRate = 0;
                    // Sets slot 0 of chest A directly on the server. The cast assumes the block
                    // entity at `chestA` is a `Container`.
                    E2eWorld.onServer(server -> {
                        ((Container) server.overworld().getBlockEntity(E2eWorld.chestA))
                                .setItem(0, new ItemStack(Items.STONE, 64));
                        // `onServer` expects a value back, and only the side effect matters here,
                        // so the lambda returns null.
                        return null;
                    });
                },
                () -> DevEndToEnd.maxItemRate > 0 && E2eWorld.onServer(server ->
                        E2eWorld.count(server, E2eWorld.chestB, Items.STONE) == 128),
                () -> "pico de " + DevEndToEnd.maxItemRate + " itens/s, agora "
                        + safeThroughput() + "/s; B=" + E2eWorld.onServer(server ->
                        E2eWorld.count(server, E2eWorld.chestB, Items.STONE))));
        // Captures A's screen while it shows the transfer rate.
        steps.add(DevEndToEnd.capture("3-roteador-a-vazao"));
        steps.add(E2eSteps.close("fechar A de novo"));
        // Leaves router B open, because the network steps rename and reconfigure the screen that
        // is open.
        steps.add(E2eSteps.open("abrir B de novo", () -> E2eWorld.routerB));
    }

    /** O roteador troca de rede e de aba e a troca chega à tela pelo servidor. */
    static void networkSteps(List<DevEndToEnd.Step> steps) {
        // Renames router B through the screen. The check needs the new name both on the server
        // block entity and in the client snapshot.
        steps.add(new DevEndToEnd.Step("renomear", 20_000,
                () -> {
                    // Finds the rename widget by its translated tooltip. The "nome do nó" text
                    // only describes the widget if it cannot be found.
                    E2eUi.click(E2eUi.widget(E2eUi.byTooltip(
                            Component.translatable("gui.wirelessautomate.router.rename.tooltip")),
                            "nome do nó"));
                    // Types the name into the field that the click just focused.
                    E2eUi.type("Baú B E2E");
                    // Enter confirms the rename. Without it the typed text stays only in the
                    // field.
                    routerScreen().keyPressed(InputConstants.KEY_RETURN, 0, 0);
                },
                () -> "Baú B E2E".equals(E2eWorld.onServer(server ->
                        E2eWorld.router(server, E2eWorld.routerB).name()))
                        && "Baú B E2E".equals(routerScreen()
                        .getMenu().snapshot().name()),
                () -> "servidor \"" + E2eWorld.onServer(server ->
                        E2eWorld.router(server, E2eWorld.routerB).name())
                        + "\", tela \"" + routerScreen()
                        .getMenu().snapshot().name() + "\""));
        // Opens the network list. The check also waits until at least two ticks have passed in
        // this step, so the list has time to show before the next capture.
        steps.add(new DevEndToEnd.Step("abrir a lista da linha Rede", 20_000,
                () -> clickPanel(panel().networkCenter(), "pílula da linha Rede"),
                () -> routerScreen().networkListShown() && DevEndToEnd.stepTicks >= 2,
                () -> "lista " + routerScreen().networkListShown()));
        // Captures the open network list.
        steps.add(DevEndToEnd.capture("5a-roteador-b-lista-rede"));
        // Picks the other network for the Up face under Items. On the server, Up must have changed
        // and Down must still be on the main network. On the client, Up must show the new network,
        // and the Items list must hold exactly 2 networks, the main one and the other one.
        steps.add(new DevEndToEnd.Step("trocar a rede da face Cima em Itens", 20_000, () -> chooseNetwork(E2eWorld.otherNetwork, "E2E Outra"),
                () -> E2eWorld.onServer(server -> {
                    // Reads router B once so that every face check in this lambda looks at the
                    // same block entity.
                    RouterBlockEntity router = E2eWorld.router(server, E2eWorld.routerB);
                    // Checking Down as well as Up shows that the choice changed only the selected
                    // face.
                    return E2eWorld.otherNetwork.equals(
                            router.faceNetwork(ResourceType.ITEM, Direction.UP))
                            && E2eWorld.mainNetwork.equals(
                            router.faceNetwork(ResourceType.ITEM, Direction.DOWN));
                })
                        && routerScreen().getMenu().snapshot()
                        .network(ResourceType.ITEM, Direction.UP).equals(
                                Optional.of(E2eWorld.otherNetwork))
                        && routerScreen().getMenu().snapshot()
                        .networks(ResourceType.ITEM).size() == 2,
                () -> "servidor " + E2eWorld.serverNetworks(E2eWorld.routerB)
                        + ", tela " + clientNetworks()));
        // Captures the Items tab with its two networks.
        steps.add(DevEndToEnd.capture("5-roteador-b-rede-itens"));
        // As outras faces de Itens vão para a mesma rede, postas pelo servidor.
        steps.add(allFacesShortcut("B: as outras faces de Itens na mesma rede",
                ResourceType.ITEM, () -> E2eWorld.otherNetwork));

        // Switches to the Energy tab. The check needs the tab on the client menu and the same
        // selection in the container menu the server holds for this player.
        steps.add(new DevEndToEnd.Step("aba Energia", 20_000, () -> clickTab(ResourceType.ENERGY),
                () -> {
                    // The player's UUID is read on the client, outside the server lambda, and then
                    // captured by that lambda.
                    UUID playerId = Minecraft.getInstance().player.getUUID();
                    return routerScreen().getMenu().selectedType()
                            == ResourceType.ENERGY
                            && E2eWorld.onServer(server -> {
                        // Finds the player's open menu through the server player list, using the
                        // UUID taken on the client.
                        AbstractContainerMenu playerMenu = server.getPlayerList()
                                .getPlayer(playerId).containerMenu;
                        // The check fails if the server side has some other menu open, not only if
                        // the wrong tab is selected there.
                        return playerMenu instanceof RouterMenu router
                                && router.selectedType() == ResourceType.ENERGY;
                    });
                },
                () -> "aba na tela " + routerScreen().getMenu().selectedType()));
        // Cada tipo guarda a sua escolha: a de Energia é outra rede, e a de Itens não se mexe.
        steps.add(new DevEndToEnd.Step("trocar só a rede da face Cima em Energia", 20_000, () -> chooseNetwork(E2eWorld.energyNetwork, "E2E Energia"),
                () -> E2eWorld.onServer(server -> {
                    // Besides the Energy faces, this checks that Items are still wholly on the
                    // other network, as set by the shortcut step, and that Fluids are still on the
                    // main network. A choice on one type must not spill into another.
                    RouterBlockEntity router = E2eWorld.router(server, E2eWorld.routerB);
                    return E2eWorld.energyNetwork.equals(
                            router.faceNetwork(ResourceType.ENERGY, Direction.UP))
                            && E2eWorld.mainNetwork.equals(
                            router.faceNetwork(ResourceType.ENERGY, Direction.DOWN))
                            && E2eWorld.otherNetwork.equals(
                            router.networkId(ResourceType.ITEM))
                            && E2eWorld.mainNetwork.equals(
                            router.networkId(ResourceType.FLUID));
                })
                        && routerScreen().getMenu().snapshot()
                        .network(ResourceType.ENERGY, Direction.UP).equals(
                                Optional.of(E2eWorld.energyNetwork))
                        && routerScreen().getMenu().snapshot()
                        .networks(ResourceType.ITEM).equals(List.of(E2eWorld.otherNetwork)),
                () -> "servidor " + E2eWorld.serverNetworks(E2eWorld.routerB)
                        + ", tela " + clientNetworks()));
        // Captures the Energy tab after its Up face has moved to the energy network.
        steps.add(DevEndToEnd.capture("5b-roteador-b-rede-energia"));
        // Puts every Energy face of B on the energy network, as the earlier shortcut did for
        // Items.
        steps.add(allFacesShortcut("B: as outras faces de Energia na mesma rede",
                ResourceType.ENERGY, () -> E2eWorld.energyNetwork));
        // Returns to Items. Only the client tab is checked here, not the server menu.
        steps.add(new DevEndToEnd.Step("de volta à aba Itens", 20_000, () -> clickTab(ResourceType.ITEM),
                () -> routerScreen().getMenu().selectedType()
                        == ResourceType.ITEM,
                () -> "aba na tela " + routerScreen().getMenu().selectedType()));
        // A aba Source só existe com o tipo carregado.
        if (LoadedTypes.contains(ResourceType.SOURCE)) {
            // Visits the Source tab and comes back. These steps are added only when the Source
            // type is loaded, because otherwise the tab does not exist.
            steps.add(new DevEndToEnd.Step("aba Source", 20_000, () -> clickTab(ResourceType.SOURCE),
                    () -> routerScreen().getMenu().selectedType()
                            == ResourceType.SOURCE,
                    () -> "aba na tela " + routerScreen().getMenu().selectedType()));
            // Runs the clipping check while the Source tab is showing.
            steps.add(DevEndToEnd.clipCheck("aba Source"));
            steps.add(DevEndToEnd.capture("1d-roteador-aba-source"));
            // Returns to Items, so the following steps start from the same tab whether or not
            // Source ran.
            steps.add(new DevEndToEnd.Step("de volta à aba Itens depois da Source", 20_000,
                    () -> clickTab(ResourceType.ITEM),
                    () -> routerScreen().getMenu().selectedType()
                            == ResourceType.ITEM,
                    () -> "aba na tela " + routerScreen().getMenu().selectedType()));
        }
    }

    /** A disposição se ajusta ao tamanho da tela de fato aberta. */
    static void layoutSteps(List<DevEndToEnd.Step> steps) {
        // O roteador abre na disposição larga, com o nome na aba ativa.
        TabLayout.Mode tabsWithName = TabLayout.Mode.ACTIVE_NAME;
        // Takes no action and only checks the screen as it opened: a wide layout, with the name
        // shown on the active tab.
        steps.add(new DevEndToEnd.Step("abas na largura de abertura", 20_000, () -> {},
                () -> routerScreen().wideLayout()
                        && routerScreen().tabMode() == tabsWithName,
                () -> "larga " + routerScreen().wideLayout()
                        + ", modo das abas " + routerScreen().tabMode()));
        steps.add(DevEndToEnd.capture("1b-roteador-abas"));
        // Asks for 420×300. The expected width is clamped between 300 and the window width minus
        // 8. For example, a window 400 wide gives min(420, max(300, 392)) = 392, and a window 1000
        // wide gives 420. The first inventory slot must sit at x 10 in the wide layout.
        steps.add(new DevEndToEnd.Step("roteador maior", 20_000,
                () -> routerScreen().previewResize(420, 300),
                () -> routerScreen().size()[0]
                        == Math.min(420, Math.max(300, routerScreen().width - 8))
                        && routerScreen().wideLayout()
                        && routerScreen().tabMode() == tabsWithName
                        && routerScreen().getMenu().slots.get(RouterMenu.INV_START).x
                        == 10,
                () -> "tamanho " + Arrays.toString(routerScreen().size())
                        + ", abas " + routerScreen().tabMode()));
        steps.add(DevEndToEnd.capture("1c-roteador-grande"));
        // Widens the screen to up to 600, within the window width minus 8. The extra width must go
        // to the view column, which must be above 250 while the screen is above 500, so the window
        // must be wider than 508.
        steps.add(new DevEndToEnd.Step("roteador largo, o visor fica com a largura extra", 20_000,
                () -> routerScreen().previewResize(Math.min(600, routerScreen().width - 8), 300),
                () -> routerScreen().size()[0] > 500
                        && routerScreen().viewColumnWidth() > 250,
                () -> "tamanho " + Arrays.toString(routerScreen().size())
                        + ", visor " + routerScreen().viewColumnWidth()));
        steps.add(DevEndToEnd.capture("1f-roteador-largo"));
        // At the minimum size of 300×240 the layout must switch to narrow, and the first inventory
        // slot moves to x 130. The tabs keep the active-name mode.
        steps.add(new DevEndToEnd.Step("roteador no mínimo, disposição estreita", 20_000,
                () -> routerScreen().previewResize(300, 240),
                () -> routerScreen().size()[0] == 300
                        && routerScreen().size()[1] == 240
                        && !routerScreen().wideLayout()
                        && routerScreen().tabMode() == tabsWithName
                        && routerScreen().getMenu().slots.get(RouterMenu.INV_START).x
                        == 130,
                () -> "tamanho " + Arrays.toString(routerScreen().size())
                        + ", abas " + routerScreen().tabMode()));
        // Runs the clipping check at the smallest size.
        steps.add(DevEndToEnd.clipCheck("roteador no mínimo"));
        steps.add(DevEndToEnd.capture("1g-roteador-minimo"));
    }

    /** Abre a lista da linha Rede (se ainda fechada) e escolhe a rede, ou Sem rede com {@code null}. */
    static void chooseNetwork(@Nullable UUID network, String name)
            throws DevEndToEnd.StepFailure {
        // The screen is looked up once, so the list check and the snapshot read below use the same
        // screen object.
        RouterScreen screen = routerScreen();
        // The list is opened only when it is not already shown, so a list left open by an earlier
        // step is reused without a second click.
        if (!screen.networkListShown()) {
            clickPanel(panel().networkCenter(), "pílula da linha Rede");
        }
        // The row index is a position in the snapshot's full list of networks, which is what
        // `networkRowCenter` receives.
        List<RouterSnapshot.NetworkEntry> networks =
                screen.getMenu().snapshot().networks();
        // A null network chooses the "Sem rede" row, so no list lookup is needed.
        if (network == null) {
            clickPanel(panel().networkNoneCenter(), "a linha Sem rede");
        } else {
            // -1 marks "not found". The loop does not stop early, so if an id appears twice, the
            // last row wins.
            int row = -1;
            for (int i = 0; i < networks.size(); i++) {
                if (networks.get(i).id().equals(network)) {
                    row = i;
                }
            }
            // Fails right away and shows the list the screen has, so the step does not wait for
            // its time limit.
            if (row < 0) {
                throw new DevEndToEnd.StepFailure(
                        "a rede " + name + " não está na lista da tela: " + networks);
            }
            clickPanel(panel().networkRowCenter(row), "a linha da rede " + name);
        }
    }

    /** Põe todas as faces do tipo em B numa rede pelo servidor e espera a tela mostrar só ela. */
    private static DevEndToEnd.Step allFacesShortcut(String label, ResourceType type,
                                                     Supplier<UUID> network) {
        // Sets the network for the whole type on router B directly on the server. The check then
        // waits until the client snapshot lists only that network for the type.
        return new DevEndToEnd.Step(label, 20_000,
                () -> E2eWorld.onServer(server -> {
                    // `network` is a supplier, so the id is read when the step runs and not when
                    // the step list is built.
                    E2eWorld.router(server, E2eWorld.routerB).setNetworkId(
                            type, network.get());
                    // Only the side effect on the server matters, so this returns null.
                    return null;
                }),
                () -> routerScreen().getMenu().snapshot()
                        .networks(type).equals(List.of(network.get())),
                () -> "servidor " + E2eWorld.serverNetworks(E2eWorld.routerB)
                        + ", tela " + clientNetworks());
    }

    /** As redes por tipo do roteador aberto, como aparecem na tela. */
    private static String clientNetworks() throws DevEndToEnd.StepFailure {
        // Takes one snapshot so all three lists come from the same sync.
        RouterSnapshot s =
                routerScreen().getMenu().snapshot();
        // Only Items, Fluids and Energy are listed. Source is not included even when it is loaded.
        return "itens " + E2eWorld.networkNames(s.networks(ResourceType.ITEM))
                + ", fluidos " + E2eWorld.networkNames(s.networks(ResourceType.FLUID))
                + ", energia " + E2eWorld.networkNames(s.networks(ResourceType.ENERGY));
    }

    /** Não há ponte entre tipos: cada tipo tem a sua rede e flui pela sua rede. */
    static void typeNetworkTransferSteps(List<DevEndToEnd.Step> steps) {
        // Itens sem rede em comum: nada passa entre eles.
        steps.add(new DevEndToEnd.Step("itens de A e B em redes diferentes ficam parados",
                20_000,
                () -> E2eWorld.onServer(server -> {
                    ((Container) server.overworld().getBlockEntity(E2eWorld.chestA))
                            .setItem(0, new ItemStack(Items.STONE, 64));
                    // Refills chest A while A's Items are still on the main network and B's Items
                    // are on the other network.
                    return null;
                }),
                () -> {
                    // Chest B must stay at exactly 128. Any change fails the step at once rather
                    // than waiting out the time limit.
                    if (E2eWorld.onServer(server ->
                            E2eWorld.count(server, E2eWorld.chestB, Items.STONE)) != 128) {
                        throw new DevEndToEnd.StepFailure(
                                "pedras chegaram a B com os itens em redes diferentes");
                    }
                    // Success needs at least 40 ticks with nothing moving, and chest A still
                    // holding all 64 stones.
                    return DevEndToEnd.stepTicks >= 40 && E2eWorld.onServer(server ->
                            E2eWorld.count(server, E2eWorld.chestA, Items.STONE) == 64);
                },
                () -> E2eWorld.onServer(server -> "A=" + E2eWorld.count(server,
                        E2eWorld.chestA, Items.STONE) + " B=" + E2eWorld.count(server,
                        E2eWorld.chestB, Items.STONE) + "; A: "
                        + E2eWorld.serverNetworksText(server, E2eWorld.routerA)
                        + "; B: " + E2eWorld.serverNetworksText(server,
                        E2eWorld.routerB))));
        // Mesma rede de itens em A e B: os itens de A passam a fluir para B, e a energia nas
        // outras redes continua como estava.
        steps.add(new DevEndToEnd.Step("itens de A na rede dos de B chegam, energia em outras redes",
                30_000,
                () -> E2eWorld.onServer(server -> {
                    // Moves A's Items onto B's item network. The check then expects chest A to be
                    // empty and chest B to hold 192, which is 128 plus 64, while A's Energy stays
                    // on the main network and B's stays on the energy network.
                    E2eWorld.router(server, E2eWorld.routerA).setNetworkId(
                            ResourceType.ITEM, E2eWorld.otherNetwork);
                    return null;
                }),
                () -> E2eWorld.onServer(server ->
                        E2eWorld.count(server, E2eWorld.chestA, Items.STONE) == 0
                                && E2eWorld.count(server, E2eWorld.chestB, Items.STONE) == 192
                                && E2eWorld.mainNetwork.equals(E2eWorld.router(server,
                                E2eWorld.routerA).networkId(ResourceType.ENERGY))
                                && E2eWorld.energyNetwork.equals(E2eWorld.router(server,
                                E2eWorld.routerB).networkId(ResourceType.ENERGY))),
                () -> E2eWorld.onServer(server -> "A=" + E2eWorld.count(server,
                        E2eWorld.chestA, Items.STONE) + " B=" + E2eWorld.count(server,
                        E2eWorld.chestB, Items.STONE) + "; A: "
                        + E2eWorld.serverNetworksText(server, E2eWorld.routerA)
                        + "; B: " + E2eWorld.serverNetworksText(server,
                        E2eWorld.routerB))));
    }

    /**
     * Nearly every helper goes through this method. If a step runs while another screen is open,
     * it fails with a message naming that screen.
     */
    static RouterScreen routerScreen() throws DevEndToEnd.StepFailure {
        if (Minecraft.getInstance().screen instanceof RouterScreen screen) {
            return screen;
        }
        throw new DevEndToEnd.StepFailure(
                "a tela do roteador não está aberta (tela: "
                        + DevEndToEnd.describe(Minecraft.getInstance().screen) + ")");
    }

    /** Modo da face Itens/Cima na tela. */
    private static PortMode clientMode() throws DevEndToEnd.StepFailure {
        // Reads the Up face's mode under Items from the client snapshot, which is the face the
        // opening steps set.
        return routerScreen().getMenu().snapshot()
                .face(ResourceType.ITEM, Direction.UP).mode();
    }

    /**
     * Used for the description text, which must not throw. A missing screen becomes its failure
     * message instead.
     */
    private static String clientModeText() {
        try {
            return clientMode().name();
        } catch (DevEndToEnd.StepFailure e) {
            return e.getMessage();
        }
    }

    /** A vazão em itens da tela do roteador aberta, sem levantar fora dela. */
    private static String safeThroughput() {
        // Same idea for throughput: it shows "?" when no router screen is open, instead of
        // throwing.
        return Minecraft.getInstance().screen instanceof RouterScreen screen
                ? Long.toString(screen.getMenu()
                .throughput()[ResourceType.ITEM.ordinal()])
                : "?";
    }

    /** Se o cliente já vê um roteador na posição. */
    static boolean clientSees(BlockPos pos) {
        // Before a level is loaded on the client, this returns false and does not read any block.
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.level != null
                && minecraft.level.getBlockState(pos).getBlock() instanceof RouterBlock;
    }

    /** O painel da tela do roteador aberta. */
    static NodePanel panel() throws DevEndToEnd.StepFailure {
        // Fails through `routerScreen` when no router screen is open.
        return routerScreen().panel();
    }

    /**
     * The panel's locator methods return either an {x, y} pair or null.
     */
    static void clickPanel(int @Nullable [] point, String what)
            throws DevEndToEnd.StepFailure {
        // A null point means the panel did not find the element, which fails the step with the
        // current screen described.
        if (point == null) {
            throw new DevEndToEnd.StepFailure("não achei " + what + " no painel da tela "
                    + DevEndToEnd.describe(Minecraft.getInstance().screen));
        }
        // Clicks the router screen at the point's x and y.
        E2eUi.click(routerScreen(), point[0], point[1]);
    }

    /** Sincroniza a tela e escolhe a face no painel. */
    static void clickFace(Direction direction) throws DevEndToEnd.StepFailure {
        // Syncs the screen before selecting the face. `clickSide` and `clickMode` follow the same
        // order.
        routerScreen().syncNow();
        panel().selectFace(direction);
    }

    /** Sincroniza a tela e escolhe o lado remoto no painel. */
    static void clickSide(RemoteSide side) throws DevEndToEnd.StepFailure {
        // Like `clickFace`, but selects a remote side instead of a face.
        routerScreen().syncNow();
        panel().selectSide(side);
    }

    /**
     * Syncs first, then chooses the mode for whatever face or side is selected in the panel.
     */
    static void clickMode(PortMode mode) throws DevEndToEnd.StepFailure {
        routerScreen().syncNow();
        panel().chooseMode(mode);
    }

    /**
     * Clicks the tab through its located center, with no sync first, and fails if the panel has no
     * tab for that type.
     */
    static void clickTab(ResourceType type) throws DevEndToEnd.StepFailure {
        clickPanel(panel().tabCenter(type), "a aba " + type);
    }
}
