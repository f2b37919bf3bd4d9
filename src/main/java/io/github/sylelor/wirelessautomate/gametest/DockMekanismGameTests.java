/*
 * Game tests for a pattern dock linked to a Mekanism basic smelting factory. The dock delivers raw
 * iron into the factory's top face, and the smelted ingot comes back through the dock's north side
 * into the chest beside it. Each test builds the same scene, waits until the dock's return visitor
 * is in the NetworkManager, and links the north side with TOP set to insert and BOTTOM set to
 * extract. It then waits for budget room before offering items. Every test succeeds at once when
 * ChemicalTestTanks is disabled, so the Mekanism block is only looked up when the chemical tests
 * run.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.dock.DockDelivery;
import io.github.sylelor.wirelessautomate.dock.DockPendingLot;
import io.github.sylelor.wirelessautomate.dock.DockSide;
import io.github.sylelor.wirelessautomate.dock.PatternDockBlockEntity;
import io.github.sylelor.wirelessautomate.network.NetworkManager;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.range.RemoteMachines;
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
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Mekanism: a Doca pousa o que pediram dentro da fábrica e a devolução traz o resultado pelo mesmo lado.
 */
@GameTestHolder("wirelessautomate_chemicals")
@PrefixGameTestTemplate(false)
public final class DockMekanismGameTests {
    /**
     * Positions are relative to the test structure and are turned into world positions with
     * absolutePos before they reach the dock.
     */
    private static final BlockPos DOCK = new BlockPos(1, 1, 1);
    /**
     * The chest touches the dock's north face, the same side that is linked, so a returned ingot
     * lands here.
     */
    private static final BlockPos CHEST = DOCK.north();
    /**
     * The factory is two blocks east and does not touch the dock, so it is reached only through
     * the remote link.
     */
    private static final BlockPos FACTORY = new BlockPos(3, 1, 1);
    /**
     * Side indices are Direction ordinals, so NORTH is 2 for both dock.link and dock.side.
     */
    private static final int NORTH = Direction.NORTH.ordinal();
    private static final ResourceLocation FACTORY_ID =
            ResourceLocation.fromNamespaceAndPath("mekanism", "basic_smelting_factory");
    /**
     * Three input lanes are expected through the top face; the joined-stack test relies on 3 × 64
     * = 192 fitting there.
     */
    private static final int INPUT_SLOTS = 3;

    private DockMekanismGameTests() {}

    // ===== preparar =====

    private static PatternDockBlockEntity scene(GameTestHelper helper) {
        helper.setBlock(DOCK, ModBlocks.PATTERN_DOCK.get().defaultBlockState()
                .setValue(RouterBlock.TIER, RouterTier.BASIC));
        helper.setBlock(CHEST, Blocks.CHEST.defaultBlockState());
        helper.setBlock(FACTORY, BuiltInRegistries.BLOCK.get(FACTORY_ID).defaultBlockState());
        return (PatternDockBlockEntity) helper.getBlockEntity(DOCK);
    }

    private static void link(GameTestHelper helper, PatternDockBlockEntity dock) {
        BlockPos pos = helper.absolutePos(FACTORY);
        BlockState state = helper.getLevel().getBlockState(pos);
        ChemicalTestSupport.mekanismSides(helper.getLevel().getBlockEntity(pos));
        // The link takes the factory's world position, its registry id and the front read from its
        // block state.
        helper.assertTrue(dock.link(NORTH, pos, FACTORY_ID, RemoteMachines.frontOf(state)), "não vinculou");
        DockSide side = dock.side(NORTH);
        // Deliveries go into TOP, which inputFace reads as Direction.UP, and results are pulled
        // from BOTTOM for the trip back.
        side.profile().face(ResourceType.ITEM, RemoteSide.TOP).setMode(PortMode.INSERT);
        side.profile().face(ResourceType.ITEM, RemoteSide.BOTTOM).setMode(PortMode.EXTRACT);
    }

    private static void registered(PatternDockBlockEntity dock) {
        // It throws instead of returning false so that thenWaitUntil retries every tick until the
        // return visitor is registered or the test times out.
        if (!NetworkManager.get().hasVisitor(dock.returns())) {
            throw new GameTestAssertException("a volta da Doca não está no motor");
        }
    }

    private static void room() {
        // Same retry pattern: offers are only tried in a tick where the shared budget still
        // reports outside room.
        if (!NetworkManager.get().budget().outsideRoom()) {
            throw new GameTestAssertException("sem orçamento neste tick");
        }
    }

