/*
 * Builds the ordered end-to-end steps that drive the router screen's range group controls and its
 * update button. groupSteps opens the range router, arms and confirms the ✕ on an empty chest
 * group and then on the barrel group holding a card, and checks the notices, the group list and
 * the player's card count. updateSteps runs next, and a tidy-up step and closing the screen follow
 * it. Each step has a name, an action, a completion test and a status text. Later steps depend on
 * the world state that earlier ones leave behind: the router, chest A and the barrel group.
 */
package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.GuiTheme;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.client.router.RangeRowButtons;
import io.github.sylelor.wirelessautomate.filter.Filter;
import io.github.sylelor.wirelessautomate.item.FilterCardItem;
import io.github.sylelor.wirelessautomate.menu.RangeView;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.packet.PanelNotices;
import io.github.sylelor.wirelessautomate.packet.SelectTargetPayload;
import io.github.sylelor.wirelessautomate.range.EditTarget;
import io.github.sylelor.wirelessautomate.range.RemoteMachines;
import io.github.sylelor.wirelessautomate.registry.ModItems;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;

/**
 * End-to-end steps for the range group controls: arming, disarming and confirming the unlink, and the update.
 */
final class E2eRangeGroupSteps {

    /**
     * Not instantiable; the class only holds static step builders.
     */
    private E2eRangeGroupSteps() {}

    // ============ desvincular-no-mínimo (Q5-Q7) ============

