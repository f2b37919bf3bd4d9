/*
 * Game tests for a pattern dock that delivers items and chemicals to one linked test machine and
 * carries the machine's chemical output back to a tank beside the dock. Every test succeeds at
 * once when the chemical test tanks are disabled. Otherwise it builds the dock and machine through
 * setUp, links the machine on the dock's north side, and waits until room() sees network budget in
 * the current tick before it offers or flushes a lot. Pending tests switch the machine's lying
 * mode on so the chemical stays pending, then switch it off and flush. Return tests place a tank
 * north of the dock and wait until registered() finds the dock's return visitor.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.dock.DockDelivery;
import io.github.sylelor.wirelessautomate.dock.DockPendingContents;
import io.github.sylelor.wirelessautomate.dock.DockPendingLot;
import io.github.sylelor.wirelessautomate.dock.DockSide;
import io.github.sylelor.wirelessautomate.dock.PatternDockBlock;
import io.github.sylelor.wirelessautomate.dock.PatternDockBlockEntity;
import io.github.sylelor.wirelessautomate.network.Chemicals;
import io.github.sylelor.wirelessautomate.network.NetworkManager;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.range.RemoteSide;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModDataComponents;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.jetbrains.annotations.Nullable;

/**
 * A Doca e o químico: entrega por face, pendente, volta ao tanque e vazão, com uma máquina de entrada dupla.
 */
@GameTestHolder("wirelessautomate_chemicals")
@PrefixGameTestTemplate(false)
public final class DockChemicalGameTests {

    /**
     * The dock sits at relative (1,1,1) and the tank directly north of it at (1,1,0). The machine
     * at (3,1,1) is two blocks east and not next to the dock, so it is reached only through the
     * link made by linkMachine.
     */
    private static final BlockPos DOCK = new BlockPos(1, 1, 1);
    private static final BlockPos TANK = DOCK.north();
    private static final BlockPos MACHINE = new BlockPos(3, 1, 1);
    /**
     * The north side index is passed to link, side(), offer, acceptsOrders and flushPending, so
     * every test uses the same dock side.
     */
    private static final int NORTH = Direction.NORTH.ordinal();
    /**
     * The registry key of the test machine block is stored by link, and componentHydrogen expects
     * to find it again as the block of the saved pending side.
     */
    private static final ResourceLocation MACHINE_ID =
            BuiltInRegistries.BLOCK.getKey(ChemicalTestTanks.DOCK_MACHINE_BLOCK);
    /**
     * Hydrogen is the chemical in every standard order built by offer.
     */
    private static final ResourceLocation HYDROGEN =
            ResourceLocation.fromNamespaceAndPath("mekanism", "hydrogen");
    /**
     * Oxygen fills the machine output in the return tests, and it is the only gas the top input
     * takes in the selective-face test.
     */
    private static final ResourceLocation OXYGEN =
            ResourceLocation.fromNamespaceAndPath("mekanism", "oxygen");

    /**
     * The class only holds static tests and helpers, so it is never instantiated.
     */
    private DockChemicalGameTests() {
    }

    /**
     * The machine's test state is reset at its absolute position before its block is placed. The
     * dock is placed at BASIC tier, and chemicalReturnRespectsRate reads that tier's chemical
     * rate.
     */
    private static PatternDockBlockEntity setUp(final GameTestHelper helper) {
        helper.setBlock(DOCK, ModBlocks.PATTERN_DOCK.get().defaultBlockState().setValue(RouterBlock.TIER, RouterTier.BASIC));
        ChemicalTestSupport.resetDockMachine(helper.absolutePos(MACHINE));
        helper.setBlock(MACHINE, ChemicalTestTanks.DOCK_MACHINE_BLOCK);
        return (PatternDockBlockEntity) helper.getBlockEntity(DOCK);
    }

    /**
     * Links the machine at the fixed MACHINE position, which is the common case.
     */
    private static void link(final GameTestHelper helper, final PatternDockBlockEntity dock) {
        linkMachine(helper, dock, MACHINE);
    }