    /** Enche a energia da fábrica pela primeira face que aceitar. */
    private static void charge(GameTestHelper helper) {
        BlockPos pos = helper.absolutePos(FACTORY);
        // Faces are tried in Direction.values() order, starting with DOWN then UP. A null
        // capability or a face that takes zero energy is skipped, and if no face takes any, the
        // method ends silently.
        for (Direction direction : Direction.values()) {
            IEnergyStorage energy = helper.getLevel().getCapability(Capabilities.EnergyStorage.BLOCK, pos, direction);
            if (energy != null && energy.receiveEnergy(Integer.MAX_VALUE, false) > 0) {
                return;
            }
        }
    }

    /** Quantos lingotes estão no baú. */
    private static int chestIngots(GameTestHelper helper) {
        ChestBlockEntity chest = helper.getBlockEntity(CHEST);
        int count = 0;
        // Sums iron ingots across every chest slot, so two partial stacks of 1 and 2 count as 3.
        for (int slot = 0; slot < chest.getContainerSize(); slot++) {
            if (chest.getItem(slot).is(Items.IRON_INGOT)) {
                count += chest.getItem(slot).getCount();
            }
        }
        return count;
    }

    /** O estado da fábrica e das faces, para a mensagem de falha. */
    private static String state(GameTestHelper helper, PatternDockBlockEntity dock) {
        StringBuilder out = new StringBuilder();
        BlockPos pos = helper.absolutePos(FACTORY);
        // Only UP and DOWN are dumped, the insert and extract faces; a null handler prints just
        // the face name.
        for (Direction face : new Direction[]{Direction.UP, Direction.DOWN}) {
            IItemHandler handler = helper.getLevel().getCapability(Capabilities.ItemHandler.BLOCK, pos, face);
            out.append(face).append('=');
            for (int slot = 0; handler != null && slot < handler.getSlots(); slot++) {
                out.append(handler.getStackInSlot(slot)).append(',');
            }
            out.append(' ');
        }
        // Energy is read through the north face only, and "-" marks a face without energy storage.
        IEnergyStorage energy = helper.getLevel().getCapability(Capabilities.EnergyStorage.BLOCK, pos, Direction.NORTH);
        out.append("energia=").append(energy == null ? "-" : energy.getEnergyStored() + "/" + energy.getMaxEnergyStored());
        out.append(" acordadas=").append(dock.returns().awakeCount())
                .append(" visitas=").append(dock.returns().visits());
        return out.toString();
    }

    private static void order(GameTestHelper helper, PatternDockBlockEntity dock) {
        // One raw iron is offered with an empty second list and false; a refusal puts the side's
        // last refusal reason into the message.
        helper.assertTrue(DockDelivery.offer(dock, NORTH, List.of(new ItemStack(Items.RAW_IRON)), List.of(), false)
                        == DockDelivery.Result.ACCEPTED,
                "recusou: motivo " + dock.side(NORTH).lastRefusal());
        IItemHandler input = inputFace(helper);
        // Checks the lane count through the top face right after the offer, so a different slot
        // layout fails here instead of later.
        helper.assertTrue(input.getSlots() == INPUT_SLOTS, "slots de entrada pela face de cima: " + input.getSlots());
    }

    /** A face de cima, por onde a fábrica recebe o minério. */
    private static IItemHandler inputFace(GameTestHelper helper) {
        // Fails the test instead of returning null, so callers can use the handler directly.
        IItemHandler handler = helper.getLevel()
                .getCapability(Capabilities.ItemHandler.BLOCK, helper.absolutePos(FACTORY), Direction.UP);
        helper.assertTrue(handler != null, "a face de cima da fábrica sem inventário");
        return handler;
    }

    // ===== a fábrica termina: o lingote volta pelo Norte =====