    static void groupSteps(List<DevEndToEnd.Step> out, String sec) {
        // This prefix goes on every step name in this section, so a failing step can be traced to
        // it.
        final String a = sec + "desvincular grupo: ";
        // Read once on the client. The server-side lambdas use this UUID to find the same player's
        // inventory.
        UUID admin = Minecraft.getInstance().player.getUUID();
        // Opening the router comes first because every later step reads routerScreen().
        out.add(E2eSteps.open(a + "abrir", () -> E2eRangeSteps.rangeRouter));
        // smallest screen size, with the range list shown
        out.add(new DevEndToEnd.Step(a + "no m\u00ednimo, com a lista", 20_000,
                () -> {
                    // The list is toggled only when it is hidden, because the toggle flips the
                    // state and would hide a list that is already shown. The test also waits at
                    // least 4 ticks so the resized layout can settle.
                    E2eRouterSteps.routerScreen().previewResize(300, 240);
                    if (!E2eRouterSteps.routerScreen().rangeListShown()) E2eRouterSteps.routerScreen().previewToggleList();
                },
                () -> E2eRouterSteps.routerScreen().rangeListShown() && DevEndToEnd.stepTicks >= 4,
                () -> "lista " + E2eRouterSteps.routerScreen().rangeListShown()));
        // Chooses the chest group, which is empty here (the ×0 row). The step counts as done only
        // once that group is the target and its ✕ button exists.
        out.add(new DevEndToEnd.Step(a + "escolher o grupo \u00d70", 20_000,
                () -> E2eRangeSteps.clickRow(EditTarget.group(E2eRangeSteps.rangeGroup(Blocks.CHEST))),
                () -> E2eRangeSteps.rangeTargetIs(EditTarget.group(E2eRangeSteps.rangeGroup(Blocks.CHEST)))
                        && E2eRouterSteps.routerScreen().rangeButtonCenter(RangeRowButtons.Action.UNLINK) != null,
                () -> "alvo " + E2eRouterSteps.routerScreen().getMenu().snapshot().target()));
        // The first click on ✕ only arms the button. Nothing is removed yet.
        out.add(armStep(a + "o \u2715 do \u00d70 arma"));
        out.add(armedCapture(a + "Apagar? armado", "range-q5-apagar-armado"));
        // The second click on the armed button deletes the group. Done means the chest group no
        // longer resolves, the removal notice is shown, and the server router holds exactly one
        // group, the barrel one.
        out.add(new DevEndToEnd.Step(a + "o segundo clique apaga o grupo", 20_000,
                () -> E2eRouterSteps.clickPanel(
                        E2eRouterSteps.routerScreen().rangeButtonCenter(RangeRowButtons.Action.UNLINK),
                        "Apagar?"),
                () -> !hasGroup(Blocks.CHEST) && E2eRangeCopySteps.noticeHas("group_removed")
                        && E2eWorld.onServer(s -> E2eWorld.router(s, E2eRangeSteps.rangeRouter)
                                         .remoteMachines().groups().size() == 1),
                () -> "grupos " + E2eRangeSteps.rangeView().groups() + ", aviso " + PanelNotices.current()));
        // Puts a card in the barrel group's ITEM, NORTH, slot 0 on the server, so the unlink later
        // has a card to hand back. Then it selects that group.
        out.add(new DevEndToEnd.Step(a + "um cart\u00e3o no grupo do barril, e escolher o grupo", 20_000,
                () -> {
                    // Resolved on the client before the server call, so both lambdas use the same
                    // group id.
                    final int barrels = E2eRangeSteps.rangeGroup(Blocks.BARREL);
                    E2eWorld.onServer(s -> {
                        E2eWorld.router(s, E2eRangeSteps.rangeRouter).setCard(
                                EditTarget.group(barrels), ResourceType.ITEM,
                                Direction.NORTH, 0, itemCard());
                        return null;
                    });
                    E2eRangeSteps.clickRow(EditTarget.group(barrels));
                },
                () -> E2eRangeSteps.rangeTargetIs(EditTarget.group(E2eRangeSteps.rangeGroup(Blocks.BARREL)))
                        && E2eRouterSteps.routerScreen().rangeButtonCenter(RangeRowButtons.Action.UNLINK) != null,
                () -> "alvo " + E2eRouterSteps.routerScreen().getMenu().snapshot().target()));
        // Arms the ✕ on a group that now holds a machine and a card, so the armed label asks to
        // unlink one.
        out.add(armStep(a + "o \u2715 do grupo da presa arma"));
        out.add(armedCapture(a + "Desvincular 1? armado", "range-q6-desvincular-armado"));
        // disarm, then arm again in the dark theme and back in the light one
        E2eVariants.escuro(out, () -> {
            out.add(disarmStep(a + "sair com o mouse desarma"));
            out.add(E2eDarkSteps.themeClick(a + "tema escuro", GuiTheme.DARK));
            out.add(armStep(a + "escuro: o \u2715 arma de novo"));
            out.add(armedCapture(a + "escuro: armado", "range-q6-desvincular-armado-escuro"));
            out.add(disarmStep(a + "escuro: sair com o mouse desarma"));
            out.add(E2eDarkSteps.themeClick(a + "de volta ao tema claro", GuiTheme.LIGHT));
            out.add(armStep(a + "claro: o \u2715 arma de novo"));
        });
        // A one-slot array lets the action store the count and the test compare against it, since
        // lambdas cannot assign locals.
        final int[] beforeCards = new int[1];
        // The count is taken on the server just before the confirming click. The test expects
        // exactly one more card (the one set on the barrel group), no machines left, the target
        // still attached to the barrel group, and both notices.
        out.add(new DevEndToEnd.Step(a + "o segundo clique desvincula o barril; a presa fica", 20_000,
                () -> {
                    beforeCards[0] = E2eWorld.onServer(s -> cards(s, admin));
                    E2eRouterSteps.clickPanel(
                            E2eRouterSteps.routerScreen().rangeButtonCenter(RangeRowButtons.Action.UNLINK),
                            "Desvincular 1?");
                },
                () -> E2eRangeSteps.rangeView().machines().isEmpty()
                        && E2eRangeSteps.rangeView().attachedGroup() == E2eRangeSteps.rangeGroup(Blocks.BARREL)
                        && E2eRouterSteps.routerScreen().getMenu().snapshot().target().attached()
                        && E2eRangeCopySteps.noticeHas("unlinked.one")
                        && E2eRangeCopySteps.noticeHas("cards_returned.one")
                        && E2eWorld.onServer(s -> cards(s, admin)) == beforeCards[0] + 1,
                () -> "alcance " + E2eRangeSteps.rangeView() + ", aviso " + PanelNotices.current()));
        // The notice has just appeared, so the clip check runs before the screenshot is taken.
        out.add(E2eRangeSteps.rangeClipCheck(a + "aviso"));
        out.add(DevEndToEnd.capture("range-q7-desvinculado-aviso"));
        // After the unlink the barrel group is blank, so selecting it must show no ✕ button.
        out.add(new DevEndToEnd.Step(a + "zerado, o grupo da presa fica sem o \u2715", 20_000,
                () -> E2eRangeSteps.clickRow(EditTarget.group(E2eRangeSteps.rangeGroup(Blocks.BARREL))),
                () -> {
                    // The group is null if it is missing, and the test guards against that before
                    // it calls blank().
                    RangeView.GroupView g = E2eRangeSteps.rangeView().group(E2eRangeSteps.rangeGroup(Blocks.BARREL));
                    return E2eRangeSteps.rangeTargetIs(EditTarget.group(E2eRangeSteps.rangeGroup(Blocks.BARREL)))
                            && g != null && g.blank() && DevEndToEnd.stepTicks >= 4
                            && E2eRouterSteps.routerScreen().rangeButtonCenter(RangeRowButtons.Action.UNLINK) == null;
                },
                () -> "grupos " + E2eRangeSteps.rangeView().groups()));
        // Runs while the barrel group exists and the chest group does not, which the update steps
        // rely on.
        updateSteps(out, sec + "Atualizar: ", admin);
        // tidy-up: no cards left in the player's inventory
        out.add(new DevEndToEnd.Step(a + "sem os cart\u00f5es no invent\u00e1rio", 20_000,
                () -> E2eWorld.onServer(s -> {
                    // The -1 removes every filter card the player holds, and the test then expects
                    // zero.
                    var p = s.getPlayerList().getPlayer(admin);
                    p.getInventory().clearOrCountMatchingItems(
                            st -> st.is(ModItems.FILTER_CARD.get()), -1,
                            p.inventoryMenu.getCraftSlots());
                    return null;
                }),
                () -> E2eWorld.onServer(s -> cards(s, admin)) == 0,
                () -> "cart\u00f5es"));
        out.add(E2eSteps.close(a + "fechar"));
    }

