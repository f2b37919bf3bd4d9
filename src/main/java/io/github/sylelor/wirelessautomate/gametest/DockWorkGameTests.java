/*
 * Tests the dock's work-event counter, read through workEvents and lastWorkSide. A delivery counts
 * one event, and flushing a pending remainder counts another. Items returned from a machine count
 * on the side they came through. Two deliveries a few ticks apart count only one. dockWithFurnaces
 * places a basic dock at DOCK and north-facing furnaces, link attaches them to the north side with
 * one shared profile, and deliver offers a small order through DockDelivery.offer. Offers are
 * preceded by thenWaitUntil(room), and event checks run inside thenWaitUntil; since a throwing
 * step is retried each tick, both wait until their condition holds or the test times out.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.dock.DockDelivery;
import io.github.sylelor.wirelessautomate.dock.DockSide;
import io.github.sylelor.wirelessautomate.dock.PatternDockBlock;
import io.github.sylelor.wirelessautomate.dock.PatternDockBlockEntity;
import io.github.sylelor.wirelessautomate.network.NetworkManager;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.range.RemoteSide;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Eventos de trabalho da doca: na entrega, na saída do pendente e na volta,
 * e duas entregas seguidas contando um evento só.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class DockWorkGameTests {

    /**
     * Fixed dock position; DOCK.east() holds the chest in the return test.
     */
    private static final BlockPos DOCK = new BlockPos(1, 1, 1);
    private static final int NORTH = Direction.NORTH.ordinal();
    private static final int EAST = Direction.EAST.ordinal();
    /**
     * Furnace registry key, passed to dock.link as the linked block's id.
     */
    private static final ResourceLocation FURNACE = BuiltInRegistries.BLOCK.getKey(Blocks.FURNACE);

    private DockWorkGameTests() {
    }

    /**
     * Every furnace is placed facing NORTH, matching the front ordinal that link passes for it.
     */
    private static PatternDockBlockEntity dockWithFurnaces(GameTestHelper h, BlockPos... furnaces) {
        h.setBlock(DOCK, ModBlocks.PATTERN_DOCK.get()
                .defaultBlockState().setValue(RouterBlock.TIER, RouterTier.BASIC));
        for (BlockPos furnace : furnaces) {
            h.setBlock(furnace, Blocks.FURNACE.defaultBlockState()
                    .setValue(AbstractFurnaceBlock.FACING, Direction.NORTH));
        }
        return (PatternDockBlockEntity) h.getBlockEntity(DOCK);
    }

    /** Vincula as fornalhas ao lado norte: topo e trás inserem, baixo extrai. */
    private static void link(GameTestHelper h, PatternDockBlockEntity dock, BlockPos... furnaces) {
        // Each furnace is linked by absolute position with front NORTH; a false return fails the
        // test.
        for (BlockPos furnace : furnaces) {
            h.assertTrue(dock.link(NORTH, h.absolutePos(furnace), FURNACE, Direction.NORTH.ordinal()),
                    "não vinculou " + furnace);
        }
        // The profile is set on the side, not per furnace, so it applies to every furnace linked
        // there.
        DockSide side = dock.side(NORTH);
        side.profile().face(ResourceType.ITEM, RemoteSide.TOP).setMode(PortMode.INSERT);
        side.profile().face(ResourceType.ITEM, RemoteSide.BACK).setMode(PortMode.INSERT);
        side.profile().face(ResourceType.ITEM, RemoteSide.BOTTOM).setMode(PortMode.EXTRACT);
    }

    /**
     * Throws until the network manager's budget reports outsideRoom. Used in thenWaitUntil, it
     * delays the next step to such a tick.
     */
    private static void room() {
        if (!NetworkManager.get().budget().outsideRoom()) {
            throw new GameTestAssertException("sem orçamento neste tick");
        }
    }

    /**
     * One iron ore and one coal, with an empty second list; anything other than ACCEPTED fails.
     */
    private static void deliver(GameTestHelper h, PatternDockBlockEntity dock) {
        List<ItemStack> order = List.of(new ItemStack(Items.IRON_ORE), new ItemStack(Items.COAL));
        h.assertTrue(DockDelivery.offer(dock, NORTH, order, List.of(), false) == DockDelivery.Result.ACCEPTED,
                "recusou o pedido");
    }

    /** Uma entrega, um evento no lado norte. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void deliveryFiresWorkEvent(GameTestHelper h) {
        BlockPos furnace = new BlockPos(3, 1, 1);
        PatternDockBlockEntity dock = dockWithFurnaces(h, furnace);

        h.startSequence()
                .thenIdle(1)
                .thenExecute(() -> {
                    link(h, dock, furnace);
                    // Linking alone must not count a work event.
                    h.assertTrue(dock.workEvents() == 0,
                            "evento sem entrega: " + dock.workEvents());
                })
                .thenWaitUntil(DockWorkGameTests::room)
                .thenExecute(() -> deliver(h, dock))
                .thenWaitUntil(() -> assertEvents(h, dock, 1, NORTH))
                .thenSucceed();
    }

    /**
     * Entrega que fica pendente: um evento na entrega e outro quando o
     * pendente sai.
     */
    @GameTest(template = "empty", timeoutTicks = 250)
    public static void pendingFiresWorkEvent(GameTestHelper h) {
        BlockPos furnace = new BlockPos(3, 1, 1);
        PatternDockBlockEntity dock = dockWithFurnaces(h, furnace);

        h.startSequence()
                .thenIdle(1)
                .thenExecute(() -> link(h, dock, furnace))
                .thenWaitUntil(DockWorkGameTests::room)
                .thenExecute(() -> {
                    // dois montes de 40 minérios: o que não couber fica pendente
                    List<ItemStack> order = List.of(
                            new ItemStack(Items.IRON_ORE, 40),
                            new ItemStack(Items.IRON_ORE, 40));

                    // Each 40-ore stack fits on its own, but a furnace input slot holds at most
                    // 64, so the 80 ore cannot all be placed and the side must report a pending
                    // remainder.
                    h.assertTrue(DockDelivery.offer(dock, NORTH, order, List.of(), false)
                                    == DockDelivery.Result.ACCEPTED,
                            "recusou o pedido");
                    // The remainder must be held as pending immediately after the offer.
                    h.assertTrue(dock.side(NORTH).hasPending(), "sem pendente");
                })
                .thenWaitUntil(() -> assertEvents(h, dock, 1, NORTH))
                .thenIdle(101)
                .thenExecute(() -> {
                    // After 101 more idle ticks the count must still be 1, so holding the pending
                    // items adds no event by itself.
                    h.assertTrue(dock.workEvents() == 1,
                            "eventos antes do pendente: " + dock.workEvents());
                    AbstractFurnaceBlockEntity entity = h.getBlockEntity(furnace);
                    // Emptying input slot 0 makes room, so flushPending must succeed and count the
                    // second event.
                    entity.setItem(0, ItemStack.EMPTY);
                    h.assertTrue(DockDelivery.flushPending(dock, NORTH), "o pendente não saiu");
                })
                .thenWaitUntil(() -> assertEvents(h, dock, 2, NORTH))
                .thenSucceed();
    }

    /** A volta: o que sai da fornalha pelo lado leste conta um evento nesse lado. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void returnFiresWorkEvent(GameTestHelper h) {
        BlockPos furnace = new BlockPos(3, 1, 3);
        PatternDockBlockEntity dock = dockWithFurnaces(h, furnace);
        // Chest on the dock's east face, the side that the furnace is linked on in this test.
        h.setBlock(DOCK.east(), Blocks.CHEST.defaultBlockState());

        h.startSequence()
                .thenWaitUntil(() -> {
                    // Waits until the network manager has the dock's returns visitor before
                    // linking, so the return path is running when output appears.
                    if (!NetworkManager.get().hasVisitor(dock.returns())) {
                        throw new GameTestAssertException("a volta da Doca não está no motor");
                    }
                })
                .thenExecute(() -> {
                    // Only the east side is linked; the checked event must therefore report EAST.
                    h.assertTrue(dock.link(EAST, h.absolutePos(furnace), FURNACE, Direction.NORTH.ordinal()),
                            "não vinculou");
                    // The bottom face extracts; nothing is set to insert on this side.
                    dock.side(EAST).profile()
                            .face(ResourceType.ITEM, RemoteSide.BOTTOM).setMode(PortMode.EXTRACT);

                    AbstractFurnaceBlockEntity entity = h.getBlockEntity(furnace);
                    // Slot 2 is the furnace's result slot; the 3 ingots there are what should come
                    // back, and setChanged marks the entity as modified.
                    entity.setItem(2, new ItemStack(Items.IRON_INGOT, 3));
                    entity.setChanged();
                })
                .thenWaitUntil(() -> assertEvents(h, dock, 1, EAST))
                .thenSucceed();
    }

    /**
     * Checks both the count and the side of the last event; a mismatch throws, which makes
     * thenWaitUntil try again next tick.
     */
    private static void assertEvents(GameTestHelper h, PatternDockBlockEntity dock, int events, int side) {
        h.assertTrue(dock.workEvents() == events, "eventos: " + dock.workEvents());
        h.assertTrue(dock.lastWorkSide() == side, "lado do evento: " + dock.lastWorkSide());
    }

    /** Duas entregas seguidas contam um evento só. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void twoDeliveriesOneEvent(GameTestHelper h) {
        BlockPos first = new BlockPos(3, 1, 1);
        BlockPos second = new BlockPos(3, 1, 3);
        // Two furnaces on the same north side, so both deliveries go to one side.
        PatternDockBlockEntity dock = dockWithFurnaces(h, first, second);

        // The deliveries are at least two ticks apart, each after a budget wait; five ticks after
        // the second, the count must be exactly 1, not 2.
        h.startSequence()
                .thenIdle(1)
                .thenExecute(() -> link(h, dock, first, second))
                .thenWaitUntil(DockWorkGameTests::room)
                .thenExecute(() -> deliver(h, dock))
                .thenIdle(2)
                .thenWaitUntil(DockWorkGameTests::room)
                .thenExecute(() -> deliver(h, dock))
                .thenIdle(5)
                .thenExecute(() -> h.assertTrue(dock.workEvents() == 1,
                        "eventos: " + dock.workEvents()))
                .thenSucceed();
    }
}