    /**
     * Vincula a máquina ao lado norte: item e químico entram por cima, químico também por trás, e sai por baixo.
     */
    static void linkMachine(final GameTestHelper helper, final PatternDockBlockEntity dock, final BlockPos machine) {
        // The assertion fails the test as soon as link returns false, so the face settings below
        // always apply to a side that holds the machine.
        helper.assertTrue(dock.link(NORTH, helper.absolutePos(machine), MACHINE_ID, Direction.NORTH.ordinal()), "n\u00e3o vinculou a m\u00e1quina");
        final DockSide side = dock.side(NORTH);
        // Items may enter only from the top, while chemicals may enter from the top or the back.
        // Having two chemical inputs is what lets the selective test split two gases, and the
        // bottom extract face is where the return takes output from.
        side.profile().face(ResourceType.ITEM, RemoteSide.TOP).setMode(PortMode.INSERT);
        side.profile().face(ResourceType.CHEMICAL, RemoteSide.TOP).setMode(PortMode.INSERT);
        side.profile().face(ResourceType.CHEMICAL, RemoteSide.BACK).setMode(PortMode.INSERT);
        side.profile().face(ResourceType.CHEMICAL, RemoteSide.BOTTOM).setMode(PortMode.EXTRACT);
    }

    /**
     * A thrown assertion makes thenWaitUntil try again on the next tick, so the next step runs
     * only in a tick where the budget reports outsideRoom, or the test times out.
     */
    private static void room() {
        if (!NetworkManager.get().budget().outsideRoom()) {
            throw new GameTestAssertException("sem or\u00e7amento neste tick");
        }
    }

    /**
     * Return tests wait on this instead of idling for a fixed tick. Until the dock's returns()
     * visitor is registered with NetworkManager, nothing carries machine output back to the tank.
     */
    private static void registered(final PatternDockBlockEntity dock) {
        if (!NetworkManager.get().hasVisitor(dock.returns())) {
            throw new GameTestAssertException("a volta da Doca n\u00e3o est\u00e1 no motor");
        }
    }

    /**
     * The standard lot is one iron ore, no fluids and a 1000 hydrogen chemical order, with the
     * final flag false.
     */
    private static DockDelivery.Result offer(final GameTestHelper helper, final PatternDockBlockEntity dock) {
        return DockDelivery.offer(dock, NORTH,
                List.of(new ItemStack(Items.IRON_ORE)), List.of(),
                ChemicalTestSupport.chemicalOrder(HYDROGEN, 1000L), false);
    }