    /**
     * The update: a chest whose group holds a card is swapped for a barrel, the update
     * returns the card to the player and moves the barrel into the barrel group; then
     * the barrel is unlinked and the chest placed back.
     */
    private static void updateSteps(List<DevEndToEnd.Step> out, String a, UUID admin) {
        // Same one-slot pattern: the action records the count before the update and the test
        // compares against it.
        final int[] beforeCards = new int[1];
        out.add(new DevEndToEnd.Step(a + "um ba\u00fa com cart\u00e3o vira barril", 20_000,
                () -> {
                    // Links chest A, finds its index and its group, and puts a card on that group.
                    // The index is returned for the selection payload below.
                    int idx = E2eWorld.onServer(s -> {
                        RouterBlockEntity r = E2eWorld.router(s, E2eRangeSteps.rangeRouter);
                        r.linkMachine(E2eRangeSteps.rangeChestA);
                        RemoteMachines rm = r.remoteMachines();
                        int i = rm.index(E2eRangeSteps.rangeChestA);
                        int g = rm.groupOf(rm.machine(i)).id();
                        r.setCard(EditTarget.group(g), ResourceType.ITEM, Direction.NORTH, 0, itemCard());
                        return i;
                    });
                    // Swapping the block unseen makes the machine show as REPLACED. The card count
                    // is taken after the card sits on the group and not in the inventory.
                    E2eWorld.onServer(s -> {
                        // swap the block without the router noticing it
                        E2eRangeReplaceSteps.swapUnseen(s, E2eRangeSteps.rangeRouter,
                                E2eRangeSteps.rangeChestA, Blocks.BARREL.defaultBlockState());
                        beforeCards[0] = cards(s, admin);
                        E2eRangeSteps.selectOnServer(s, admin, id ->
                                SelectTargetPayload.machine(id, idx, E2eRangeSteps.rangeChestA));
                        return null;
                    });
                },
                () -> E2eRangeSteps.rangeView().machines().size() == 1
                        && E2eRangeSteps.rangeView().machines().getFirst().state()
                                == RangeView.MachineState.REPLACED
                        && E2eRouterSteps.routerScreen().rangeButtonCenter(
                                RangeRowButtons.Action.UPDATE) != null,
                () -> "alcance " + E2eRangeSteps.rangeView()));
        // The notices are cleared first, so noticeHas only sees the notices from this update.
        out.add(new DevEndToEnd.Step(a + "o \u27f3 leva o barril ao grupo da presa e devolve o cart\u00e3o", 20_000,
                () -> {
                    PanelNotices.clear();
                    E2eRouterSteps.clickPanel(
                            E2eRouterSteps.routerScreen().rangeButtonCenter(RangeRowButtons.Action.UPDATE), "o \u27f3");
                },
                () -> !hasGroup(Blocks.CHEST) && E2eRangeSteps.rangeView().machines().size() == 1
                        && E2eRangeSteps.rangeView().machines().getFirst().group()
                                == E2eRangeSteps.rangeGroup(Blocks.BARREL)
                        && E2eRangeCopySteps.noticeHas("updated.one")
                        && E2eRangeCopySteps.noticeHas("cards_returned.one")
                        && E2eWorld.onServer(s -> cards(s, admin)) == beforeCards[0] + 1,
                () -> "alcance " + E2eRangeSteps.rangeView() + ", aviso " + PanelNotices.current()));
        out.add(E2eRangeSteps.rangeClipCheck(a + "aviso"));
        out.add(DevEndToEnd.capture("range-q9-atualizar-cartoes"));
        // Unlinking and putting back a south-facing chest restores chest A for steps that run
        // afterwards.
        out.add(new DevEndToEnd.Step(a + "o barril sai e o ba\u00fa volta", 20_000,
                () -> E2eWorld.onServer(s -> {
                    E2eWorld.router(s, E2eRangeSteps.rangeRouter).unlinkMachine(E2eRangeSteps.rangeChestA);
                    s.overworld().setBlockAndUpdate(E2eRangeSteps.rangeChestA,
                            Blocks.CHEST.defaultBlockState().setValue(
                                    ChestBlock.FACING, Direction.SOUTH));
                    return null;
                }),
                () -> E2eRangeSteps.rangeView().machines().isEmpty(),
                () -> "alcance " + E2eRangeSteps.rangeView()));
    }

