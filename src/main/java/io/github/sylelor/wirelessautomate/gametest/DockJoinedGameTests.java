/*
 * Game tests for the pattern dock, run in the "empty" template with a 100-tick limit each. The
 * first three build a dock whose north side is linked to two machines holding 1000 cobblestone
 * each. After extraction is switched on they check how much reaches the fake network block north
 * of the dock and what stays behind. The last two link one machine for input and push orders
 * through DockDelivery.offer, checking how the items land in its slots. Each test builds its
 * scene, then runs a sequence whose wait steps retry until their check stops throwing, followed by
 * one step of actions and assertions.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.dock.DockDelivery;
import io.github.sylelor.wirelessautomate.dock.PatternDockBlockEntity;
import io.github.sylelor.wirelessautomate.network.NetworkManager;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.range.RemoteSide;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Testes da volta unida da Doca para a rede e da entrega de pedidos às máquinas.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class DockJoinedGameTests {

    /** A volta da doca vai pelo lado NORTH e a rede vigiada fica no bloco ao norte dela. */
    private static final BlockPos DOCK = new BlockPos(1, 1, 1);
    /**
     * Relative position (1,1,0). Every helper below passes these relative positions through
     * absolutePos before reaching TestMachines state.
     */
    private static final BlockPos NETWORK = DOCK.north();

    /** Duas máquinas vinculadas ao mesmo lado da doca. */
    private static final BlockPos FIRST = new BlockPos(3, 1, 1);
    /**
     * Both machines sit two blocks east of the dock, and SECOND is also two blocks south, so
     * neither is adjacent to the dock.
     */
    private static final BlockPos SECOND = new BlockPos(3, 1, 3);

    /**
     * Side index used for dock.side, link and offer. It is 2, since Direction's order starts DOWN,
     * UP, NORTH.
     */
    private static final int NORTH = Direction.NORTH.ordinal();

    /** Quantidade de cobblestone posta em cada máquina. */
    private static final int EACH = 1000;

    /**
     * Holds only static tests and helpers.
     */
    private DockJoinedGameTests() {}

    /**
     * Calls reset for the network and both machine positions before any block is placed. Whatever
     * TestMachines keeps for those positions therefore starts over in each test.
     */
    private static PatternDockBlockEntity scene(GameTestHelper helper) {
        for (BlockPos rel : List.of(NETWORK, FIRST, SECOND)) {
            TestMachines.reset(helper.absolutePos(rel));
        }
        helper.setBlock(DOCK, ModBlocks.PATTERN_DOCK.get().defaultBlockState()
                .setValue(RouterBlock.TIER, RouterTier.ULTIMATE));
        helper.setBlock(NETWORK, TestMachines.FAKE_NETWORK);
        helper.setBlock(FIRST, TestMachines.BIG_SLOT);
        helper.setBlock(SECOND, TestMachines.BIG_SLOT);

        // The cast holds because the block just set at DOCK is the pattern dock.
        return (PatternDockBlockEntity) helper.getBlockEntity(DOCK);
    }

    /**
     * Throwing here makes thenWaitUntil try again on the next tick until the dock's returns()
     * object is known to the NetworkManager, or the test times out.
     */
    private static void registered(PatternDockBlockEntity dock) {
        if (!NetworkManager.get().hasVisitor(dock.returns())) {
            throw new GameTestAssertException("a volta da Doca não está no motor");
        }
    }

    /** Enche as duas máquinas, vincula-as e liga a extração. É o gatilho da volta. */
    private static void fill(GameTestHelper helper, PatternDockBlockEntity dock) {
        // Each machine gets EACH items, then is linked to side NORTH by absolute position, block
        // registry key and the NORTH ordinal. The test fails if link returns false.
        for (BlockPos rel : List.of(FIRST, SECOND)) {
            BlockPos pos = helper.absolutePos(rel);
            TestMachines.bigSlot(pos).set(Items.COBBLESTONE, EACH);
            helper.assertTrue(dock.link(NORTH, pos,
                    net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(TestMachines.BIG_SLOT),
                    Direction.NORTH.ordinal()), "não vinculou " + rel);
        }
        // Item extraction on the bottom face is set only after both links exist. Marking both
        // machine positions changed comes last, once the mode is in place.
        dock.side(NORTH).profile().face(ResourceType.ITEM, RemoteSide.BOTTOM).setMode(PortMode.EXTRACT);
        for (BlockPos rel : List.of(FIRST, SECOND)) {
            helper.getLevel().blockEntityChanged(helper.absolutePos(rel));
        }
    }

    private static TestMachines.FakeNetwork network(GameTestHelper helper) {
        return TestMachines.fakeNetwork(helper.absolutePos(NETWORK));
    }

    /**
     * Total cobblestone still in both machines: 2000 right after fill, 0 after a full return, 500
     * when only 1500 got out.
     */
    private static int held(GameTestHelper helper) {
        return TestMachines.bigSlot(helper.absolutePos(FIRST)).count()
                + TestMachines.bigSlot(helper.absolutePos(SECOND)).count();
    }

    /**
     * Sum of the inserts() counters of both machines, used to tell whether anything was pushed
     * back into them.
     */
    private static int putBack(GameTestHelper helper) {
        return TestMachines.bigSlot(helper.absolutePos(FIRST)).inserts()
                + TestMachines.bigSlot(helper.absolutePos(SECOND)).inserts();
    }

    /**
     * The dock's one-block box grown by 4 on every side spans 9 blocks per axis. It covers both
     * machines, which are at most 2 blocks away on x and z.
     */
    private static void nothingOnTheGround(GameTestHelper helper) {
        List<ItemEntity> dropped = helper.getLevel().getEntitiesOfClass(ItemEntity.class,
                new AABB(helper.absolutePos(DOCK)).inflate(4));
        helper.assertTrue(dropped.isEmpty(), "itens no chão: " + dropped);
    }

    /**
     * Wait condition: keeps the sequence retrying until the fake network has stored something.
     */
    private static void returned(GameTestHelper helper) {
        if (network(helper).stored == 0) {
            throw new GameTestAssertException("nada voltou ainda");
        }
    }

    /**
     * As duas máquinas voltam inteiras para a rede numa única simulação e numa única inserção.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void joinedReturnOneCallPerItem(GameTestHelper helper) {
        // Expected values are built as 2L * EACH = 2000 because assertValueEqual compares with
        // equals, and a boxed Integer never equals a Long.
        PatternDockBlockEntity dock = scene(helper);

        helper.startSequence()
                .thenWaitUntil(() -> registered(dock))
                .thenExecute(() -> fill(helper, dock))
                .thenWaitUntil(() -> returned(helper))
                .thenExecute(() -> {
                    TestMachines.FakeNetwork network = network(helper);
                    helper.assertValueEqual(network.stored, 2L * EACH, "na rede");
                    helper.assertValueEqual(held(helper), 0, "nas máquinas");
                    // One simulation and one insert for 2000 items from two machines means both
                    // machines' output went to the network as a single joined call.
                    helper.assertValueEqual(network.simulations, 1, "simulações na rede");
                    helper.assertValueEqual(network.inserts, 1, "inserções na rede");
                    helper.assertValueEqual(dock.side(NORTH).returned(), 2L * EACH, "contador do lado");
                })
                .thenSucceed();
    }

    /**
     * A rede só cabe 1500: o que não cabe fica nas máquinas sem ser retirado, nada é devolvido a elas
     * nem cai no chão, e o lado marca o provedor cheio.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void joinedReturnPartialNetwork(GameTestHelper helper) {
        PatternDockBlockEntity dock = scene(helper);

        helper.startSequence()
                .thenWaitUntil(() -> registered(dock))
                .thenExecute(() -> {
                    // The capacity is set before fill, so the limit already applies when the
                    // return starts. Of 2000 items, 1500 are stored and 2000 - 1500 = 500 stay in
                    // the machines.
                    network(helper).capacity = 1500;
                    fill(helper, dock);
                })
                .thenWaitUntil(() -> returned(helper))
                .thenExecute(() -> {
                    helper.assertValueEqual(network(helper).stored, 1500L, "na rede");
                    helper.assertValueEqual(held(helper), 500, "nas máquinas");
                    // Zero means only what fit was taken out of the machines, so nothing had to be
                    // inserted back.
                    helper.assertValueEqual(putBack(helper), 0, "devolvidos às máquinas (saiu mais que coube)");
                    helper.assertValueEqual(dock.side(NORTH).returned(), 1500L, "contador do lado");
                    helper.assertTrue(dock.side(NORTH).providerFull(), "o lado não marcou o provedor cheio");
                    nothingOnTheGround(helper);
                })
                .thenSucceed();
    }

    /**
     * A rede finge aceitar tudo na simulação e fica só com 1500. O recusado volta às máquinas, nada
     * cai no chão e o lado marca o provedor cheio.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void joinedReturnLyingNetwork(GameTestHelper helper) {
        PatternDockBlockEntity dock = scene(helper);

        helper.startSequence()
                .thenWaitUntil(() -> registered(dock))
                .thenExecute(() -> {
                    // Here the simulation accepts everything while the real insert keeps 1500. The
                    // 500 left in the machines must therefore come back through inserts, which the
                    // putBack > 0 check confirms.
                    network(helper).realCapacity = 1500;
                    fill(helper, dock);
                })
                .thenWaitUntil(() -> returned(helper))
                .thenExecute(() -> {
                    helper.assertValueEqual(network(helper).stored, 1500L, "na rede");
                    helper.assertValueEqual(held(helper), 500, "nas máquinas");
                    helper.assertTrue(putBack(helper) > 0, "o recusado não voltou às máquinas");
                    helper.assertValueEqual(dock.side(NORTH).returned(), 1500L, "contador do lado");
                    helper.assertTrue(dock.side(NORTH).providerFull(), "o lado não marcou o provedor cheio");
                    nothingOnTheGround(helper);
                })
                .thenSucceed();
    }


    /** Cena de entrega: Doca BASIC e uma só máquina. */
    private static PatternDockBlockEntity deliveryScene(GameTestHelper helper, net.minecraft.world.level.block.Block machine) {
        // Only FIRST is reset here. No network block is placed, and the dock uses the BASIC tier.
        TestMachines.reset(helper.absolutePos(FIRST));
        helper.setBlock(DOCK, ModBlocks.PATTERN_DOCK.get().defaultBlockState()
                .setValue(RouterBlock.TIER, RouterTier.BASIC));
        helper.setBlock(FIRST, machine);

        return (PatternDockBlockEntity) helper.getBlockEntity(DOCK);
    }

    private static void linkInput(GameTestHelper helper, PatternDockBlockEntity dock,
                                  net.minecraft.world.level.block.Block machine) {
        helper.assertTrue(dock.link(NORTH, helper.absolutePos(FIRST),
                        net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(machine),
                        Direction.NORTH.ordinal()), "não vinculou");
        // Orders enter the machine through its top item face in INSERT mode.
        dock.side(NORTH).profile().face(ResourceType.ITEM, RemoteSide.TOP).setMode(PortMode.INSERT);
    }

    /** Espera haver orçamento no tick. */
    private static void room() {
        // Wait condition: retries until the manager's budget reports room in the current tick.
        if (!NetworkManager.get().budget().outsideRoom()) {
            throw new GameTestAssertException("sem orçamento neste tick");
        }
    }

    private static void offer(GameTestHelper helper, PatternDockBlockEntity dock,
                              ItemStack... stacks) {
        // Offers the stacks to side NORTH with an empty second list and false. Anything but
        // ACCEPTED fails the test with the side's last refusal in the message.
        helper.assertTrue(DockDelivery.offer(dock, NORTH, List.of(stacks), List.of(), false)
                        == DockDelivery.Result.ACCEPTED,
                "pedido recusado: " + dock.side(NORTH).lastRefusal());
    }

    private static void assertSlot(GameTestHelper helper, ChestBlockEntity chest,
                                   int slot, ItemStack expected) {
        ItemStack stack = chest.getItem(slot);
        // ItemStack.matches compares item, count and components, so a wrong count fails even with
        // the right item.
        helper.assertTrue(ItemStack.matches(stack, expected),
                "slot " + slot + ": " + stack + ", esperado " + expected);
    }

    /**
     * Três pedidos seguidos num baú: cada entrega completa as pilhas que já existem antes de ocupar
     * slots livres, e nada fica pendente.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void deliveryHintStaysInOneOrder(GameTestHelper helper) {
        PatternDockBlockEntity dock = deliveryScene(helper, Blocks.CHEST);
        net.minecraft.world.level.block.entity.ChestBlockEntity chest = helper
                .getBlockEntity(FIRST);

        helper.startSequence()
                .thenExecute(() -> {
                    linkInput(helper, dock, Blocks.CHEST);
                    // Dirt in slot 0 before the first order means the 32 cobblestone cannot stack
                    // there and must go to slot 1.
                    chest.setItem(0, new ItemStack(Items.DIRT));
                })
                // Pedido 1: o slot 0 tem terra, então a entrega ocupa o slot 1.
                .thenWaitUntil(DockJoinedGameTests::room)
                .thenExecute(() -> {
                    offer(helper, dock, new ItemStack(Items.COBBLESTONE, 32));
                    assertSlot(helper, chest, 1, new ItemStack(Items.COBBLESTONE, 32));
                    // Replacing the dirt with a single cobblestone lets the second order of 32
                    // fill slot 0 to 33 while slot 1 stays at 32.
                    chest.setItem(0, new ItemStack(Items.COBBLESTONE));
                })
                // Pedido 2: a entrega inteira vai para a pilha do slot 0.
                .thenWaitUntil(DockJoinedGameTests::room)
                .thenExecute(() -> {
                    offer(helper, dock, new ItemStack(Items.COBBLESTONE, 32));
                    assertSlot(helper, chest, 0, new ItemStack(Items.COBBLESTONE, 33));
                    assertSlot(helper, chest, 1, new ItemStack(Items.COBBLESTONE, 32));

                    // Dirt in slot 2 and 10 cobblestone in slot 3 set up the third order.
                    chest.setItem(2, new ItemStack(Items.DIRT));
                    chest.setItem(3, new ItemStack(Items.COBBLESTONE, 10));
                })
                // Pedido 3: enche as pilhas existentes, pula a terra e segue para os slots livres.
                .thenWaitUntil(DockJoinedGameTests::room)
                .thenExecute(() -> {
                    // There are 192 items to place. Slot 0 takes 31, slot 1 takes 32 and slot 3
                    // takes 54, leaving 192 - 117 = 75. That fills free slot 4 with 64 and slot 5
                    // with 11, skipping the dirt.
                    offer(helper, dock, new ItemStack(Items.COBBLESTONE, 64),
                            new ItemStack(Items.COBBLESTONE, 64), new ItemStack(Items.COBBLESTONE, 64));

                    assertSlot(helper, chest, 0, new ItemStack(Items.COBBLESTONE, 64));
                    assertSlot(helper, chest, 1, new ItemStack(Items.COBBLESTONE, 64));
                    assertSlot(helper, chest, 2, new ItemStack(Items.DIRT));
                    assertSlot(helper, chest, 3, new ItemStack(Items.COBBLESTONE, 64));
                    assertSlot(helper, chest, 4, new ItemStack(Items.COBBLESTONE, 64));
                    assertSlot(helper, chest, 5, new ItemStack(Items.COBBLESTONE, 11));
                    // A complete delivery leaves no pending items on the side.
                    helper.assertFalse(dock.side(NORTH).hasPending(), "sobrou pendente");
                })
                .thenSucceed();
    }

    /**
     * Num inventário comum a entrega nunca une pilhas: cada chamada leva no máximo uma pilha de 64.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void deliveryNeverJoinsForCommonInventory(GameTestHelper helper) {
        // The machine is TestMachines.NAIVE_SLOTS instead of a chest.
        PatternDockBlockEntity dock = deliveryScene(helper, TestMachines.NAIVE_SLOTS);

        helper.startSequence()
                .thenExecute(() -> linkInput(helper, dock, TestMachines.NAIVE_SLOTS))
                .thenWaitUntil(DockJoinedGameTests::room)
                .thenExecute(() -> {
                    offer(helper, dock, new ItemStack(Items.COBBLESTONE, 64),
                            new ItemStack(Items.COBBLESTONE, 64), new ItemStack(Items.COBBLESTONE, 64));

                    TestMachines.NaiveSlots slots = TestMachines.naiveSlots(helper.absolutePos(FIRST));
                    // Three stacks of 64 must arrive as separate calls of at most 64 each, adding
                    // up to 3 × 64 = 192.
                    helper.assertValueEqual(slots.largestCall(), 64, "maior pilha numa chamada");
                    helper.assertValueEqual(slots.total(), 192, "na máquina");
                })
                .thenSucceed();
    }
}