    /**
     * An accepted lot must put exactly one iron ore in the item slot and all 1000 hydrogen in the
     * chemical input, leaving nothing pending. The one-tick idle gives the placed dock a tick
     * before it is linked.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void itemAndChemicalEachToItsFace(final GameTestHelper helper) {
        if (!ChemicalTestTanks.enabled()) {
            helper.succeed();
            return;
        }
        final PatternDockBlockEntity dock = setUp(helper);
        final BlockPos machine = helper.absolutePos(MACHINE);

        helper.startSequence()
                .thenIdle(1)
                .thenExecute(() -> link(helper, dock))
                .thenWaitUntil(DockChemicalGameTests::room)
                .thenExecute(() -> {
                    // The failure message includes the side's last refusal so a refused lot can be
                    // told apart from a wrong delivery.
                    helper.assertTrue(offer(helper, dock) == DockDelivery.Result.ACCEPTED,
                            "recusou: motivo " + dock.side(NORTH).lastRefusal());
                    final ItemStack slot = ChemicalTestSupport.dockMachineItem(machine);
                    helper.assertTrue(slot.is(Items.IRON_ORE) && slot.getCount() == 1, "slot: " + slot);
                    final long input = ChemicalTestSupport.dockMachineInput(machine, HYDROGEN);
                    helper.assertTrue(input == 1000L, "entrada: " + input);
                    helper.assertFalse(dock.side(NORTH).hasPending(), "sobrou pendente");
                })
                .thenSucceed();
    }

    /**
     * With the machine's input lying, the item still goes in but the 1000 hydrogen is kept as a
     * pending lot. That pending lot blocks new orders until a flush delivers it.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void chemicalPendingLeavesWhenRoom(final GameTestHelper helper) {
        if (!ChemicalTestTanks.enabled()) {
            helper.succeed();
            return;
        }
        final PatternDockBlockEntity dock = setUp(helper);
        final BlockPos machine = helper.absolutePos(MACHINE);

        helper.startSequence()
                .thenIdle(1)
                .thenExecute(() -> {
                    link(helper, dock);
                    // Lying is switched on in the same step as the link, so the first offer
                    // already sees the refusing input.
                    ChemicalTestSupport.dockMachineLying(machine, true);
                })
                .thenWaitUntil(DockChemicalGameTests::room)
                .thenExecute(() -> {
                    // Com a entrada mentindo, o item entra e o químico fica pendente.
                    helper.assertTrue(offer(helper, dock) == DockDelivery.Result.ACCEPTED,
                            "recusou: motivo " + dock.side(NORTH).lastRefusal());
                    helper.assertTrue(ChemicalTestSupport.dockMachineItem(machine).is(Items.IRON_ORE), "o item n\u00e3o entrou");
                    helper.assertTrue(ChemicalTestSupport.dockMachineInput(machine, HYDROGEN) == 0L, "a entrada encheu");
                    // The pending lot is read from the machine's entry on the dock. It must hold
                    // one chemical entry of 1000 and no items or fluids, because the item was
                    // delivered.
                    final DockPendingLot lot = dock.machineAt(machine).pending();
                    helper.assertTrue(lot != null
                            && lot.chemicals().size() == 1
                            && lot.chemicals().get(0).amount() == 1000L, "pendente: " + lot);
                    helper.assertTrue(lot.items().isEmpty() && lot.fluids().isEmpty(), "pendente de outro tipo");
                    // A side with a pending lot must report that it takes no orders. The next step
                    // shows that an offer is also refused.
                    helper.assertFalse(DockDelivery.acceptsOrders(dock, NORTH), "o lado com pendente aceita pedidos");
                })
                .thenWaitUntil(DockChemicalGameTests::room)
                .thenExecute(() -> {
                    // Enquanto há pendente, o lado recusa outro lote.
                    helper.assertTrue(offer(helper, dock) == DockDelivery.Result.REFUSED, "aceitou com o pendente");
                    // The second offer must record refusal code 4, which this test expects
                    // whenever a pending lot blocks the side.
                    helper.assertTrue(dock.side(NORTH).lastRefusal() == 4,
                            "motivo " + dock.side(NORTH).lastRefusal());

                    // Lying has to be off before the flush, or the hydrogen would still not fit
                    // and would stay pending.
                    ChemicalTestSupport.dockMachineLying(machine, false);

                    // flushPending returns true once the pending hydrogen is delivered. After that
                    // the input holds 1000 and the side accepts orders again.
                    helper.assertTrue(DockDelivery.flushPending(dock, NORTH), "o pendente n\u00e3o saiu");
                    final long input = ChemicalTestSupport.dockMachineInput(machine, HYDROGEN);
                    helper.assertTrue(input == 1000L, "entrada: " + input);

                    helper.assertTrue(DockDelivery.acceptsOrders(dock, NORTH), "o lado n\u00e3o voltou a aceitar");
                })
                .thenSucceed();
    }

    /**
     * The machine output is filled with 2000 oxygen. After the offer, the return must move all of
     * it into the tank north of the dock, empty the output, and count 2000 as returned, while the
     * 1000 hydrogen in the input stays put.
     */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void chemicalReturnsToTank(final GameTestHelper helper) {
        if (!ChemicalTestTanks.enabled()) {
            helper.succeed();
            return;
        }
        final BlockPos tank = helper.absolutePos(TANK);
        // The tank's test state is reset at its absolute position before its block is placed, as
        // setUp does for the machine.
        ChemicalTestSupport.reset(tank);
        helper.setBlock(TANK, ChemicalTestTanks.BLOCK);
        final PatternDockBlockEntity dock = setUp(helper);
        final BlockPos machine = helper.absolutePos(MACHINE);
        final long gas = 2000L;

        helper.startSequence()
                .thenWaitUntil(() -> registered(dock))
                .thenExecute(() -> {
                    link(helper, dock);
                    ChemicalTestSupport.fillDockMachineOutput(machine, OXYGEN, gas);
                })
                .thenWaitUntil(DockChemicalGameTests::room)
                .thenExecute(() -> {
                    helper.assertTrue(offer(helper, dock) == DockDelivery.Result.ACCEPTED,
                            "recusou: motivo " + dock.side(NORTH).lastRefusal());
                })
                .thenWaitUntil(() -> helper.assertTrue(
                        ChemicalTestSupport.amount(helper.getLevel(), tank, OXYGEN) == gas, "o oxig\u00eanio n\u00e3o voltou"))
                .thenExecute(() -> {
                    helper.assertTrue(ChemicalTestSupport.dockMachineOutput(machine) == 0L, "sobrou na sa\u00edda");
                    helper.assertTrue(dock.side(NORTH).returnedChemical() == gas, "devolvidos: " + dock.side(NORTH).returnedChemical());
                    // The return pulls from the bottom extract face only, so the delivered input
                    // must still hold 1000 hydrogen.
                    helper.assertTrue(ChemicalTestSupport.dockMachineInput(machine, HYDROGEN) == 1000L, "a entrada de qu\u00edmico voltou ao provedor");
                })
                .thenSucceed();
    }

