/*
 * Game tests for clicking blocks with the network tablet, and for the names shown in the range
 * linker's action-bar messages. Each test builds a router with machines through RangeTestSupport
 * and gives a menu-opening test player a tablet or a linker. It then waits until
 * RangeTestSupport.waitLoaded holds, and only after that acts and asserts inside one sequence
 * step. Tablet clicks go either straight through TabletClick.open or through the server gameMode's
 * useItemOn. Results are read from the player's open container menu, from the per-player state
 * returned by TabletMenu.savedState, and from the translation key and arguments of the action-bar
 * component.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.item.LinkerItem;
import io.github.sylelor.wirelessautomate.menu.RouterMenu;
import io.github.sylelor.wirelessautomate.menu.TabletClick;
import io.github.sylelor.wirelessautomate.menu.TabletMenu;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.range.EditTarget;
import io.github.sylelor.wirelessautomate.range.RangeLinks;
import io.github.sylelor.wirelessautomate.registry.ModItems;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * O clique com o Tablet na Rede.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class TabletClickGameTests {
    /**
     * Moves the player to the structure-relative point (1.5, 3, 1.5), converted to world
     * coordinates, and puts a tablet in inventory slot 0. The tablet is not put in the hand, so a
     * caller that goes through useItemOn must first move it there.
     */
    private static TestPlayers.MenuPlayer tabletPlayer(GameTestHelper helper) {
        TestPlayers.MenuPlayer player = TestPlayers.menuOpener(helper);
        player.moveTo(helper.absoluteVec(new Vec3(1.5, 3, 1.5)));
        player.getInventory().setItem(0, new ItemStack(ModItems.NETWORK_TABLET.get()));

        return player;
    }

    /**
     * Skips the item-use path and calls TabletClick.open directly with the world position of the
     * given structure-relative block; the caller asserts on the boolean it returns.
     */
    private static boolean click(
            GameTestHelper helper, TestPlayers.MenuPlayer player, BlockPos relative) {
        return TabletClick.open(player, helper.getLevel(), helper.absolutePos(relative));
    }

    /**
     * The range upgrade is set before either link, so both furnaces are linked on a router that
     * already has it.
     */
    private static void linkTwo(GameTestHelper helper, RouterBlockEntity router) {
        router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());

        RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_A);
        RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_B);
    }

    @GameTest(template = "empty", timeoutTicks = 300)
    public static void tabletOnRemoteOpensItsNode(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
        TestPlayers.MenuPlayer player = tabletPlayer(helper);

        // Ties the router to this player's UUID through NodeIndex.placedBy; the test with no
        // access passes a random UUID here instead.
        NodeIndex.placedBy(router, player.getUUID());

        // Converted once so the hit result and the later target checks use the same world
        // coordinates.
        BlockPos furnaceB = helper.absolutePos(RangeTestSupport.FURNACE_B);

        // The step body runs only once waitLoaded holds; the 300-tick timeout bounds that wait.
        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    // Linking is needed here so that furnaceB has an index in
                    // router.remoteMachines() for the target check below.
                    linkTwo(helper, router);

                    // Pela porta real: o useItemOn do gameMode.
                    player.setItemInHand(InteractionHand.MAIN_HAND, player.getInventory().getItem(0));

                    // The hit aims at the center of the furnace block on its top face, with the
                    // inside flag false, and passes through the same server-side handling as a
                    // player's right-click.
                    InteractionResult result = player.gameMode.useItemOn(
                            player,
                            helper.getLevel(),
                            player.getMainHandItem(),
                            InteractionHand.MAIN_HAND,
                            new BlockHitResult(Vec3.atCenterOf(furnaceB), Direction.UP, furnaceB, false));

                    helper.assertTrue(result == InteractionResult.SUCCESS, "useItemOn devolveu " + result);
                    helper.assertTrue(
                            player.containerMenu instanceof TabletMenu, "não abriu o menu do Tablet");

                    // The saved state is looked up by the player's UUID, so these checks cover
                    // what TabletMenu stored and not only the open menu.
                    TabletMenu.State state = TabletMenu.savedState(player.getUUID());

                    helper.assertTrue(state != null, "sem estado gravado");
                    helper.assertTrue(
                            Objects.equals(
                                    state.chosen(),
                                    NodeIndex.NodeKey.of(helper.getLevel(), router.getBlockPos())),
                            "o nó escolhido");
                    // The expected target is rebuilt from the index that remoteMachines() reports
                    // for furnaceB, so the check fails if the click picked a different machine
                    // entry.
                    helper.assertTrue(
                            state.target().target()
                                    .equals(EditTarget.machine(router.remoteMachines().index(furnaceB))),
                            "o alvo não é a máquina");
                    helper.assertTrue(furnaceB.equals(state.target().pos()), "a posição do alvo");
                    // The failure message names tab 0 as the list tab.
                    helper.assertTrue(state.tab() == 0, "a aba não é a Lista");
                })
                .thenSucceed();
    }

    @GameTest(template = "empty", timeoutTicks = 300)
    public static void tabletOnAttachedOpensItsNode(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
        TestPlayers.MenuPlayer player = tabletPlayer(helper);

        NodeIndex.placedBy(router, player.getUUID());

        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    // No range links are made in this test, so the chest click must resolve to the
                    // router through the attached target checked below.
                    helper.assertTrue(
                            click(helper, player, RangeTestSupport.CHEST), "o Tablet não abriu o nó");

                    TabletMenu.State state = TabletMenu.savedState(player.getUUID());

                    // The null check comes first in the same expression, so chosen() is never
                    // called on a missing state.
                    helper.assertTrue(
                            state != null
                                    && Objects.equals(
                                    state.chosen(),
                                    NodeIndex.NodeKey.of(helper.getLevel(), router.getBlockPos())),
                            "o nó escolhido");
                    // Reached only after the assertion above passed, so state is not null here.
                    helper.assertTrue(state.target().target().attached(), "o alvo não é a presa");
                })
                .thenSucceed();
    }

    /**
     * Puts a fresh tablet in the main hand on every call, then right-clicks the top face of the
     * block's center. Callers here ignore the returned result and check the menu and action bar
     * instead.
     */
    private static InteractionResult useTablet(
            GameTestHelper helper, TestPlayers.MenuPlayer player, BlockPos relative) {
        BlockPos pos = helper.absolutePos(relative);

        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.NETWORK_TABLET.get()));

        return player.gameMode.useItemOn(
                player,
                helper.getLevel(),
                player.getMainHandItem(),
                InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    /**
     * False when the action bar is null or holds a non-translatable component; true only for the
     * tablet's not-linked translation key.
     */
    private static boolean notLinkedNotice(TestPlayers.MenuPlayer player) {
        return player.actionBar != null
                && player.actionBar.getContents() instanceof TranslatableContents contents
                && contents.getKey().equals("item.wirelessautomate.network_tablet.not_linked");
    }

    /**
     * Nó alheio: nada abre. Bloco fora da rede: nenhum menu, só o aviso na
     * barra de ação.
     */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void tabletWithoutAccessOpensNothing(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
        // A structure-relative spot that neither linkTwo nor the router setup touches, used as a
        // block outside the network.
        BlockPos composter = new BlockPos(2, 1, 2);

        helper.setBlock(composter, Blocks.COMPOSTER);

        TestPlayers.MenuPlayer player = tabletPlayer(helper);

        // Outro jogador é o dono.
        NodeIndex.placedBy(router, UUID.randomUUID());

        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    linkTwo(helper, router);

                    // Clicks both a range-linked furnace and the attached chest, so both ways a
                    // block can belong to the foreign node are covered.
                    useTablet(helper, player, RangeTestSupport.FURNACE_A);
                    useTablet(helper, player, RangeTestSupport.CHEST);

                    helper.assertFalse(
                            player.containerMenu instanceof TabletMenu, "abriu o nó alheio");

                    TabletMenu.State state = TabletMenu.savedState(player.getUUID());

                    // Passes when no state was saved at all, or when a state exists but no node
                    // was chosen.
                    helper.assertTrue(
                            state == null || state.chosen() == null, "escolheu o nó alheio");

                    // Clears the action bar and puts the inventory menu back, so the next checks
                    // see only the composter click's effects.
                    player.actionBar = null;
                    player.containerMenu = player.inventoryMenu;

                    // Bloco fora da rede.
                    useTablet(helper, player, composter);

                    // The menu must still be the inventory menu that was set just above; any menu
                    // opened by the click would replace it.
                    helper.assertTrue(
                            player.containerMenu == player.inventoryMenu,
                            "a composteira abriu um menu");
                    helper.assertTrue(notLinkedNotice(player), "sem o aviso na barra de ação");
                })
                .thenSucceed();
    }

    /**
     * No Roteador, o Tablet abre a tela do roteador.
     */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void tabletOnRouterOpensRouterScreen(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
        TestPlayers.MenuPlayer player = tabletPlayer(helper);

        NodeIndex.placedBy(router, player.getUUID());

        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    // No links are needed: the router block itself is clicked, and a RouterMenu is
                    // expected instead of the tablet menu.
                    useTablet(helper, player, RangeTestSupport.ROUTER);

                    helper.assertTrue(
                            player.containerMenu instanceof RouterMenu, "não abriu a tela do roteador");
                })
                .thenSucceed();
    }

    /**
     * Depois do clique num bloco, o `use()` do item não reabre a tela do Tablet.
     */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void tabletUseAfterClickDoesNotReopen(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
        TestPlayers.MenuPlayer player = tabletPlayer(helper);

        NodeIndex.placedBy(router, player.getUUID());

        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    linkTwo(helper, router);

                    useTablet(helper, player, RangeTestSupport.FURNACE_B);

                    helper.assertTrue(
                            player.containerMenu instanceof TabletMenu, "o clique não abriu o Tablet");

                    // Any reopened tablet screen would also be a TabletMenu, so the container id
                    // is kept; only an unchanged id shows that no reopen happened.
                    int id = player.containerMenu.containerId;

                    // useItem has no block target, so this runs the item's plain use path with the
                    // tablet still in hand.
                    player.gameMode.useItem(player, helper.getLevel(), player.getMainHandItem(), InteractionHand.MAIN_HAND);

                    helper.assertTrue(
                            player.containerMenu instanceof TabletMenu && player.containerMenu.containerId == id,
                            "o use() reabriu o Tablet");
                })
                .thenSucceed();
    }

    /**
     * A máquina e o grupo, pelo nome, nas mensagens do Link de Alcance.
     */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void linkerMessageNamesMachineAndGroup(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
        ItemStack linker = RangeTestSupport.machinesLinker();

        TestPlayers.MenuPlayer player = TestPlayers.menuOpener(helper);
        player.moveTo(helper.absoluteVec(new Vec3(1.5, 3, 1.5)));
        // The player holds the linker and no tablet, so the action-bar messages checked below come
        // from RangeLinks.toggle.
        player.setItemInHand(InteractionHand.MAIN_HAND, linker);

        BlockPos furnace = helper.absolutePos(RangeTestSupport.FURNACE_A);

        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    // Binds the linker to this router by dimension and block position; toggle then
                    // acts on this router.
                    LinkerItem.setRouter(
                            linker, GlobalPos.of(helper.getLevel().dimension(), router.getBlockPos()));

                    // Sem nome, o grupo mostra o nome do bloco.
                    helper.assertValueEqual(
                            RangeLinks.toggle(player, linker, furnace).status(), RangeLinks.Status.LINKED, "vincular");

                    // messageArgs fails the test unless the action bar carries exactly this key.
                    Object[] args = messageArgs(helper, player, "item.wirelessautomate.linker.range.linked");

                    // With no label, the machine name is a translatable whose second argument must
                    // equal the Integer 1: the first linked furnace is shown as the block name
                    // followed by #1.
                    helper.assertTrue(
                            args[0] instanceof Component machine
                                    && machine.getContents() instanceof TranslatableContents name
                                    && name.getKey().equals("gui.wirelessautomate.router.range.machine.name")
                                    && name.getArgs()[1].equals(1),
                            "sem rótulo: bloco #1, veio " + args[0]);
                    // The unnamed group falls back to the furnace block's name, compared as plain
                    // strings.
                    helper.assertTrue(
                            args[1] instanceof Component group
                                    && group.getString().equals(Blocks.FURNACE.getName().getString()),
                            "grupo sem nome: o bloco");

                    // Batizado, o nome entra na mensagem.
                    router.renameTarget(
                            EditTarget.machine(router.remoteMachines().index(furnace)), "Forno do ferro");
                    // Both the machine and its group are renamed, so the unlink message below
                    // should use the custom machine label.
                    router.renameTarget(
                            EditTarget.group(RangeTestSupport.groupOf(router, furnace)), "Fornos");

                    // Toggling a furnace that is already linked unlinks it, so both the status and
                    // the message key switch to unlinked.
                    helper.assertValueEqual(
                            RangeLinks.toggle(player, linker, furnace).status(),
                            RangeLinks.Status.UNLINKED,
                            "desvincular");

                    args = messageArgs(helper, player, "item.wirelessautomate.linker.range.unlinked");

                    // The custom label comes through as the component's literal string.
                    helper.assertTrue(
                            args[0] instanceof Component machine && machine.getString().equals("Forno do ferro"),
                            "rótulo, veio " + args[0]);

                    // Com o grupo nomeado, o rótulo da máquina sem nome traz o nome do grupo.
                    BlockPos other = helper.absolutePos(RangeTestSupport.FURNACE_B);

                    // Furnace B gets linked here so that its group can be named next.
                    helper.assertValueEqual(
                            RangeLinks.toggle(player, linker, other).status(), RangeLinks.Status.LINKED, "vincular a segunda");

                    router.renameTarget(EditTarget.group(RangeTestSupport.groupOf(router, other)), "Fornos");

                    // Furnace A, unlinked above, is linked again. The assertion below expects its
                    // machine label to be built from the group name rather than the earlier custom
                    // label.
                    helper.assertValueEqual(
                            RangeLinks.toggle(player, linker, furnace).status(), RangeLinks.Status.LINKED, "vincular de novo");

                    args = messageArgs(helper, player, "item.wirelessautomate.linker.range.linked");

                    // The machine component must be translatable, with the group component
                    // "Fornos" as its first argument.
                    helper.assertTrue(
                            args[0] instanceof Component m
                                    && m.getContents() instanceof TranslatableContents n
                                    && n.getArgs()[0] instanceof Component g
                                    && g.getString().equals("Fornos"),
                            "sem rótulo: o nome do grupo, veio " + args[0]);
                    // The group argument itself must also read "Fornos".
                    helper.assertTrue(
                            args[1] instanceof Component group && group.getString().equals("Fornos"),
                            "nome do grupo, veio " + args[1]);
                })
                .thenSucceed();
    }

    /**
     * Asserts that the action bar holds a translatable component with the given key, then returns
     * that component's translation arguments.
     */
    private static Object[] messageArgs(
            GameTestHelper helper, TestPlayers.MenuPlayer player, String key) {
        helper.assertTrue(
                player.actionBar != null
                        && player.actionBar.getContents() instanceof TranslatableContents c
                        && c.getKey().equals(key),
                "mensagem " + key);

        // The cast repeats the pattern match because the pattern variable only exists inside the
        // assertion. A failed assertTrue throws, so this line runs only when the match held.
        return ((TranslatableContents) player.actionBar.getContents()).getArgs();
    }
}
