/*
 * Builds an end-to-end dev sequence that checks naming of machines and groups in a router's range
 * list, comparing the label the client screen shows with the one the server stores.
 * rangeLabelSteps appends steps to a shared list in order: rename the furnace with its ✎ and
 * Enter, name the chest group by double-clicking it, label a chest on the server and view it on a
 * wide screen, then show the pill with the list hidden, then return to minimum size. It then
 * chains tabletLabelSteps, which repeats the furnace rename from the network tablet, clears every
 * name on the server, reopens the router and ends with backToMinimum. Each Step is built from a
 * name, a 20 000 limit, an action, a condition to wait for and a message supplier; server checks
 * go through E2eWorld.onServer. Server helpers turn positions into machine indexes through the
 * router's remote machines, while client helpers read the screen's range view.
 */
package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.client.router.NodePanel;
import io.github.sylelor.wirelessautomate.client.router.RangeRowButtons;
import io.github.sylelor.wirelessautomate.client.tablet.TabletScreen;
import io.github.sylelor.wirelessautomate.menu.EditTargetRef;
import io.github.sylelor.wirelessautomate.menu.RangeView;
import io.github.sylelor.wirelessautomate.menu.TabletMenu;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.packet.ModPayloads;
import io.github.sylelor.wirelessautomate.packet.SelectTargetPayload;
import io.github.sylelor.wirelessautomate.range.EditTarget;
import io.github.sylelor.wirelessautomate.range.RemoteMachine;
import io.github.sylelor.wirelessautomate.range.RemoteMachines;
import io.github.sylelor.wirelessautomate.registry.ModItems;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.jetbrains.annotations.Nullable;

/** Passos de nomes: o rotulo cravado no servidor e o texto exibido na tela. */
final class E2eRangeLabelSteps {
    /**
     * Fixed names, so every check compares against a known string on both client and server;
     * FURNACE_LABEL is reused in the router flow and again in the tablet flow.
     */
    private static final String FURNACE_LABEL = "Smelter 3";
    private static final String CHEST_GROUP = "Storage";
    private static final String CHEST_LABEL = "Ores";
    /** Largura da tela larga, onde os dois nomes cabem com a lista aberta. */
    private static final int WIDE_W = 560;

    /**
     * Holds only static step builders.
     */
    private E2eRangeLabelSteps() {}