    /**
     * Passes when the north side has a pending total made of one chemical entry equal to 1000
     * hydrogen. The entry's key and amount are rebuilt into a stack with Chemicals.copyWithAmount
     * so isChemical can compare it. The short-circuit && keeps a null side or total from being
     * dereferenced, and the message then shows null.
     */
    private static void pendingHydrogen(final GameTestHelper helper, final PatternDockBlockEntity dock, final String where) {
        final DockSide side = dock.side(NORTH);
        final DockPendingLot total = side == null ? null : side.pendingTotal();
        helper.assertTrue(side != null && side.hasPending()
                        && total.chemicals().size() == 1
                        && ChemicalTestSupport.isChemical(Chemicals.copyWithAmount(total.chemicals().get(0).key(),
                                total.chemicals().get(0).amount()), HYDROGEN, 1000L),
                where + ": " + (total == null ? null : total.chemicals().size()));
    }

    /**
     * Checks the item-component form of the pending lot: exactly one side entry, for the north
     * side and the machine's block id, with no items or fluids and one chemical.
     */
    private static void componentHydrogen(final GameTestHelper helper, final @Nullable DockPendingContents contents,
            final String where) {
        final HolderLookup.Provider registries = helper.getLevel().registryAccess();
        helper.assertTrue(contents != null && contents.sides().size() == 1, where + ": " + contents);

        final DockPendingContents.Side slot = contents.sides().get(0);
        helper.assertTrue(slot.side() == NORTH && MACHINE_ID.equals(slot.block())
                && slot.items().isEmpty() && slot.fluids().isEmpty()
                && slot.chemicals().size() == 1, where + ": " + slot);

        // The chemical is kept in serialized form and parsed back with the level's registry
        // access. A null result fails the check before it is compared.
        final Object written = Chemicals.parseStack(slot.chemicals().get(0), registries);
        helper.assertTrue(written != null && ChemicalTestSupport.isChemical(written, HYDROGEN, 1000L),
                where + ", o qu\u00edmico: " + slot.chemicals());
    }

