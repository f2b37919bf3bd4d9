/*
 * Builds the ordered end-to-end steps for the router's range upgrade and checks each one both on
 * the open router screen and in the server's router block entity. A setup step places three
 * chests, a furnace and an advanced router, then links two chests and the furnace, so later steps
 * see two groups. The body then runs once in English and, when the pt variant is on, again in
 * pt_br. Each pass covers groups, exceptions, idle networks, unlinking and the upgrade leaving the
 * router, and a final step removes everything. The static positions are filled on the server
 * thread by the setup step and read by the step lambdas only when they run, so setup must stay
 * first in the list.
 */
package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.GuiTheme;
import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.client.router.RangeRowButtons;
import io.github.sylelor.wirelessautomate.menu.RangeView;
import io.github.sylelor.wirelessautomate.menu.RouterMenu;
import io.github.sylelor.wirelessautomate.network.LoadedTypes;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.packet.ModPayloads;
import io.github.sylelor.wirelessautomate.packet.PanelNoticePayload;
import io.github.sylelor.wirelessautomate.packet.PanelNotices;
import io.github.sylelor.wirelessautomate.packet.SelectTargetPayload;
import io.github.sylelor.wirelessautomate.range.EditTarget;
import io.github.sylelor.wirelessautomate.range.MachineConfig;
import io.github.sylelor.wirelessautomate.range.RemoteMachine;
import io.github.sylelor.wirelessautomate.range.RemoteMachines;
import io.github.sylelor.wirelessautomate.range.RemoteSide;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModItems;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;

import org.jetbrains.annotations.Nullable;

/**
 * The range upgrade end to end: groups, exceptions, idle networks, unlinking and the upgrade
 * leaving the router - each checked against the open router screen and, where it matters,
 * against the server's router block entity. Runs in English and, with the pt variant on,
 * again in pt_br.
 */
final class E2eRangeSteps {

    /**
     * Written by the "preparar" step on the server thread and read by steps in this and other
     * range step classes; it stays null until that step has run, so lambdas must read it at run
     * time rather than capture it while the list is built.
     */
    static BlockPos rangeRouter;
    static BlockPos rangeChestA, rangeFurnace;
    /**
     * rangeDropper is set only by the first idle network step and is cleared from the world later
     * in that step group, so the final cleanup leaves it out.
     */
    private static BlockPos rangeChestB, rangeDropper;

    /**
     * A wide screen width for the idle network steps.
     */
    private static final int MEDIUM_W = 470;
    /**
     * Timeout of the clip check step.
     */
    private static final int CLIP_CHECK_MS = 1500;

    /**
     * Holds only static step builders and helpers, so there are no instances.
     */
    private E2eRangeSteps() {
    }

    /**
     * Each step is built from a name, a timeout in milliseconds, an action, a condition to wait
     * for and a text describing what was seen. This method fixes the order: setup, one pass per
     * language, the empty-group and group steps in English, then cleanup.
     */
    static void rangeSteps(List<DevEndToEnd.Step> steps) {
        // The client player's UUID is read once here, and server-side lambdas use it to find the
        // matching ServerPlayer through the server's player list.
        UUID player = Minecraft.getInstance().player.getUUID();
        rangeSetupSteps(steps, player);

        // Once per language; pt_br only when the pt variant is on.
        for (String lang : E2eVariants.ptOn() ? new String[]{"en_us", "pt_br"} : new String[]{"en_us"}) {
            // pt selects both the pt_br-only steps and the English-only steps below; everything
            // not guarded by it runs in both passes.
            boolean pt = lang.equals("pt_br");
            // Appended to capture names so the pt_br screenshots get names of their own, for
            // example "range-1-lista-pt" instead of "range-1-lista".
            String sheet = pt ? "-pt" : "";
            // Prefix for step names; the pt pass adds "pt: " so a failing step shows which
            // language it ran in.
            String tag = pt ? "pt: alcance: " : "alcance: ";
            if (pt) {
                // The language switch goes in before any screen step of the pt pass, so every
                // label that pass checks or clips is in pt_br.
                steps.add(E2eSteps.language("pt_br"));
            }

            rangeGroupSteps(steps, tag, sheet);
            // The network-row and view-layout steps run only in English; they change no state that
            // the later steps depend on.
            if (!pt) {
                rangeNetworkAndViewSteps(steps, tag);
            }
            E2eRangeAttachedSteps.attachedSteps(steps, tag, sheet);
            rangeExceptionSteps(steps, tag, sheet);
            // The final argument is true only in the English pass.
            E2eRangeReplaceSteps.rangeReplaceSteps(steps, tag, sheet, !pt);
            rangeIdleNetworkSteps(steps, tag, sheet, player);
            E2eRangeCopySteps.copySteps(steps, tag, sheet, player);
            if (!pt) {
                E2eRangeLabelSteps.rangeLabelSteps(steps, tag, player);
                E2eHighlightSteps.highlightSteps(steps, tag, player);
            }
            if (pt) {
                // The pt pass unlinks the second chest, which is why the unlink steps come after
                // every other machine step of that pass and just before the screen closes.
                rangeUnlinkSteps(steps, tag);
            }
            if (!pt) {
                // Taking the upgrade out happens only in the English pass, and the "upgrade de
                // volta" step below must put it back before the pt pass opens the screen again.
                rangeUpgradeOutSteps(steps, tag, player);
                E2eRangeCopySteps.noUpgradeSteps(steps, tag, player);
            }
            steps.add(E2eSteps.close(tag + "fechar"));
            if (!pt) {
                // Takes the removed upgrade out of the player's inventory and puts it back in the router.
                steps.add(new DevEndToEnd.Step(tag + "upgrade de volta", 20_000, () -> E2eWorld.<Void>onServer(server -> {
                    // clearOrCountMatchingItems with a count of -1 removes every matching stack,
                    // the crafting grid included. The shift-clicked upgrade therefore leaves the
                    // player's inventory while a fresh stack goes into the router.
                    ServerPlayer serverPlayer = server.getPlayerList().getPlayer(player);
                    serverPlayer.getInventory().clearOrCountMatchingItems(stack -> stack.is(ModItems.RANGE_UPGRADE.get()),
                            -1, serverPlayer.inventoryMenu.getCraftSlots());
                    // The condition waits for rangeActive on the server, so the next pass starts
                    // with the range working again.
                    E2eWorld.router(server, rangeRouter).setRangeUpgrade(new ItemStack(ModItems.RANGE_UPGRADE.get()));
                    return null;
                }), () -> E2eWorld.<Boolean>onServer(server -> E2eWorld.router(server, rangeRouter).rangeActive()),
                        () -> "upgrade fora"));
            }
            if (pt) {
                // Switches back to English at the end of the pt pass so the steps after the loop
                // and any later test sections run in en_us.
                steps.add(E2eSteps.language("en_us"));
            }
        }

        // These two step groups run once, in English only, after both language passes.
        E2eRangeAttachedSteps.emptyGroupSteps(steps, "alcance: ");
        E2eRangeGroupSteps.groupSteps(steps, "alcance: ");
        // Cleanup removes the upgrade first, then unlinks machines one by one before clearing the
        // blocks.
        steps.add(new DevEndToEnd.Step("alcance: limpar", 20_000, () -> E2eWorld.<Void>onServer(server -> {
            ServerLevel level = server.overworld();
            RouterBlockEntity router = E2eWorld.router(server, rangeRouter);
            router.removeRangeUpgrade();
            // unlinkMachine(0, null) always removes the first entry, so the loop ends only when
            // each call shrinks the list.
            while (!router.remoteMachines().machines().isEmpty()) {
                router.unlinkMachine(0, null);
            }
            // rangeRouter.below() is the first chest, the one that was placed but never linked;
            // the dropper was already removed by the idle network steps.
            for (BlockPos pos : List.of(rangeRouter, rangeRouter.below(), rangeChestA, rangeChestB, rangeFurnace)) {
                level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
            }
            return null;
        }), () -> Minecraft.getInstance().level.getBlockState(rangeRouter).isAir(), () -> "roteador ainda no cliente"));
    }

