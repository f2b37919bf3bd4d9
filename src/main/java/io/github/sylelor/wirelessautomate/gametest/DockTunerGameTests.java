/*
 * Tests the configurator tuner against a pattern dock. On a linked machine, a first click returns
 * a proposal and changes nothing. A second click a few ticks later rewrites the dock side's item
 * profile, reports it and clears the player's pending proposal. Helpers place a basic-tier dock,
 * link placed blocks to a dock side by absolute position, block id and front, and read item port
 * modes by absolute face. When one furnace is linked to both a router and the dock, the second
 * test checks that the router receives the change and the dock side keeps its default profile.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.dock.DockSide;
import io.github.sylelor.wirelessautomate.dock.PatternDockBlock;
import io.github.sylelor.wirelessautomate.dock.PatternDockBlockEntity;
import io.github.sylelor.wirelessautomate.item.tuner.ConfiguratorTuner;
import io.github.sylelor.wirelessautomate.item.tuner.TunerPending;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.range.EditTarget;
import io.github.sylelor.wirelessautomate.range.RemoteMachines;
import io.github.sylelor.wirelessautomate.range.RemoteSide;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.jetbrains.annotations.Nullable;

/**
 * Ajuste em lote pelo sintonizador: dois cliques do jogador na máquina e o
 * lado inteiro da doca fica igual a ela.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class DockTunerGameTests {

    /**
     * Prefix of the tuner's translation keys; the tests append "proposal_dock", "applied_dock" or
     * "applied" and compare the result with a message's key.
     */
    private static final String KEY = "item.wirelessautomate.configurator.tuner.";
    /**
     * Dock sides are indexed by Direction ordinal, so this is the side index that every link in
     * this class uses.
     */
    private static final int NORTH = Direction.NORTH.ordinal();

    private DockTunerGameTests() {
    }

    /**
     * Places a dock block with TIER set to BASIC and returns its block entity; the cast expects a
     * PatternDockBlockEntity at that spot.
     */
    private static PatternDockBlockEntity dock(GameTestHelper h, BlockPos relative) {
        h.setBlock(relative, ModBlocks.PATTERN_DOCK.get()
                .defaultBlockState()
                .setValue(RouterBlock.TIER, RouterTier.BASIC));
        return (PatternDockBlockEntity) h.getBlockEntity(relative);
    }

    /**
     * Links the block at a relative position to one dock side, passing its registry key and the
     * front that RemoteMachines.frontOf reads from its state; the test fails if link returns
     * false.
     */
    private static void link(GameTestHelper h, PatternDockBlockEntity dock, int side, BlockPos relative) {
        // dock.link takes absolute coordinates, so the relative test position is converted first.
        BlockPos pos = h.absolutePos(relative);
        BlockState state = h.getLevel().getBlockState(pos);
        h.assertTrue(dock.link(side, pos,
                BuiltInRegistries.BLOCK.getKey(state.getBlock()),
                RemoteMachines.frontOf(state)), "não vinculou " + relative);
    }

    /**
     * Reduces a message to its translation key so assertions do not depend on translated text;
     * null or non-translatable contents give String.valueOf, e.g. "null", which then fails the key
     * comparison.
     */
    private static String key(@Nullable Component message) {
        return message != null && message.getContents() instanceof TranslatableContents c
                ? c.getKey() : String.valueOf(message);
    }

    /** Modo de item da face absoluta de uma máquina com a frente dada. */
    private static PortMode mode(DockSide side, Direction front, Direction absolute) {
        // Turns the absolute face into a side relative to the given front, then reads that side's
        // ITEM mode, so one shared profile can be checked against machines that face different
        // ways.
        return side.profile().face(ResourceType.ITEM,
                RemoteSide.fromAbsolute(front.ordinal(), absolute.ordinal())).mode();
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void twoClicksRetuneWholeSide(GameTestHelper h) {
        // The dock sits between the two furnaces, at x 1.
        PatternDockBlockEntity dock = dock(h, new BlockPos(1, 1, 1));
        BlockPos first = new BlockPos(0, 1, 1);   // a oeste
        BlockPos second = new BlockPos(2, 1, 1);  // a leste
        // The two furnaces get different fronts (east and south), so the later checks show how one
        // side profile maps onto each orientation.
        h.setBlock(first,
                Blocks.FURNACE.defaultBlockState()
                        .setValue(AbstractFurnaceBlock.FACING, Direction.EAST));
        h.setBlock(second,
                Blocks.FURNACE.defaultBlockState()
                        .setValue(AbstractFurnaceBlock.FACING, Direction.SOUTH));
        ServerPlayer player = TestPlayers.inLevel(h);

        h.startSequence().thenIdle(1).thenExecute(() -> {
            // Both furnaces go on the same north side, so a retune of that side covers both.
            link(h, dock, NORTH, first);
            link(h, dock, NORTH, second);
            // tira o perfil do lado do padrão antes do primeiro clique
            dock.side(NORTH).profile()
                    .face(ResourceType.ITEM, RemoteSide.BOTTOM).setMode(PortMode.INSERT);

            // First click, on the second furnace; the returned message must be the dock proposal.
            Component proposal = ConfiguratorTuner.click(player, h.absolutePos(second), false);
            h.assertValueEqual(key(proposal), KEY + "proposal_dock",
                    "aviso do primeiro clique");
            // o segundo argumento da proposta é o lado da doca
            Object side = ((TranslatableContents) proposal.getContents()).getArgs()[1];
            // A non-Component argument becomes null and so the key "null", failing the comparison.
            h.assertValueEqual(key(side instanceof Component c ? c : null),
                    "gui.wirelessautomate.pattern_dock.side.north",
                    "o lado no texto da proposta");
            // e o primeiro clique não mudou nada: é pergunta.
            h.assertValueEqual(mode(dock.side(NORTH), Direction.SOUTH, Direction.DOWN),
                    PortMode.INSERT, "o primeiro clique mudou o perfil");
        })
                .thenIdle(6)
                .thenExecute(() -> {
                    // Second click on the same position, six ticks after the first.
                    Component message = ConfiguratorTuner.click(player, h.absolutePos(second), false);

                    h.assertValueEqual(key(message), KEY + "applied_dock",
                            "aviso do segundo clique");
                    // Applying must remove the proposal stored under the player's UUID.
                    h.assertTrue(TunerPending.get(player.getUUID()) == null,
                            "a proposta ficou depois de aplicar");
                    // o perfil aplicado vale para a segunda fornalha, pela frente dela
                    DockSide side = dock.side(NORTH);
                    // With front SOUTH, absolute UP is the top, NORTH the back, DOWN the bottom
                    // and SOUTH the front. The expected result is INSERT on top and back, EXTRACT
                    // on the bottom and NONE on the front. The bottom was INSERT before the
                    // clicks, so EXTRACT shows the profile was overwritten.
                    h.assertValueEqual(mode(side, Direction.SOUTH, Direction.UP),
                            PortMode.INSERT, "Cima");
                    h.assertValueEqual(mode(side, Direction.SOUTH, Direction.NORTH),
                            PortMode.INSERT, "Trás");
                    h.assertValueEqual(mode(side, Direction.SOUTH, Direction.DOWN),
                            PortMode.EXTRACT, "Baixo");
                    h.assertValueEqual(mode(side, Direction.SOUTH, Direction.SOUTH),
                            PortMode.NONE, "Frente");
                    // e para a primeira, virada para leste
                    h.assertValueEqual(mode(side, Direction.EAST, Direction.WEST),
                            PortMode.INSERT, "Trás da primeira");
                    // For the east-facing furnace, WEST is its back and EAST its front; the
                    // relative modes match the second furnace because both read the same side
                    // profile.
                    h.assertValueEqual(mode(side, Direction.EAST, Direction.DOWN),
                            PortMode.EXTRACT, "Baixo da primeira");
                    h.assertValueEqual(mode(side, Direction.EAST, Direction.EAST),
                            PortMode.NONE, "Frente da primeira");
                })
                .thenSucceed();
    }

    /**
     * One furnace is linked to a router and to the dock; the tuner must act on the router.
     */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void routerWinsOverDock(GameTestHelper h) {
        RouterBlockEntity router = RangeTestSupport.routerWithMachines(h);
        PatternDockBlockEntity dock = dock(h, new BlockPos(2, 1, 2));
        ServerPlayer player = TestPlayers.inLevel(h);
        // The player stands on the block above the router before clicking.
        player.moveTo(Vec3.atCenterOf(router.getBlockPos().above()));
        BlockPos furnace = RangeTestSupport.FURNACE_A;

        h.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(h, router))
                .thenExecute(() -> {
                    // a fornalha vinculada ao roteador e à doca
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    // The same furnace is linked to the router and to the dock's north side, so
                    // the click has two possible targets.
                    RangeTestSupport.link(h, router, furnace);
                    link(h, dock, NORTH, furnace);

                    // First click only; its message is not checked here.
                    ConfiguratorTuner.click(player, h.absolutePos(furnace), false);
                })
                .thenIdle(6)
                .thenExecute(() -> {
                    // The key "applied" rather than "applied_dock" shows the router path was
                    // taken.
                    h.assertValueEqual(
                            key(ConfiguratorTuner.click(player, h.absolutePos(furnace), false)),
                            KEY + "applied", "aviso do segundo clique");
                    // o roteador recebeu o ajuste
                    EditTarget target = EditTarget.machine(
                            router.remoteMachines().index(h.absolutePos(furnace)));
                    // The router face is looked up by the machine's index and by the Direction at
                    // RemoteSide.TOP's canonical ordinal; INSERT there means the retune reached
                    // the router.
                    h.assertValueEqual(router.face(target, ResourceType.ITEM,
                                    Direction.values()[RemoteSide.TOP.canonical()]).mode(),
                            PortMode.INSERT, "o roteador não recebeu");
                    // e o perfil da doca ficou intacto
                    h.assertTrue(dock.side(NORTH).profile().isDefault(),
                            "o perfil do lado mudou");
                })
                .thenSucceed();
    }
}