    /**
     * O pendente de químico sobrevive ao NBT, ao item da Doca quebrada e à recolocação, e sai uma vez só.
     */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void chemicalPendingSurvivesSaveBreakAndPlace(final GameTestHelper helper) {
        // The hydrogen pending lot must survive an NBT save and load, the drop of a broken dock,
        // and the item's components applied to a new entity. It must also survive placing the dock
        // again, and afterwards be delivered exactly once.
        if (!ChemicalTestTanks.enabled()) {
            helper.succeed();
            return;
        }
        final PatternDockBlockEntity dock = setUp(helper);
        final BlockPos machine = helper.absolutePos(MACHINE);
        // A one-element array lets a later lambda step reach the dock entity that a previous step
        // placed.
        final PatternDockBlockEntity[] placed = new PatternDockBlockEntity[1];

        helper.startSequence()
                .thenIdle(1)
                .thenExecute(() -> {
                    link(helper, dock);
                    ChemicalTestSupport.dockMachineLying(machine, true);
                })
                .thenWaitUntil(DockChemicalGameTests::room)
                .thenExecute(() -> {
                    helper.assertTrue(offer(helper, dock) == DockDelivery.Result.ACCEPTED,
                            "recusou: motivo " + dock.side(NORTH).lastRefusal());
                    pendingHydrogen(helper, dock, "pendente");
                    final HolderLookup.Provider registries = helper.getLevel().registryAccess();

                    // The dock is saved without metadata and loaded into a fresh entity with the
                    // same position and state, and the copy must still report the pending
                    // hydrogen.
                    final CompoundTag tag = dock.saveWithoutMetadata(registries);
                    final PatternDockBlockEntity loaded = new PatternDockBlockEntity(dock.getBlockPos(), dock.getBlockState());
                    loaded.loadWithComponents(tag, registries);
                    pendingHydrogen(helper, loaded, "NBT");

                    // The loaded entity's collected components must carry the pending lot, which
                    // is what a dropped dock item would hold.
                    componentHydrogen(helper,
                            loaded.collectComponents().get(ModDataComponents.PATTERN_DOCK_PENDING.get()),
                            "item do block entity solto");

                    // Destroying with drops on must yield exactly one dock item on the ground, and
                    // that item must carry the pending component.
                    helper.getLevel().destroyBlock(helper.absolutePos(DOCK), true);
                    final List<ItemStack> docks = DockBreakGameTests.takeDocks(helper, DOCK);
                    helper.assertTrue(docks.size() == 1, "Docas no ch\u00e3o: " + docks);
                    final ItemStack item = docks.get(0);
                    componentHydrogen(helper, item.get(ModDataComponents.PATTERN_DOCK_PENDING.get()), "item");

                    // Applying the item's components to a fresh entity must restore the pending
                    // lot, and collecting components again must write the same hydrogen back out.
                    final PatternDockBlockEntity loose = new PatternDockBlockEntity(dock.getBlockPos(), dock.getBlockState());
                    loose.applyComponentsFromItemStack(item);
                    helper.assertTrue(loose.side(NORTH) != null && loose.side(NORTH).keepsPending(),
                            "o block entity solto perdeu o qu\u00edmico do item");
                    componentHydrogen(helper,
                            loose.collectComponents().get(ModDataComponents.PATTERN_DOCK_PENDING.get()),
                            "item de novo do block entity solto");

                    // The placed dock keeps its pending lot but has no linked machines, so the
                    // next steps link it again before flushing.
                    placed[0] = DockBreakGameTests.place(helper, item, DOCK);
                    pendingHydrogen(helper, placed[0], "recolocada");
                    // A Doca recolocada volta sem máquinas vinculadas.
                    helper.assertTrue(placed[0].side(NORTH).machines().isEmpty(), "o lado voltou com m\u00e1quinas");
                })
                .thenIdle(1)
                .thenExecute(() -> link(helper, placed[0]))
                .thenWaitUntil(DockChemicalGameTests::room)
                .thenExecute(() -> {
                    // Lying is still on after the new link, so the hydrogen must not have reached
                    // the input yet.
                    helper.assertTrue(ChemicalTestSupport.dockMachineInput(machine, HYDROGEN) == 0L, "o hidrog\u00eanio entrou com a entrada mentindo");

                    ChemicalTestSupport.dockMachineLying(machine, false);
                    // The first flush delivers 1000. The second flush, on an empty side, must
                    // still return true and leave the input at 1000, which shows the lot was
                    // delivered only once.
                    helper.assertTrue(DockDelivery.flushPending(placed[0], NORTH), "o pendente n\u00e3o saiu");
                    final long input = ChemicalTestSupport.dockMachineInput(machine, HYDROGEN);
                    helper.assertTrue(input == 1000L, "entrada: " + input);
                    helper.assertFalse(placed[0].side(NORTH).keepsPending(), "sobrou pendente");
                    helper.assertTrue(DockDelivery.flushPending(placed[0], NORTH), "o lado vazio n\u00e3o est\u00e1 livre");
                    helper.assertTrue(ChemicalTestSupport.dockMachineInput(machine, HYDROGEN) == 1000L, "o pendente saiu duas vezes");
                })
                .thenSucceed();
    }

