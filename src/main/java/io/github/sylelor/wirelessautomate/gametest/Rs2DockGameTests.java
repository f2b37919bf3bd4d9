/*
 * Game tests for the pattern dock's bridge to the refinedstorage mod. Every test except
 * rs2IsLoaded succeeds at once unless enabled() holds. Each one places a dock through dock() and
 * waits in a sequence until registered() finds the dock's return visitor in NetworkManager. It
 * then links furnaces or blast furnaces to the dock's north side and waits for room(). From there
 * it drives a sink obtained from Rs2TestSupport and checks the result string, the furnace slots
 * and the side's pending, refusal and return state. The later tests use network() to build a
 * working network whose Autocrafter sits against the dock, and follow a crafting order until its
 * output comes back to that network.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.dock.DockPendingLot;
import io.github.sylelor.wirelessautomate.dock.DockRs2;
import io.github.sylelor.wirelessautomate.dock.DockSide;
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
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Testes da Doca de padrões com o RS2. */
@GameTestHolder(Rs2DockGameTests.NAMESPACE)
@PrefixGameTestTemplate(false)
public final class Rs2DockGameTests {

    /**
     * Namespace given to GameTestHolder. Because PrefixGameTestTemplate is false, the "empty"
     * template name is used as written, with no class prefix.
     */
    static final String NAMESPACE = "wirelessautomate_refined";

    /**
     * Positions relative to the test structure. helper.absolutePos converts them before they reach
     * the dock, the sink or Rs2TestSupport.
     */
    private static final BlockPos DOCK = new BlockPos(2, 1, 2);
    /**
     * Three machine spots two blocks east of the dock, at z 1, 2 and 3. linkFurnaces and
     * linkBlastFurnaces index this array, so their count argument can be at most 3.
     */
    private static final BlockPos[] FURNACES = {
            new BlockPos(4, 1, 1), new BlockPos(4, 1, 2), new BlockPos(4, 1, 3)};
    /**
     * Index of the dock side under test. Direction.NORTH.ordinal() is 2 in the order DOWN, UP,
     * NORTH, SOUTH, WEST, EAST, and the same value is also passed to link as the linked block's
     * face.
     */
    private static final int NORTH = Direction.NORTH.ordinal();
    /**
     * Registry ids passed to link together with each linked position.
     */
    private static final ResourceLocation FURNACE_ID = BuiltInRegistries.BLOCK.getKey(Blocks.FURNACE);
    private static final ResourceLocation BLAST_ID = BuiltInRegistries.BLOCK.getKey(Blocks.BLAST_FURNACE);

    /**
     * A touching chain: the Autocrafter at (2,1,1) sits against the dock's north face, the storage
     * at (1,1,1) and the controller at (0,1,1). FURNACES[0] at (4,1,1) shares no face with any of
     * them.
     */
    private static final BlockPos AUTOCRAFTER = DOCK.north();
    private static final BlockPos STORAGE = AUTOCRAFTER.west();
    private static final BlockPos CONTROLLER = STORAGE.west();
    /**
     * Strings compared against the results returned by Rs2TestSupport.accept.
     */
    private static final String ACCEPTED = "ACCEPTED";
    private static final String REJECTED = "REJECTED";

    private Rs2DockGameTests() {}

    /**
     * Both conditions must hold. Boolean.getBoolean is true only when the system property exists
     * and equals "true" ignoring case, so a plain run without the property skips every test that
     * checks this.
     */
    private static boolean enabled() {
        return Boolean.getBoolean("wirelessautomate.refinedTests")
                && ModList.get().isLoaded("refinedstorage");
    }