    /**
     * The step passes only once the client sees the router block and the server reports both an
     * active range and exactly three linked machines.
     */
    private static void rangeSetupSteps(List<DevEndToEnd.Step> steps, UUID player) {
        steps.add(new DevEndToEnd.Step("alcance: preparar", 20_000, () -> E2eWorld.<Void>onServer(server -> {
            ServerPlayer serverPlayer = server.getPlayerList().getPlayer(player);
            ServerLevel level = serverPlayer.serverLevel();
            // With the first chest at C, the router sits at C+(0,1,0), chest A at C+(2,0,0), chest
            // B at C+(2,0,-2) and the furnace at C+(0,0,-3).
            BlockPos firstChest = E2eWorld.chestB.offset(3, 0, 0);
            rangeRouter = firstChest.above();
            rangeChestA = firstChest.offset(2, 0, 0);
            rangeChestB = firstChest.offset(2, 0, -2);
            rangeFurnace = firstChest.offset(0, 0, -3);
            // Three chests are placed but only A and B get linked. Together with the furnace that
            // makes the three machines and two groups the later checks expect.
            for (BlockPos chest : List.of(firstChest, rangeChestA, rangeChestB)) {
                level.setBlockAndUpdate(chest, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.SOUTH));
            }
            level.setBlockAndUpdate(rangeFurnace,
                    Blocks.FURNACE.defaultBlockState().setValue(AbstractFurnaceBlock.FACING, Direction.SOUTH));
            // The router faces UP. rangeUpgradeOutSteps later expects UP as the selected face once
            // the upgrade is gone.
            level.setBlockAndUpdate(rangeRouter, ModBlocks.ROUTER.get().defaultBlockState()
                    .setValue(RouterBlock.FACING, Direction.UP)
                    .setValue(RouterBlock.TIER, RouterTier.ADVANCED));

            RouterBlockEntity router = E2eWorld.router(server, rangeRouter);
            // A fresh upgrade stack goes in before the three machines are linked.
            router.setRangeUpgrade(new ItemStack(ModItems.RANGE_UPGRADE.get()));
            router.linkMachine(rangeChestA);
            router.linkMachine(rangeChestB);
            router.linkMachine(rangeFurnace);
            serverPlayer.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            return null;
        }), () -> E2eRouterSteps.clientSees(rangeRouter)
                && E2eWorld.<Boolean>onServer(server -> E2eWorld.router(server, rangeRouter).rangeActive()
                        && E2eWorld.router(server, rangeRouter).remoteMachines().machines().size() == 3),
                () -> "roteador em " + rangeRouter + ", m\u00e1quinas "
                        + E2eWorld.<Integer>onServer(server -> E2eWorld.router(server, rangeRouter)
                                .remoteMachines().machines().size())));
    }

    /**
     * Opens the router and shrinks the screen to its minimum with the machine list showing. It
     * then picks the chest group and sets its back side to extract, with a clip check and a
     * capture after each stage.
     */
    private static void rangeGroupSteps(List<DevEndToEnd.Step> steps, String prefix, String shot) {
        steps.add(E2eSteps.open(prefix + "abrir", () -> rangeRouter));
        steps.add(new DevEndToEnd.Step(prefix + "tela no m\u00ednimo, com a lista", 20_000,
                () -> {
                    // previewToggleList flips the list, so it is called only when the list is
                    // hidden; a second call would hide it again.
                    E2eRouterSteps.routerScreen().previewResize(300, 240);
                    if (!E2eRouterSteps.routerScreen().rangeListShown()) {
                        E2eRouterSteps.routerScreen().previewToggleList();
                    }
                },
                () -> E2eRouterSteps.routerScreen().size()[0] == 300 && E2eRouterSteps.routerScreen().size()[1] == 240
                        && E2eRouterSteps.routerScreen().rangeListShown() && rangeView().machines().size() == 3
                        && rangeView().groups().size() == 2 && DevEndToEnd.stepTicks >= 4,
                () -> "tamanho " + Arrays.toString(E2eRouterSteps.routerScreen().size())
                        + ", lista " + E2eRouterSteps.routerScreen().rangeListShown() + ", alcance " + rangeView()));
        // Each clip check pairs with the capture after it, so a screenshot is taken only once no
        // text on screen is cut.
        steps.add(rangeClipCheck(prefix + "lista"));
        steps.add(DevEndToEnd.capture("range-1-lista" + shot));

        // Selecting the chest group must show the same target in the client and server menus,
        // start on face NORTH and show a BACK side on the panel.
        steps.add(new DevEndToEnd.Step(prefix + "escolher o grupo dos ba\u00fas", 20_000,
                () -> clickRow(EditTarget.group(rangeGroup(Blocks.CHEST))),
                () -> rangeTargetIs(EditTarget.group(rangeGroup(Blocks.CHEST)))
                        && E2eRouterSteps.routerScreen().getMenu().selectedFace() == Direction.NORTH
                        && E2eRouterSteps.panel().sideCenter(RemoteSide.BACK) != null,
                () -> "alvo " + E2eRouterSteps.routerScreen().getMenu().snapshot().target() + ", face "
                        + E2eRouterSteps.routerScreen().getMenu().selectedFace()));
        // The side is clicked before the mode, so EXTRACT applies to the back side rather than to
        // the face selected before.
        steps.add(new DevEndToEnd.Step(prefix + "grupo: Tr\u00e1s em Extrair", 20_000, () -> {
            E2eRouterSteps.clickSide(RemoteSide.BACK);
            E2eRouterSteps.clickMode(PortMode.EXTRACT);
        }, () -> {
            // The checks expect the screen to show the group's BACK side as Direction.SOUTH: the
            // client snapshot is read at SOUTH and the server's group profile at RemoteSide.BACK.
            int chests = rangeGroup(Blocks.CHEST);
            return E2eRouterSteps.routerScreen().getMenu().selectedFace() == Direction.SOUTH
                    && E2eRouterSteps.routerScreen().getMenu().snapshot()
                            .face(ResourceType.ITEM, Direction.SOUTH).mode() == PortMode.EXTRACT
                    && E2eWorld.<Boolean>onServer(server -> E2eWorld.router(server, rangeRouter)
                            .remoteMachines().group(chests).profile().face(ResourceType.ITEM, RemoteSide.BACK)
                            .mode() == PortMode.EXTRACT);
        }, () -> "face " + E2eRouterSteps.routerScreen().getMenu().selectedFace() + ", modo na tela "
                + E2eRouterSteps.routerScreen().getMenu().snapshot()
                        .face(ResourceType.ITEM, Direction.SOUTH).mode()));
        steps.add(rangeClipCheck(prefix + "grupo"));
        steps.add(DevEndToEnd.capture("range-2-grupo" + shot));
    }

    /**
     * Only in the English pass: it moves the chest group's back side onto the main network and off
     * again, then checks the list-only, view-only and side-by-side layouts.
     */
    private static void rangeNetworkAndViewSteps(List<DevEndToEnd.Step> steps, String prefix) {
        // The group's back side on the main network through the network row, then off it again.
        steps.add(new DevEndToEnd.Step(prefix + "grupo: Tr\u00e1s na rede principal pela linha Rede", 20_000,
                () -> E2eRouterSteps.chooseNetwork(E2eWorld.mainNetwork, "E2E Principal"), () -> {
                    // The router's own ITEM face at NORTH must stay without a network, which shows
                    // the group edit did not spill onto the router's attached faces.
                    int chests = rangeGroup(Blocks.CHEST);
                    return E2eRouterSteps.routerScreen().getMenu().snapshot()
                                    .network(ResourceType.ITEM, Direction.SOUTH)
                                    .equals(Optional.of(E2eWorld.mainNetwork))
                            && E2eWorld.<Boolean>onServer(server -> E2eWorld.mainNetwork.equals(
                                            E2eWorld.router(server, rangeRouter).remoteMachines().group(chests).profile()
                                                    .face(ResourceType.ITEM, RemoteSide.BACK).network())
                                    && E2eWorld.router(server, rangeRouter)
                                    .faceNetwork(ResourceType.ITEM, Direction.NORTH) == null);
                }, () -> "rede na tela " + E2eRouterSteps.routerScreen().getMenu().snapshot()
                        .network(ResourceType.ITEM, Direction.SOUTH)));
        steps.add(rangeClipCheck(prefix + "grupo com rede"));
        steps.add(DevEndToEnd.capture("range-2c-grupo-rede"));

        // Choosing "Sem rede" passes null, and the check requires an empty Optional on the client
        // and a null network in the server's group profile.
        steps.add(new DevEndToEnd.Step(prefix + "grupo: Tr\u00e1s sem rede", 20_000,
                () -> E2eRouterSteps.chooseNetwork(null, "Sem rede"), () -> {
                    int chests = rangeGroup(Blocks.CHEST);
                    return E2eRouterSteps.routerScreen().getMenu().snapshot()
                                    .network(ResourceType.ITEM, Direction.SOUTH).isEmpty()
                            && E2eWorld.<Boolean>onServer(server -> E2eWorld.router(server, rangeRouter)
                                    .remoteMachines().group(chests).profile().face(ResourceType.ITEM, RemoteSide.BACK)
                                    .network() == null);
                }, () -> "rede na tela " + E2eRouterSteps.routerScreen().getMenu().snapshot()
                        .network(ResourceType.ITEM, Direction.SOUTH)));

        // The group's view with the list hidden, and back to the list.
        steps.add(new DevEndToEnd.Step(prefix + "visor do grupo", 20_000,
                () -> {
                    // Hides the list and resets the view, so the capture shows the group's view on
                    // its own at the minimum size.
                    E2eRouterSteps.routerScreen().previewToggleList();
                    E2eRouterSteps.routerScreen().previewViewDefault();
                },
                () -> !E2eRouterSteps.routerScreen().rangeListShown() && DevEndToEnd.stepTicks >= 4,
                () -> "lista " + E2eRouterSteps.routerScreen().rangeListShown()));
        steps.add(rangeClipCheck(prefix + "visor"));
        steps.add(DevEndToEnd.capture("range-2b-visor"));
        steps.add(new DevEndToEnd.Step(prefix + "de volta \u00e0 lista", 20_000,
                () -> E2eRouterSteps.routerScreen().previewToggleList(),
                () -> E2eRouterSteps.routerScreen().rangeListShown(),
                () -> "lista " + E2eRouterSteps.routerScreen().rangeListShown()));

        // The wide screen - list and view side by side.
        steps.add(new DevEndToEnd.Step(prefix + "tela larga, lista e visor lado a lado", 20_000,
                () -> E2eRouterSteps.routerScreen().previewResize(Math.min(560, E2eRouterSteps.routerScreen().width - 8), 280),
                () -> E2eRouterSteps.routerScreen().rangeListShown() && E2eRouterSteps.routerScreen().rangeViewShown()
                        && DevEndToEnd.stepTicks >= 4,
                () -> "tamanho " + Arrays.toString(E2eRouterSteps.routerScreen().size())
                        + ", lista " + E2eRouterSteps.routerScreen().rangeListShown()
                        + ", visor " + E2eRouterSteps.routerScreen().rangeViewShown()));
        steps.add(rangeClipCheck(prefix + "lado a lado"));
        steps.add(DevEndToEnd.capture("range-5-lado-a-lado"));
        // At 300 wide only one pane fits, so the check expects the list shown and the view hidden
        // again.
        steps.add(new DevEndToEnd.Step(prefix + "de volta ao m\u00ednimo", 20_000,
                () -> E2eRouterSteps.routerScreen().previewResize(300, 240),
                () -> E2eRouterSteps.routerScreen().size()[0] == 300
                        && E2eRouterSteps.routerScreen().rangeListShown() && !E2eRouterSteps.routerScreen().rangeViewShown(),
                () -> "tamanho " + Arrays.toString(E2eRouterSteps.routerScreen().size())
                        + ", visor " + E2eRouterSteps.routerScreen().rangeViewShown()));
    }

    /**
     * Turns a furnace face into an exception by changing it away from the group profile, and in
     * English arms and disarms the unlink button. Revert then removes the exception on both client
     * and server.
     */
    private static void rangeExceptionSteps(List<DevEndToEnd.Step> steps, String prefix, String shot) {
        // Collapse the chest group and expand the furnace group.
        steps.add(new DevEndToEnd.Step(prefix + "fechar os ba\u00fas e abrir a fornalha", 20_000, () -> {
            // rangeArrowPoint gives null when the arrow is off screen, which fails the step
            // instead of clicking a wrong spot.
            int[] closeChests = E2eRouterSteps.routerScreen().rangeArrowPoint(rangeGroup(Blocks.CHEST));
            if (closeChests == null) {
                throw new DevEndToEnd.StepFailure("seta do grupo dos ba\u00fas fora da vista");
            }
            E2eUi.click(E2eRouterSteps.routerScreen(), closeChests[0], closeChests[1]);
            // The furnace arrow is read only after the chest click, so it reflects the rows as
            // laid out once the chest group has collapsed.
            int[] openFurnace = E2eRouterSteps.routerScreen().rangeArrowPoint(rangeGroup(Blocks.FURNACE));
            if (openFurnace == null) {
                throw new DevEndToEnd.StepFailure("seta do grupo da fornalha fora da vista");
            }
            E2eUi.click(E2eRouterSteps.routerScreen(), openFurnace[0], openFurnace[1]);
        }, () -> E2eRouterSteps.routerScreen().rangeRowCenter(EditTarget.machine(rangeMachine(rangeFurnace))) != null
                && E2eRouterSteps.routerScreen().rangeRowCenter(EditTarget.machine(rangeMachine(rangeChestA))) == null,
                () -> "linha da fornalha " + Arrays.toString(
                        E2eRouterSteps.routerScreen().rangeRowCenter(EditTarget.machine(rangeMachine(rangeFurnace))))));
        // Choosing the machine row must show the furnace as target on both ends, starting on face
        // NORTH.
        steps.add(new DevEndToEnd.Step(prefix + "escolher a fornalha", 20_000,
                () -> clickRow(EditTarget.machine(rangeMachine(rangeFurnace))),
                () -> rangeTargetIs(EditTarget.machine(rangeMachine(rangeFurnace)))
                        && E2eRouterSteps.routerScreen().getMenu().selectedFace() == Direction.NORTH,
                () -> "alvo " + E2eRouterSteps.routerScreen().getMenu().snapshot().target()));
        // Setting INSERT on the furnace alone makes it differ from its group profile. The check
        // wants the exception flag in the view, a REVERT button and hasException on the server.
        steps.add(new DevEndToEnd.Step(prefix + "fornalha: Frente em Inserir vira exce\u00e7\u00e3o", 20_000,
                () -> E2eRouterSteps.clickMode(PortMode.INSERT),
                () -> {
                    RangeView.MachineView machine = rangeView().machine(rangeMachine(rangeFurnace));
                    return machine != null && machine.exception()
                            && E2eRouterSteps.routerScreen().rangeButtonCenter(RangeRowButtons.Action.REVERT) != null
                            && E2eWorld.<Boolean>onServer(server -> serverException(server, rangeFurnace));
                },
                () -> "alcance " + rangeView()));
        steps.add(rangeClipCheck(prefix + "exce\u00e7\u00e3o"));
        steps.add(DevEndToEnd.capture("range-3-excecao" + shot));

        // An empty shot suffix means the English pass; the pt pass arms unlink on chest B in
        // rangeUnlinkSteps instead.
        if (shot.isEmpty()) {
            // Arming hides the REVERT button, and moving the mouse to 0,0 must disarm it and bring
            // REVERT back before the revert click below.
            armUnlinkSteps(steps, prefix, shot, () -> rangeFurnace);
            // Moving the mouse away disarms the unlink button.
            steps.add(new DevEndToEnd.Step(prefix + "sair com o mouse desarma", 20_000,
                    () -> E2eUi.moveMouse(0, 0),
                    () -> DevEndToEnd.stepTicks >= 2 && !E2eRouterSteps.routerScreen().rangeUnlinkArmed()
                            && E2eRouterSteps.routerScreen().rangeButtonCenter(RangeRowButtons.Action.REVERT) != null,
                    () -> "armado " + E2eRouterSteps.routerScreen().rangeUnlinkArmed()));
        }

        // Revert drops the furnace's exception on both ends.
        steps.add(new DevEndToEnd.Step(prefix + "Voltar ao perfil", 20_000, () -> E2eRouterSteps.clickPanel(
                E2eRouterSteps.routerScreen().rangeButtonCenter(RangeRowButtons.Action.REVERT), "o \u21ba da fornalha"), () -> {
                    // Revert must clear the flag in the view, remove the REVERT button and clear
                    // hasException on the server.
                    RangeView.MachineView machine = rangeView().machine(rangeMachine(rangeFurnace));
                    return machine != null && !machine.exception()
                            && E2eRouterSteps.routerScreen().rangeButtonCenter(RangeRowButtons.Action.REVERT) == null
                            && !E2eWorld.<Boolean>onServer(server -> serverException(server, rangeFurnace));
                },
                () -> "alcance " + rangeView()));
    }

    /**
     * A dropper group with the main network on every side, cleared with Tirar redes and
     * restored with Undo, then unlinked again.
     */
    private static void rangeIdleNetworkSteps(List<DevEndToEnd.Step> steps, String prefix, String shot,
                                              UUID player) {
        // Links a dropper straight to the main network so every side of its new group has a
        // network, then selects that group on the server.
        steps.add(new DevEndToEnd.Step(prefix + "grupo do dropper com rede em todas as abas", 20_000,
                () -> E2eWorld.<Void>onServer(server -> {
                    // The dropper goes one block north of chest A, between chest A and chest B on
                    // the z axis.
                    rangeDropper = rangeChestA.offset(0, 0, -1);
                    server.overworld().setBlockAndUpdate(rangeDropper, Blocks.DROPPER.defaultBlockState());
                    RouterBlockEntity router = E2eWorld.router(server, rangeRouter);
                    router.linkMachine(rangeDropper, E2eWorld.mainNetwork);
                    RemoteMachines machines = router.remoteMachines();
                    // Chain from position to machine index, to machine, to its group id; the group
                    // id is what the select payload needs.
                    int dropper = machines.groupOf(machines.machine(machines.index(rangeDropper))).id();
                    selectOnServer(server, player, id -> SelectTargetPayload.group(id, dropper,
                            BuiltInRegistries.BLOCK.getKey(Blocks.DROPPER)));
                    return null;
                }), () -> groupShown(Blocks.DROPPER)
                        && rangeTargetIs(EditTarget.group(rangeGroup(Blocks.DROPPER)))
                        && dropperProfileIs(E2eWorld.mainNetwork),
                () -> "alvo " + E2eRouterSteps.routerScreen().getMenu().snapshot().target() + ", grupos "
                        + rangeView().groups()));
        // At MEDIUM_W with the list hidden, the Tirar redes button sits on the Editando row, where
        // the captures and the clicks in clearAndUndoSteps expect it.
        steps.add(resizeStep(prefix + "tela larga", MEDIUM_W));
        steps.add(showListStep(prefix + "sem a lista: o Tirar redes na linha Editando", false));
        steps.add(rangeClipCheck(prefix + "Tirar redes"));
        steps.add(DevEndToEnd.capture("range-6-limpar-redes" + shot));

        // Extra hover shots, English only.
        if (shot.isEmpty()) {
            // The hover steps exist only in English. They check the button in three places: on the
            // Editando row, as an icon only at 300 wide, and on the group's list row.
            steps.add(new DevEndToEnd.Step(prefix + "o mouse no Tirar redes", 20_000, () -> moveTo(
                    E2eRouterSteps.panel().idleNetworksCenter(), "Tirar redes"),
                    () -> DevEndToEnd.stepTicks >= 2, () -> "Tirar redes"));
            steps.add(E2eRangeReplaceSteps.hoverCapture(prefix + "dica do Tirar redes",
                    "range-6d-limpar-dica", () -> E2eRouterSteps.panel().idleNetworksCenter() != null));
            // At 300 wide with the list still hidden, only the icon fits on the Editando row, and
            // it must still be found.
            steps.add(resizeStep(prefix + "no m\u00ednimo", 300));
            steps.add(new DevEndToEnd.Step(prefix + "no m\u00ednimo sem a lista: s\u00f3 o \u00edcone na linha Editando", 20_000,
                    () -> {},
                    () -> !E2eRouterSteps.routerScreen().rangeListShown()
                            && E2eRouterSteps.panel().idleNetworksCenter() != null && DevEndToEnd.stepTicks >= 4,
                    () -> "lista " + E2eRouterSteps.routerScreen().rangeListShown()));
            steps.add(rangeClipCheck(prefix + "s\u00f3 o \u00edcone"));
            steps.add(DevEndToEnd.capture("range-6e-limpar-icone"));
            steps.add(showListStep(prefix + "com a lista: o \u00edcone na linha do grupo", true));
            steps.add(new DevEndToEnd.Step(prefix + "o mouse no \u00edcone da lista", 20_000,
                    () -> moveTo(E2eRouterSteps.routerScreen().rangeButtonCenter(
                            RangeRowButtons.Action.CLEAR_NETWORKS), "o \u00edcone do Tirar redes"),
                    () -> DevEndToEnd.stepTicks >= 2, () -> "\u00edcone"));
            steps.add(E2eRangeReplaceSteps.hoverCapture(prefix + "\u00edcone e dica na lista",
                    "range-6c-limpar-lista",
                    () -> E2eRouterSteps.routerScreen().rangeButtonCenter(RangeRowButtons.Action.CLEAR_NETWORKS) != null));
            // Back to the editing row, where the clicks below act.
            steps.add(resizeStep(prefix + "de volta \u00e0 tela larga", MEDIUM_W));
            // Restores the MEDIUM_W layout with the list hidden, so idleNetworksCenter finds the
            // button on the Editando row again.
            steps.add(showListStep(prefix + "de volta \u00e0 linha Editando", false));
            // The same clear and undo in the dark theme.
            E2eVariants.escuro(steps, () -> {
                // The dark theme is turned on for the clear and undo round and switched back to
                // light before the steps that follow.
                steps.add(E2eDarkSteps.themeClick(prefix + "tema escuro", GuiTheme.DARK));
                steps.add(rangeClipCheck(prefix + "Tirar redes no escuro"));
                steps.add(DevEndToEnd.capture("range-6f-limpar-escuro"));
                clearAndUndoSteps(steps, prefix + "escuro: ", "range-6f-limpar-escuro-aviso");
                steps.add(E2eDarkSteps.themeClick(prefix + "de volta ao tema claro", GuiTheme.LIGHT));
            });
        }
        // Runs in both passes, always on the Editando row layout set up above.
        clearAndUndoSteps(steps, prefix, "range-6b-limpar-aviso" + shot);

        // The list returns at the minimum width so the dropper's removal and the furnace selection
        // can be checked through the list view.
        steps.add(resizeStep(prefix + "de volta ao m\u00ednimo", 300));
        steps.add(showListStep(prefix + "de volta \u00e0 lista", true));
        // Unlink the dropper and select the furnace again on the server.
        steps.add(new DevEndToEnd.Step(prefix + "o dropper sai e a fornalha volta a ser o alvo", 20_000,
                () -> E2eWorld.<Void>onServer(server -> {
                    RouterBlockEntity router = E2eWorld.router(server, rangeRouter);
                    // The dropper is unlinked before the furnace index is read, so the index
                    // matches the list without the dropper.
                    router.unlinkMachine(rangeDropper);
                    server.overworld().setBlockAndUpdate(rangeDropper, Blocks.AIR.defaultBlockState());
                    int furnace = router.remoteMachines().index(rangeFurnace);
                    // The check expects three machines again and the furnace as target on both
                    // client and server.
                    selectOnServer(server, player, id -> SelectTargetPayload.machine(id, furnace, rangeFurnace));
                    return null;
                }), () -> rangeView().machines().size() == 3
                        && rangeTargetIs(EditTarget.machine(rangeMachine(rangeFurnace))),
                () -> "alcance " + rangeView()));
    }

    /**
     * Clicks Tirar redes, captures the notice, then Undo restores the network.
     */
    private static void clearAndUndoSteps(List<DevEndToEnd.Step> steps, String prefix, String shot) {
        // After the click every side of the dropper group must have no network, the button must be
        // gone and the notice must offer RESTORE_IDLE_NETWORKS.
        steps.add(new DevEndToEnd.Step(prefix + "Tirar redes", 20_000, () -> E2eRouterSteps.clickPanel(
                E2eRouterSteps.panel().idleNetworksCenter(), "Tirar redes"),
                () -> dropperProfileIs(null) && E2eRouterSteps.panel().idleNetworksCenter() == null
                        && noticeUndo() == PanelNoticePayload.Undo.RESTORE_IDLE_NETWORKS,
                () -> "aviso " + PanelNotices.current() + ", bot\u00e3o "
                        + (E2eRouterSteps.panel().idleNetworksCenter() != null)));
        steps.add(rangeClipCheck(prefix + "aviso do Tirar redes"));
        steps.add(DevEndToEnd.capture(shot));
        // noticeUndo gives null when no notice is shown, so Undo.NONE here requires a notice that
        // is still present but no longer offers an undo.
        steps.add(new DevEndToEnd.Step(prefix + "Desfazer devolve a rede", 20_000, () -> E2eRouterSteps.clickPanel(
                E2eRouterSteps.panel().undoCenter(), "Desfazer"),
                () -> dropperProfileIs(E2eWorld.mainNetwork)
                        && E2eRouterSteps.panel().idleNetworksCenter() != null
                        && noticeUndo() == PanelNoticePayload.Undo.NONE,
                () -> "aviso " + PanelNotices.current() + ", bot\u00e3o "
                        + (E2eRouterSteps.panel().idleNetworksCenter() != null)));
    }

    /**
     * Width is capped at the screen width minus 8 and height is fixed at 240. The condition
     * computes the same capped value, so the step passes on narrow windows too.
     */
    private static DevEndToEnd.Step resizeStep(String name, int width) {
        return new DevEndToEnd.Step(name, 20_000,
                () -> E2eRouterSteps.routerScreen().previewResize(
                        Math.min(width, E2eRouterSteps.routerScreen().width - 8), 240),
                () -> E2eRouterSteps.routerScreen().size()[0] == Math.min(width, E2eRouterSteps.routerScreen().width - 8)
                        && DevEndToEnd.stepTicks >= 2,
                () -> "tamanho " + Arrays.toString(E2eRouterSteps.routerScreen().size()));
    }

    /**
     * Toggles only when the list state differs from show, so the step can be repeated without
     * flipping the list back.
     */
    private static DevEndToEnd.Step showListStep(String name, boolean show) {
        return new DevEndToEnd.Step(name, 20_000, () -> {
            if (E2eRouterSteps.routerScreen().rangeListShown() != show) {
                E2eRouterSteps.routerScreen().previewToggleList();
            }
        }, () -> E2eRouterSteps.routerScreen().rangeListShown() == show && DevEndToEnd.stepTicks >= 4,
                () -> "lista " + E2eRouterSteps.routerScreen().rangeListShown());
    }

    /**
     * A null point fails the step with the name of what was looked for, rather than moving the
     * mouse to a wrong place.
     */
    private static void moveTo(int @Nullable [] point, String what) throws DevEndToEnd.StepFailure {
        if (point == null) {
            throw new DevEndToEnd.StepFailure("n\u00e3o achei " + what + " na tela do roteador");
        }
        E2eUi.moveMouse(point[0], point[1]);
    }

    /**
     * Returns null when no notice is shown, which callers treat differently from Undo.NONE.
     */
    private static PanelNoticePayload.@Nullable Undo noticeUndo() {
        PanelNoticePayload notice = PanelNotices.current();
        return notice == null ? null : notice.undo();
    }

    /**
     * Handles a target selection on the server as if the player's open menu had sent it.
     */
    static void selectOnServer(MinecraftServer server, UUID player,
                                       IntFunction<SelectTargetPayload> payload) {
        // The payload gets the containerId of the server player's current menu, so it is handled
        // as if it came from the open router screen. It must be called on the server thread, as it
        // is from inside onServer.
        ServerPlayer serverPlayer = server.getPlayerList().getPlayer(player);
        ModPayloads.handleSelectTarget(serverPlayer, payload.apply(serverPlayer.containerMenu.containerId));
    }

    /**
     * Returns false while the dropper is not linked. Otherwise every loaded resource type and
     * every RemoteSide of its group profile must carry network, and Objects.equals lets a null
     * argument mean "no network on any side".
     */
    private static boolean dropperProfileIs(@Nullable UUID network) throws Exception {
        return E2eWorld.<Boolean>onServer(server -> {
            RemoteMachines machines = E2eWorld.router(server, rangeRouter).remoteMachines();
            RemoteMachine dropper = machines.machine(machines.index(rangeDropper));
            if (dropper == null) {
                return false;
            }
            MachineConfig profile = machines.groupOf(dropper).profile();
            for (ResourceType type : LoadedTypes.LIST) {
                for (RemoteSide side : RemoteSide.values()) {
                    if (!Objects.equals(profile.face(type, side).network(), network)) {
                        return false;
                    }
                }
            }
            return true;
        });
    }

    /**
     * Only in the pt pass: chest B is selected from the list and unlinked with two clicks.
     * Afterwards the target falls back to an attached face, and the server no longer holds the
     * chest.
     */
    private static void rangeUnlinkSteps(List<DevEndToEnd.Step> steps, String prefix) {
        steps.add(new DevEndToEnd.Step(prefix + "abrir os ba\u00fas e escolher o segundo", 20_000, () -> {
            // Both arrow points are read before either click, so the chest click uses a position
            // read before the furnace group was toggled.
            int[] chestsToOpen = E2eRouterSteps.routerScreen().rangeArrowPoint(rangeGroup(Blocks.CHEST));
            int[] furnaceToOpen = E2eRouterSteps.routerScreen().rangeArrowPoint(rangeGroup(Blocks.FURNACE));
            if (chestsToOpen == null || furnaceToOpen == null) {
                throw new DevEndToEnd.StepFailure("setas dos grupos fora da vista");
            }
            E2eUi.click(E2eRouterSteps.routerScreen(), furnaceToOpen[0], furnaceToOpen[1]);
            E2eUi.click(E2eRouterSteps.routerScreen(), chestsToOpen[0], chestsToOpen[1]);
        }, () -> E2eRouterSteps.routerScreen().rangeRowCenter(EditTarget.machine(rangeMachine(rangeChestB))) != null,
                () -> "linha do segundo ba\u00fa fora da vista"));
        steps.add(new DevEndToEnd.Step(prefix + "escolher o segundo ba\u00fa", 20_000,
                () -> clickRow(EditTarget.machine(rangeMachine(rangeChestB))),
                () -> rangeTargetIs(EditTarget.machine(rangeMachine(rangeChestB))),
                () -> "alvo " + E2eRouterSteps.routerScreen().getMenu().snapshot().target()));

        // Arming here uses chest B and the "-pt" suffix, so its capture does not replace the
        // English furnace capture.
        armUnlinkSteps(steps, prefix, "-pt", () -> rangeChestB);

        // The second click confirms the unlink.
        steps.add(new DevEndToEnd.Step(prefix + "Desvincular: o segundo confirma", 20_000,
                () -> E2eRouterSteps.clickPanel(E2eRouterSteps.routerScreen().rangeButtonCenter(RangeRowButtons.Action.UNLINK),
                        "Desvincular?"), () -> rangeView().machines().size() == 2
                        && E2eRouterSteps.routerScreen().getMenu().snapshot().target().attached()
                        && E2eWorld.<Boolean>onServer(server -> !E2eWorld.router(server, rangeRouter)
                                .remoteMachines().contains(rangeChestB)),
                () -> "alcance " + rangeView()));
    }

    /**
     * The first unlink click arms the button and keeps the machine linked; the armed row
     * shows only its shortened name.
     */
    private static void armUnlinkSteps(List<DevEndToEnd.Step> steps, String prefix, String shot,
                                               Supplier<BlockPos> removed) {
        // The first click must only arm: REVERT is hidden while armed, and the server must still
        // list the machine at removed.get().
        steps.add(new DevEndToEnd.Step(prefix + "Desvincular: o primeiro clique arma", 20_000,
                () -> E2eRouterSteps.clickPanel(E2eRouterSteps.routerScreen().rangeButtonCenter(RangeRowButtons.Action.UNLINK),
                        "o \u2715 da m\u00e1quina"), () -> DevEndToEnd.stepTicks >= 4
                        && E2eRouterSteps.routerScreen().rangeUnlinkArmed()
                        && E2eRouterSteps.routerScreen().rangeButtonCenter(RangeRowButtons.Action.REVERT) == null
                        && E2eWorld.<Boolean>onServer(server -> E2eWorld.router(server, rangeRouter)
                                .remoteMachines().contains(removed.get())),
                () -> "armado " + E2eRouterSteps.routerScreen().rangeUnlinkArmed()
                        + ", alcance " + rangeView()));

        // Captured once the only clipped texts are the row's short names.
        steps.add(new DevEndToEnd.Step(prefix + "armado: s\u00f3 o nome da linha abreviado", 20_000, () -> {}, () -> {
            // allMatch is true on an empty list, and a clip with no full text shows as "?", which
            // blocks the capture until it resolves.
            boolean shortened = E2eRangeSteps.clippedTexts().stream().allMatch(text -> text.startsWith("#"));
            if (DevEndToEnd.stepTicks >= 6
                    && E2eRouterSteps.routerScreen().rangeUnlinkArmed() && shortened) {
                // The capture is taken inside the condition, on the same tick the armed state and
                // short names were seen, and returning true ends the step after a single capture.
                DevEndToEnd.capture(Minecraft.getInstance(), "range-6-desvincular-armado" + shot);
                return true;
            }
            return false;
        }, () -> "armado " + E2eRouterSteps.routerScreen().rangeUnlinkArmed()
                + ", " + GuiText.clipCount() + " texto(s) cortado(s): " + E2eRangeSteps.clippedTexts()));
    }

    private static void rangeUpgradeOutSteps(List<DevEndToEnd.Step> steps, String prefix, UUID player) {
        // Shift-click the upgrade out of the open screen's slot.
        steps.add(new DevEndToEnd.Step(prefix + "tirar o upgrade com a tela aberta", 20_000, () -> {
            // QUICK_MOVE is the shift-click type, so the slot's upgrade moves into the player's
            // inventory through the same path a real click uses.
            Minecraft client = Minecraft.getInstance();
            client.gameMode.handleInventoryMouseClick(E2eRouterSteps.routerScreen().getMenu().containerId,
                    39, 0, ClickType.QUICK_MOVE, client.player);
        }, () -> {
            RouterMenu menu = E2eRouterSteps.routerScreen().getMenu();
            // The server's menu must agree with the client on the selected face.
            Direction serverFace = E2eWorld.<Direction>onServer(server -> {
                // Gives null when the server player's menu is not a RouterMenu or its target is
                // not attached, which then fails the comparison with UP.
                AbstractContainerMenu current =
                        server.getPlayerList().getPlayer(player).containerMenu;
                return current instanceof RouterMenu open && open.target().attached()
                        ? open.selectedFace() : null;
            });
            // Without the upgrade the snapshot has no range, the target is back on the router's
            // own face UP on both ends, and the machine-list label must be gone from the screen.
            return !menu.snapshot().range().present() && menu.snapshot().target().attached()
                    && menu.selectedFace() == Direction.UP && serverFace == Direction.UP
                    && E2eUi.find(E2eUi.byMessageKey("gui.wirelessautomate.router.range.machines")) == null
                    && !E2eWorld.<Boolean>onServer(server -> E2eWorld.router(server, rangeRouter).rangeActive())
                    && DevEndToEnd.stepTicks >= 4;
        }, () -> "face no cliente " + E2eRouterSteps.routerScreen().getMenu().selectedFace()
                + ", alcance " + E2eRouterSteps.routerScreen().getMenu().snapshot().range().present()
                + ", alvo " + E2eRouterSteps.routerScreen().getMenu().snapshot().target()));
        steps.add(rangeClipCheck(prefix + "sem upgrade"));
        steps.add(DevEndToEnd.capture("range-4-sem-upgrade"));
    }

    /**
     * True when the server holds an exception for the machine at the position.
     */
    private static boolean serverException(MinecraftServer server, BlockPos pos) {
        // index gives a position that may match no machine, and the null check turns that into
        // false rather than an exception.
        RemoteMachines machines = E2eWorld.router(server, rangeRouter).remoteMachines();
        RemoteMachine machine = machines.machine(machines.index(pos));
        return machine != null && machine.hasException();
    }

    static RangeView rangeView() throws DevEndToEnd.StepFailure {
        // Reads the range view from the client menu's latest snapshot, so server changes appear
        // here only once they have been synced.
        return E2eRouterSteps.routerScreen().getMenu().snapshot().range();
    }

    static int rangeGroup(Block block) throws DevEndToEnd.StepFailure {
        // Matches a group by its block's registry key and gives the first match. If none matches,
        // it fails with the groups seen so the log shows what the screen had.
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
        for (RangeView.GroupView group : rangeView().groups()) {
            if (group.block().equals(id)) {
                return group.id();
            }
        }
        throw new DevEndToEnd.StepFailure("sem grupo de " + id + " na tela: " + rangeView().groups());
    }

    private static boolean groupShown(Block block) throws DevEndToEnd.StepFailure {
        // Same lookup as rangeGroup, but it gives false instead of failing, for conditions that
        // wait for a group to appear.
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
        return rangeView().groups().stream().anyMatch(group -> group.block().equals(id));
    }

    static int rangeMachine(BlockPos pos) throws DevEndToEnd.StepFailure {
        // Gives the index in the client view's machine list, which is what EditTarget.machine
        // takes. A position not in the list fails the step.
        List<RangeView.MachineView> machines = rangeView().machines();
        for (int i = 0; i < machines.size(); i++) {
            if (machines.get(i).pos().equals(pos)) {
                return i;
            }
        }
        throw new DevEndToEnd.StepFailure("sem m\u00e1quina em " + pos.toShortString() + " na tela");
    }

    static void clickRow(EditTarget target) throws DevEndToEnd.StepFailure {
        // rangeRowCenter gives null for a row scrolled out of view or inside a collapsed group.
        int[] center = E2eRouterSteps.routerScreen().rangeRowCenter(target);
        if (center == null) {
            throw new DevEndToEnd.StepFailure("linha de " + target + " fora da vista");
        }
        E2eUi.click(E2eRouterSteps.routerScreen(), center[0], center[1]);
    }

    static boolean rangeTargetIs(EditTarget target) throws Exception {
        // Exceptions from the server call pass up to the step runner instead of being read as
        // false.
        UUID player = Minecraft.getInstance().player.getUUID();
        // The target must match in both the client's and the server's open menu.
        return E2eRouterSteps.routerScreen().getMenu().snapshot().target().equals(target)
                && E2eWorld.<Boolean>onServer(server -> {
                    AbstractContainerMenu current =
                            server.getPlayerList().getPlayer(player).containerMenu;
                    return current instanceof RouterMenu menu && menu.target().equals(target);
                });
    }

    static DevEndToEnd.Step rangeClipCheck(String name) {
        // Uses CLIP_CHECK_MS rather than the 20-second timeout of the other steps. The mouse moves
        // to 0,0, away from every row and button, and the check then waits at least 4 ticks for no
        // clipped text.
        return new DevEndToEnd.Step(name + ": nenhum texto cortado", CLIP_CHECK_MS,
                () -> E2eUi.moveMouse(0, 0),
                () -> DevEndToEnd.stepTicks >= 4 && GuiText.clipCount() == 0,
                () -> GuiText.clipCount() + " texto(s) cortado(s): " + clippedTexts());
    }

    /**
     * The full texts behind the clipped strings on screen.
     */
    static List<String> clippedTexts() {
        // Each clip center is looked up again through clipAt, and "?" stands in when no full text
        // is found at that point.
        List<String> texts = new ArrayList<>();
        for (int[] c : GuiText.clipCenters()) {
            Component full = GuiText.clipAt(c[0], c[1]);
            texts.add(full == null ? "?" : full.getString());
        }
        return texts;
    }

}
