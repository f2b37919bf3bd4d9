/*
 * Game tests for the rule that a machine sits in only one router's network, covering both the
 * linker's single click and its Ctrl + click over a row of machines. Each test places routers on
 * chests (or on a furnace), waits for them to load, gives them range upgrades, and pre-links
 * machines to router B. A player then acts with a linker bound to router A, and the test asserts
 * on the returned result, on A's and B's remote machine sets and on the action bar message.
 * Loading must be awaited before upgrades or links are set. The owner's name must be set before
 * the refused click, because the message carries it.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.dock.DockChoice;
import io.github.sylelor.wirelessautomate.dock.DockLinks;
import io.github.sylelor.wirelessautomate.dock.PatternDockBlockEntity;
import io.github.sylelor.wirelessautomate.item.LinkerItem;
import io.github.sylelor.wirelessautomate.linker.LinkerActions;
import io.github.sylelor.wirelessautomate.range.RangeLinks;
import io.github.sylelor.wirelessautomate.range.RangeRules;
import io.github.sylelor.wirelessautomate.range.SameBlockLinks;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.jetbrains.annotations.Nullable;

/**
 * "Toda máquina está na rede de um único Roteador" no clique direto e no
 * Ctrl + clique do vinculador.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class OneOwnerLinkGameTests {
    /**
     * Translation key expected as the whole action bar message when a single click is refused
     * because another router owns the machine.
     */
    private static final String REFUSAL = "item.wirelessautomate.linker.range.refusal.other_router";
    /**
     * Key of the warning that Ctrl + click adds as a sibling part when some machines in the row
     * belong to another router.
     */
    private static final String SAME = "item.wirelessautomate.linker.range.same.other_router";
    /**
     * Key of the top-level Ctrl + click message when no machine was taken.
     */
    private static final String NONE_TAKEN = "item.wirelessautomate.linker.range.same.none.taken";

    /** Nome posto no dono de cada recusa: vem na própria mensagem para o jogador achar o outro. */
    private static final String OWNER_NAME = "Forja Norte";

    /**
     * CHEST_A and CHEST_B are four blocks apart on x, so each gets its own router directly above
     * it.
     */
    private static final BlockPos CHEST_A = new BlockPos(1, 1, 1);
    private static final BlockPos CHEST_B = new BlockPos(5, 1, 1);
    /**
     * Same position as ROW_0 below, so the single-click tests and the row tests put a furnace in
     * the same spot.
     */
    private static final BlockPos FURNACE = new BlockPos(3, 1, 4);
    /**
     * Thirty-nine blocks above FURNACE; the inactive-owner test uses it and sets it back to air in
     * a finally block.
     */
    private static final BlockPos FAR_FURNACE = new BlockPos(3, 40, 4);
    /**
     * Pattern dock spot, away from both chests and the furnace row.
     */
    private static final BlockPos DOCK = new BlockPos(6, 1, 6);

    /**
     * Holds only static game tests, so it is never instantiated.
     */
    private OneOwnerLinkGameTests() {
    }

    /** Baú com um roteador Avançado virado para cima, encaixado acima dele. */
    private static RouterBlockEntity router(final GameTestHelper helper, final BlockPos chest) {
        // The chest is placed first so the router set above it has a machine to face.
        helper.setBlock(chest, Blocks.CHEST);
        // The router faces UP with the ADVANCED tier; every router in these tests is built the
        // same way.
        helper.setBlock(chest.above(), ModBlocks.ROUTER.get().defaultBlockState()
                .setValue(RouterBlock.FACING, Direction.UP)
                .setValue(RouterBlock.TIER, RouterTier.ADVANCED));
        // The cast assumes the block entity at the router position is a RouterBlockEntity;
        // anything else ends the test with a ClassCastException.
        return (RouterBlockEntity) helper.getBlockEntity(chest.above());
    }

    /**
     * Builds a survival player holding a machines linker bound to the given router, so every link
     * action below is made on behalf of that router.
     */
    private static TestPlayers.MenuPlayer player(final GameTestHelper helper, final RouterBlockEntity router) {
        final TestPlayers.MenuPlayer player = TestPlayers.survivalMenuOpener(helper);
        // Relative (1.5, 3, 1.5) is the centre of the column above CHEST_A, one block over router
        // A at y 2.
        player.moveTo(helper.absoluteVec(new Vec3(1.5, 3, 1.5)));
        final ItemStack linker = RangeTestSupport.machinesLinker();
        // The binding is the router's absolute position in the test level's dimension, not a
        // relative one.
        LinkerItem.setRouter(linker, GlobalPos.of(helper.getLevel().dimension(), router.getBlockPos()));
        // The linker goes in the main hand, where the link calls find it.
        player.setItemInHand(InteractionHand.MAIN_HAND, linker);
        return player;
    }

    /** O cooldown é do item, não do alvo: sem tirá-lo o segundo clique cairia nele. */
    private static RangeLinks.@Nullable Result ctrlClick(final GameTestHelper helper, final TestPlayers.MenuPlayer player,
            final BlockPos relative) {
        player.getCooldowns().removeCooldown(ModItems.LINKER.get());
        // The result is nullable; every caller treats null as a failure in its assertion.
        return SameBlockLinks.link(player, helper.absolutePos(relative));
    }

    private static boolean linked(final GameTestHelper helper, final RouterBlockEntity router, final BlockPos relative) {
        // Tests speak in relative positions, but the router stores absolute ones, so the position
        // is converted before the lookup.
        return router.remoteMachines().contains(helper.absolutePos(relative));
    }

    /** A mensagem do Ctrl + clique é uma composição: os avisos vêm como partes irmãs. */
    private static boolean hasPart(final @Nullable Component message, final String key) {
        // Only direct siblings are searched, not the top-level contents or nested parts; a null
        // message gives false.
        return message != null && message.getSiblings().stream().anyMatch(part -> part.getContents() instanceof TranslatableContents c
                && c.getKey().equals(key));
    }

    private static void assertOtherRouter(final GameTestHelper helper, final TestPlayers.MenuPlayer player,
            final RangeLinks.@Nullable Result result, final RouterBlockEntity owner, final String what) {
        // Checks both status and refusal reason, so a refusal for any other reason (such as
        // NO_UPGRADE) fails here.
        helper.assertTrue(result != null && result.status() == RangeLinks.Status.REFUSED
                && result.refusal() == RangeRules.LinkRefusal.OTHER_ROUTER, what + ": resultado " + result);
        // helper.assertTrue throws when false, so the cast on the next line only runs once the
        // contents are known to be TranslatableContents.
        helper.assertTrue(player.actionBar != null
                        && player.actionBar.getContents() instanceof TranslatableContents,
                what + ": sem mensagem traduzível: " + player.actionBar);
        final TranslatableContents text = (TranslatableContents) player.actionBar.getContents();
        // A refusal from a single click or from a fully owned Ctrl + click group must produce this
        // exact key, not a composite message.
        helper.assertValueEqual(text.getKey(), REFUSAL, what + ": a chave");
        // O segundo argumento é o nome do dono e o terceiro, a posição dele.
        helper.assertTrue(text.getArgs().length == 3, what + ": argumentos " + text.getArgs().length);
        // The name must equal OWNER_NAME, which callers set on the owner before the click.
        helper.assertTrue(text.getArgs()[1] instanceof Component name && name.getString().equals(OWNER_NAME),
                what + ": o nome do dono: " + text.getArgs()[1]);
        // The position is compared by its rendered text from LinkerActions.position, so the test
        // follows whatever format that method produces.
        helper.assertTrue(text.getArgs()[2] instanceof Component position
                        && position.getString().equals(LinkerActions.position(owner.getBlockPos()).getString()),
                what + ": a posição do outro");
    }

    /**
     * Shared check for single-click refusals: names the owner, clicks, asserts the refusal, then
     * asserts the machine did not land in the chosen router.
     */
    private static void assertRefusedFor(final GameTestHelper helper, final TestPlayers.MenuPlayer player,
            final RouterBlockEntity chosen, final RouterBlockEntity owner, final BlockPos furnace, final String what) {
        // Set before the click, since the refusal message reads the owner's name at the time it is
        // built.
        owner.setName(OWNER_NAME);
        // The result of the toggle is passed straight into the refusal check; a non-refused result
        // fails there.
        assertOtherRouter(helper, player, RangeTestSupport.toggle(helper, player, furnace), owner, what);
        helper.assertFalse(linked(helper, chosen, furnace), what + ": entrou no escolhido");
    }

    /** A e B lado a lado: a fornalha já é de B, a escolhida é A. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void linkedToAnotherRouterIsRefused(final GameTestHelper helper) {
        // Routers A and B each sit on their own chest, with the furnace between them.
        final RouterBlockEntity a = router(helper, CHEST_A);
        final RouterBlockEntity b = router(helper, CHEST_B);
        helper.setBlock(FURNACE, Blocks.FURNACE);

        // thenWaitUntil reruns its lambda each tick until it stops throwing, so the execute step
        // only runs once both routers are loaded.
        helper.startSequence()
                .thenWaitUntil(() -> {
                    RangeTestSupport.waitLoaded(helper, a);
                    RangeTestSupport.waitLoaded(helper, b);
                })
                .thenExecute(() -> {
                    // Both routers get the range upgrade, so A's refusal can only come from
                    // ownership; without it A is refused with NO_UPGRADE first, as the last test
                    // shows.
                    a.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    b.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    RangeTestSupport.link(helper, b, FURNACE);
                    assertRefusedFor(helper, player(helper, a), a, b, FURNACE, "ativa em outro");
                    // The refusal must leave B's link untouched.
                    helper.assertTrue(linked(helper, b, FURNACE), "saiu do outro");
                })
                .thenSucceed();
    }

    /** Inativa também tem dono: a fornalha longe de B ainda é dele. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void inactiveInAnotherRouterIsRefused(final GameTestHelper helper) {
        // Same setup as the active case, but the furnace is placed far above at FAR_FURNACE.
        final RouterBlockEntity a = router(helper, CHEST_A);
        final RouterBlockEntity b = router(helper, CHEST_B);
        helper.setBlock(FAR_FURNACE, Blocks.FURNACE);

        helper.startSequence()
                .thenWaitUntil(() -> {
                    RangeTestSupport.waitLoaded(helper, a);
                    RangeTestSupport.waitLoaded(helper, b);
                })
                .thenExecute(() -> {
                    a.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    b.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    // Links, checks and cleanup run in one try so the distant furnace is removed
                    // even when an assertion fails.
                    try {
                        // The link is placed on B directly by the support helper, so B owns the
                        // machine however far it is.
                        RangeTestSupport.link(helper, b, FAR_FURNACE);
                        assertRefusedFor(helper, player(helper, a), a, b, FAR_FURNACE, "inativa em outro");
                    } finally {
                        // Tem que sair mesmo se alguma asserção quebrar.
                        helper.setBlock(FAR_FURNACE, Blocks.AIR);
                    }
                })
                .thenSucceed();
    }

    /** A fornalha em que B está encaixado já é de B. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void attachedToAnotherRouterIsRefused(final GameTestHelper helper) {
        // A is a normal router on a chest; B is built by hand on top of the furnace.
        final RouterBlockEntity a = router(helper, CHEST_A);
        helper.setBlock(FURNACE, Blocks.FURNACE);
        // Placing the router directly on the furnace makes that furnace B's attached machine.
        helper.setBlock(FURNACE.above(), ModBlocks.ROUTER.get().defaultBlockState()
                .setValue(RouterBlock.FACING, Direction.UP)
                .setValue(RouterBlock.TIER, RouterTier.ADVANCED));
        // Same cast assumption as in router().
        final RouterBlockEntity b = (RouterBlockEntity) helper.getBlockEntity(FURNACE.above());

        helper.startSequence()
                .thenWaitUntil(() -> {
                    RangeTestSupport.waitLoaded(helper, a);
                    RangeTestSupport.waitLoaded(helper, b);
                })
                .thenExecute(() -> {
                    // Only A gets the range upgrade; B's claim here comes from being attached,
                    // which the next line confirms.
                    a.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    // Confirms B's attached machine is the furnace before the refusal is tested,
                    // so a failure points at the setup and not at the rule.
                    helper.assertTrue(b.machinePos().equals(helper.absolutePos(FURNACE)), "a presa de B");
                    assertRefusedFor(helper, player(helper, a), a, b, FURNACE, "presa de outro");
                })
                .thenSucceed();
    }

    /** Uma máquina da Doca ainda entra no roteador, sem sair da Doca. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void dockMachineStillJoinsTheRouter(final GameTestHelper helper) {
        // Only router A is needed; the second holder of the furnace is a pattern dock, not a
        // router.
        final RouterBlockEntity a = router(helper, CHEST_A);
        helper.setBlock(DOCK, ModBlocks.PATTERN_DOCK.get().defaultBlockState()
                .setValue(RouterBlock.TIER, RouterTier.BASIC));
        // Same cast assumption as in router(), for the dock.
        final PatternDockBlockEntity dock = (PatternDockBlockEntity) helper.getBlockEntity(DOCK);
        helper.setBlock(FURNACE, Blocks.FURNACE);

        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, a))
                .thenExecute(() -> {
                    a.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    final TestPlayers.MenuPlayer player = player(helper, a);
                    final ItemStack dockLinker = RangeTestSupport.machinesLinker();
                    // A separate linker stack is bound to the dock with the NORTH ordinal as its
                    // side, leaving the player's router linker untouched.
                    LinkerItem.setDock(dockLinker, new DockChoice(GlobalPos.of(helper.getLevel().dimension(),
                            helper.absolutePos(DOCK)), Direction.NORTH.ordinal()));
                    // The dock result is kept only for the failure message; success is judged by
                    // the dock's own state.
                    final DockLinks.Result onDock = DockLinks.toggle(player, dockLinker, helper.absolutePos(FURNACE));
                    // The furnace must be in the dock before the router click, or the test would
                    // not show that a dock machine can also join.
                    helper.assertTrue(dock.machineAt(helper.absolutePos(FURNACE)) != null,
                            "a fornalha não entrou na Doca: " + onDock);

                    // Same furnace, now toggled through router A's linker: a dock membership must
                    // not count as another owner.
                    final RangeLinks.Result result = RangeTestSupport.toggle(helper, player, FURNACE);
                    helper.assertTrue(result.status() == RangeLinks.Status.LINKED, "resultado " + result);
                    helper.assertTrue(linked(helper, a, FURNACE), "não entrou no roteador");
                    // Joining the router must not take the furnace out of the dock.
                    helper.assertTrue(dock.machineAt(helper.absolutePos(FURNACE)) != null, "saiu da Doca");
                })
                .thenSucceed();
    }

    /** Máquina em dois roteadores: o clique ainda a desliga do escolhido, sem tirá-la do outro. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void duplicatedMachineStillUnlinksFromTheChosen(final GameTestHelper helper) {
        // Two routers that will both hold the same furnace.
        final RouterBlockEntity a = router(helper, CHEST_A);
        final RouterBlockEntity b = router(helper, CHEST_B);
        helper.setBlock(FURNACE, Blocks.FURNACE);

        helper.startSequence()
                .thenWaitUntil(() -> {
                    RangeTestSupport.waitLoaded(helper, a);
                    RangeTestSupport.waitLoaded(helper, b);
                })
                .thenExecute(() -> {
                    a.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    b.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    // A mesma máquina fica nos dois roteadores.
                    RangeTestSupport.link(helper, a, FURNACE);
                    // The second link leaves the machine in both sets; the toggle below then
                    // starts from a duplicated state.
                    RangeTestSupport.link(helper, b, FURNACE);

                    // A toggle on a machine already in A unlinks it, even though B also holds it;
                    // no OTHER_ROUTER refusal is expected.
                    final RangeLinks.Result result = RangeTestSupport.toggle(helper, player(helper, a), FURNACE);
                    helper.assertTrue(result.status() == RangeLinks.Status.UNLINKED, "resultado " + result);
                    // A loses the furnace.
                    helper.assertFalse(linked(helper, a, FURNACE), "continua em A");
                    // B keeps its own link, so the unlink touches only the chosen router.
                    helper.assertTrue(linked(helper, b, FURNACE), "saiu de B");
                })
                .thenSucceed();
    }

    /** Quebrado o B, a fornalha volta a ser livre para o A. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void linksAfterTheOtherRouterIsBroken(final GameTestHelper helper) {
        // Same layout as the first test, but B is removed in the middle.
        final RouterBlockEntity a = router(helper, CHEST_A);
        final RouterBlockEntity b = router(helper, CHEST_B);
        helper.setBlock(FURNACE, Blocks.FURNACE);

        helper.startSequence()
                .thenWaitUntil(() -> {
                    RangeTestSupport.waitLoaded(helper, a);
                    RangeTestSupport.waitLoaded(helper, b);
                })
                .thenExecute(() -> {
                    a.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    b.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    RangeTestSupport.link(helper, b, FURNACE);
                    // The refusal is asserted first, so the later success proves that removing B
                    // is what frees the machine.
                    assertRefusedFor(helper, player(helper, a), a, b, FURNACE, "antes de quebrar");
                    // Quebra o B.
                    helper.setBlock(CHEST_B.above(), Blocks.AIR);
                })
                .thenExecuteAfter(1, () -> {
                    // Sem B, a máquina é livre.
                    final RangeLinks.Result result = RangeTestSupport.toggle(helper, player(helper, a), FURNACE);
                    // A fresh player and linker bound to A are made after the one-tick wait; with
                    // B gone the toggle must give LINKED.
                    helper.assertTrue(result.status() == RangeLinks.Status.LINKED, "resultado " + result);
                    // Confirms the furnace is now in A's remote machine set.
                    helper.assertTrue(linked(helper, a, FURNACE), "não entrou");
                })
                .thenSucceed();
    }

    // --- Ctrl + clique, que agarra uma fila inteira de uma vez ----------------------------

    /** Três fornalhas numa só linha. */
    private static final BlockPos ROW_0 = new BlockPos(3, 1, 4);
    /**
     * ROW_0, ROW_1 and ROW_2 step by one on x, so the three furnaces touch in a line; the row
     * tests depend on a click on one end reaching the other end through the middle.
     */
    private static final BlockPos ROW_1 = new BlockPos(4, 1, 4);
    private static final BlockPos ROW_2 = new BlockPos(5, 1, 4);

    /** O do meio é do B: as duas pontas entram e ele sai da fila, e diz que saiu. */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void ctrlClickLeavesOutTheOnesOfAnotherRouter(final GameTestHelper helper) {
        // Routers on both chests, then the three furnaces of the row.
        final RouterBlockEntity a = router(helper, CHEST_A);
        final RouterBlockEntity b = router(helper, CHEST_B);
        for (final BlockPos pos : new BlockPos[] {ROW_0, ROW_1, ROW_2}) {
            helper.setBlock(pos, Blocks.FURNACE);
        }

        helper.startSequence()
                .thenWaitUntil(() -> {
                    RangeTestSupport.waitLoaded(helper, a);
                    RangeTestSupport.waitLoaded(helper, b);
                })
                .thenExecute(() -> {
                    a.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    b.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    // Only the middle furnace is pre-linked to B, splitting the row into two free
                    // ends around an owned middle.
                    RangeTestSupport.link(helper, b, ROW_1);
                    final TestPlayers.MenuPlayer player = player(helper, a);

                    // Clicking ROW_0 expects linked 2 and otherRouter 1: three furnaces, minus the
                    // middle one owned by B.
                    final RangeLinks.Result result = ctrlClick(helper, player, ROW_0);
                    helper.assertTrue(result != null && result.status() == RangeLinks.Status.SAME_BLOCK_DONE
                                    && result.linked() == 2 && result.otherRouter() == 1,
                            "resultado " + result);
                    // Both ends joined A, so the row was still followed across the excluded middle
                    // furnace.
                    helper.assertTrue(linked(helper, a, ROW_0) && linked(helper, a, ROW_2), "as pontas não entraram");
                    helper.assertFalse(linked(helper, a, ROW_1), "a do meio entrou em A");
                    helper.assertTrue(linked(helper, b, ROW_1), "a do meio saiu de B");
                    // The other-router warning must appear as a sibling part of the composite
                    // message, found by hasPart.
                    helper.assertTrue(hasPart(player.actionBar, SAME), "sem o aviso: " + player.actionBar);
                })
                .thenSucceed();
    }

    /** Clicada na que é do outro: entram as livres em volta, e ela fica com o dono. */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void ctrlClickOnTheOneOfAnotherRouterLinksTheRest(final GameTestHelper helper) {
        // Same layout as the previous test; only the clicked furnace changes.
        final RouterBlockEntity a = router(helper, CHEST_A);
        final RouterBlockEntity b = router(helper, CHEST_B);
        for (final BlockPos pos : new BlockPos[] {ROW_0, ROW_1, ROW_2}) {
            helper.setBlock(pos, Blocks.FURNACE);
        }

        helper.startSequence()
                .thenWaitUntil(() -> {
                    RangeTestSupport.waitLoaded(helper, a);
                    RangeTestSupport.waitLoaded(helper, b);
                })
                .thenExecute(() -> {
                    a.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    b.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    RangeTestSupport.link(helper, b, ROW_1);
                    final TestPlayers.MenuPlayer player = player(helper, a);

                    // Clicking the owned middle furnace itself is not a refusal: the result is
                    // SAME_BLOCK_DONE with 2 linked and 1 left to B.
                    final RangeLinks.Result result = ctrlClick(helper, player, ROW_1);
                    helper.assertTrue(result != null && result.status() == RangeLinks.Status.SAME_BLOCK_DONE
                                    && result.linked() == 2 && result.otherRouter() == 1,
                            "resultado " + result);
                    // Both free neighbours of the clicked furnace joined A.
                    helper.assertTrue(linked(helper, a, ROW_0) && linked(helper, a, ROW_2), "as encostadas não entraram");
                    // The clicked furnace stays only with B.
                    helper.assertFalse(linked(helper, a, ROW_1), "a clicada entrou em A");
                    helper.assertTrue(linked(helper, b, ROW_1), "a clicada saiu de B");
                })
                .thenSucceed();
    }

    /** Grupo todo em outro roteador é uma recusa só. */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void ctrlClickOnAGroupAllOfAnotherRouterIsRefused(final GameTestHelper helper) {
        // Same layout again, but all three furnaces will belong to B.
        final RouterBlockEntity a = router(helper, CHEST_A);
        final RouterBlockEntity b = router(helper, CHEST_B);
        for (final BlockPos pos : new BlockPos[] {ROW_0, ROW_1, ROW_2}) {
            helper.setBlock(pos, Blocks.FURNACE);
        }

        helper.startSequence()
                .thenWaitUntil(() -> {
                    RangeTestSupport.waitLoaded(helper, a);
                    RangeTestSupport.waitLoaded(helper, b);
                })
                .thenExecute(() -> {
                    a.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    b.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    // Every furnace of the row is linked to B, leaving nothing free for A.
                    for (final BlockPos pos : new BlockPos[] {ROW_0, ROW_1, ROW_2}) {
                        RangeTestSupport.link(helper, b, pos);
                    }
                    // Named before the click so the refusal message carries the owner's name.
                    b.setName(OWNER_NAME);
                    final TestPlayers.MenuPlayer player = player(helper, a);

                    // When the whole group is owned, Ctrl + click yields the same single
                    // OTHER_ROUTER refusal that assertOtherRouter checks for a single click.
                    assertOtherRouter(helper, player, ctrlClick(helper, player, ROW_0), b, "Ctrl + clique");
                    // None of the three moved: none entered A, and each stays in B.
                    for (final BlockPos pos : new BlockPos[] {ROW_0, ROW_1, ROW_2}) {
                        helper.assertFalse(linked(helper, a, pos), "a fornalha " + pos + " entrou em A");
                        helper.assertTrue(linked(helper, b, pos), "a fornalha " + pos + " saiu de B");
                    }
                })
                .thenSucceed();
    }

    /**
     * Ctrl + clique na fornalha em que A está encaixado: as vizinhas de B ficam de
     * fora e a mensagem diz que nenhuma foi tomada, com o aviso do outro roteador.
     */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void ctrlClickOnTheAttachedWithTheGroupOfAnotherRouter(final GameTestHelper helper) {
        // The furnaces go down first so router A can be placed directly on ROW_0, making ROW_0 A's
        // attached machine.
        for (final BlockPos pos : new BlockPos[] {ROW_0, ROW_1, ROW_2}) {
            helper.setBlock(pos, Blocks.FURNACE);
        }
        helper.setBlock(ROW_0.above(), ModBlocks.ROUTER.get().defaultBlockState()
                .setValue(RouterBlock.FACING, Direction.UP)
                .setValue(RouterBlock.TIER, RouterTier.ADVANCED));
        // Same cast assumption as in router().
        final RouterBlockEntity a = (RouterBlockEntity) helper.getBlockEntity(ROW_0.above());
        final RouterBlockEntity b = router(helper, CHEST_B);

        helper.startSequence()
                .thenWaitUntil(() -> {
                    RangeTestSupport.waitLoaded(helper, a);
                    RangeTestSupport.waitLoaded(helper, b);
                })
                .thenExecute(() -> {
                    a.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    b.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    // B owns the other two furnaces, so nothing in the row is free for A.
                    RangeTestSupport.link(helper, b, ROW_1);
                    RangeTestSupport.link(helper, b, ROW_2);
                    final TestPlayers.MenuPlayer player = player(helper, a);

                    // Expected linked 0 and otherRouter 2: of three furnaces, ROW_0 is A's
                    // attached machine and is not counted as linked, and the other two belong to
                    // B.
                    final RangeLinks.Result result = ctrlClick(helper, player, ROW_0);
                    helper.assertTrue(result != null && result.status() == RangeLinks.Status.SAME_BLOCK_DONE
                                    && result.linked() == 0 && result.otherRouter() == 2,
                            "resultado " + result);
                    // With nothing taken, the top-level key is NONE_TAKEN rather than a refusal.
                    helper.assertTrue(player.actionBar != null
                                    && player.actionBar.getContents() instanceof TranslatableContents c
                                    && c.getKey().equals(NONE_TAKEN),
                            "a mensagem: " + player.actionBar);
                    // The other-router warning still rides along as a sibling part of the message.
                    helper.assertTrue(hasPart(player.actionBar, SAME), "sem o aviso: " + player.actionBar);
                    // Neither of B's furnaces entered A.
                    helper.assertFalse(linked(helper, a, ROW_1) || linked(helper, a, ROW_2), "uma de B entrou em A");
                })
                .thenSucceed();
    }

    /** Sem a melhoria de alcance no A, essa recusa vem antes da de outro roteador. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void noUpgradeComesBeforeAnotherRouter(final GameTestHelper helper) {
        // Both routers are built, but only B will get the upgrade.
        final RouterBlockEntity a = router(helper, CHEST_A);
        final RouterBlockEntity b = router(helper, CHEST_B);
        helper.setBlock(FURNACE, Blocks.FURNACE);

        helper.startSequence()
                .thenWaitUntil(() -> {
                    RangeTestSupport.waitLoaded(helper, a);
                    RangeTestSupport.waitLoaded(helper, b);
                })
                .thenExecute(() -> {
                    // Só o B tem a melhoria de alcance.
                    b.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    // B owns the furnace, so two refusal reasons apply to A's click at once.
                    RangeTestSupport.link(helper, b, FURNACE);

                    // The player's linker is bound to A, which has no range upgrade.
                    final TestPlayers.MenuPlayer player = player(helper, a);
                    // Toggling the owned furnace from A.
                    final RangeLinks.Result result = RangeTestSupport.toggle(helper, player, FURNACE);
                    // NO_UPGRADE must win over OTHER_ROUTER, so the missing-upgrade check is
                    // reported first.
                    helper.assertTrue(result.status() == RangeLinks.Status.REFUSED
                            && result.refusal() == RangeRules.LinkRefusal.NO_UPGRADE, "resultado " + result);
                    // The action bar key is the no-upgrade refusal, not the other-router one.
                    helper.assertTrue(player.actionBar != null
                            && player.actionBar.getContents() instanceof TranslatableContents c
                            && c.getKey().equals("item.wirelessautomate.linker.range.refusal.no_upgrade"),
                            "a mensagem: " + player.actionBar);
                })
                .thenSucceed();
    }
}
