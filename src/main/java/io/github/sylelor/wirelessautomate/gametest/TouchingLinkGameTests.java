/*
 * Game tests for the linker's group search, which gathers touching furnaces. Each test builds a
 * small layout of furnaces in the empty template and adds one or two routers or Pattern Docks. A
 * test player holds a linker bound to one of them, and the test calls SameBlockLinks.link or
 * DockSameBlock.link through helpers that first clear the item cooldown. The tests check the
 * returned Result counts and status, the router's remote machines or the Dock's machines, and the
 * action bar message. Tests that change a tier value in Config restore it in a finally block and
 * run in their own batch, and the last test calls SameBlockScan.scan directly.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.dock.DockChoice;
import io.github.sylelor.wirelessautomate.dock.DockLinks;
import io.github.sylelor.wirelessautomate.dock.DockSameBlock;
import io.github.sylelor.wirelessautomate.dock.PatternDockBlockEntity;
import io.github.sylelor.wirelessautomate.item.LinkerItem;
import io.github.sylelor.wirelessautomate.linker.LinkerActions;
import io.github.sylelor.wirelessautomate.range.RangeLinks;
import io.github.sylelor.wirelessautomate.range.SameBlockLinks;
import io.github.sylelor.wirelessautomate.range.SameBlockScan;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModItems;

import it.unimi.dsi.fastutil.longs.LongSets;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.jetbrains.annotations.Nullable;

/**
 * O agrupamento por adjacência da busca por grupo, exercitado de ponta a ponta pelo
 * {@link SameBlockLinks#link} e pelo {@link DockSameBlock#link}.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class TouchingLinkGameTests {
    /** Prefixo das chaves dos avisos desta busca. */
    private static final String KEY = "item.wirelessautomate.linker.range.same.";

    /**
     * Only static tests and helpers live here, so the constructor is private and the class cannot
     * be instantiated from outside.
     */
    private TouchingLinkGameTests() {}

    /** Bota fornalhas nas posições dadas. */
    private static void furnaces(final GameTestHelper h, final BlockPos... positions) {
        // Every position is relative to the test structure; setBlock converts it, so callers pass
        // the same relative coordinates they later check.
        for (BlockPos p : positions) {
            h.setBlock(p, Blocks.FURNACE);
        }
    }

    /** Um roteador avançado em cima da máquina, virado para cima. */
    private static RouterBlockEntity routerOn(final GameTestHelper h, final BlockPos machine) {
        // Places the router on the block above the machine, with FACING and TIER set on the
        // default state before placing.
        h.setBlock(machine.above(),
                ModBlocks.ROUTER.get().defaultBlockState().setValue(RouterBlock.FACING, Direction.UP)
                        .setValue(RouterBlock.TIER, RouterTier.ADVANCED));
        // The cast expects the router block to create a RouterBlockEntity at that position and
        // throws ClassCastException if anything else is there.
        return (RouterBlockEntity) h.getBlockEntity(machine.above());
    }

    /** Um jogador com o vinculador daquele roteador na mão. */
    private static TestPlayers.MenuPlayer player(final GameTestHelper h, final RouterBlockEntity rt) {
        // Builds a survival player whose messages are read back later through its actionBar field.
        var player = TestPlayers.survivalMenuOpener(h);
        // The position is relative and converted with absoluteVec, so the player stands at the
        // same spot in the structure wherever the test runs.
        player.moveTo(h.absoluteVec(new Vec3(2.5, 3.0, 2.5)));
        ItemStack stack = RangeTestSupport.machinesLinker();
        // SameBlockLinks.link is given only the player and a position, so this bound stack in the
        // main hand is the player-side state it works from; the router is stored by dimension plus
        // absolute position.
        LinkerItem.setRouter(stack, GlobalPos.of(h.getLevel().dimension(), rt.getBlockPos()));
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return player;
    }

    /** Clique de grupo, limpando antes o cooldown do item. */
    private static RangeLinks.@Nullable Result ctrlClick(final GameTestHelper h,
                                                          final TestPlayers.MenuPlayer player,
                                                          final BlockPos relative) {
        // Clears the linker's cooldown first, so several clicks in one tick, as in the Dock test,
        // are not held back by an earlier use.
        player.getCooldowns().removeCooldown(ModItems.LINKER.get());
        return SameBlockLinks.link(player, h.absolutePos(relative));
    }

    /** O roteador tem aquela máquina entre as remotas? */
    private static boolean linked(final GameTestHelper h, final RouterBlockEntity rt, final BlockPos relative) {
        // remoteMachines holds world positions, so the relative position is made absolute before
        // the lookup.
        return rt.remoteMachines().contains(h.absolutePos(relative));
    }

    /** Cada uma das fornalhas está vinculada ({@code true}) ou solta ({@code false}). */
    private static void assertLinked(final GameTestHelper h, final RouterBlockEntity rt,
                                     final boolean expected, final BlockPos... positions) {
        for (BlockPos p : positions) {
            // Checks each position on its own, so the failure message names the first furnace
            // whose state differs.
            h.assertValueEqual(linked(h, rt, p), expected, "a fornalha " + p + " vinculada");
        }
    }

    /** A frase tem esta parte? */
    private static boolean hasPart(final @Nullable Component message, final String key) {
        // Looks only at the message's direct siblings, not at its own contents or deeper children;
        // a null message, when nothing was shown, counts as not having the part.
        return message != null && message.getSiblings().stream().anyMatch(c ->
                c.getContents() instanceof TranslatableContents t && t.getKey().equals(key));
    }

    /**
     * Touching means any of the 26 neighbours: face (3,1,4) differs from the clicked (3,1,3) on
     * one axis, edge (4,1,2) on two, and corner (2,2,2) on all three. apart (5,1,4) is two steps
     * along x from face and from the clicked furnace, and two along z from edge, so it touches
     * none of them. The expected count of 4 includes the clicked furnace.
     */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void touchingByFaceEdgeAndCorner(final GameTestHelper helper) {
        RouterBlockEntity rt = RangeTestSupport.chestWithRouter(helper, RouterTier.ADVANCED);
        // O grupo encosta na clicada por face, aresta e diagonal; a afastada não encosta em
        // nenhuma.
        BlockPos clicked = new BlockPos(3, 1, 3);
        BlockPos face = new BlockPos(3, 1, 4);
        BlockPos edge = new BlockPos(4, 1, 2);
        BlockPos corner = new BlockPos(2, 2, 2);
        BlockPos apart = new BlockPos(5, 1, 4);
        furnaces(helper, clicked, face, edge, corner, apart);

        // Waits until the router is loaded before changing it, then does all the linking and
        // checks in one executed step.
        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, rt))
                .thenExecute(() -> {
                    // The range upgrade is set before the click on every router path in these
                    // tests.
                    rt.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    RangeLinks.Result result = ctrlClick(helper, player(helper, rt), clicked);
                    helper.assertTrue(result != null && result.status() == RangeLinks.Status.SAME_BLOCK_DONE
                                    && result.linked() == 4,
                            "resultado " + result);
                    assertLinked(helper, rt, true, clicked, face, edge, corner);
                    assertLinked(helper, rt, false, apart);
                })
                .thenSucceed();
    }

    /**
     * The six furnaces form one row along x at y 1, z 1, so each touches only its neighbours in
     * the row. attached carries this router on top and stays unlinked without being counted in
     * linked, already or otherRouter. already and ofOther are counted and skipped, yet the search
     * goes on through them and reaches free1 and free2. The result is 3 linked (clicked, free1,
     * free2), 1 already and 1 of the other router.
     */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void touchingPassesThroughTheOnesThatDoNotJoin(final GameTestHelper helper) {
        // [clicada][com o roteador][já dele][de outro][livre][livre]: a busca passa pelas que
        // não entram e chega às livres.
        BlockPos clicked = new BlockPos(0, 1, 1);
        BlockPos attached = new BlockPos(1, 1, 1);
        BlockPos already = new BlockPos(2, 1, 1);
        BlockPos ofOther = new BlockPos(3, 1, 1);
        BlockPos free1 = new BlockPos(4, 1, 1);
        BlockPos free2 = new BlockPos(5, 1, 1);
        furnaces(helper, clicked, attached, already, ofOther, free1, free2);
        // The router is placed on the block above attached, which makes that furnace the one the
        // router sits on.
        RouterBlockEntity rt = routerOn(helper, attached);

        // O outro roteador, dono de uma das fornalhas da fila.
        BlockPos otherChest = new BlockPos(4, 1, 4);
        helper.setBlock(otherChest, Blocks.CHEST);
        // The second router sits above a chest at (4,1,4), three blocks along z from the row, so
        // neither the chest nor that router is part of the furnace group.
        RouterBlockEntity other = routerOn(helper, otherChest);

        helper.startSequence()
                .thenWaitUntil(() -> {
                    RangeTestSupport.waitLoaded(helper, rt);
                    RangeTestSupport.waitLoaded(helper, other);
                })
                .thenExecute(() -> {
                    rt.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    other.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    // Both links are made here, after loading and the upgrades, so the click meets
                    // one furnace already owned by rt and one owned by other.
                    RangeTestSupport.link(helper, rt, already);
                    RangeTestSupport.link(helper, other, ofOther);

                    RangeLinks.Result result = ctrlClick(helper, player(helper, rt), clicked);
                    helper.assertTrue(result != null
                                    && result.linked() == 3
                                    && result.already() == 1
                                    && result.otherRouter() == 1,
                            "resultado " + result);
                    assertLinked(helper, rt, true, clicked, already, free1, free2);
                    assertLinked(helper, rt, false, attached, ofOther);
                    // The furnace owned by the other router must stay on it, which shows the
                    // search skips it and does not move it.
                    helper.assertTrue(linked(helper, other, ofOther),
                            "a do outro roteador saiu dele");
                })
                .thenSucceed();
    }

    /**
     * Changes the ADVANCED tier's maxMachines, so it has its own batch and restores the value in
     * finally. The clicked furnace taken1 and its neighbour taken2 belong to the other router, and
     * only free at the end of the row joins. If the two taken ones counted toward the limit of 1,
     * free would be cut off and the limit warning would show. The expected result is 1 linked, 2
     * otherRouter and 0 overLimit.
     */
    @GameTest(template = "empty", timeoutTicks = 300,
            batch = "wirelessautomate_config_touching_taken")
    public static void touchingOtherOwnerDoesNotUseUpTheSearch(final GameTestHelper helper) {
        // As do outro roteador são puladas antes de virar candidatas: com o limite em 1, a
        // livre ainda entra e não sai aviso de limite.
        RouterBlockEntity rt = RangeTestSupport.chestWithRouter(helper, RouterTier.ADVANCED);

        BlockPos otherChest = new BlockPos(5, 1, 4);
        helper.setBlock(otherChest, Blocks.CHEST);
        // The other router's chest at (5,1,4) touches free diagonally but is not a furnace, so it
        // is not part of the group.
        RouterBlockEntity other = routerOn(helper, otherChest);

        // Duas do outro roteador e uma livre, em fila.
        BlockPos taken1 = new BlockPos(2, 1, 3);
        BlockPos taken2 = new BlockPos(3, 1, 3);
        BlockPos free = new BlockPos(4, 1, 3);
        furnaces(helper, taken1, taken2, free);

        // The config value is read once outside the sequence; get and set act on the live setting
        // shared by every router of that tier.
        ModConfigSpec.IntValue max = Config.TIERS.get(RouterTier.ADVANCED).maxMachines();
        helper.startSequence()
                .thenWaitUntil(() -> {
                    RangeTestSupport.waitLoaded(helper, rt);
                    RangeTestSupport.waitLoaded(helper, other);
                })
                .thenExecute(() -> {
                    rt.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    other.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    RangeTestSupport.link(helper, other, taken1);
                    RangeTestSupport.link(helper, other, taken2);
                    // The old value is saved before any change, and finally puts it back even when
                    // an assertion throws, so later tests see the normal limit.
                    int before = max.get();
                    try {
                        // Limite apertado, para que contar as do outro roteador estourasse.
                        max.set(1);
                        var player = player(helper, rt);
                        // Clicks a furnace that belongs to the other router, which shows the
                        // search still starts from it and reaches free through taken2.
                        RangeLinks.Result result = ctrlClick(helper, player, taken1);
                        helper.assertTrue(result != null
                                        && result.linked() == 1
                                        && result.otherRouter() == 2
                                        && result.overLimit() == 0,
                                "resultado " + result);
                        assertLinked(helper, rt, true, free);
                        assertLinked(helper, rt, false, taken1, taken2);
                        // Both checks look for sibling parts under the same key prefix, so the
                        // action bar must carry the other-router part and no limit part.
                        helper.assertFalse(hasPart(player.actionBar, KEY + "limit"),
                                "acusou o limite: " + player.actionBar);
                        helper.assertTrue(hasPart(player.actionBar, KEY + "other_router"),
                                "sem o aviso de outro roteador: " + player.actionBar);
                    } finally {
                        max.set(before);
                    }
                })
                .thenSucceed();
    }

    /**
     * Changes the ADVANCED machineRadius, so it has its own batch and restores the value in
     * finally. out1 (4,1,0) is one step from the clicked (3,1,0), as near (2,1,0) is, yet only
     * near is linked, so the cut does not depend on distance from the clicked furnace alone. back
     * (3,1,2) touches out2 (4,1,1) diagonally but not the clicked furnace, so it is reachable only
     * through the cut part and stays unlinked. The expected count is 2.
     */
    @GameTest(template = "empty", timeoutTicks = 300,
            batch = "wirelessautomate_config_touching_radius")
    public static void touchingRadiusCutsTheGroup(final GameTestHelper helper) {
        // Com o raio 2, o grupo é cortado: só a clicada e a vizinha perto entram.
        RouterBlockEntity rt = RangeTestSupport.chestWithRouter(helper, RouterTier.ADVANCED);
        BlockPos near = new BlockPos(2, 1, 0);
        BlockPos clicked = new BlockPos(3, 1, 0);
        BlockPos out1 = new BlockPos(4, 1, 0);
        BlockPos out2 = new BlockPos(4, 1, 1);
        BlockPos back = new BlockPos(3, 1, 2);
        furnaces(helper, near, clicked, out1, out2, back);

        ModConfigSpec.IntValue radius = Config.TIERS.get(RouterTier.ADVANCED).machineRadius();
        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, rt))
                .thenExecute(() -> {
                    int before = radius.get();
                    try {
                        // The radius is lowered before the upgrade and the click, and stays in
                        // effect only inside this try block.
                        radius.set(2);
                        rt.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                        RangeLinks.Result result = ctrlClick(helper, player(helper, rt), clicked);
                        helper.assertTrue(result != null && result.linked() == 2,
                                "resultado " + result);
                        assertLinked(helper, rt, true, clicked, near);
                        assertLinked(helper, rt, false, out1, out2, back);
                    } finally {
                        radius.set(before);
                    }
                })
                .thenSucceed();
    }

    /**
     * Changes the ADVANCED maxMachines, so it has its own batch and restores it in finally. Six
     * furnaces fill x 0 to 5 at y 1, z 3, and the click is on row[5]. With a limit of 2, the two
     * nearest to the click, row[5] and row[4], are taken, not row[0] and row[1]. overLimit is
     * expected to be 1 although four furnaces stay out, so it is not a count of every furnace left
     * out.
     */
    @GameTest(template = "empty", timeoutTicks = 300,
            batch = "wirelessautomate_config_touching_order")
    public static void touchingLimitTakesTheNearestToTheClicked(final GameTestHelper helper) {
        // Seis em fila; clicando a última com o limite 2, entram as duas mais perto da clicada,
        // não as primeiras que a varredura encontra.
        RouterBlockEntity rt = RangeTestSupport.chestWithRouter(helper, RouterTier.ADVANCED);
        BlockPos[] row = new BlockPos[6];
        for (int x = 0; x < row.length; x++) {
            // Index equals the x coordinate, so row[i] sits at x = i.
            row[x] = new BlockPos(x, 1, 3);
        }
        furnaces(helper, row);

        ModConfigSpec.IntValue max = Config.TIERS.get(RouterTier.ADVANCED).maxMachines();
        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, rt))
                .thenExecute(() -> {
                    int before = max.get();
                    try {
                        max.set(2);
                        rt.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                        // Clicks the far end of the row, where being nearest to the click and
                        // being first in scan order do not match.
                        RangeLinks.Result result = ctrlClick(helper, player(helper, rt), row[5]);
                        helper.assertTrue(result != null
                                        && result.linked() == 2
                                        && result.overLimit() == 1,
                                "resultado " + result);
                        // A clicada e a vizinha dela.
                        assertLinked(helper, rt, true, row[5], row[4]);
                        assertLinked(helper, rt, false, row[0], row[1], row[2], row[3]);
                    } finally {
                        max.set(before);
                    }
                })
                .thenSucceed();
    }

    /**
     * Links all five furnaces one by one, then clicks first1, which is already linked, so the
     * group search unlinks instead. The two rows are three blocks apart along z, so they never
     * touch. firstOut sits at (4,1,0), where out1 sat in touchingRadiusCutsTheGroup, and it is
     * still unlinked under the same radius of 2. linked() here is the number unlinked: 3.
     */
    @GameTest(template = "empty", timeoutTicks = 300,
            batch = "wirelessautomate_config_touching_unlink")
    public static void touchingUnlinkTakesOnlyTheGroup(final GameTestHelper helper) {
        // O desvincular do grupo usa a mesma busca por adjacência: com as duas filas
        // vinculadas, o clique limpa só a fila clicada.
        RouterBlockEntity rt = RangeTestSupport.chestWithRouter(helper, RouterTier.ADVANCED);
        BlockPos first1 = new BlockPos(2, 1, 0);
        BlockPos first2 = new BlockPos(3, 1, 0);
        BlockPos firstOut = new BlockPos(4, 1, 0);
        BlockPos second1 = new BlockPos(2, 1, 3);
        BlockPos second2 = new BlockPos(3, 1, 3);
        furnaces(helper, first1, first2, firstOut, second1, second2);

        ModConfigSpec.IntValue radius = Config.TIERS.get(RouterTier.ADVANCED).machineRadius();
        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, rt))
                .thenExecute(() -> {
                    rt.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    // These links are made with the normal radius, before the try block lowers it
                    // to 2.
                    for (BlockPos p : List.of(first1, first2, firstOut, second1, second2)) {
                        RangeTestSupport.link(helper, rt, p);
                    }
                    int before = radius.get();
                    try {
                        // The radius is lowered only after all five are linked, so the click alone
                        // runs under radius 2.
                        radius.set(2);
                        RangeLinks.Result result = ctrlClick(helper, player(helper, rt), first1);
                        helper.assertTrue(result != null
                                        && result.status() == RangeLinks.Status.SAME_BLOCK_UNLINKED
                                        && result.linked() == 3,
                                "resultado " + result);
                        assertLinked(helper, rt, false, first1, first2, firstOut);
                        assertLinked(helper, rt, true, second1, second2);
                    } finally {
                        radius.set(before);
                    }
                })
                .thenSucceed();
    }

    /**
     * Runs without a config change, so it has no batch of its own. The Dock is a BASIC block
     * placed with RouterBlock.TIER, and the linker is bound to its NORTH side by ordinal. Clicking
     * the first row links 3. Clicking the second row links 2 with already 0, which shows the first
     * row was not pulled in. Clicking first.get(1), the middle of an already-linked row, unlinks
     * all 3 and leaves the second row in the Dock.
     */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void touchingDockLinksAndUnlinksOnlyTheGroup(final GameTestHelper helper) {
        // Na Doca: dois grupos entram na mesma Doca, e o desvincular num clique limpa só o
        // grupo clicado.
        BlockPos dockPos = new BlockPos(1, 1, 1);
        helper.setBlock(dockPos, ModBlocks.PATTERN_DOCK.get().defaultBlockState()
                .setValue(RouterBlock.TIER, RouterTier.BASIC));
        PatternDockBlockEntity dock = (PatternDockBlockEntity) helper.getBlockEntity(dockPos);

        // Os dois grupos separados um do outro, para a varredura de um não pegar o outro.
        List<BlockPos> first = List.of(new BlockPos(3, 1, 0), new BlockPos(4, 1, 0), new BlockPos(5, 1, 0));
        // The second row is three blocks along z from the first, so the two rows do not touch.
        List<BlockPos> second = List.of(new BlockPos(3, 1, 3), new BlockPos(4, 1, 3));
        furnaces(helper, first.toArray(BlockPos[]::new));
        furnaces(helper, second.toArray(BlockPos[]::new));
        // Side as an int ordinal, the form DockChoice takes here and in chooseDock.
        int side = Direction.NORTH.ordinal();

        // Waits one tick before acting; nothing else in this sequence waits for the Dock.
        helper.startSequence()
                .thenIdle(1)
                .thenExecute(() -> {
                    var player = TestPlayers.survivalMenuOpener(helper);
                    player.moveTo(helper.absoluteVec(new Vec3(2.5, 3.0, 1.5)));
                    ItemStack stack = RangeTestSupport.machinesLinker();
                    LinkerItem.setDock(stack, new DockChoice(
                            GlobalPos.of(helper.getLevel().dimension(), helper.absolutePos(dockPos)), side));
                    player.setItemInHand(InteractionHand.MAIN_HAND, stack);

                    // Each dockCtrlClick clears the cooldown, so three clicks in the same tick
                    // each run the full search.
                    DockLinks.Result result = dockCtrlClick(helper, player, first.get(0));
                    helper.assertTrue(result != null
                                    && result.status() == DockLinks.Status.SAME_BLOCK_DONE
                                    && result.linked() == 3,
                            "vincular o primeiro grupo: " + result);
                    assertInDock(helper, dock, true, first);
                    assertInDock(helper, dock, false, second);

                    result = dockCtrlClick(helper, player, second.get(0));
                    helper.assertTrue(result != null && result.linked() == 2 && result.already() == 0,
                            "vincular o segundo grupo: " + result);

                    // Clicking the middle furnace instead of the end shows that the unlink gathers
                    // the whole row from any member.
                    result = dockCtrlClick(helper, player, first.get(1));
                    helper.assertTrue(result != null
                                    && result.status() == DockLinks.Status.SAME_BLOCK_UNLINKED
                                    && result.linked() == 3,
                            "desvincular o primeiro grupo: " + result);
                    assertInDock(helper, dock, false, first);
                    assertInDock(helper, dock, true, second);
                })
                .thenSucceed();
    }

    /** Clique de grupo na Doca, limpando antes o cooldown do item. */
    private static DockLinks.@Nullable Result dockCtrlClick(final GameTestHelper h,
                                                             final TestPlayers.MenuPlayer player,
                                                             final BlockPos relative) {
        // Same cooldown clearing as ctrlClick, so repeated Dock clicks in one tick are not held
        // back.
        player.getCooldowns().removeCooldown(ModItems.LINKER.get());
        return DockSameBlock.link(player, h.absolutePos(relative));
    }

    /** Cada uma das máquinas está na Doca ({@code true}) ou solta ({@code false}). */
    private static void assertInDock(final GameTestHelper h, final PatternDockBlockEntity dock,
                                     final boolean expected, final List<BlockPos> positions) {
        for (BlockPos relative : positions) {
            // machineAt returns null for a position not in the Dock, so non-null means the machine
            // is in it.
            h.assertValueEqual(dock.machineAt(h.absolutePos(relative)) != null, expected,
                    "a fornalha " + relative + " na Doca");
        }
    }

    /** Uma Doca de tier básico na posição dada. */
    private static PatternDockBlockEntity basicDock(final GameTestHelper h, final BlockPos relative) {
        // Uses the router's TIER property on the Dock's block state, set to BASIC before placing;
        // the cast expects a PatternDockBlockEntity there.
        h.setBlock(relative, ModBlocks.PATTERN_DOCK.get().defaultBlockState()
                .setValue(RouterBlock.TIER, RouterTier.BASIC));
        return (PatternDockBlockEntity) h.getBlockEntity(relative);
    }

    /** Um jogador com o vinculador na mão, sem Doca escolhida. */
    private static TestPlayers.MenuPlayer dockPlayer(final GameTestHelper h) {
        var player = TestPlayers.survivalMenuOpener(h);
        // Same spot as the Dock test's player, but the stack has no Dock yet; chooseDock sets one
        // before any click.
        player.moveTo(h.absoluteVec(new Vec3(2.5, 3.0, 1.5)));
        player.setItemInHand(InteractionHand.MAIN_HAND, RangeTestSupport.machinesLinker());
        return player;
    }

    /** Escolhe a Doca no vinculador do jogador. */
    private static void chooseDock(final GameTestHelper h,
                                   final TestPlayers.MenuPlayer player, final BlockPos dock) {
        // Writes the choice onto the stack already in the main hand, so switching Docks between
        // clicks needs no new stack.
        LinkerItem.setDock(player.getMainHandItem(), new DockChoice(
                GlobalPos.of(h.getLevel().dimension(), h.absolutePos(dock)), Direction.NORTH.ordinal()));
    }

    /** Vincula cada máquina à Doca escolhida, um clique por máquina. */
    private static void dockLink(final GameTestHelper h, final TestPlayers.MenuPlayer player,
                                 final PatternDockBlockEntity dock, final BlockPos... positions) {
        for (BlockPos relative : positions) {
            // DockLinks.toggle takes the stack directly; each call is followed by a check that the
            // machine entered, and the result is shown only in the failure message.
            DockLinks.Result result = DockLinks.toggle(player, player.getMainHandItem(), h.absolutePos(relative));
            h.assertTrue(dock.machineAt(h.absolutePos(relative)) != null, "não entrou na Doca: " + result);
        }
    }

    /**
     * Dock version of touchingOtherOwnerDoesNotUseUpTheSearch: the two furnaces of the other Dock
     * are skipped before they count toward the limit, and free still joins. It lowers the ADVANCED
     * maxMachines to 1 and restores it in finally, so it has its own batch. The expected result is
     * 1 linked, 2 otherDock and 0 overLimit.
     */
    @GameTest(template = "empty", timeoutTicks = 300,
            batch = "wirelessautomate_config_touching_dock_taken")
    public static void touchingOtherDockDoesNotUseUpTheSearch(final GameTestHelper helper) {
        // As da outra Doca são puladas antes de virar candidatas: com o limite em 1, a livre
        // ainda entra e não sai aviso de limite.
        BlockPos chosenPos = new BlockPos(0, 1, 0);
        BlockPos otherPos = new BlockPos(0, 1, 4);
        PatternDockBlockEntity chosen = basicDock(helper, chosenPos);
        PatternDockBlockEntity other = basicDock(helper, otherPos);

        // Duas da outra Doca e uma livre, em fila.
        BlockPos taken1 = new BlockPos(1, 1, 2);
        BlockPos taken2 = new BlockPos(2, 1, 2);
        BlockPos free = new BlockPos(3, 1, 2);
        furnaces(helper, taken1, taken2, free);

        ModConfigSpec.IntValue max = Config.TIERS.get(RouterTier.ADVANCED).maxMachines();
        helper.startSequence()
                .thenIdle(1)
                .thenExecute(() -> {
                    var player = dockPlayer(helper);
                    // Links the two taken furnaces while the other Dock is chosen, then switches
                    // to the chosen Dock only after lowering the limit.
                    chooseDock(helper, player, otherPos);
                    dockLink(helper, player, other, taken1, taken2);

                    int before = max.get();
                    try {
                        // Limite apertado, para que contar as da outra Doca estourasse.
                        max.set(1);
                        chooseDock(helper, player, chosenPos);
                        // Starts from a furnace of the other Dock, so the search must pass through
                        // both taken furnaces to reach free.
                        DockLinks.Result result = dockCtrlClick(helper, player, taken1);
                        helper.assertTrue(result != null
                                        && result.linked() == 1
                                        && result.otherDock() == 2
                                        && result.overLimit() == 0,
                                "resultado " + result);
                        assertInDock(helper, chosen, true, List.of(free));
                        assertInDock(helper, chosen, false, List.of(taken1, taken2));
                        helper.assertFalse(hasPart(player.actionBar, KEY + "limit"),
                                "acusou o limite: " + player.actionBar);
                        // The other-Dock warning uses its own key under the dock prefix, not KEY;
                        // only the limit check uses KEY.
                        helper.assertTrue(hasPart(player.actionBar, "item.wirelessautomate.linker.dock.same.other_dock"),
                                "sem o aviso de outra Doca: " + player.actionBar);
                    } finally {
                        max.set(before);
                    }
                })
                .thenSucceed();
    }

    /**
     * Every furnace in the group already belongs to the other Dock, so nothing can join: the
     * status is REFUSED with refusal OTHER_DOCK, and neither furnace leaves the other Dock.
     */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void touchingDockGroupAllOfAnotherDockIsRefused(final GameTestHelper helper) {
        // Um grupo que é todo de outra Doca é recusado, e a mensagem nomeia a outra Doca.
        BlockPos chosenPos = new BlockPos(0, 1, 0);
        BlockPos otherPos = new BlockPos(0, 1, 4);
        PatternDockBlockEntity chosen = basicDock(helper, chosenPos);
        PatternDockBlockEntity other = basicDock(helper, otherPos);

        // Sem uma solta vizinha, o grupo inteiro é da outra Doca.
        List<BlockPos> row = List.of(new BlockPos(1, 1, 2), new BlockPos(2, 1, 2));
        furnaces(helper, row.toArray(BlockPos[]::new));

        helper.startSequence()
                .thenIdle(1)
                .thenExecute(() -> {
                    var player = dockPlayer(helper);
                    chooseDock(helper, player, otherPos);
                    dockLink(helper, player, other, row.toArray(BlockPos[]::new));

                    chooseDock(helper, player, chosenPos);
                    DockLinks.Result result = dockCtrlClick(helper, player, row.get(0));
                    helper.assertTrue(result != null
                                    && result.status() == DockLinks.Status.REFUSED
                                    && result.refusal() == DockLinks.Refusal.OTHER_DOCK,
                            "resultado " + result);
                    // O terceiro argumento da mensagem é a posição da outra Doca.
                    helper.assertTrue(player.actionBar != null
                                    && player.actionBar.getContents() instanceof TranslatableContents msg
                                    && msg.getKey().equals("item.wirelessautomate.linker.dock.refusal.other_dock")
                                    && msg.getArgs()[2] instanceof Component pos
                                    && pos.getString().equals(LinkerActions.position(other.getBlockPos()).getString()),
                            "a mensagem: " + player.actionBar);
                    assertInDock(helper, chosen, false, row);
                    assertInDock(helper, other, true, row);
                })
                .thenSucceed();
    }

    /**
     * Calls SameBlockScan.scan directly, with no sequence, and ends with succeed in the same tick.
     * A row of 5 from x 0 to 4 at z 0 starts at group[0], with three loose furnaces at z 3 that
     * touch none of it. The scan must finish uncapped, read at most 26 × 5 = 130 neighbours, and
     * return the row as candidates in order group[0] to group[4].
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void touchingScanReadsOnlyTheGroup(final GameTestHelper helper) {
        // Uma fila de 5 e três soltas: a varredura lê no máximo 26 vizinhos por candidata,
        // acha a fila inteira na ordem da busca e deixa as soltas de fora.
        int size = 5;
        BlockPos[] group = new BlockPos[size];
        for (int x = 0; x < size; x++) {
            group[x] = new BlockPos(x, 1, 0);
        }
        furnaces(helper, group);
        BlockPos[] loose = {new BlockPos(0, 1, 3), new BlockPos(2, 1, 3), new BlockPos(4, 1, 3)};
        furnaces(helper, loose);

        ServerPlayer player = TestPlayers.inLevel(helper);
        BlockPos start = helper.absolutePos(group[0]);
        BlockPos origin = helper.absolutePos(new BlockPos(1, 1, 1));
        // Both long sets are empty and the predicate always answers false, so no furnace is ruled
        // out as another owner's; Integer.MAX_VALUE leaves the number of candidates uncapped.
        SameBlockScan.Scan scan = SameBlockScan.scan(player, start, origin, 64,
                Blocks.FURNACE, LongSets.EMPTY_SET, LongSets.EMPTY_SET,
                isOther -> false, Integer.MAX_VALUE);
        helper.assertTrue(scan.complete() && !scan.capped(), "a varredura não leu o grupo inteiro: " + scan);
        helper.assertTrue(scan.reads() <= 26 * size,
                "leituras " + scan.reads() + " para " + size + " no grupo");
        helper.assertValueEqual(scan.candidates().size(), size, "as candidatas");
        for (int i = 0; i < size; i++) {
            // Candidates are packed longs from BlockPos.asLong, so each is compared with the
            // absolute position packed the same way.
            helper.assertValueEqual(scan.candidates().getLong(i), helper.absolutePos(group[i]).asLong(),
                    "a candidata " + i + " na ordem da busca");
        }
        for (BlockPos p : loose) {
            helper.assertFalse(scan.candidates().contains(helper.absolutePos(p).asLong()),
                    "a solta " + p + " virou candidata");
        }

        // Com só duas vagas, a varredura para nas duas candidatas, sem ler a fila inteira.
        SameBlockScan.Scan early = SameBlockScan.scan(player, start, origin, 64,
                Blocks.FURNACE, LongSets.EMPTY_SET, LongSets.EMPTY_SET,
                isOther -> false, 2);
        helper.assertTrue(early.candidates().size() == 2 && !early.complete() && early.reads() <= 26,
                "a varredura não parou nas vagas: " + early);
        helper.succeed();
    }
}
