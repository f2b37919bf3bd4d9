/*
 * Game tests for the dock's return path, where items leave a linked machine's output and go into
 * the chest beside the dock. Most tests use `scene`, which places a basic-tier dock, a chest just
 * north of it and a north-facing furnace two blocks east. `link` then ties the furnace to the
 * dock's north side and sets its item faces. Each test chains steps through a GameTestHelper
 * sequence, where a `thenWaitUntil` step retries an asserting lambda every tick until it stops
 * throwing. Each sequence must first wait for the dock's returns visitor to appear in
 * NetworkManager before linking. Values shared between steps sit in one-element arrays, since
 * lambdas can capture only effectively final locals.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.dock.DockDelivery;
import io.github.sylelor.wirelessautomate.dock.DockMachine;
import io.github.sylelor.wirelessautomate.dock.PatternDockBlockEntity;
import io.github.sylelor.wirelessautomate.network.NetworkManager;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.range.RemoteIndex;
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
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Testes da volta de itens pela Doca: da saída da máquina vinculada até o baú ao lado.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class DockReturnGameTests {
    /**
     * Positions are relative to the test structure: the dock is at (1,1,1) and the chest at
     * (1,1,0). The furnace is at (3,1,1), two blocks east of the dock, and is converted with
     * absolutePos wherever the dock API needs world coordinates.
     */
    private static final BlockPos DOCK = new BlockPos(1, 1, 1);
    private static final BlockPos CHEST = DOCK.north();
    private static final BlockPos FURNACE = new BlockPos(3, 1, 1);
    /**
     * The side index passed to the dock API is the ordinal of NORTH, which is 2 in Minecraft's
     * DOWN, UP, NORTH, SOUTH, WEST, EAST order.
     */
    private static final int NORTH = Direction.NORTH.ordinal();
    /**
     * The registry key of the vanilla furnace block, passed to `link` as the machine's block id.
     */
    private static final ResourceLocation FURNACE_ID = BuiltInRegistries.BLOCK.getKey(Blocks.FURNACE);

    private DockReturnGameTests() {}

    /**
     * Places the three blocks and returns the dock's block entity. The generic `getBlockEntity`
     * infers the `PatternDockBlockEntity` type from the assignment target.
     */
    private static PatternDockBlockEntity scene(final GameTestHelper helper) {
        helper.setBlock(DOCK, ModBlocks.PATTERN_DOCK.get().defaultBlockState().setValue(RouterBlock.TIER, RouterTier.BASIC));
        helper.setBlock(CHEST, Blocks.CHEST.defaultBlockState());
        helper.setBlock(FURNACE, Blocks.FURNACE.defaultBlockState().setValue(AbstractFurnaceBlock.FACING, Direction.NORTH));
        return helper.getBlockEntity(DOCK);
    }

    /**
     * Links the furnace to the dock's north side and asserts that the link succeeded. It then sets
     * the three item faces and returns the DockMachine the dock now holds for the furnace's world
     * position.
     */
    private static DockMachine link(final GameTestHelper helper, final PatternDockBlockEntity dock) {
        final BlockPos pos = helper.absolutePos(FURNACE);
        helper.assertTrue(dock.link(NORTH, pos, FURNACE_ID, Direction.NORTH.ordinal()), "não vinculou");
        final var side = dock.side(NORTH);
        // Entradas em cima e atrás; o de baixo é a saída.
        side.profile().face(ResourceType.ITEM, RemoteSide.TOP).setMode(PortMode.INSERT);
        side.profile().face(ResourceType.ITEM, RemoteSide.BACK).setMode(PortMode.INSERT);
        // With the vanilla furnace, slot 0 is input, slot 1 is fuel and slot 2 is result. The
        // tests below expect only slot 2 to come back through this bottom face, while fuel stays
        // put.
        side.profile().face(ResourceType.ITEM, RemoteSide.BOTTOM).setMode(PortMode.EXTRACT);
        return dock.machineAt(pos);
    }

    /**
     * Throws instead of returning false, so that `thenWaitUntil` keeps polling until the dock's
     * returns visitor is registered with the NetworkManager singleton.
     */
    private static void registered(final PatternDockBlockEntity dock) {
        if (!NetworkManager.get().hasVisitor(dock.returns())) {
            throw new GameTestAssertException("a volta da Doca não está no motor");
        }
    }

    /**
     * Passes only in a tick where the network budget reports `outsideRoom()`. Tests wait on it
     * before calling `DockDelivery.offer`, whose ACCEPTED result they assert.
     */
    private static void room() {
        if (!NetworkManager.get().budget().outsideRoom()) {
            throw new GameTestAssertException("sem orçamento neste tick");
        }
    }

    private static AbstractFurnaceBlockEntity furnace(final GameTestHelper helper) {
        return (AbstractFurnaceBlockEntity) helper.getBlockEntity(FURNACE);
    }

    /**
     * Sums matching stacks over every chest slot, so a result spread across several slots still
     * counts in full. For example, slots holding 64 and 40 give 104. It returns 0 when nothing
     * matches.
     */
    private static int chestCount(final GameTestHelper helper, final Item item) {
        final ChestBlockEntity chest = helper.getBlockEntity(CHEST);
        int count = 0;
        for (int slot = 0; slot < chest.getContainerSize(); slot++) {
            final ItemStack stack = chest.getItem(slot);
            if (stack.is(item)) count += stack.getCount();
        }
        return count;
    }

    /**
     * Writes straight into the fuel slot (1) and the result slot (2). A count of 0 creates an
     * empty stack, which clears the slot. `setChanged` marks the furnace dirty after the direct
     * writes.
     */
    private static void fillFurnace(final GameTestHelper helper, final int coal, final int ingots) {
        final AbstractFurnaceBlockEntity entity = furnace(helper);
        entity.setItem(1, new ItemStack(Items.COAL, coal));
        entity.setItem(2, new ItemStack(Items.IRON_INGOT, ingots));
        entity.setChanged();
    }

    /** O trajeto completo: minério entra na fornalha e o lingote volta ao baú. */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void ingotReturnsToChest(final GameTestHelper helper) {
        // Covers the full round trip: ore and coal are offered to the linked side, the furnace
        // smelts one ingot, and that ingot must reach the chest. The 300-tick timeout leaves room
        // for the vanilla 200-tick smelt plus the return.
        final PatternDockBlockEntity dock = scene(helper);
        helper.startSequence()
                .thenWaitUntil(() -> registered(dock))
                .thenExecute(() -> link(helper, dock))
                .thenWaitUntil(DockReturnGameTests::room)
                .thenExecute(() -> helper.assertTrue(DockDelivery.offer(dock, NORTH,
                                List.of(new ItemStack(Items.IRON_ORE), new ItemStack(Items.COAL)), List.of(), false)
                        == DockDelivery.Result.ACCEPTED, "recusou o pedido"))
                .thenWaitUntil(() -> helper.assertTrue(chestCount(helper, Items.IRON_INGOT) == 1,
                        "o lingote não voltou"))
                .thenExecute(() -> {
                    final var side = dock.side(NORTH);
                    // `returned()` counts items sent back through this side, so a single smelted
                    // ingot gives exactly 1.
                    helper.assertTrue(side.returned() == 1L, "devolvidos: " + side.returned());
                    helper.assertTrue(furnace(helper).getItem(2).isEmpty(), "o lingote ficou na fornalha");
                    // `lastActive` is written by the return logic when the machine is seen
                    // working. It stays 0 when no activity was recorded.
                    helper.assertTrue(dock.machineAt(helper.absolutePos(FURNACE)).lastActive() > 0L,
                            "sem atividade");
                })
                .thenSucceed();
    }

    /** A devolução só começa depois que a Doca carrega. */
    @GameTest(template = "empty", timeoutTicks = 200, batch = "wirelessautomate_dock_load")
    public static void ingotReturnsAfterDockLoad(final GameTestHelper helper) {
        // Two ingots are placed directly in the result slot right after linking. After 10 idle
        // ticks the chest must still hold none, because returns are expected to start only once
        // the dock has gone through its load.
        final PatternDockBlockEntity dock = scene(helper);
        helper.startSequence()
                .thenWaitUntil(() -> registered(dock))
                .thenExecute(() -> {
                    link(helper, dock);
                    furnace(helper).setItem(2, new ItemStack(Items.IRON_INGOT, 2));
                })
                .thenIdle(10)
                .thenExecute(() -> {
                    helper.assertTrue(chestCount(helper, Items.IRON_INGOT) == 0, "voltou sem a carga");
                    // Simulates a chunk unload followed by a reload on the same block entity.
                    // After `onLoad`, both ingots must arrive and the result slot must end up
                    // empty.
                    dock.onChunkUnloaded();
                    dock.onLoad();
                })
                .thenWaitUntil(() -> helper.assertTrue(chestCount(helper, Items.IRON_INGOT) == 2,
                        "o lingote não voltou depois da carga"))
                .thenExecute(() -> helper.assertTrue(furnace(helper).getItem(2).isEmpty(), "sobrou na fornalha"))
                .thenSucceed();
    }

    /** A saída de uma máquina que ficou calada depois do pedido também volta. */
    @GameTest(template = "empty", timeoutTicks = 300, batch = "wirelessautomate_dock_silent")
    public static void silentMachineOutputReturns(final GameTestHelper helper) {
        // Offers dirt alone. Dirt cannot be smelted, so the furnace never works and its activity
        // time stays stale. This exercises returns from a machine that went silent after the
        // request.
        final PatternDockBlockEntity dock = scene(helper);
        helper.startSequence()
                .thenWaitUntil(() -> registered(dock))
                .thenExecute(() -> link(helper, dock))
                .thenWaitUntil(DockReturnGameTests::room)
                .thenExecute(() -> {
                    helper.assertTrue(DockDelivery.offer(dock, NORTH, List.of(new ItemStack(Items.DIRT)), List.of(), false)
                            == DockDelivery.Result.ACCEPTED, "recusou o pedido");
                    // The dirt is expected in slot 0 during the same tick as the offer, which
                    // confirms that delivery goes through the top insert face right away.
                    helper.assertTrue(furnace(helper).getItem(0).is(Items.DIRT), "a terra não entrou em cima");
                })
                .thenIdle(60)
                .thenExecute(() -> {
                    // After 60 idle ticks, the dirt is swapped for an ingot placed straight into
                    // the result slot. The test checks that output appearing later in a silent
                    // machine is still collected.
                    final AbstractFurnaceBlockEntity entity = furnace(helper);
                    entity.removeItemNoUpdate(0);
                    entity.setItem(2, new ItemStack(Items.IRON_INGOT));
                })
                .thenWaitUntil(() -> helper.assertTrue(chestCount(helper, Items.IRON_INGOT) == 1,
                        "a saída da máquina calada não voltou"))
                .thenExecute(() -> helper.assertTrue(furnace(helper).getItem(2).isEmpty(), "sobrou na fornalha"))
                .thenSucceed();
    }

    /** A fornalha ociosa sai da fila e deixa de ser visitada. */
    @GameTest(template = "empty", timeoutTicks = 300, batch = "wirelessautomate_dock_silent")
    public static void idleMachineLeavesQueue(final GameTestHelper helper) {
        final PatternDockBlockEntity dock = scene(helper);
        // Holds a visit-count snapshot across steps, so later steps can measure how many visits
        // happened in between.
        final long[] visits = new long[1];
        helper.startSequence()
                .thenWaitUntil(() -> registered(dock))
                .thenExecute(() -> link(helper, dock))
                .thenExecute(() -> fillFurnace(helper, 0, 1))
                .thenWaitUntil(() -> helper.assertTrue(chestCount(helper, Items.IRON_INGOT) == 1,
                        "o lingote não voltou"))
                .thenExecute(() -> {
                    // Right after it yields its output, the furnace must still be in the awake
                    // queue. Giving output does not by itself drop the machine from the queue.
                    helper.assertTrue(dock.returns().awakeCount() == 1, "saiu da fila logo depois de dar");
                    // Marca a fornalha como ociosa há 1200 ticks.
                    final long now = helper.getLevel().getServer().getTickCount();
                    dock.machineAt(helper.absolutePos(FURNACE)).setLastActive(now - 1200L);
                    // Snapshot taken right after back-dating the furnace's activity. From here the
                    // next step bounds how many visits the backoff makes before the furnace leaves
                    // the queue.
                    visits[0] = dock.returns().visits();
                })
                .thenWaitUntil(() -> helper.assertTrue(dock.returns().awakeCount() == 0,
                        "a fornalha ociosa ficou"))
                .thenExecute(() -> {
                    // No more than 12 visits may happen between marking the furnace idle and its
                    // removal from the queue.
                    final long during = dock.returns().visits() - visits[0];
                    helper.assertTrue(during <= 12L, "visitas no recuo: " + during);
                    visits[0] = dock.returns().visits();
                })
                .thenIdle(30)
                .thenExecute(() -> {
                    // Once the queue is empty, `wakeAt` is parked at Long.MAX_VALUE. In the 30
                    // ticks that follow, the visit counter must not move at all.
                    helper.assertTrue(dock.returns().wakeAt() == Long.MAX_VALUE,
                            "acordada: " + dock.returns().wakeAt());
                    helper.assertTrue(dock.returns().visits() == visits[0], "visitada depois de sair");
                })
                .thenSucceed();
    }

    /** O combustível não sai da fornalha. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void fuelStaysInFurnace(final GameTestHelper helper) {
        // The furnace gets 10 coal and 3 ingots but no input. The ingots must all return while the
        // coal stays at exactly 10. With nothing to smelt, a vanilla furnace burns no fuel, so any
        // drop in that count would mean coal was pulled out.
        final PatternDockBlockEntity dock = scene(helper);
        helper.startSequence()
                .thenWaitUntil(() -> registered(dock))
                .thenExecute(() -> link(helper, dock))
                .thenExecute(() -> fillFurnace(helper, 10, 3))
                .thenWaitUntil(() -> helper.assertTrue(chestCount(helper, Items.IRON_INGOT) == 3,
                        "os lingotes não voltaram"))
                .thenIdle(5)
                .thenExecute(() -> {
                    final ItemStack fuel = furnace(helper).getItem(1);
                    helper.assertTrue(fuel.is(Items.COAL) && fuel.getCount() == 10, "combustível: " + fuel);
                    helper.assertTrue(chestCount(helper, Items.COAL) == 0, "o carvão foi ao baú");
                    // Com combustível, a fornalha continua na fila, no recuo.
                    helper.assertTrue(dock.returns().awakeCount() == 1, "a fornalha saiu da fila com combustível");
                    // A `wakeAt` later than the current server tick means the next visit is
                    // scheduled under backoff rather than running every tick.
                    helper.assertTrue(dock.returns().wakeAt() > helper.getLevel().getServer().getTickCount(),
                            "a fornalha não está no recuo");
                })
                .thenSucceed();
    }

    /**
     * Com o baú cheio, o lado marca provedor cheio e a saída fica na fornalha; esvaziado o baú,
     * a devolução retoma.
     */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void fullChestHoldsThenResumes(final GameTestHelper helper) {
        // All 27 slots of the single chest are filled with 64 stone before linking, leaving no
        // room for the 5 ingots.
        final PatternDockBlockEntity dock = scene(helper);
        final long[] emptied = new long[1];
        helper.startSequence()
                .thenWaitUntil(() -> registered(dock))
                .thenExecute(() -> {
                    final ChestBlockEntity chest = helper.getBlockEntity(CHEST);
                    for (int slot = 0; slot < chest.getContainerSize(); slot++) {
                        chest.setItem(slot, new ItemStack(Items.STONE, 64));
                    }
                    link(helper, dock);
                    fillFurnace(helper, 0, 5);
                })
                .thenWaitUntil(() -> helper.assertTrue(dock.side(NORTH).providerFull(),
                        "o lado não marcou provedor cheio"))
                .thenExecute(() -> {
                    final ItemStack out = furnace(helper).getItem(2);
                    helper.assertTrue(out.is(Items.IRON_INGOT) && out.getCount() == 5, "saiu da fornalha: " + out);
                })
                .thenIdle(3)
                .thenExecute(() -> {
                    final ChestBlockEntity chest = helper.getBlockEntity(CHEST);
                    // Clearing slot 0 frees one slot, which is enough for all 5 ingots. The game
                    // time is recorded so the next steps can measure how quickly returns resume.
                    chest.removeItemNoUpdate(0);
                    chest.setChanged();
                    emptied[0] = helper.getLevel().getGameTime();
                })
                .thenWaitUntil(() -> helper.assertTrue(chestCount(helper, Items.IRON_INGOT) == 5,
                        "não retomou"))
                .thenExecute(() -> {
                    final long ticks = helper.getLevel().getGameTime() - emptied[0];
                    // Returns must resume within 20 game ticks of the chest being emptied, and the
                    // full flag must be cleared by then.
                    helper.assertTrue(ticks <= 20L, "retomou só depois de " + ticks + " ticks");
                    helper.assertFalse(dock.side(NORTH).providerFull(), "o lado continua cheio");
                    helper.assertTrue(furnace(helper).getItem(2).isEmpty(), "sobrou na fornalha");
                })
                .thenSucceed();
    }

    /** A Doca parada não é visitada. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void idleDockNotVisited(final GameTestHelper helper) {
        // The dock is linked but the furnace gets nothing. After 5 idle ticks a visit snapshot is
        // taken, and over the next 30 ticks the visit count must stay unchanged with `wakeAt`
        // parked at Long.MAX_VALUE.
        final PatternDockBlockEntity dock = scene(helper);
        final long[] visits = new long[1];
        helper.startSequence()
                .thenWaitUntil(() -> registered(dock))
                .thenExecute(() -> link(helper, dock))
                .thenIdle(5)
                .thenExecute(() -> visits[0] = dock.returns().visits())
                .thenIdle(30)
                .thenExecute(() -> {
                    helper.assertTrue(dock.returns().wakeAt() == Long.MAX_VALUE,
                            "acordada: " + dock.returns().wakeAt());
                    helper.assertTrue(dock.returns().visits() == visits[0],
                            "visitada parada: " + visits[0] + " → " + dock.returns().visits());
                })
                .thenSucceed();
    }

    /**
     * Recarregar a configuração com um raio menor tira a fornalha do alcance e do índice;
     * restaurado o raio, ela volta aos dois.
     */
    @GameTest(template = "empty", timeoutTicks = 100, batch = "wirelessautomate_config_dock")
    public static void configReloadRefreshesReach(final GameTestHelper helper) {
        final PatternDockBlockEntity dock = scene(helper);
        // Handle to the live `machineRadius` config value. The test changes it in place and puts
        // it back afterwards.
        final var radius = Config.TIERS.get(RouterTier.ADVANCED).machineRadius();
        helper.startSequence()
                .thenWaitUntil(() -> registered(dock))
                .thenExecute(() -> link(helper, dock))
                .thenExecute(() -> {
                    final BlockPos pos = helper.absolutePos(FURNACE);
                    final DockMachine machine = dock.machineAt(pos);
                    // Before the change, the linked furnace must be both active and present in the
                    // RemoteIndex.
                    helper.assertTrue(machine.active() && RemoteIndex.get().isIndexed(dock, pos), "começou fora");
                    final int before = radius.get();
                    // The try/finally restores the global radius and re-applies it even if an
                    // assertion throws, so later tests see the original value.
                    try {
                        // The furnace is two blocks east of the dock, so a radius of 1 is expected
                        // to put it out of reach.
                        radius.set(1);
                        NetworkManager.configChanged();
                        // The assertions run in the same step right after these calls, so
                        // `configChanged` plus `applyVisitorsConfig` must update both the
                        // machine's active flag and the index synchronously.
                        NetworkManager.get().applyVisitorsConfig();
                        helper.assertFalse(machine.active(), "a fornalha continua ativa com o raio 1");
                        helper.assertFalse(RemoteIndex.get().isIndexed(dock, pos), "a fornalha continua no índice");
                    } finally {
                        radius.set(before);
                        NetworkManager.configChanged();
                        NetworkManager.get().applyVisitorsConfig();
                    }
                    // Once the original radius is applied again, the same DockMachine instance
                    // must be active and indexed once more.
                    helper.assertTrue(machine.active() && RemoteIndex.get().isIndexed(dock, pos), "não voltou");
                })
                .thenSucceed();
    }

    /** Um slot de 1000 itens volta inteiro numa visita. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void bigOutputSlotReturnsInOneVisit(final GameTestHelper helper) {
        // Builds its own scene: an ultimate-tier dock and a TestMachines.BIG_SLOT block in the
        // furnace's place. It links by hand and sets only the bottom face to extract.
        helper.setBlock(DOCK, ModBlocks.PATTERN_DOCK.get().defaultBlockState()
                .setValue(RouterBlock.TIER, RouterTier.ULTIMATE));
        helper.setBlock(CHEST, Blocks.CHEST.defaultBlockState());
        helper.setBlock(FURNACE, TestMachines.BIG_SLOT);
        final PatternDockBlockEntity dock = (PatternDockBlockEntity) helper.getBlockEntity(DOCK);
        final BlockPos pos = helper.absolutePos(FURNACE);
        final int[] first = {0};
        helper.startSequence()
                .thenWaitUntil(() -> registered(dock))
                .thenExecute(() -> {
                    // 1000 cobblestone is far above the 64-item stack size, so the chest needs 16
                    // slots for it (15 × 64 = 960, plus 40). `chestCount` sums those slots.
                    TestMachines.bigSlot(pos).set(Items.COBBLESTONE, 1000);
                    helper.assertTrue(dock.link(NORTH, pos,
                            BuiltInRegistries.BLOCK.getKey(TestMachines.BIG_SLOT), Direction.NORTH.ordinal()),
                            "não vinculou");
                    dock.side(NORTH).profile().face(ResourceType.ITEM, RemoteSide.BOTTOM).setMode(PortMode.EXTRACT);
                    // Notifies the level that the block entity at this position changed after its
                    // slot was filled directly.
                    helper.getLevel().blockEntityChanged(pos);
                })
                // Guarda a contagem do primeiro tick em que algo chegou ao baú.
                .thenWaitUntil(() -> {
                    final int count = chestCount(helper, Items.COBBLESTONE);
                    if (count == 0) throw new GameTestAssertException("nada voltou ainda");
                    first[0] = count;
                })
                .thenExecute(() -> helper.assertValueEqual(first[0], 1000, "pedregulhos no baú no primeiro tick"))
                .thenSucceed();
    }
}