    /**
     * Looks a block up under the refinedstorage namespace. The block registry is a defaulted
     * registry, so an unknown path gives air rather than null, which is what rs2IsLoaded compares
     * against.
     */
    private static Block rs2(String path) {
        return BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("refinedstorage", path));
    }

    @GameTest(template = "empty")
    public static void rs2IsLoaded(GameTestHelper helper) {
        // Only the property is checked here, not enabled(). A run that sets the property but lacks
        // the mod therefore fails in the next assertion instead of being skipped.
        if (!Boolean.getBoolean("wirelessautomate.refinedTests")) {
            helper.succeed();
            return;
        }
        helper.assertTrue(ModList.get().isLoaded("refinedstorage"), "o RS2 não carregou na run do RS2");
        helper.assertTrue(DockRs2.LOADED, "a ponte não vê o RS2");
        helper.assertTrue(rs2("autocrafter") != Blocks.AIR, "sem o Autocrafter no registro");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void dockRecipeLoadsWithRs2WithoutAe2(GameTestHelper helper) {
        if (!enabled()) {
            helper.succeed();
            return;
        }
        // The run must not contain ae2, so the recipe checks below see the RS2 variant of the dock
        // recipe on its own.
        helper.assertFalse(ModList.get().isLoaded("ae2"), "o AE2 está na run do RS2");
        DockRecipes.assertOnly(helper, "pattern_dock_rs2");
        // Checks the pattern_dock_rs2 recipe against the two refinedstorage item ids listed.
        DockRecipes.assertCrafts(helper, "pattern_dock_rs2",
                "refinedstorage:advanced_processor", "refinedstorage:red_autocrafter");
        helper.succeed();
    }

    /**
     * Places a BASIC tier dock and returns its block entity right away. Callers still have to wait
     * on registered() before the dock takes part in the network.
     */
    private static PatternDockBlockEntity dock(GameTestHelper helper) {
        helper.setBlock(DOCK, ModBlocks.PATTERN_DOCK.get().defaultBlockState()
                .setValue(RouterBlock.TIER, RouterTier.BASIC));
        return helper.getBlockEntity(DOCK);
    }

    /**
     * Links the first count entries of FURNACES to the north side. The tests expect ore to land in
     * slot 0 and coal in slot 1 after these face modes are set.
     */
    private static void linkFurnaces(GameTestHelper helper, PatternDockBlockEntity dock, int count) {
        for (int i = 0; i < count; i++) {
            helper.setBlock(FURNACES[i], Blocks.FURNACE.defaultBlockState()
                    .setValue(AbstractFurnaceBlock.FACING, Direction.NORTH));
            // link returns false when it refuses, and the loop turns that into a test failure
            // naming the index.
            helper.assertTrue(dock.link(NORTH, helper.absolutePos(FURNACES[i]), FURNACE_ID,
                            Direction.NORTH.ordinal()),
                    "não vinculou a fornalha " + i);
        }
        // The faces are set once after the loop, on the side's single profile, so they apply to
        // all the furnaces linked there.
        DockSide side = dock.side(NORTH);
        side.profile().face(ResourceType.ITEM, RemoteSide.TOP).setMode(PortMode.INSERT);
        side.profile().face(ResourceType.ITEM, RemoteSide.BACK).setMode(PortMode.INSERT);
        side.profile().face(ResourceType.ITEM, RemoteSide.BOTTOM).setMode(PortMode.EXTRACT);
    }

    /**
     * Used as a thenWaitUntil condition. Throwing GameTestAssertException makes the sequence retry
     * on the next tick until it stops throwing or the test times out.
     */
    private static void registered(PatternDockBlockEntity dock) {
        if (!NetworkManager.get().hasVisitor(dock.returns())) {
            throw new GameTestAssertException("a Doca ainda não carregou");
        }
    }

    /**
     * Waits for a tick in which budget().outsideRoom() is true. The thenExecute that follows runs
     * its accept calls in that same tick.
     */
    private static void room() {
        if (!NetworkManager.get().budget().outsideRoom()) {
            throw new GameTestAssertException("sem orçamento neste tick");
        }
    }

    /**
     * A sink on the dock's north face. It is kept as Object and only ever handed back to
     * Rs2TestSupport.
     */
    private static Object sink(GameTestHelper helper) {
        return Rs2TestSupport.sink(helper.getLevel(), helper.absolutePos(DOCK), Direction.NORTH);
    }

    private static List<ItemStack> oreAndCoal() {
        return List.of(new ItemStack(Items.IRON_ORE), new ItemStack(Items.COAL));
    }

    /**
     * Offers one iron ore and one coal with no fluids, passing false for the flag that
     * foreignResourceRejected sets to true. simulate chooses between a simulated offer and a real
     * one.
     */
    private static String accept(Object sink, boolean simulate) {
        return Rs2TestSupport.accept(sink, oreAndCoal(), List.of(), false, simulate);
    }

    /**
     * A count of 0 accepts any empty slot whatever item is passed. For example, assertSlot(h, p,
     * 0, IRON_ORE, 0) passes on an empty input slot, while a count of 1 needs exactly one iron
     * ore.
     */
    private static void assertSlot(GameTestHelper helper, BlockPos furnace, int slot, Item item, int count) {
        ItemStack stack = ((AbstractFurnaceBlockEntity) helper.getBlockEntity(furnace)).getItem(slot);
        helper.assertTrue(count == 0 ? stack.isEmpty() : stack.is(item) && stack.getCount() == count,
                "fornalha " + furnace.toShortString() + ", slot " + slot + ": " + stack);
    }

    /**
     * Pairs with the 64 cobblestone the tests put in slot 0. An untouched furnace still holds
     * exactly that, and nothing was added to slot 1.
     */
    private static void assertFurnacesUntouched(GameTestHelper helper, int count) {
        for (int i = 0; i < count; i++) {
            assertSlot(helper, FURNACES[i], 0, Items.COBBLESTONE, 64);
            assertSlot(helper, FURNACES[i], 1, Items.COAL, 0);
        }
    }

    // ------------------------------------------------------------------
    // Sem Doca, pula; com a Doca sem máquinas, rejeita
    // ------------------------------------------------------------------

    @GameTest(template = "empty")
    public static void noDockSkipped(GameTestHelper helper) {
        if (!enabled()) {
            helper.succeed();
            return;
        }
        // Before the dock exists, a simulated offer must return "SKIPPED" and the sink must report
        // empty.
        Object sink = sink(helper);
        String empty = accept(sink, true);
        helper.assertTrue("SKIPPED".equals(empty), "sem Doca: " + empty);
        helper.assertTrue(Rs2TestSupport.isEmpty(sink), "sem Doca, não está vazio");

        // Once the dock is registered but has no linked machines, the same simulated offer must
        // turn into a rejection.
        PatternDockBlockEntity dock = dock(helper);
        helper.startSequence()
                .thenWaitUntil(() -> registered(dock))
                .thenWaitUntil(Rs2DockGameTests::room)
                .thenExecute(() -> {
                    String result = accept(sink, true);
                    helper.assertTrue(REJECTED.equals(result), "com a Doca sem máquinas: " + result);
                })
                .thenSucceed();
    }

    // ------------------------------------------------------------------
    // Simular reserva, e a execução usa a mesma fornalha
    // ------------------------------------------------------------------

    @GameTest(template = "empty")
    public static void simulateThenExecuteSameFurnace(GameTestHelper helper) {
        if (!enabled()) {
            helper.succeed();
            return;
        }
        PatternDockBlockEntity dock = dock(helper);
        Object sink = sink(helper);

        // Two furnaces are linked so that the delivery target is a choice between them.
        helper.startSequence()
                .thenWaitUntil(() -> registered(dock))
                .thenExecute(() -> linkFurnaces(helper, dock, 2))
                .thenWaitUntil(Rs2DockGameTests::room)
                .thenExecute(() -> {
                    // The simulation must accept the offer without putting ore in either furnace.
                    String simulated = accept(sink, true);
                    helper.assertTrue(ACCEPTED.equals(simulated), "a simulação: " + simulated);
                    for (int i = 0; i < 2; i++) {
                        assertSlot(helper, FURNACES[i], 0, Items.IRON_ORE, 0);
                    }
                    // The side's cursor is moved to 1 between the simulation and the execution.
                    // The execution must still land in FURNACES[0], the furnace reserved during
                    // the simulation, not the one the cursor now points to.
                    dock.side(NORTH).setCursor(1);
                    String executed = accept(sink, false);
                    helper.assertTrue(ACCEPTED.equals(executed), "a execução: " + executed);
                    // The real offer puts one ore in slot 0 and one coal in slot 1 of furnace 0,
                    // and leaves furnace 1 empty.
                    assertSlot(helper, FURNACES[0], 0, Items.IRON_ORE, 1);
                    assertSlot(helper, FURNACES[0], 1, Items.COAL, 1);
                    assertSlot(helper, FURNACES[1], 0, Items.IRON_ORE, 0);
                    // A delivery that fits completely must leave nothing pending on the side.
                    helper.assertFalse(dock.side(NORTH).hasPending(), "sobrou pendente");
                })
                .thenSucceed();
    }

    // ------------------------------------------------------------------
    // Todas cheias, rejeita sem entregar a metade
    // ------------------------------------------------------------------

    @GameTest(template = "empty")
    public static void allFullRejectedWithoutLoss(GameTestHelper helper) {
        if (!enabled()) {
            helper.succeed();
            return;
        }
        PatternDockBlockEntity dock = dock(helper);
        Object sink = sink(helper);

        helper.startSequence()
                .thenWaitUntil(() -> registered(dock))
                .thenExecute(() -> {
                    // Fills slot 0 of all three furnaces with a full stack of cobblestone, so no
                    // ore fits in any of them.
                    linkFurnaces(helper, dock, 3);
                    for (BlockPos furnace : FURNACES) {
                        ((AbstractFurnaceBlockEntity) helper.getBlockEntity(furnace))
                                .setItem(0, new ItemStack(Items.COBBLESTONE, 64));
                    }
                })
                .thenWaitUntil(Rs2DockGameTests::room)
                .thenExecute(() -> {
                    String result = accept(sink, true);
                    helper.assertTrue(REJECTED.equals(result), "com as fornalhas cheias: " + result);
                    // The side's recorded refusal code must be 5, and nothing may stay pending.
                    helper.assertTrue(dock.side(NORTH).lastRefusal() == 5,
                            "motivo: " + dock.side(NORTH).lastRefusal());
                    helper.assertFalse(dock.side(NORTH).hasPending(), "ficou pendente");
                    // A rejected offer must leave every furnace exactly as it was filled, with no
                    // coal delivered without its ore.
                    assertFurnacesUntouched(helper, 3);
                })
                .thenSucceed();
    }

    // ------------------------------------------------------------------
    // Insumo de outro recurso é rejeitado
    // ------------------------------------------------------------------

    @GameTest(template = "empty")
    public static void foreignResourceRejected(GameTestHelper helper) {
        if (!enabled()) {
            helper.succeed();
            return;
        }
        PatternDockBlockEntity dock = dock(helper);
        Object sink = sink(helper);

        helper.startSequence()
                .thenWaitUntil(() -> registered(dock))
                .thenExecute(() -> linkFurnaces(helper, dock, 1))
                .thenWaitUntil(Rs2DockGameTests::room)
                .thenExecute(() -> {
                    // Identical to accept(sink, true) except that the fourth argument is true. The
                    // side must record refusal code 2 and deliver nothing.
                    String result = Rs2TestSupport.accept(sink, oreAndCoal(),
                            List.of(), true, true);
                    helper.assertTrue(REJECTED.equals(result), "com outro recurso: " + result);
                    helper.assertTrue(dock.side(NORTH).lastRefusal() == 2,
                            "motivo: " + dock.side(NORTH).lastRefusal());
                    assertSlot(helper, FURNACES[0], 0, Items.IRON_ORE, 0);
                })
                .thenSucceed();
    }

    // ------------------------------------------------------------------
    // Item e fluido na mesma ordem chegam à máquina
    // ------------------------------------------------------------------

    @GameTest(template = "empty")
    public static void itemAndFluidOrderReachesTheMachine(GameTestHelper helper) {
        // Also needs TestMachines.enabled(), because the test uses TestDualMachine as the linked
        // block.
        if (!enabled() || !TestMachines.enabled()) {
            helper.succeed();
            return;
        }
        PatternDockBlockEntity dock = dock(helper);
        Object sink = sink(helper);
        BlockPos machine = FURNACES[0];
        // Resets the machine state stored for this absolute position before the block is placed at
        // FURNACES[0].
        TestDualMachine.reset(helper.absolutePos(machine));
        helper.setBlock(machine, TestDualMachine.BLOCK);

        List<ItemStack> items = List.of(new ItemStack(Items.IRON_ORE));
        List<FluidStack> fluids = List.of(new FluidStack(Fluids.WATER, 1000));
        helper.startSequence()
                .thenWaitUntil(() -> registered(dock))
                .thenExecute(() -> {
                    helper.assertTrue(dock.link(NORTH, helper.absolutePos(machine),
                                    BuiltInRegistries.BLOCK.getKey(TestDualMachine.BLOCK),
                                    Direction.NORTH.ordinal()),
                            "não vinculou a máquina");
                    // TestDualMachine.profile sets up the side's profile in place of the item-only
                    // faces from linkFurnaces.
                    TestDualMachine.profile(dock.side(NORTH));
                })
                .thenWaitUntil(Rs2DockGameTests::room)
                .thenExecute(() -> {
                    // Offers one iron ore plus 1000 mB of water in the same order. The refusal
                    // code goes into the failure message to show why a refusal happened.
                    String simulated = Rs2TestSupport.accept(sink, items, fluids, false, true);
                    helper.assertTrue(ACCEPTED.equals(simulated), "simulação: " + simulated
                            + ", motivo " + dock.side(NORTH).lastRefusal());
                    TestDualMachine.Dual dual = TestDualMachine.at(helper.absolutePos(machine));
                    // The simulation must leave both the item slot and the tank empty.
                    helper.assertTrue(dual.items.getStackInSlot(0).isEmpty()
                                    && dual.tank.isEmpty(),
                            "a simulação entregou");
                    // A real offer must deliver both parts: one ore in item slot 0 and exactly
                    // 1000 mB of water in the tank.
                    String executed = Rs2TestSupport.accept(sink, items, fluids, false, false);
                    helper.assertTrue(ACCEPTED.equals(executed), "execução: " + executed);
                    ItemStack slot = dual.items.getStackInSlot(0);
                    helper.assertTrue(slot.is(Items.IRON_ORE) && slot.getCount() == 1,
                            "slot: " + slot);
                    helper.assertTrue(dual.tank.getFluid().is(Fluids.WATER)
                                    && dual.tank.getFluidAmount() == 1000,
                            "tanque: " + dual.tank.getFluid());
                    helper.assertFalse(dock.side(NORTH).hasPending(), "ficou pendente");
                })
                .thenSucceed();
    }

    // ------------------------------------------------------------------
    // Com pendente na Doca, rejeita sem entregar a ordem nova
    // ------------------------------------------------------------------

    @GameTest(template = "empty")
    public static void pendingRejected(GameTestHelper helper) {
        if (!enabled()) {
            helper.succeed();
            return;
        }
        PatternDockBlockEntity dock = dock(helper);
        Object sink = sink(helper);

        helper.startSequence()
                .thenWaitUntil(() -> registered(dock))
                .thenExecute(() -> {
                    // Blocks furnace 0 with 64 cobblestone and gives the side a pending lot of 10
                    // cobblestone addressed to that furnace.
                    linkFurnaces(helper, dock, 1);
                    ((AbstractFurnaceBlockEntity) helper.getBlockEntity(FURNACES[0]))
                            .setItem(0, new ItemStack(Items.COBBLESTONE, 64));
                    dock.side(NORTH).setPending(List.of(new ItemStack(Items.COBBLESTONE, 10)),
                            List.of(), helper.absolutePos(FURNACES[0]));
                })
                .thenWaitUntil(Rs2DockGameTests::room)
                .thenExecute(() -> {
                    String result = accept(sink, true);
                    helper.assertTrue(REJECTED.equals(result), "com pendente: " + result);
                    // With a lot pending, the side must record refusal code 4.
                    helper.assertTrue(dock.side(NORTH).lastRefusal() == 4,
                            "motivo: " + dock.side(NORTH).lastRefusal());
                    // The pending lot must be unchanged by the rejection: one stack and a count of
                    // 10 cobblestone.
                    DockPendingLot pending = dock.side(NORTH).pendingTotal();
                    helper.assertTrue(pending.items().size() == 1
                                    && pending.count(Items.COBBLESTONE) == 10,
                            "o pendente mudou: " + pending.items());
                    assertFurnacesUntouched(helper, 1);
                    // A pending lot alone is enough to make the sink report non-empty.
                    helper.assertFalse(Rs2TestSupport.isEmpty(sink), "vazio com pendente");
                })
                .thenSucceed();
    }

    // ------------------------------------------------------------------
    // isEmpty deixa de ser verdade logo depois do pedido
    // ------------------------------------------------------------------

    @GameTest(template = "empty")
    public static void isEmptyAfterOrder(GameTestHelper helper) {
        if (!enabled()) {
            helper.succeed();
            return;
        }
        PatternDockBlockEntity dock = dock(helper);
        Object sink = sink(helper);

        helper.startSequence()
                .thenWaitUntil(() -> registered(dock))
                .thenExecute(() -> linkFurnaces(helper, dock, 1))
                .thenWaitUntil(Rs2DockGameTests::room)
                .thenExecute(() -> {
                    // With a linked furnace and no order, the sink reports empty. Once a real
                    // offer has been accepted it must stop reporting empty within the same tick.
                    helper.assertTrue(Rs2TestSupport.isEmpty(sink), "não vazio sem pedido");
                    helper.assertTrue(ACCEPTED.equals(accept(sink, true)), "a simulação recusou");
                    helper.assertTrue(ACCEPTED.equals(accept(sink, false)), "a execução recusou");
                    helper.assertFalse(Rs2TestSupport.isEmpty(sink), "vazio logo depois do pedido");
                })
                .thenSucceed();
    }

    // ------------------------------------------------------------------
    // A Doca reconhece os Autocrafters encostados e a oferta recente
    // ------------------------------------------------------------------

    @GameTest(template = "empty")
    public static void providerDetection(GameTestHelper helper) {
        if (!enabled()) {
            helper.succeed();
            return;
        }
        PatternDockBlockEntity dock = dock(helper);
        // Os três lados, sem link, basta ter o bloco encostado.
        helper.setBlock(DOCK.north(), rs2("autocrafter"));
        helper.setBlock(DOCK.south(), rs2("lime_autocrafter"));
        helper.setBlock(DOCK.east(), Blocks.CHEST);
        helper.startSequence()
                .thenWaitUntil(() -> registered(dock))
                .thenExecute(() -> {
                    // A plain and a colored Autocrafter placed against the dock both count as
                    // providers, while a chest does not.
                    helper.assertTrue(DockRs2.hasProvider(dock, Direction.NORTH.ordinal()),
                            "o Autocrafter não conta");
                    helper.assertTrue(DockRs2.hasProvider(dock, Direction.SOUTH.ordinal()),
                            "o Autocrafter de cor não conta");
                    helper.assertFalse(DockRs2.hasProvider(dock, Direction.EAST.ordinal()),
                            "o baú conta");

                    // Um lado vinculado sem vizinho só passa a contar depois de uma oferta recente.
                    int west = Direction.WEST.ordinal();
                    // This furnace keeps its default facing, and the link is made on the dock's
                    // west side, where no block is placed against the dock.
                    helper.setBlock(FURNACES[0], Blocks.FURNACE);
                    helper.assertTrue(dock.link(west, helper.absolutePos(FURNACES[0]), FURNACE_ID,
                                    Direction.NORTH.ordinal()),
                            "não vinculou a oeste");
                    helper.assertFalse(DockRs2.hasProvider(dock, west), "a oeste sem vizinho conta");
                    // A simulated offer through a sink on the west face. Its result is ignored:
                    // only the effect on hasProvider for the west side is checked.
                    Rs2TestSupport.accept(Rs2TestSupport.sink(helper.getLevel(),
                            helper.absolutePos(DOCK), Direction.WEST),
                            oreAndCoal(), List.of(), false, true);
                    helper.assertTrue(DockRs2.hasProvider(dock, west), "a oferta recente não conta");
                })
                .thenSucceed();
    }

    // ------------------------------------------------------------------
    // A rede real do RS2
    // ------------------------------------------------------------------

    /** Blocos reais: controller criativo, armazenamento de 1k e o Autocrafter. */
    private static PatternDockBlockEntity network(GameTestHelper helper, boolean pattern) {
        // Builds the touching controller, storage and Autocrafter chain next to a fresh dock. When
        // pattern is true, a processing pattern that turns 1 raw iron and 1 coal into 1 iron ingot
        // is installed, with a failure if it does not go in.
        PatternDockBlockEntity dock = dock(helper);
        helper.setBlock(CONTROLLER, rs2("creative_controller"));
        helper.setBlock(STORAGE, rs2("1k_storage_block"));
        // The Autocrafter faces south, toward the dock at DOCK.
        helper.setBlock(AUTOCRAFTER, Rs2TestSupport.facing(rs2("autocrafter"), Direction.SOUTH));
        if (pattern) {
            helper.assertTrue(Rs2TestSupport.installPattern(helper.getLevel(),
                            helper.absolutePos(AUTOCRAFTER),
                            Rs2TestSupport.processingPattern(Items.IRON_INGOT, 1,
                                    Items.RAW_IRON, 1, Items.COAL, 1)),
                    "o padrão não entrou no Autocrafter");
        }
        return dock;
    }

    /**
     * Same as linkFurnaces, but with blast furnaces registered under BLAST_ID. Blast furnaces
     * smelt the raw iron that the processing pattern needs.
     */
    private static void linkBlastFurnaces(GameTestHelper helper, PatternDockBlockEntity dock, int count) {
        for (int i = 0; i < count; i++) {
            helper.setBlock(FURNACES[i], Blocks.BLAST_FURNACE.defaultBlockState()
                    .setValue(AbstractFurnaceBlock.FACING, Direction.NORTH));
            helper.assertTrue(dock.link(NORTH, helper.absolutePos(FURNACES[i]), BLAST_ID,
                            Direction.NORTH.ordinal()),
                    "não vinculou o alto-forno " + i);
        }
        DockSide side = dock.side(NORTH);
        side.profile().face(ResourceType.ITEM, RemoteSide.TOP).setMode(PortMode.INSERT);
        side.profile().face(ResourceType.ITEM, RemoteSide.BACK).setMode(PortMode.INSERT);
        side.profile().face(ResourceType.ITEM, RemoteSide.BOTTOM).setMode(PortMode.EXTRACT);
    }

    /**
     * Counts an item in the network reached through the Autocrafter's position.
     */
    private static long stored(GameTestHelper helper, Item item) {
        return Rs2TestSupport.stored(helper.getLevel(), helper.absolutePos(AUTOCRAFTER), item);
    }

    /**
     * A wait condition. It throws until the network's storage state reported by
     * Rs2TestSupport.stores matches expected.
     */
    private static void stores(GameTestHelper helper, boolean expected) {
        if (Rs2TestSupport.stores(helper.getLevel(), helper.absolutePos(AUTOCRAFTER)) != expected) {
            throw new GameTestAssertException(expected ? "a rede ainda não guarda" : "a rede ainda guarda");
        }
    }

    /** Um pedido de lingotes passa pelos altos-fornos e o resultado volta para a rede. */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void networkOrderReturnsToNetwork(GameTestHelper helper) {
        if (!enabled()) {
            helper.succeed();
            return;
        }
        // Sequence: register the dock, link three blast furnaces, wait until the network stores
        // and knows the ingot pattern, stock 3 raw iron and 3 coal, idle one tick, then request 3
        // ingots.
        PatternDockBlockEntity dock = network(helper, true);
        BlockPos autocrafter = helper.absolutePos(AUTOCRAFTER);
        helper.startSequence()
                .thenWaitUntil(() -> registered(dock))
                .thenExecute(() -> linkBlastFurnaces(helper, dock, 3))
                .thenWaitUntil(() -> stores(helper, true))
                .thenWaitUntil(() -> helper.assertTrue(
                        Rs2TestSupport.knows(helper.getLevel(), autocrafter, Items.IRON_INGOT),
                        "a rede não conhece o padrão"))
                .thenExecute(() -> {
                    // stock returns how many items went in. Anything short of 3 means the 3-ingot
                    // order could not be met.
                    helper.assertTrue(Rs2TestSupport.stock(helper.getLevel(), autocrafter,
                            Items.RAW_IRON, 3) == 3, "o minério não coube");
                    helper.assertTrue(Rs2TestSupport.stock(helper.getLevel(), autocrafter,
                            Items.COAL, 3) == 3, "o carvão não coube");
                })
                .thenIdle(1)
                .thenExecute(() -> {
                    String result = Rs2TestSupport.request(helper.getLevel(), autocrafter,
                            Items.IRON_INGOT, 3);
                    helper.assertTrue("TASK_CREATED".equals(result),
                            "o pedido: " + result);
                })
                .thenWaitUntil(() -> helper.assertTrue(stored(helper, Items.IRON_INGOT) == 3,
                        "lingotes na rede: " + stored(helper, Items.IRON_INGOT)))
                .thenExecute(() -> {
                    // Each of the three blast furnaces must have been active, so the 3 units were
                    // spread across all three machines.
                    for (BlockPos furnace : FURNACES) {
                        helper.assertTrue(dock.machineAt(helper.absolutePos(furnace)).lastActive() > 0,
                                "o alto-forno " + furnace.toShortString() + " não trabalhou");
                    }
                    // No raw iron may be left in the network, and the north side must have counted
                    // 3 returned items, one per ingot.
                    helper.assertTrue(stored(helper, Items.RAW_IRON) == 0, "sobrou minério na rede");
                    helper.assertTrue(dock.side(NORTH).returned() == 3,
                            "devolvidos: " + dock.side(NORTH).returned());
                })
                .thenWaitUntil(() -> helper.assertTrue(Rs2TestSupport.tasks(helper.getLevel(), autocrafter) == 0,
                        "a tarefa não terminou"))
                .thenSucceed();
    }

    /** Sem a rede o lado marca cheio; com a rede de volta, o lingote retorna. */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void networkGoneAndBack(GameTestHelper helper) {
        if (!enabled()) {
            helper.succeed();
            return;
        }
        // No pattern is installed. This test only follows output that the dock moves back into the
        // network.
        PatternDockBlockEntity dock = network(helper, false);
        helper.startSequence()
                .thenWaitUntil(() -> registered(dock))
                .thenExecute(() -> linkBlastFurnaces(helper, dock, 1))
                .thenWaitUntil(() -> stores(helper, true))
                .thenExecute(() -> helper.setBlock(CONTROLLER, Blocks.AIR))
                .thenWaitUntil(() -> stores(helper, false))
                .thenExecute(() -> {
                    AbstractFurnaceBlockEntity furnace = (AbstractFurnaceBlockEntity)
                            helper.getBlockEntity(FURNACES[0]);
                    // An ingot is put straight into output slot 2, and setChanged flags the
                    // furnace as modified.
                    furnace.setItem(2, new ItemStack(Items.IRON_INGOT));
                    furnace.setChanged();
                })
                .thenWaitUntil(() -> helper.assertTrue(dock.side(NORTH).providerFull(),
                        "o lado não marcou cheio"))
                .thenExecute(() -> {
                    assertSlot(helper, FURNACES[0], 2, Items.IRON_INGOT, 1);
                    // Putting the controller back must bring the ingot into storage, empty slot 2
                    // and clear providerFull.
                    helper.setBlock(CONTROLLER, rs2("creative_controller"));
                })
                .thenWaitUntil(() -> helper.assertTrue(stored(helper, Items.IRON_INGOT) == 1,
                        "o lingote não voltou"))
                .thenExecute(() -> {
                    assertSlot(helper, FURNACES[0], 2, Items.IRON_INGOT, 0);
                    helper.assertFalse(dock.side(NORTH).providerFull(), "o lado continuou cheio");
                })
                .thenSucceed();
    }

    /**
     * Stocks ores raw iron and ores coal, one of each per ingot, and fails unless both counts fit
     * completely.
     */
    private static void stockOre(GameTestHelper helper, int ores) {
        BlockPos autocrafter = helper.absolutePos(AUTOCRAFTER);
        helper.assertTrue(Rs2TestSupport.stock(helper.getLevel(), autocrafter, Items.RAW_IRON, ores) == ores,
                "o minério não coube");
        helper.assertTrue(Rs2TestSupport.stock(helper.getLevel(), autocrafter, Items.COAL, ores) == ores,
                "o carvão não coube");
    }

    /**
     * Places a crafting order through the Autocrafter and fails unless the result is
     * "TASK_CREATED".
     */
    private static void request(GameTestHelper helper, Item item, int count) {
        String result = Rs2TestSupport.request(helper.getLevel(), helper.absolutePos(AUTOCRAFTER), item, count);
        helper.assertTrue("TASK_CREATED".equals(result), "o pedido: " + result);
    }

    /** Com o armazenamento cheio, o lingote intermediário volta para a tarefa e não para o disco. */
    @GameTest(template = "empty", timeoutTicks = 400)
    public static void intermediateReachesTheTaskWithFullDisk(GameTestHelper helper) {
        if (!enabled()) {
            helper.succeed();
            return;
        }
        PatternDockBlockEntity dock = network(helper, true);
        BlockPos autocrafter = helper.absolutePos(AUTOCRAFTER);
        // Adds a crafting pattern for IRON_INGOT alongside the processing pattern that network()
        // installed. The network must then know IRON_NUGGET, so 9 nuggets need 1 ingot, and that
        // ingot needs 1 raw iron and 1 coal.
        helper.assertTrue(Rs2TestSupport.installPattern(helper.getLevel(), autocrafter,
                        Rs2TestSupport.craftingPattern(Items.IRON_INGOT), 1),
                "o padrão de bancada não entrou");
        helper.startSequence()
                .thenWaitUntil(() -> registered(dock))
                .thenExecute(() -> linkBlastFurnaces(helper, dock, 1))
                .thenWaitUntil(() -> stores(helper, true))
                .thenWaitUntil(() -> helper.assertTrue(
                        Rs2TestSupport.knows(helper.getLevel(), autocrafter, Items.IRON_NUGGET),
                        "a rede não conhece o padrão de bancada"))
                .thenExecute(() -> stockOre(helper, 1))
                .thenIdle(1)
                .thenExecute(() -> request(helper, Items.IRON_NUGGET, 9))
                .thenWaitUntil(() -> helper.assertTrue(
                        dock.machineAt(helper.absolutePos(FURNACES[0])).lastActive() > 0,
                        "o Alto-forno não recebeu"))
                .thenExecute(() -> {
                    // Once the blast furnace has received its input, 2000 cobblestone is stocked,
                    // whatever of it fits, and storage must stop accepting at once. stores(false)
                    // is asserted directly here rather than waited on.
                    Rs2TestSupport.stock(helper.getLevel(), autocrafter, Items.COBBLESTONE, 2000);
                    stores(helper, false);
                })
                .thenWaitUntil(() -> helper.assertTrue(dock.side(NORTH).returned() == 1,
                        "devolvidos: " + dock.side(NORTH).returned()))
                .thenExecute(() -> {
                    // The ingot left the furnace, is not in storage and did not mark the side
                    // full, so it went to the running task.
                    assertSlot(helper, FURNACES[0], 2, Items.IRON_INGOT, 0);
                    helper.assertTrue(stored(helper, Items.IRON_INGOT) == 0,
                            "o lingote foi para o armazenamento");
                    helper.assertFalse(dock.side(NORTH).providerFull(), "o lado marcou cheio");
                    // Taking 64 cobblestone out frees room, so the 9 finished nuggets can be
                    // stored and the task can end.
                    helper.assertTrue(Rs2TestSupport.take(helper.getLevel(), autocrafter,
                            Items.COBBLESTONE, 64) == 64, "o pedregulho não saiu");
                })
                .thenWaitUntil(() -> helper.assertTrue(stored(helper, Items.IRON_NUGGET) == 9,
                        "pepitas na rede: " + stored(helper, Items.IRON_NUGGET)))
                .thenWaitUntil(() -> helper.assertTrue(Rs2TestSupport.tasks(helper.getLevel(), autocrafter) == 0,
                        "a tarefa não terminou"))
                .thenSucceed();
    }

    /** Com a trava ligada, nunca há dois altos-fornos carregados ao mesmo tempo. */
    @GameTest(template = "empty", timeoutTicks = 400)
    public static void lockUntilAllOutputsWithDirectReturn(GameTestHelper helper) {
        if (!enabled()) {
            helper.succeed();
            return;
        }
        // Two blast furnaces are linked, and the Autocrafter's lock-until-all-outputs mode is
        // switched on.
        PatternDockBlockEntity dock = network(helper, true);
        BlockPos autocrafter = helper.absolutePos(AUTOCRAFTER);
        // A one-element array, because the tick lambda needs an effectively final holder whose
        // value it can change.
        boolean[] sawLocked = new boolean[1];
        // Runs every tick for the whole test. It records whether the Autocrafter ever reported
        // locked, and fails as soon as the input slots of both blast furnaces hold items in the
        // same tick.
        helper.onEachTick(() -> {
            if (Rs2TestSupport.locked(helper.getLevel(), autocrafter)) {
                sawLocked[0] = true;
            }
            // The instanceof pattern checks keep this from failing in the ticks before the blast
            // furnaces are placed.
            if (helper.getLevel().getBlockEntity(
                    helper.absolutePos(FURNACES[0])) instanceof AbstractFurnaceBlockEntity first
                    && helper.getLevel().getBlockEntity(
                    helper.absolutePos(FURNACES[1])) instanceof AbstractFurnaceBlockEntity second
                    && !first.getItem(0).isEmpty() && !second.getItem(0).isEmpty()) {
                throw new GameTestAssertException("duas execuções ao mesmo tempo com a trava");
            }
        });
        helper.startSequence()
                .thenWaitUntil(() -> registered(dock))
                .thenExecute(() -> {
                    linkBlastFurnaces(helper, dock, 2);
                    // lockUntilAllOutputs must confirm that the mode was switched on before any
                    // order is placed.
                    helper.assertTrue(Rs2TestSupport.lockUntilAllOutputs(helper.getLevel(), autocrafter),
                            "não ligou a trava");
                })
                .thenWaitUntil(() -> stores(helper, true))
                .thenWaitUntil(() -> helper.assertTrue(
                        Rs2TestSupport.knows(helper.getLevel(), autocrafter, Items.IRON_INGOT),
                        "a rede não conhece o padrão"))
                .thenExecute(() -> stockOre(helper, 2))
                .thenIdle(1)
                .thenExecute(() -> request(helper, Items.IRON_INGOT, 2))
                .thenWaitUntil(() -> helper.assertTrue(stored(helper, Items.IRON_INGOT) == 2,
                        "lingotes na rede: " + stored(helper, Items.IRON_INGOT)))
                .thenWaitUntil(() -> helper.assertTrue(Rs2TestSupport.tasks(helper.getLevel(), autocrafter) == 0,
                        "a tarefa não terminou"))
                .thenExecute(() -> {
                    // The lock must have been seen at least once during the run, and the north
                    // side must have returned both ingots.
                    helper.assertTrue(sawLocked[0], "o Autocrafter nunca travou");
                    helper.assertTrue(dock.side(NORTH).returned() == 2,
                            "devolvidos: " + dock.side(NORTH).returned());
                })
                .thenSucceed();
    }
}