    /**
     * Com a entrada de cima aceitando só oxigênio, cada gás vai para a sua entrada.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void chemicalGoesToMostSelectiveFace(final GameTestHelper helper) {
        // The top input is set to take only oxygen before the sequence starts. A lot with both
        // gases must then put oxygen in the top input and hydrogen in the back input, with nothing
        // left pending.
        if (!ChemicalTestTanks.enabled()) {
            helper.succeed();
            return;
        }
        final PatternDockBlockEntity dock = setUp(helper);
        final BlockPos machine = helper.absolutePos(MACHINE);
        // A entrada de cima aceita só oxigênio.
        ChemicalTestSupport.dockMachineSelectiveTop(machine, OXYGEN);

        helper.startSequence()
                .thenIdle(1)
                .thenExecute(() -> link(helper, dock))
                .thenWaitUntil(DockChemicalGameTests::room)
                .thenExecute(() -> {
                    // The offer is built inline instead of through offer() because this lot
                    // carries two chemicals, oxygen listed first.
                    final DockDelivery.Result result = DockDelivery.offer(dock, NORTH,
                            List.of(new ItemStack(Items.IRON_ORE)), List.of(),
                            List.of(ChemicalTestSupport.chemical(OXYGEN, 1000L),
                                    ChemicalTestSupport.chemical(HYDROGEN, 1000L)), false);
                    helper.assertTrue(result == DockDelivery.Result.ACCEPTED, "recusou: motivo " + dock.side(NORTH).lastRefusal());

                    helper.assertTrue(ChemicalTestSupport.dockMachineItem(machine).is(Items.IRON_ORE), "o item n\u00e3o entrou");
                    // The top input is read on its own through dockMachineTop, and the hydrogen
                    // through dockMachineInput.
                    final long top = ChemicalTestSupport.dockMachineTop(machine, OXYGEN);
                    helper.assertTrue(top == 1000L, "oxig\u00eanio na entrada de cima: " + top);
                    final long back = ChemicalTestSupport.dockMachineInput(machine, HYDROGEN);
                    helper.assertTrue(back == 1000L, "hidrog\u00eanio na entrada de tr\u00e1s: " + back);
                    helper.assertFalse(dock.side(NORTH).hasPending(), "sobrou pendente");
                })
                .thenSucceed();
    }

    /** A volta respeita a vazão do tier e vai até o fim, mesmo em várias visitas. */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void chemicalReturnRespectsRate(final GameTestHelper helper) {
        // 20000 oxygen must come back over several visits, none of them above the BASIC tier's
        // chemical rate plus a tenth, until the tank holds the full total.
        if (!ChemicalTestTanks.enabled()) {
            helper.succeed();
            return;
        }
        final BlockPos tank = helper.absolutePos(TANK);
        ChemicalTestSupport.reset(tank);
        helper.setBlock(TANK, ChemicalTestTanks.BLOCK);
        final PatternDockBlockEntity dock = setUp(helper);
        final BlockPos machine = helper.absolutePos(MACHINE);
        final long rate = Config.TIERS.get(RouterTier.BASIC).rate(ResourceType.CHEMICAL);
        final long total = 20_000L;

        helper.startSequence()
                .thenWaitUntil(() -> registered(dock))
                .thenExecute(() -> {
                    // rate must be positive and below 20000, or one visit could move everything
                    // and the multi-visit check would prove nothing.
                    helper.assertTrue(rate > 0 && rate < total, "vaz\u00e3o de qu\u00edmico da B\u00e1sica: " + rate);
                    link(helper, dock);
                    ChemicalTestSupport.fillDockMachineOutput(machine, OXYGEN, total);
                })
                .thenWaitUntil(DockChemicalGameTests::room)
                .thenExecute(() -> {
                    helper.assertTrue(offer(helper, dock) == DockDelivery.Result.ACCEPTED,
                            "recusou: motivo " + dock.side(NORTH).lastRefusal());
                })
                .thenWaitUntil(() -> helper.assertTrue(ChemicalTestSupport.amount(helper.getLevel(), tank, OXYGEN) > 0L, "nada voltou"))
                .thenExecute(() -> {
                    final long first = ChemicalTestSupport.amount(helper.getLevel(), tank, OXYGEN);
                    // Integer division gives a 10% allowance rounded down; for example, a rate of
                    // 1005 allows at most 1005 + 100 = 1105 on the first visit.
                    helper.assertTrue(first <= rate + rate / 10, "a primeira visita passou da vaz\u00e3o: " + first);
                    // The returned counter must match exactly what reached the tank, both after
                    // the first visit and at the end.
                    helper.assertTrue(dock.side(NORTH).returnedChemical() == first, "devolvidos: " + dock.side(NORTH).returnedChemical());
                })
                .thenWaitUntil(() -> helper.assertTrue(
                        ChemicalTestSupport.amount(helper.getLevel(), tank, OXYGEN) == total,
                        "voltaram " + ChemicalTestSupport.amount(helper.getLevel(), tank, OXYGEN)))
                .thenExecute(() -> {
                    helper.assertTrue(ChemicalTestSupport.dockMachineOutput(machine) == 0L, "sobrou na sa\u00edda");
                    helper.assertTrue(dock.side(NORTH).returnedChemical() == total, "devolvidos: " + dock.side(NORTH).returnedChemical());
                })
                .thenSucceed();
    }