    /**
     * Every step reads E2eRouterSteps.routerScreen(), so the router screen for
     * E2eRangeSteps.rangeRouter must already be open with its range list; playerId is only passed
     * on to the tablet steps.
     */
    static void rangeLabelSteps(List<DevEndToEnd.Step> steps, String lbl, UUID playerId) {
        // Prefix added to every step name, so a failure report shows which group of steps it came
        // from.
        String l = lbl + "nome: ";

        /* === O rotulo ganha nome e a tela o mostra === */
        steps.add(new DevEndToEnd.Step(l + "o ✎ da fornalha abre a caixa", 20_000,
                () -> E2eRouterSteps.clickPanel(E2eRouterSteps.routerScreen()
                        .rangeButtonCenter(RangeRowButtons.Action.RENAME), "o ✎ da fornalha"),
                () -> E2eRouterSteps.routerScreen().rangeLabelEditing() && DevEndToEnd.stepTicks >= 2,
                () -> "caixa aberta " + E2eRouterSteps.routerScreen().rangeLabelEditing()));
        // The check waits two ticks and requires the box to still be editing, so typing the label
        // must not close the box.
        steps.add(new DevEndToEnd.Step(l + "digitar o rótulo", 20_000, () -> E2eUi.type(FURNACE_LABEL),
                () -> DevEndToEnd.stepTicks >= 2 && E2eRouterSteps.routerScreen().rangeLabelEditing(),
                () -> "caixa"));
        // Clip check taken while the edit box is open, before the capture below.
        steps.add(E2eRangeSteps.rangeClipCheck(l + "caixa aberta"));
        steps.add(DevEndToEnd.capture("range-7b-editando"));
        // Key code 257 is the GLFW Enter key; the check requires the box closed and the label both
        // in the client view and on the server, so the save had to reach the server and come back
        // to the screen.
        steps.add(new DevEndToEnd.Step(l + "Enter salva o rótulo", 20_000,
                () -> E2eRouterSteps.routerScreen().keyPressed(257, 0, 0),
                () -> !E2eRouterSteps.routerScreen().rangeLabelEditing()
                        && FURNACE_LABEL.equals(clientLabel(E2eRangeSteps.rangeFurnace))
                        && E2eWorld.onServer(server -> FURNACE_LABEL
                        .equals(serverLabel(server, E2eRangeSteps.rangeFurnace))),
                () -> "rótulo na tela " + clientLabel(E2eRangeSteps.rangeFurnace)));

        /* === Dois cliques no grupo nomeiam o grupo, nao a maquina === */
        steps.add(new DevEndToEnd.Step(l + "dois cliques no grupo dos baús abrem a caixa", 20_000,
                () -> {
                    // rangeRowCenter returns null when the row is outside the visible list, which
                    // fails the step at once instead of clicking a wrong spot.
                    int[] row = E2eRouterSteps.routerScreen().rangeRowCenter(
                            EditTarget.group(E2eRangeSteps.rangeGroup(Blocks.CHEST)));
                    if (row == null) throw new DevEndToEnd.StepFailure("linha do grupo dos baús fora da vista");
                    // Two clicks at the same point inside one action act as a double click; the
                    // check only waits for the edit box to open on the group row.
                    E2eUi.click(E2eRouterSteps.routerScreen(), row[0], row[1]);
                    E2eUi.click(E2eRouterSteps.routerScreen(), row[0], row[1]);
                },
                () -> E2eRouterSteps.routerScreen().rangeLabelEditing(),
                () -> "caixa aberta " + E2eRouterSteps.routerScreen().rangeLabelEditing()));
        // Typing and Enter run in one action; the check compares the client group name with the
        // server group that chestGroupOnServer finds through the first chest.
        steps.add(new DevEndToEnd.Step(l + "nome do grupo e Enter", 20_000, () -> {
            E2eUi.type(CHEST_GROUP);
            E2eRouterSteps.routerScreen().keyPressed(257, 0, 0);
        }, () -> !E2eRouterSteps.routerScreen().rangeLabelEditing()
                && CHEST_GROUP.equals(clientGroupName())
                && E2eWorld.onServer(server -> CHEST_GROUP.equals(E2eWorld.router(server,
                E2eRangeSteps.rangeRouter).remoteMachines().group(chestGroupOnServer(server)).name())),
                () -> "grupo na tela " + clientGroupName()));

        /* === Um baú ganha rótulo, na tela larga === */
        steps.add(new DevEndToEnd.Step(l + "um baú com rótulo, e os baús abertos na tela larga",
                20_000, () -> {
            // The chest label is set directly on the server rather than through the UI, so this
            // step checks that a server rename reaches the client view.
            E2eWorld.onServer(server -> E2eWorld.router(server, E2eRangeSteps.rangeRouter)
                    .renameTarget(machineTarget(server, firstChest(server)), CHEST_LABEL));
            // Width is clamped to the window minus 8: on a 500-wide window min(560, 492) gives
            // 492; height is 280.
            E2eRouterSteps.routerScreen().previewResize(
                    Math.min(WIDE_W, E2eRouterSteps.routerScreen().width - 8), 280);
        }, () -> CHEST_LABEL.equals(clientLabel(firstChestClient()))
                && E2eRouterSteps.routerScreen().rangeListShown()
                && E2eRouterSteps.routerScreen()
                .rangeRowCenter(EditTarget.machine(E2eRangeSteps.rangeMachine(firstChestClient()))) != null
                && E2eRouterSteps.routerScreen()
                .rangeRowCenter(EditTarget.machine(E2eRangeSteps.rangeMachine(E2eRangeSteps.rangeFurnace))) != null
                && DevEndToEnd.stepTicks >= 4,
                () -> "rótulo do baú " + clientLabel(firstChestClient())));
        // Clip check with both the furnace and chest rows visible in the list.
        steps.add(E2eRangeSteps.rangeClipCheck(l + "lista com os nomes"));
        steps.add(DevEndToEnd.capture("range-7-rotulo"));

        /* === A pilula com o rotulo, sem a lista === */
        steps.add(new DevEndToEnd.Step(l + "a fornalha de volta como alvo, sem a lista", 20_000,
                () -> E2eRangeSteps.clickRow(EditTarget.machine(E2eRangeSteps.rangeMachine(E2eRangeSteps.rangeFurnace))),
                () -> E2eRangeSteps.rangeTargetIs(EditTarget.machine(E2eRangeSteps.rangeMachine(E2eRangeSteps.rangeFurnace))),
                () -> "alvo " + E2eRouterSteps.routerScreen().getMenu().snapshot().target()));
        // Shrinks to min(470, width - 8) by 240; the check only waits two ticks for the new
        // layout.
        steps.add(new DevEndToEnd.Step(l + "tela média sem a lista: a pílula com o rótulo", 20_000,
                () -> E2eRouterSteps.routerScreen()
                        .previewResize(Math.min(470, E2eRouterSteps.routerScreen().width - 8), 240),
                () -> DevEndToEnd.stepTicks >= 2, () -> "tamanho"));
        // previewToggleList flips the list, so it is called only when the list is shown; calling
        // it blindly would open a hidden list again.
        steps.add(new DevEndToEnd.Step(l + "esconder a lista", 20_000, () -> {
            if (E2eRouterSteps.routerScreen().rangeListShown()) E2eRouterSteps.routerScreen().previewToggleList();
        }, () -> !E2eRouterSteps.routerScreen().rangeListShown() && E2eRouterSteps.panel().renameCenter() != null
                && DevEndToEnd.stepTicks >= 4,
                () -> "lista " + E2eRouterSteps.routerScreen().rangeListShown() + ", ✎ "
                        + (E2eRouterSteps.panel().renameCenter() != null)));
        // The check above requires the panel's ✎ to exist, so this clip check runs on the pill
        // view holding the label.
        steps.add(E2eRangeSteps.rangeClipCheck(l + "pílula"));
        steps.add(DevEndToEnd.capture("range-7c-pilula-rotulo"));
        // Restores 300 by 240 with the list shown; the check reads size()[0] to confirm the width
        // really became 300.
        steps.add(new DevEndToEnd.Step(l + "de volta ao mínimo com a lista", 20_000, () -> {
            E2eRouterSteps.routerScreen().previewResize(300, 240);
            if (!E2eRouterSteps.routerScreen().rangeListShown()) E2eRouterSteps.routerScreen().previewToggleList();
        }, () -> E2eRouterSteps.routerScreen().size()[0] == 300 && E2eRouterSteps.routerScreen().rangeListShown()
                && DevEndToEnd.stepTicks >= 4,
                () -> "lista " + E2eRouterSteps.routerScreen().rangeListShown()));
        // The tablet steps continue from this state, with the router screen still open.
        tabletLabelSteps(steps, l, playerId);
    }