    @GameTest(template = "empty", timeoutTicks = 400)
    public static void factoryOutputReturns(GameTestHelper helper) {
        if (!ChemicalTestTanks.enabled()) {
            helper.succeed();
            return;
        }
        PatternDockBlockEntity dock = scene(helper);
        // Steps run in order: registration, link and charge, budget room, order, then a retried
        // wait until the ingot reaches the chest.
        helper.startSequence()
                .thenWaitUntil(() -> registered(dock))
                .thenExecute(() -> {
                    link(helper, dock);
                    charge(helper);
                })
                .thenWaitUntil(DockMekanismGameTests::room)
                .thenExecute(() -> order(helper, dock))
                .thenWaitUntil(() -> {
                    // Energy is refilled on every retry so smelting does not stall for power while
                    // the test waits.
                    charge(helper);
                    // Exactly one ingot is expected, because exactly one raw iron was ordered.
                    if (chestIngots(helper) != 1) {
                        throw new GameTestAssertException("o lingote da fábrica não voltou: " + state(helper, dock));
                    }
                })
                .thenExecute(() -> helper.assertTrue(dock.side(NORTH).returned() == 1,
                        "devolvidos: " + dock.side(NORTH).returned()))
                .thenSucceed();
    }

    @GameTest(template = "empty", timeoutTicks = 400)
    public static void factoryWithInputStaysQueued(GameTestHelper helper) {
        if (!ChemicalTestTanks.enabled()) {
            helper.succeed();
            return;
        }
        PatternDockBlockEntity dock = scene(helper);
        helper.startSequence()
                .thenWaitUntil(() -> registered(dock))
                .thenExecute(() -> link(helper, dock))
                .thenWaitUntil(DockMekanismGameTests::room)
                .thenExecute(() -> {
                    order(helper, dock);
                    // This test never calls charge. Backdating the last activity by 1200 ticks
                    // makes the factory look idle for a long time before the 350-tick wait.
                    long now = helper.getLevel().getServer().getTickCount();
                    dock.machineAt(helper.absolutePos(FACTORY)).setLastActive(now - 1200L);
                })
                .thenIdle(350)
                .thenExecute(() -> {
                    // The awake count must still be 1: a factory whose input holds ore stays
                    // queued even though its activity is old.
                    helper.assertTrue(dock.returns().awakeCount() == 1, "a fábrica com entrada saiu da fila");
                    IItemHandler input = inputFace(helper);
                    // Each slot is ORed in, so ore in any one lane is enough.
                    boolean held = false;
                    for (int slot = 0; slot < input.getSlots(); slot++) {
                        held |= input.getStackInSlot(slot).is(Items.RAW_IRON);
                    }
                    helper.assertTrue(held, "o minério saiu da entrada");
                })
                .thenSucceed();
    }

    /** Várias pilhas no mesmo pedido: a fábrica tem poucas faixas, o resto fica pendente. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void joinedStacksIntoFactory(GameTestHelper helper) {
        if (!ChemicalTestTanks.enabled()) {
            helper.succeed();
            return;
        }
        PatternDockBlockEntity dock = scene(helper);
        helper.startSequence()
                .thenWaitUntil(() -> registered(dock))
                .thenExecute(() -> link(helper, dock))
                .thenWaitUntil(DockMekanismGameTests::room)
                .thenExecute(() -> {
                    IItemHandler input = inputFace(helper);
                    // a face entrega o inventário do próprio Mekanism
                    helper.assertTrue(input.getClass().getName().startsWith("mekanism."),
                            "o inventário da fábrica não é do Mekanism: " + input.getClass().getName());
                    // 5 pilhas pedem 5 faixas; a fábrica tem 3
                    List<ItemStack> order = List.of(
                            new ItemStack(Items.RAW_IRON, 64), new ItemStack(Items.RAW_IRON, 64),
                            new ItemStack(Items.RAW_IRON, 64), new ItemStack(Items.RAW_IRON, 64),
                            new ItemStack(Items.RAW_IRON, 64));
                    // All five stacks are accepted as one order even though only three fit in the
                    // factory.
                    helper.assertTrue(DockDelivery.offer(dock, NORTH, order, List.of(), false)
                                    == DockDelivery.Result.ACCEPTED,
                            "recusou: motivo " + dock.side(NORTH).lastRefusal());
                    // Counts every item in the input lanes: 3 lanes × 64 = 192 expected on the
                    // next check.
                    int inside = 0;
                    for (int slot = 0; slot < input.getSlots(); slot++) {
                        inside += input.getStackInSlot(slot).getCount();
                    }
                    helper.assertValueEqual(inside, 192, "na entrada da fábrica");
                    // The two stacks that did not fit must merge into one pending line of 2 × 64 =
                    // 128 raw iron.
                    DockPendingLot pending = dock.side(NORTH).pendingTotal();
                    helper.assertValueEqual(pending.items().size(), 1, "linhas no pendente");
                    helper.assertValueEqual(pending.count(Items.RAW_IRON), 128L, "minério no pendente");
                })
                .thenSucceed();
    }

    // ===== a fábrica dorme =====

    /** Dá ticks extras à fábrica, recarregando a energia a cada um. */
    private static void accelerate(GameTestHelper helper, int extra) {
        // Gets the block's own ticker for its block entity type and calls it directly, charging
        // before each call, so the factory advances many ticks inside one game tick.
        BlockPos pos = helper.absolutePos(FACTORY);
        BlockEntity be = helper.getLevel().getBlockEntity(pos);
        BlockState state = helper.getLevel().getBlockState(pos);
        @SuppressWarnings("unchecked")
        BlockEntityTicker<BlockEntity> ticker =
                (BlockEntityTicker<BlockEntity>) state.getTicker(helper.getLevel(), be.getType());
        // A null ticker skips the loop, but the final charge still runs.
        for (int i = 0; i < extra && ticker != null; i++) {
            charge(helper);
            ticker.tick(helper.getLevel(), pos, state, be);
        }
        charge(helper);
    }