    /** Quando o tanque recusa, o que não coube fica na saída da máquina. */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void chemicalRefusedByTankGoesBackToMachine(final GameTestHelper helper) {
        // The tank is made to refuse input, and the machine is set to take chemical back into its
        // output. Gas the tank refuses must therefore end up back in the output, with none in the
        // tank and none counted as returned.
        if (!ChemicalTestTanks.enabled()) {
            helper.succeed();
            return;
        }
        final BlockPos tank = helper.absolutePos(TANK);
        ChemicalTestSupport.reset(tank);
        ChemicalTestSupport.tankLying(tank);
        helper.setBlock(TANK, ChemicalTestTanks.BLOCK);
        final PatternDockBlockEntity dock = setUp(helper);
        final BlockPos machine = helper.absolutePos(MACHINE);
        ChemicalTestSupport.dockMachineTakesBack(machine);
        final long gas = 2000L;

        helper.startSequence()
                .thenWaitUntil(() -> registered(dock))
                .thenExecute(() -> {
                    link(helper, dock);
                    ChemicalTestSupport.fillDockMachineOutput(machine, OXYGEN, gas);
                })
                .thenWaitUntil(DockChemicalGameTests::room)
                .thenExecute(() -> {
                    helper.assertTrue(offer(helper, dock) == DockDelivery.Result.ACCEPTED,
                            "recusou: motivo " + dock.side(NORTH).lastRefusal());
                })
                .thenWaitUntil(() -> helper.assertTrue(ChemicalTestSupport.tankRefusals(tank) > 0, "a volta n\u00e3o tentou o tanque"))
                .thenExecute(() -> {
                    final long output = ChemicalTestSupport.dockMachineOutput(machine);
                    helper.assertTrue(output == gas, "na sa\u00edda: " + output);
                    helper.assertTrue(ChemicalTestSupport.amount(helper.getLevel(), tank, OXYGEN) == 0L, "o tanque que recusou ficou com oxig\u00eanio");
                    // Only amounts the tank accepted count as returned, so a full refusal leaves
                    // the counter at zero.
                    helper.assertTrue(dock.side(NORTH).returnedChemical() == 0L, "devolvidos: " + dock.side(NORTH).returnedChemical());
                })
                .thenSucceed();
    }
}