    /**
     * Runs after rangeLabelSteps, so it starts by closing the router screen left open there.
     */
    private static void tabletLabelSteps(List<DevEndToEnd.Step> steps, String l, UUID playerId) {
        steps.add(E2eSteps.close(l + "fechar o roteador"));
        steps.add(new DevEndToEnd.Step(l + "Tablet aberto no nó, a fornalha sem rótulo como alvo", 20_000,
                () -> E2eWorld.onServer(server -> {
                    ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                    // Puts a network tablet in the main hand; the clearing step later empties the
                    // hand again.
                    player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.NETWORK_TABLET.get()));
                    RouterBlockEntity router = E2eWorld.router(server, E2eRangeSteps.rangeRouter);
                    // Called with the router before TabletMenu.open, which takes a NodeKey for the
                    // same router position in the overworld.
                    NodeIndex.placedBy(router, playerId);
                    EditTarget furnace = machineTarget(server, E2eRangeSteps.rangeFurnace);
                    // Clears the furnace label set earlier through the router screen, so the
                    // tablet rename starts from an unnamed target.
                    router.renameTarget(furnace, "");
                    TabletMenu.open(player, new NodeIndex.NodeKey(
                            Level.OVERWORLD, E2eRangeSteps.rangeRouter), EditTargetRef.resolve(router,
                            furnace, E2eRangeSteps.rangeFurnace, null));
                    // onServer expects a value from the lambda; null is returned because the
                    // action needs none.
                    return null;
                }),
                () -> {
                    // Waits until the client screen is a TabletScreen whose node panel exists and
                    // shows its ✎.
                    if (!(Minecraft.getInstance().screen instanceof TabletScreen)) return false;
                    NodePanel panel = tabletPanel();
                    return panel != null && panel.renameCenter() != null
                            && DevEndToEnd.stepTicks >= 4;
                },
                () -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen)));
        steps.add(new DevEndToEnd.Step(l + "Tablet: o ✎ abre a caixa", 20_000, () -> {
            // Clicks the ✎ center that the previous step's check already found on the panel.
            int[] center = tabletPanel().renameCenter();
            E2eUi.click(E2eTabletSteps.tabletScreen(), center[0], center[1]);
        }, () -> tabletPanel().labelEditing(),
                () -> "caixa aberta " + tabletPanel().labelEditing()));
        // The check needs the label on the server and in the tablet panel's own range view, not
        // the router's.
        steps.add(new DevEndToEnd.Step(l + "Tablet: rótulo e Enter", 20_000, () -> {
            E2eUi.type(FURNACE_LABEL);
            E2eTabletSteps.tabletScreen().keyPressed(257, 0, 0);
        }, () -> !tabletPanel().labelEditing()
                && E2eWorld.onServer(server -> FURNACE_LABEL.equals(serverLabel(server, E2eRangeSteps.rangeFurnace)))
                && FURNACE_LABEL.equals(tabletLabel())
                && DevEndToEnd.stepTicks >= 4,
                () -> "rótulo no painel " + tabletLabel()));
        // Uses the general clip check, since the range clip check reads the router screen.
        steps.add(DevEndToEnd.clipCheck(l + "Tablet"));
        steps.add(DevEndToEnd.capture("7j-tablet-painel-rotulo"));
        steps.add(E2eSteps.close(l + "fechar o Tablet"));
        // Clears the furnace, first chest and chest group names with an empty string; the check
        // reads back only the furnace label and the group name.
        steps.add(new DevEndToEnd.Step(l + "os nomes saem", 20_000, () -> E2eWorld.onServer(server -> {
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            // Empties the main hand, removing the tablet given earlier.
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            RouterBlockEntity router = E2eWorld.router(server, E2eRangeSteps.rangeRouter);
            router.renameTarget(machineTarget(server, E2eRangeSteps.rangeFurnace), "");
            router.renameTarget(machineTarget(server, firstChest(server)), "");
            router.renameTarget(EditTarget.group(chestGroupOnServer(server)), "");
            return null;
        }), () -> E2eWorld.onServer(server -> serverLabel(server, E2eRangeSteps.rangeFurnace).isEmpty()
                && E2eWorld.router(server, E2eRangeSteps.rangeRouter).remoteMachines()
                .group(chestGroupOnServer(server)).name().isEmpty()),
                () -> "nomes ainda no servidor"));
        steps.add(E2eSteps.open(l + "abrir o roteador de novo", () -> E2eRangeSteps.rangeRouter));
        // Leaves the reopened router at minimum size with the furnace as target for later steps.
        steps.add(backToMinimum(l, playerId));
    }

    /** Volta ao minimo com a lista e a fornalha como alvo. */
    static DevEndToEnd.Step backToMinimum(String l, UUID playerId) {
        // Resizes and shows the list on the client, then selects the furnace on the server by
        // calling the payload handler directly with the player's open container id, so the router
        // menu must already be open.
        return new DevEndToEnd.Step(l + "no mínimo, com a lista e a fornalha", 20_000, () -> {
            E2eRouterSteps.routerScreen().previewResize(300, 240);
            if (!E2eRouterSteps.routerScreen().rangeListShown()) E2eRouterSteps.routerScreen().previewToggleList();
            E2eWorld.onServer(server -> {
                ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                // The furnace index is read on the server at run time, since machine indexes come
                // from the router's current remote machines.
                int furnace = E2eWorld.router(server, E2eRangeSteps.rangeRouter).remoteMachines()
                        .index(E2eRangeSteps.rangeFurnace);
                ModPayloads.handleSelectTarget(player,
                        SelectTargetPayload.machine(player.containerMenu.containerId, furnace,
                                E2eRangeSteps.rangeFurnace));
                return null;
            });
        }, () -> E2eRouterSteps.routerScreen().size()[0] == 300 && E2eRouterSteps.routerScreen().rangeListShown()
                && E2eRangeSteps.rangeTargetIs(EditTarget.machine(E2eRangeSteps.rangeMachine(E2eRangeSteps.rangeFurnace)))
                && DevEndToEnd.stepTicks >= 4,
                () -> "alvo " + E2eRouterSteps.routerScreen().getMenu().snapshot().target());
    }

    /**
     * Returns the open tablet screen's node panel, or null when that screen has none.
     */
    @Nullable
    private static NodePanel tabletPanel() throws DevEndToEnd.StepFailure {
        TabletScreen screen = E2eTabletSteps.tabletScreen();
        return screen.nodePanel();
    }

    /** O rotulo da fornalha na lista do painel do Tablet. */
    private static String tabletLabel() throws DevEndToEnd.StepFailure {
        // Placeholder strings never equal FURNACE_LABEL, so the check fails and the failure
        // message shows why.
        NodePanel panel = tabletPanel();
        if (panel == null) return "(sem painel)";
        RangeView view = panel.snapshot().range();
        for (RangeView.MachineView m : view.machines()) {
            if (m.pos().equals(E2eRangeSteps.rangeFurnace)) return m.label();
        }
        return "(sem a fornalha)";
    }

    /** O rotulo como o CLIENTE o le &mdash; da vista da tela, nao do servidor. */
    private static String clientLabel(BlockPos pos) throws DevEndToEnd.StepFailure {
        // An unknown machine reads as empty, the same as an unnamed one.
        RangeView.MachineView m = E2eRangeSteps.rangeView().machine(E2eRangeSteps.rangeMachine(pos));
        return m == null ? "" : m.label();
    }

    /**
     * Reads the chest group's name from the client view; a missing group reads as empty.
     */
    private static String clientGroupName() throws DevEndToEnd.StepFailure {
        RangeView.GroupView g = E2eRangeSteps.rangeView().group(E2eRangeSteps.rangeGroup(Blocks.CHEST));
        return g == null ? "" : g.name();
    }

    private static BlockPos firstChestClient() throws DevEndToEnd.StepFailure {
        // Picks the first machine in the client view whose group id equals the chest group,
        // following the view's order.
        int g = E2eRangeSteps.rangeGroup(Blocks.CHEST);
        for (RangeView.MachineView m : E2eRangeSteps.rangeView().machines()) {
            if (m.group() == g) return m.pos();
        }
        throw new DevEndToEnd.StepFailure("sem baú vinculado na tela");
    }

    // --- lado do servidor ---

    private static int chestGroupOnServer(MinecraftServer server) {
        // The chest group id is taken from the group holding the first chest, so it works without
        // knowing the id in advance.
        RemoteMachines machines = E2eWorld.router(server, E2eRangeSteps.rangeRouter).remoteMachines();
        return machines.groupOf(machines.machine(machines.index(firstChest(server)))).id();
    }

    private static BlockPos firstChest(MinecraftServer server) {
        for (RemoteMachine m
                : E2eWorld.router(server, E2eRangeSteps.rangeRouter).remoteMachines().machines()) {
            // Picks the first linked machine, in the router's order, whose overworld block is a
            // chest.
            if (server.overworld().getBlockState(m.pos()).is(Blocks.CHEST)) return m.pos();
        }
        throw new IllegalStateException("sem baú vinculado");
    }

    /**
     * Turns a position into a machine target by its index in the router's remote machines.
     */
    private static EditTarget machineTarget(MinecraftServer server, BlockPos pos) {
        return EditTarget.machine(E2eWorld.router(server, E2eRangeSteps.rangeRouter)
                .remoteMachines().index(pos));
    }

    private static String serverLabel(MinecraftServer server, BlockPos pos) {
        RemoteMachines machines = E2eWorld.router(server, E2eRangeSteps.rangeRouter).remoteMachines();
        RemoteMachine m = machines.machine(machines.index(pos));
        // Returns "?" when no machine is found, so a missing furnace never passes the isEmpty
        // check in the clearing step.
        return m == null ? "?" : m.label();
    }
}
