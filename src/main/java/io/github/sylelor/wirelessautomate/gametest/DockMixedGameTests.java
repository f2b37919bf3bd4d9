/*
 * Game tests that place a pattern dock beside a test dual machine, link the dock's north side to
 * it, and push one order carrying both an item and a fluid through DockDelivery.offer. Each test
 * passes at once when TestMachines.enabled() is false. Otherwise it builds the blocks with setUp,
 * links in a later tick, then waits in room until the network budget has slack before offering.
 * The first test checks that each resource reaches its own slot or tank and that the order lists
 * are unchanged. The second makes the machine refuse fluid when it executes, then follows the
 * water into the machine's pending lot, through the side's refusal of new orders, and out again
 * via flushPending.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.dock.DockDelivery;
import io.github.sylelor.wirelessautomate.dock.DockPendingLot;
import io.github.sylelor.wirelessautomate.dock.PatternDockBlockEntity;
import io.github.sylelor.wirelessautomate.network.NetworkManager;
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
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Uma máquina recebendo item e fluido no mesmo pedido, cada um pela sua face, e o fluido que a
 * máquina recusa na execução ficando pendente nela.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class DockMixedGameTests {

    /**
     * Relative test positions: the dock and the machine sit two blocks apart on x, on the same
     * row.
     */
    private static final BlockPos DOCK = new BlockPos(1, 1, 1);
    private static final BlockPos MACHINE = new BlockPos(3, 1, 1);
    /**
     * The NORTH ordinal serves both as the dock side index and as the face value passed to link.
     */
    private static final int NORTH = Direction.NORTH.ordinal();

    /**
     * Registry key of the test machine's block, passed to link as the block the side expects at
     * the linked position.
     */
    private static final ResourceLocation DUAL =
            BuiltInRegistries.BLOCK.getKey(TestDualMachine.BLOCK);

    private DockMixedGameTests() {
    }

    /**
     * Places the dock at BASIC tier, then calls TestDualMachine.reset on the machine's absolute
     * position before placing the machine block. The returned cast relies on the dock block
     * creating a PatternDockBlockEntity.
     */
    private static PatternDockBlockEntity setUp(GameTestHelper helper) {
        helper.setBlock(DOCK, ModBlocks.PATTERN_DOCK.get().defaultBlockState()
                .setValue(RouterBlock.TIER, RouterTier.BASIC));
        TestDualMachine.reset(helper.absolutePos(MACHINE));
        helper.setBlock(MACHINE, TestDualMachine.BLOCK);
        return (PatternDockBlockEntity) helper.getBlockEntity(DOCK);
    }

    /**
     * Fails the test if link returns false, and only then applies the machine's face profile to
     * the north side, so the profile is set on a side that already has the machine.
     */
    private static void link(GameTestHelper helper, PatternDockBlockEntity dock) {
        helper.assertTrue(dock.link(NORTH, helper.absolutePos(MACHINE), DUAL,
                Direction.NORTH.ordinal()), "não vinculou a máquina");
        TestDualMachine.profile(dock.side(NORTH));
    }

    /** Falha enquanto o orçamento do tick não tem folga. */
    private static void room() {
        // Used as a thenWaitUntil step: each throw makes the sequence retry on the next tick, so
        // the following step runs only in a tick where the budget reports room.
        if (!NetworkManager.get().budget().outsideRoom()) {
            throw new GameTestAssertException("sem orçamento neste tick");
        }
    }

    private static TestDualMachine.Dual machine(GameTestHelper helper) {
        return TestDualMachine.at(helper.absolutePos(MACHINE));
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void itemAndFluidEachToItsFace(GameTestHelper helper) {
        // When test machines are disabled the test succeeds immediately instead of failing.
        if (!TestMachines.enabled()) {
            helper.succeed();
            return;
        }
        PatternDockBlockEntity dock = setUp(helper);
        // The one-tick idle lets the freshly placed blocks settle before the link step runs.
        helper.startSequence()
                .thenIdle(1)
                .thenExecute(() -> link(helper, dock))
                .thenWaitUntil(DockMixedGameTests::room)
                .thenExecute(() -> {
                    List<ItemStack> items = List.of(new ItemStack(Items.IRON_ORE));
                    List<FluidStack> fluids = List.of(new FluidStack(Fluids.WATER, 1000));
                    // If the offer is not ACCEPTED, the failure message shows the side's last
                    // refusal code.
                    helper.assertTrue(DockDelivery.offer(dock, NORTH, items, fluids, false)
                                    == DockDelivery.Result.ACCEPTED,
                            "recusou: motivo " + dock.side(NORTH).lastRefusal());
                    TestDualMachine.Dual machine = machine(helper);
                    // One iron ore in item slot 0 and 1000 mB of water in the tank show that each
                    // resource went in through its own face.
                    ItemStack slot = machine.items.getStackInSlot(0);
                    helper.assertTrue(slot.is(Items.IRON_ORE) && slot.getCount() == 1,
                            "slot: " + slot);
                    FluidStack tank = machine.tank.getFluid();
                    helper.assertTrue(tank.is(Fluids.WATER) && tank.getAmount() == 1000,
                            "tanque: " + tank);
                    // An offer that is fully absorbed must leave no pending lot on the side.
                    helper.assertFalse(dock.side(NORTH).hasPending(), "sobrou pendente");
                    // Os stacks do pedido não podem ter sido alterados.
                    helper.assertTrue(items.get(0).getCount() == 1
                            && fluids.get(0).getAmount() == 1000, "mudou os stacks do pedido");
                })
                .thenSucceed();
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void fluidRefusedOnExecuteGoesPending(GameTestHelper helper) {
        // Succeeds without running when test machines are disabled, as in the first test.
        if (!TestMachines.enabled()) {
            helper.succeed();
            return;
        }
        PatternDockBlockEntity dock = setUp(helper);
        helper.startSequence()
                .thenIdle(1)
                .thenExecute(() -> {
                    // lying is set only after link and profile, so the side's profile still
                    // advertises fluid input while the machine refuses it on insertion.
                    link(helper, dock);
                    // O perfil aceita fluido; a máquina, quando o pedido bate, não.
                    machine(helper).lying = true;
                })
                .thenWaitUntil(DockMixedGameTests::room)
                .thenExecute(() -> {
                    // The offer is still ACCEPTED even though the machine refuses the fluid during
                    // execution.
                    helper.assertTrue(DockDelivery.offer(dock, NORTH,
                                    List.of(new ItemStack(Items.IRON_ORE)),
                                    List.of(new FluidStack(Fluids.WATER, 1000)), false)
                                    == DockDelivery.Result.ACCEPTED,
                            "recusou: motivo " + dock.side(NORTH).lastRefusal());
                    TestDualMachine.Dual machine = machine(helper);
                    // O item passou; a água, que a máquina recusou, ficou.
                    helper.assertTrue(machine.items.getStackInSlot(0).is(Items.IRON_ORE),
                            "o item não entrou");
                    // An empty tank confirms the water was held back rather than lost into the
                    // machine.
                    helper.assertTrue(machine.tank.isEmpty(), "o tanque encheu");
                    // O pendente do fluido é daquela máquina, não um lote solto do lado.
                    DockPendingLot lot = dock.machineAt(helper.absolutePos(MACHINE)).pending();
                    // The lot must carry no items and exactly one fluid line of 1000 mB of water.
                    helper.assertTrue(lot != null && lot.items().isEmpty() && lot.fluids().size() == 1
                                    && lot.amount(Fluids.WATER) == 1000L,
                            "pendente: " + (lot == null ? null : lot.fluids()));
                    // A null loose lot shows that a pending attached to a machine is not also
                    // recorded at side level.
                    helper.assertTrue(dock.side(NORTH).loose() == null, "pendente solto");
                    // Com o fluido parado, o lado não aceita mais pedido.
                    helper.assertFalse(DockDelivery.acceptsOrders(dock, NORTH),
                            "o lado com pendente aceita pedidos");
                })
                .thenWaitUntil(DockMixedGameTests::room)
                .thenExecute(() -> {
                    // Com o pendente na máquina, o pedido seguinte é recusado.
                    helper.assertTrue(DockDelivery.offer(dock, NORTH,
                                    List.of(new ItemStack(Items.IRON_ORE)), List.of(), false)
                                    == DockDelivery.Result.REFUSED,
                            "aceitou com o pendente");
                    // With a machine-held pending blocking the side, the refusal code recorded by
                    // offer is expected to be 4.
                    helper.assertTrue(dock.side(NORTH).lastRefusal() == 4,
                            "motivo " + dock.side(NORTH).lastRefusal());

                    // Destrava a máquina e o flush entrega a água.
                    machine(helper).lying = false;
                    // After lying is cleared, flushPending must return true, the 1000 mB must
                    // arrive in the tank, and the side must take orders again.
                    helper.assertTrue(DockDelivery.flushPending(dock, NORTH), "o pendente não saiu");
                    helper.assertTrue(machine(helper).tank.getFluidAmount() == 1000, "a água não chegou");
                    helper.assertTrue(DockDelivery.acceptsOrders(dock, NORTH), "o lado não voltou a aceitar");
                })
                .thenSucceed();
    }

}