    /** Uma pilha de minério para a entrada. */
    private static List<ItemStack> stack() {
        // Each offer is one full stack, exactly one input lane.
        return List.of(new ItemStack(Items.RAW_IRON, 64));
    }

    @GameTest(template = "empty", timeoutTicks = 300)
    public static void returnWakesSleepingFactory(GameTestHelper helper) {
        if (!ChemicalTestTanks.enabled()) {
            helper.succeed();
            return;
        }
        PatternDockBlockEntity dock = scene(helper);
        // Single-element arrays let the lambdas keep values across sequence steps and retries.
        long[] refusedAt = {-1};
        int[] accepted = {0};
        helper.startSequence()
                .thenWaitUntil(() -> registered(dock))
                .thenExecute(() -> {
                    link(helper, dock);
                    charge(helper);
                })
                .thenWaitUntil(DockMekanismGameTests::room)
                // enche a entrada: a fábrica segura 64×3
                .thenWaitUntil(() -> {
                    // The counter survives retries, so when the budget runs out mid-loop the next
                    // tick resumes from the stacks already accepted instead of offering them
                    // again.
                    while (accepted[0] < 3) {
                        if (!NetworkManager.get().budget().outsideRoom()) {
                            throw new GameTestAssertException("sem folga no orçamento");
                        }
                        helper.assertTrue(DockDelivery.offer(dock, NORTH, stack(), List.of(), false)
                                == DockDelivery.Result.ACCEPTED, "recusou a pilha " + accepted[0]);
                        accepted[0]++;
                    }
                    if (!NetworkManager.get().budget().outsideRoom()) {
                        throw new GameTestAssertException("sem folga no orçamento");
                    }
                    // A fourth stack must be refused, because the three lanes already hold 3 × 64.
                    helper.assertTrue(DockDelivery.offer(dock, NORTH, stack(), List.of(), false)
                            == DockDelivery.Result.REFUSED, "a fábrica cheia aceitou");
                    long now = helper.getLevel().getServer().getTickCount();
                    // The refusal must put the factory to sleep at the current tick, and that tick
                    // is kept as the start of the 60-tick window.
                    helper.assertTrue(dock.machineAt(helper.absolutePos(FACTORY)).asleep(now),
                            "a fábrica que recusou não dormiu");
                    refusedAt[0] = now;
                })
                // a fábrica trabalha: uma faixa se esvazia e cabe mais minério
                .thenWaitUntil(() -> {
                    // Each retry gives the factory 255 extra ticks so that a lane can empty.
                    accelerate(helper, 255);
                    long now = helper.getLevel().getServer().getTickCount();
                    // Once 60 ticks have passed since the refusal, the step fails with the
                    // returned count and the factory state instead of the plain retry message.
                    if (now - refusedAt[0] >= 60L) {
                        helper.fail("a fábrica não recebeu de novo em 60 ticks (devolvidos "
                                + dock.side(NORTH).returned() + "): " + state(helper, dock));
                    }
                    // It passes only when there is budget room and a new stack is accepted, which
                    // needs the dock to have woken the sleeping factory; otherwise it throws and
                    // retries on the next tick.
                    if (NetworkManager.get().budget().outsideRoom()
                            && DockDelivery.offer(dock, NORTH, stack(), List.of(), false) == DockDelivery.Result.ACCEPTED) {
                        return;
                    }
                    throw new GameTestAssertException("ainda recusa");
                })
                .thenSucceed();
    }

}