    /**
     * Moving the mouse to 0,0 takes the pointer off the row, which disarms it. The test waits 2
     * ticks before it checks.
     */
    private static DevEndToEnd.Step disarmStep(String name) {
        return new DevEndToEnd.Step(name, 20_000,
                () -> E2eUi.moveMouse(0, 0),
                () -> DevEndToEnd.stepTicks >= 2 && !E2eRouterSteps.routerScreen().rangeUnlinkArmed(),
                () -> "armado " + E2eRouterSteps.routerScreen().rangeUnlinkArmed());
    }

    /** Arms the group \u2715 and waits for the armed row (its rename vanishes). */
    private static DevEndToEnd.Step armStep(String name) {
        // The RENAME button being gone confirms that the armed row layout is the one drawn, not
        // just that the armed flag is set.
        return new DevEndToEnd.Step(name, 20_000,
                () -> E2eRouterSteps.clickPanel(
                        E2eRouterSteps.routerScreen().rangeButtonCenter(RangeRowButtons.Action.UNLINK),
                        "o \u2715 do grupo"),
                () -> DevEndToEnd.stepTicks >= 4
                        && E2eRouterSteps.routerScreen().rangeUnlinkArmed()
                        && E2eRouterSteps.routerScreen()
                                        .rangeButtonCenter(RangeRowButtons.Action.RENAME) == null,
                () -> "armado " + E2eRouterSteps.routerScreen().rangeUnlinkArmed());
    }

    /**
     * Waits until the row is armed and the only clipped texts are the ones holding
     * the \u00d7 name, then captures the screen.
     */
    private static DevEndToEnd.Step armedCapture(String name, String file) {
        // The screenshot is taken inside the test, once the conditions hold, so it shows the armed
        // state. Returning false retries on later ticks.
        return new DevEndToEnd.Step(name, 20_000,
                () -> {},
                () -> {
                    // Clipped text is allowed only when it contains ×, meaning the group name. Any
                    // other clipped text delays the capture.
                    boolean clean = E2eRangeSteps.clippedTexts().stream()
                            .allMatch(t -> t.contains("\u00d7"));
                    if (DevEndToEnd.stepTicks >= 6 && E2eRouterSteps.routerScreen().rangeUnlinkArmed()
                            && clean) {
                        DevEndToEnd.capture(Minecraft.getInstance(), file);
                        return true;
                    }
                    return false;
                },
                () -> "armado " + E2eRouterSteps.routerScreen().rangeUnlinkArmed()
                        + ", " + GuiText.clipCount() + " cortado(s): "
                        + E2eRangeSteps.clippedTexts());
    }

    private static boolean hasGroup(Block block) {
        // rangeGroup signals a missing group by throwing StepFailure, which is turned into false
        // here.
        try { E2eRangeSteps.rangeGroup(block); return true; }
        catch (DevEndToEnd.StepFailure missing) { return false; }
    }

    /** Filter cards in the player's inventory. */
    private static int cards(MinecraftServer server, UUID admin) {
        // Counts filter cards of every filter type; the admin player must be online.
        return server.getPlayerList().getPlayer(admin).getInventory()
                .countItem(ModItems.FILTER_CARD.get());
    }

    /** An item filter card with an empty filter. */
    private static ItemStack itemCard() {
        // A filter card whose contents are an ITEM filter with the empty filter, enough to count
        // as a card that can be returned.
        ItemStack card = new ItemStack(ModItems.FILTER_CARD.get());
        FilterCardItem.setContents(card,
                new FilterCardItem.Contents(ResourceType.ITEM, Filter.EMPTY));
        return card;
    }
}
