/*
 * Game tests that call SameBlockLinks.link directly, standing in for a ctrl-click on a machine,
 * and check three things: which positions end up in the router's remote machine list, the returned
 * Result's status and counts, and the translatable action-bar message. Each test builds its layout
 * before the sequence starts. It then waits until the router is loaded, installs a range upgrade,
 * and gives a survival player a linker that may already hold the router. Tests that change an
 * ADVANCED tier config value restore it in a finally block and each run in their own named batch.
 * The last test exercises the linker's plain use and LinkerActions.release while sneaking.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.item.LinkerItem;
import io.github.sylelor.wirelessautomate.linker.LinkerActions;
import io.github.sylelor.wirelessautomate.range.RangeLinks;
import io.github.sylelor.wirelessautomate.range.RangeRules;
import io.github.sylelor.wirelessautomate.range.SameBlockLinks;
import io.github.sylelor.wirelessautomate.registry.ModItems;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.jetbrains.annotations.Nullable;

/** Vincular pelo mesmo bloco, e desvincular por ele. */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class SameBlockLinkGameTests {
    /**
     * Prefix for the same-block messages; tests append "linked", "unlinked", "none" or "limit" to
     * get the full translation key.
     */
    private static final String KEY = "item.wirelessautomate.linker.range.same.";
    /**
     * Relative positions on the y=0 layer. The first test uses the first two as extra furnaces
     * joined to the A and B groups. The radius test places all three to check they stay out when
     * the radius is 1.
     */
    private static final List<BlockPos> FAR_FURNACES =
            List.of(new BlockPos(0, 0, 0), new BlockPos(2, 0, 0), new BlockPos(2, 0, 2));
    /**
     * With a furnace here, a click on FURNACE_A is expected to reach FURNACE_B as well, so the
     * linked count becomes 3 instead of 1.
     */
    private static final BlockPos BRIDGE = new BlockPos(1, 1, 0);

    /**
     * Only holds static test methods, so no instances are made.
     */
    private SameBlockLinkGameTests() {}

    /** O arranjo de máquinas, com uma fornalha de ponte que liga os dois grupos. */
    private static RouterBlockEntity routerWithRow(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
        // Placed while the test is being set up, so the bridge exists before any click in the
        // sequence runs.
        helper.setBlock(BRIDGE, Blocks.FURNACE);
        return router;
    }

    /**
     * Builds the clicking player. When choose is true, the linker stores the router's GlobalPos in
     * the test level's dimension. When it is false, the linker holds no router, which the refusal
     * test relies on to reach NO_ROUTER.
     */
    private static TestPlayers.MenuPlayer player(GameTestHelper helper, RouterBlockEntity router, boolean choose) {
        TestPlayers.MenuPlayer player = TestPlayers.survivalMenuOpener(helper);
        // The position is relative to the test structure, so absoluteVec turns it into world
        // coordinates above the layout.
        player.moveTo(helper.absoluteVec(new Vec3(1.5, 3, 1.5)));
        ItemStack linker = RangeTestSupport.machinesLinker();
        if (choose) {
            LinkerItem.setRouter(linker, GlobalPos.of(helper.getLevel().dimension(), router.getBlockPos()));
        }
        // The linker must be in the main hand; one test later empties this hand to check that the
        // click is then ignored.
        player.setItemInHand(InteractionHand.MAIN_HAND, linker);
        return player;
    }

    /**
     * Returns null when the click is ignored, as the cooldown and empty-hand checks show;
     * otherwise it returns a Result with status, counts or a refusal.
     */
    private static RangeLinks.@Nullable Result ctrlClick(
            GameTestHelper helper, TestPlayers.MenuPlayer player, BlockPos relative) {
        // Limpa o descanso do Vinculador para que cada clique da prova conte.
        player.getCooldowns().removeCooldown((Item) ModItems.LINKER.get());
        // The router stores world positions, so the relative test position is converted before
        // linking.
        return SameBlockLinks.link(player, helper.absolutePos(relative));
    }

    /**
     * Membership is checked against the absolute position, matching what link stores; a relative
     * position would never match.
     */
    private static boolean linked(GameTestHelper helper, RouterBlockEntity router, BlockPos relative) {
        return router.remoteMachines().contains(helper.absolutePos(relative));
    }

    /**
     * Checks only the top-level contents of the message, not its siblings. Because of the
     * short-circuit, a null or plain-text message fails the assertion instead of throwing. The
     * contents are returned so callers can read getArgs, where index 0 holds the count.
     */
    private static TranslatableContents message(
            GameTestHelper helper, @Nullable Component message, String key) {
        helper.assertTrue(
                message != null && message.getContents() instanceof TranslatableContents,
                "sem mensagem traduzível: " + message);
        TranslatableContents contents = (TranslatableContents) message.getContents();
        helper.assertValueEqual(contents.getKey(), key, "a mensagem");
        return contents;
    }

    /**
     * Looks only at direct siblings of the message, never its own contents or deeper nesting. This
     * is where the limit notice is expected, appended to the linked message. A null message gives
     * false.
     */
    private static boolean hasPart(@Nullable Component message, String key) {
        return message != null
                && message.getSiblings().stream()
                        .anyMatch(part -> part.getContents() instanceof TranslatableContents c && c.getKey().equals(key));
    }

    /** Clicar num bloco já vinculado desvincula só o grupo contíguo dele. */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void sameBlockUnlinksOnlyTheTouchingGroup(GameTestHelper helper) {
        // Uses the plain layout without the bridge, so the A and B groups are separate and can be
        // told apart.
        RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
        BlockPos underA = FAR_FURNACES.get(0);
        BlockPos underB = FAR_FURNACES.get(1);
        // These two furnaces are placed so each one joins a different group; the assertions below
        // expect underA to go with FURNACE_A and underB with FURNACE_B.
        helper.setBlock(underA, Blocks.FURNACE);
        helper.setBlock(underB, Blocks.FURNACE);

        // Linking before the router is loaded would act on an unready block entity, so every test
        // waits first.
        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    // Installed before any link so that every position is linked under the
                    // upgraded range.
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    // Links each of the five positions one at a time, so the starting state has
                    // all of them already linked.
                    for (BlockPos pos : List.of(
                            RangeTestSupport.FURNACE_A,
                            underA,
                            RangeTestSupport.FURNACE_B,
                            underB,
                            RangeTestSupport.BARREL)) {
                        RangeTestSupport.link(helper, router, pos);
                    }

                    TestPlayers.MenuPlayer player = player(helper, router, true);
                    // FURNACE_B is already linked, so the click is expected to unlink only its
                    // group: B and underB, giving a count of 2. The A group and the barrel stay.
                    RangeLinks.Result result = ctrlClick(helper, player, RangeTestSupport.FURNACE_B);
                    helper.assertTrue(
                            result != null
                                    && result.status() == RangeLinks.Status.SAME_BLOCK_UNLINKED
                                    && result.linked() == 2,
                            "resultado " + result);
                    helper.assertFalse(
                            linked(helper, router, RangeTestSupport.FURNACE_B)
                                    || linked(helper, router, underB),
                            "uma fornalha do grupo de B ficou");
                    helper.assertTrue(
                            linked(helper, router, RangeTestSupport.FURNACE_A)
                                    && linked(helper, router, underA),
                            "o grupo de A saiu junto");
                    helper.assertTrue(linked(helper, router, RangeTestSupport.BARREL), "o barril saiu junto");

                    TranslatableContents text = message(
                            helper, player.actionBar, KEY + "unlinked");
                    // The first argument of the unlinked message is the number of positions
                    // removed, here 2.
                    helper.assertValueEqual(text.getArgs()[0], 2, "a contagem");

                    // O mesmo clique, de novo, vincula o grupo outra vez.
                    result = ctrlClick(helper, player, RangeTestSupport.FURNACE_B);
                    // Both B furnaces were removed by the first click, so the second click links 2
                    // with 0 already linked; the same click toggles the group back.
                    helper.assertTrue(
                            result != null
                                    && result.status() == RangeLinks.Status.SAME_BLOCK_DONE
                                    && result.linked() == 2
                                    && result.already() == 0,
                            "segundo clique " + result);
                    helper.assertTrue(
                            linked(helper, router, RangeTestSupport.FURNACE_B)
                                    && linked(helper, router, underB),
                            "o grupo de B não voltou");
                    helper.assertTrue(
                            linked(helper, router, RangeTestSupport.BARREL),
                            "o barril saiu no segundo clique");
                })
                .thenSucceed();
    }

    /** Vincula a máquina clicada e os blocos iguais contíguos, e mais nada. */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void sameBlockLinksOnlyThatBlock(GameTestHelper helper) {
        // Uses the row layout, so A, BRIDGE and B form one contiguous furnace group and the barrel
        // is a different block.
        RouterBlockEntity router = routerWithRow(helper);

        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    TestPlayers.MenuPlayer player = player(helper, router, true);

                    // Nothing is linked yet, so the click on FURNACE_A is expected to link A,
                    // BRIDGE and B, giving a count of 3. The barrel is a different block and stays
                    // out.
                    RangeLinks.Result result = ctrlClick(helper, player, RangeTestSupport.FURNACE_A);
                    helper.assertTrue(
                            result != null
                                    && result.status() == RangeLinks.Status.SAME_BLOCK_DONE
                                    && result.linked() == 3,
                            "resultado " + result);
                    helper.assertTrue(
                            linked(helper, router, RangeTestSupport.FURNACE_A)
                                    && linked(helper, router, BRIDGE)
                                    && linked(helper, router, RangeTestSupport.FURNACE_B),
                            "as fornalhas não entraram");
                    helper.assertFalse(linked(helper, router, RangeTestSupport.BARREL), "o barril entrou");

                    TranslatableContents text = message(
                            helper, player.actionBar, KEY + "linked");
                    // The linked message carries the number of newly linked positions as its first
                    // argument.
                    helper.assertValueEqual(text.getArgs()[0], 3, "a contagem");

                    // ainda no descanso de uso do item
                    helper.assertTrue(
                            player.getCooldowns().isOnCooldown((Item) ModItems.LINKER.get()), "sem descanso");
                    // Calls link directly instead of ctrlClick so the cooldown from the previous
                    // click is not cleared; the call is expected to return null.
                    helper.assertTrue(
                            SameBlockLinks.link(player, helper.absolutePos(RangeTestSupport.FURNACE_A)) == null,
                            "aceitou no descanso");

                    // Sem o Vinculador na mão, o clique não vincula nada.
                    player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                    // ctrlClick clears the cooldown first, so here the null can only come from the
                    // empty hand.
                    helper.assertTrue(
                            ctrlClick(helper, player, RangeTestSupport.BARREL) == null,
                            "aceitou sem o Vinculador");
                    helper.assertFalse(linked(helper, router, RangeTestSupport.BARREL), "o barril entrou sem o Vinculador");
                })
                .thenSucceed();
    }

    /** Pula as máquinas já vinculadas e as presas ao roteador. */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void sameBlockSkipsLinkedAndAttached(GameTestHelper helper) {
        // Uses the plain layout, where the support CHEST is the block attached to the router. Two
        // more chests are placed so the click can find other chests to link.
        RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
        BlockPos chestA = new BlockPos(2, 1, 2);
        BlockPos chestB = new BlockPos(0, 1, 1);
        helper.setBlock(chestA, Blocks.CHEST);
        helper.setBlock(chestB, Blocks.CHEST);

        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    // o primeiro baú já está vinculado
                    RangeTestSupport.link(helper, router, chestA);

                    TestPlayers.MenuPlayer player = player(helper, router, true);
                    // Expected trace: chestB is newly linked (linked 1), chestA was already linked
                    // (already 1), and the attached CHEST itself is not added as a remote machine.
                    RangeLinks.Result result = ctrlClick(helper, player, RangeTestSupport.CHEST);
                    helper.assertTrue(
                            result != null && result.linked() == 1 && result.already() == 1,
                            "resultado " + result);
                    helper.assertTrue(linked(helper, router, chestB), "o baú solto não entrou");
                    helper.assertFalse(linked(helper, router, RangeTestSupport.CHEST), "a presa entrou como remota");

                    // tudo já está vinculado: nenhum novo
                    result = ctrlClick(helper, player, RangeTestSupport.CHEST);
                    helper.assertTrue(result != null && result.linked() == 0, "o segundo vinculou: " + result);
                    message(helper, player.actionBar, KEY + "none");
                })
                .thenSucceed();
    }

    /** Até o limite, entram primeiro as mais perto da clicada, e o aviso acusa o que não coube. */
    @GameTest(
            template = "empty",
            timeoutTicks = 300,
            batch = "wirelessautomate_config_sameblock_limit")
    public static void sameBlockNearestFirstUpToTheLimit(GameTestHelper helper) {
        // The row A, BRIDGE, B is extended by three furnaces at x 3 to 5, making one long
        // contiguous line.
        RouterBlockEntity router = routerWithRow(helper);
        // três fornalhas a mais, continuando a fileira
        List<BlockPos> far = List.of(new BlockPos(3, 1, 0), new BlockPos(4, 1, 0), new BlockPos(5, 1, 0));
        for (BlockPos pos : far) {
            helper.setBlock(pos, Blocks.FURNACE);
        }
        // Read before the sequence so the finally block can put back the configured value.
        int before = Config.TIERS.get(RouterTier.ADVANCED).maxMachines().get();

        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    // Set inside the step and restored in finally, so a failed assertion does not
                    // leave the lower limit in place for later tests.
                    Config.TIERS.get(RouterTier.ADVANCED).maxMachines().set(3);
                    try {
                        router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                        TestPlayers.MenuPlayer player = player(helper, router, true);

                        // The click is on the far end at x 5. With room for 3, the clicked furnace
                        // and its two nearest neighbours at x 4 and 3 are expected to fill the
                        // slots. The result is expected to report overLimit as 1.
                        RangeLinks.Result result = ctrlClick(helper, player, far.get(2));
                        helper.assertTrue(
                                result != null && result.linked() == 3 && result.overLimit() == 1,
                                "resultado " + result);
                        for (BlockPos pos : far) {
                            helper.assertTrue(linked(helper, router, pos), "a fornalha " + pos + " ficou de fora");
                        }
                        // as da fileira de A, mais perto do roteador, ficam de fora por estarem
                        // mais longe da clicada.
                        for (BlockPos pos : List.of(RangeTestSupport.FURNACE_A, BRIDGE, RangeTestSupport.FURNACE_B)) {
                            helper.assertFalse(linked(helper, router, pos),
                                    "a fornalha " + pos + ", mais perto do roteador e mais longe da clicada, entrou");
                        }

                        TranslatableContents text = message(
                                helper, player.actionBar, KEY + "linked");
                        helper.assertValueEqual(text.getArgs()[0], 3, "as vinculadas");
                        // The limit notice is expected as a sibling part of the linked message,
                        // not as its own top-level key.
                        helper.assertTrue(
                                hasPart(player.actionBar, KEY + "limit"),
                                "sem o limite: " + player.actionBar.getString());
                    } finally {
                        // Restores the saved maximum whatever happened above.
                        Config.TIERS.get(RouterTier.ADVANCED).maxMachines().set(before);
                    }
                })
                .thenSucceed();
    }

    /** O raio também recorta: o que ficou de fora não entra, mesmo contíguo ao clicado. */
    @GameTest(
            template = "empty",
            timeoutTicks = 300,
            batch = "wirelessautomate_config_sameblock_radius")
    public static void sameBlockOutOfRadiusStaysOut(GameTestHelper helper) {
        // The row plus the three y=0 furnaces; per the test's description these are contiguous
        // with the row but lie outside a radius of 1.
        RouterBlockEntity router = routerWithRow(helper);
        for (BlockPos pos : FAR_FURNACES) {
            helper.setBlock(pos, Blocks.FURNACE);
        }
        // Saved so the finally block can restore the configured radius.
        int before = Config.TIERS.get(RouterTier.ADVANCED).machineRadius().get();

        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    // A radius of 1 is small enough that the y=0 furnaces fall outside it while
                    // the row still fits, as the counts below require.
                    Config.TIERS.get(RouterTier.ADVANCED).machineRadius().set(1);
                    try {
                        router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                        TestPlayers.MenuPlayer player = player(helper, router, true);

                        // Expected trace: A, BRIDGE and B are linked (3), and none of the
                        // FAR_FURNACES, even though they are contiguous with the clicked group.
                        RangeLinks.Result result = ctrlClick(helper, player, RangeTestSupport.FURNACE_A);
                        helper.assertTrue(result != null && result.linked() == 3, "resultado " + result);
                        for (BlockPos pos : FAR_FURNACES) {
                            helper.assertFalse(linked(helper, router, pos), "a fornalha " + pos + " fora do raio entrou");
                        }

                        // clicar direto numa fornalha fora do raio é recusado como fora de alcance
                        result = ctrlClick(helper, player, FAR_FURNACES.get(0));
                        // A direct click on a furnace beyond the radius yields a Result with the
                        // OUT_OF_RANGE refusal rather than null.
                        helper.assertTrue(
                                result != null && result.refusal() == RangeRules.LinkRefusal.OUT_OF_RANGE,
                                "fora do raio: " + result);
                    } finally {
                        Config.TIERS.get(RouterTier.ADVANCED).machineRadius().set(before);
                    }
                })
                .thenSucceed();
    }

    /** Sem roteador escolhido, ou no modo aventura, nada se vincula. */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void sameBlockRefusals(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);

        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    // choose is false, so the linker holds no router and the first click must stop
                    // at NO_ROUTER.
                    TestPlayers.MenuPlayer player = player(helper, router, false);

                    // sem roteador escolhido
                    RangeLinks.Result result = ctrlClick(helper, player, RangeTestSupport.FURNACE_A);
                    helper.assertTrue(
                            result != null && result.status() == RangeLinks.Status.NO_ROUTER,
                            "sem roteador: " + result);
                    // This message uses its own key outside the same-block prefix.
                    message(helper, player.actionBar, "item.wirelessautomate.linker.range.no_router");

                    // Writes the router into the stack currently in the main hand, so the next
                    // click does have a router and reaches the game-mode check.
                    LinkerItem.setRouter(
                            player.getMainHandItem(),
                            GlobalPos.of(helper.getLevel().dimension(), router.getBlockPos()));
                    // In adventure mode, the click is expected to be refused as PROTECTED.
                    player.setGameMode(GameType.ADVENTURE);
                    result = ctrlClick(helper, player, RangeTestSupport.FURNACE_A);
                    helper.assertTrue(
                            result != null && result.refusal() == RangeRules.LinkRefusal.PROTECTED,
                            "no modo aventura: " + result);
                    // nenhuma das fornalhas entra
                    helper.assertFalse(
                            linked(helper, router, RangeTestSupport.FURNACE_A)
                                    || linked(helper, router, RangeTestSupport.FURNACE_B),
                            "vinculou recusado");
                })
                .thenSucceed();
    }

    /** Com vaga exata para o grupo, vincular não acusa o limite. */
    @GameTest(
            template = "empty",
            timeoutTicks = 300,
            batch = "wirelessautomate_config_sameblock_exact")
    public static void sameBlockExactRoomIsNotTheLimit(GameTestHelper helper) {
        // Row layout, with a maximum of 3 set in the step; FURNACE_B is linked first so one slot
        // is used.
        RouterBlockEntity router = routerWithRow(helper);
        int beforeMax = Config.TIERS.get(RouterTier.ADVANCED).maxMachines().get();

        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    // Restored in finally so the limit of 3 does not leak into other tests.
                    Config.TIERS.get(RouterTier.ADVANCED).maxMachines().set(3);
                    try {
                        router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                        // B já vinculada deixa vaga exata para as outras duas
                        RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_B);

                        TestPlayers.MenuPlayer player = player(helper, router, true);
                        // Expected trace: A and BRIDGE are newly linked (2), B counts as already
                        // linked (1). That makes 3 of 3, so overLimit is 0 and no limit part is
                        // appended.
                        RangeLinks.Result result = ctrlClick(helper, player, RangeTestSupport.FURNACE_A);
                        helper.assertTrue(
                                result != null && result.linked() == 2
                                        && result.overLimit() == 0 && result.already() == 1,
                                "resultado " + result);
                        message(helper, player.actionBar, KEY + "linked");
                        helper.assertFalse(
                                hasPart(player.actionBar, KEY + "limit"),
                                "acusou o limite: " + player.actionBar.getString());
                    } finally {
                        Config.TIERS.get(RouterTier.ADVANCED).maxMachines().set(beforeMax);
                    }
                })
                .thenSucceed();
    }

    /** Se o evento de clique recusa cada bloco, nada se vincula e não há aviso de vinculadas. */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void sameBlockAllRefusedByTheEvent(GameTestHelper helper) {
        // The player is created before the listener so the listener can match it by identity and
        // leave other players' events alone.
        RouterBlockEntity router = routerWithRow(helper);
        TestPlayers.MenuPlayer player = player(helper, router, true);
        // A one-element array lets the lambda count events, since it cannot assign a captured
        // local.
        int[] posted = new int[1];
        // Cancels every RightClickBlock event posted for this player and counts it.
        java.util.function.Consumer<PlayerInteractEvent.RightClickBlock> claim = event -> {
            if (event.getEntity() == player) {
                posted[0]++;
                event.setCanceled(true);
            }
        };

        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    // Registered only for this step and removed in finally, so the cancelling
                    // listener cannot affect other tests.
                    NeoForge.EVENT_BUS.addListener(claim);
                    try {
                        router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                        // Every block is refused by the event, so the overall result is the
                        // PROTECTED refusal.
                        RangeLinks.Result result = ctrlClick(helper, player, RangeTestSupport.FURNACE_A);
                        helper.assertTrue(
                                result != null && result.refusal() == RangeRules.LinkRefusal.PROTECTED,
                                "resultado " + result);
                        // Three events are expected, one for each furnace in the group A, BRIDGE,
                        // B.
                        helper.assertValueEqual(posted[0], 3, "eventos postados");
                        helper.assertFalse(
                                linked(helper, router, RangeTestSupport.FURNACE_A)
                                        || linked(helper, router, BRIDGE)
                                        || linked(helper, router, RangeTestSupport.FURNACE_B),
                                "vinculou recusada pelo evento");
                        // A null action bar passes; it only fails if a message starting with the
                        // linked key was shown.
                        helper.assertFalse(
                                player.actionBar != null
                                        && player.actionBar.getContents() instanceof TranslatableContents c
                                        && c.getKey().startsWith(KEY + "linked"),
                                "aviso de vinculadas: " + player.actionBar);
                    } finally {
                        NeoForge.EVENT_BUS.unregister(claim);
                    }
                })
                .thenSucceed();
    }

    /** Shift com clique no ar solta o que estava escolhido no Vinculador. */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void shiftClickInTheAirReleasesTheChosen(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);

        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    TestPlayers.MenuPlayer player = player(helper, router, true);
                    // This is the same stack instance the player holds, so changes made by use and
                    // release are read from it directly.
                    ItemStack stack = player.getMainHandItem();
                    // clique no ar sem Shift: mantém o roteador escolhido
                    stack.use(helper.getLevel(), player, InteractionHand.MAIN_HAND);
                    // Without shift, use only reports the chosen router and leaves it in the
                    // stack.
                    message(helper, player.actionBar, "item.wirelessautomate.linker.range.chosen");
                    helper.assertTrue(LinkerItem.router(stack) != null, "o clique no ar sem Shift soltou");

                    // com Shift, o mesmo uso solta o roteador
                    player.setShiftKeyDown(true);
                    // Shift is reset in finally so the last use below, and any later code, sees a
                    // player who is not sneaking.
                    try {
                        stack.use(helper.getLevel(), player, InteractionHand.MAIN_HAND);
                        message(helper, player.actionBar, "item.wirelessautomate.linker.released.router");
                        helper.assertTrue(LinkerItem.router(stack) == null, "o roteador continuou escolhido");
                        // With the router already released, a further release finds nothing and
                        // reports NOTHING.
                        helper.assertValueEqual(
                                LinkerActions.release(player, stack),
                                LinkerActions.Release.NOTHING,
                                "soltar sem nada");
                        message(helper, player.actionBar, "item.wirelessautomate.linker.released.nothing");

                        // uma Tela escolhida também se solta
                        LinkerItem.setTv(
                                stack, GlobalPos.of(helper.getLevel().dimension(), router.getBlockPos()));
                        helper.assertValueEqual(
                                LinkerActions.release(player, stack), LinkerActions.Release.TV, "soltar a Tela");
                        helper.assertTrue(LinkerItem.tv(stack) == null, "a Tela continuou escolhida");
                    } finally {
                        player.setShiftKeyDown(false);
                    }

                    // Nothing is chosen any more, so a plain use shows the hint to choose a
                    // router.
                    stack.use(helper.getLevel(), player, InteractionHand.MAIN_HAND);
                    message(helper, player.actionBar, "item.wirelessautomate.linker.hint.choose");
                })
                .thenSucceed();
    }
}
