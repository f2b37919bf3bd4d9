/*
 * GameTests that drive DockDelivery against furnaces linked to the north side of a pattern dock,
 * checking round-robin placement, whole-order refusals, the per-machine pending lot and how much
 * work one offer costs. Each test places the dock and its furnaces, links them with the furnace
 * item profile, then waits on room() until the shared NetworkManager tick budget has slack,
 * because an offer made without budget is refused. Orders go through DockDelivery.offer or
 * flushPending. Results are read back from furnace slots, the side's cursor, its lastRefusal code
 * and each DockMachine's pending lot.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.dock.DockDelivery;
import io.github.sylelor.wirelessautomate.dock.DockMachine;
import io.github.sylelor.wirelessautomate.dock.DockPendingLot;
import io.github.sylelor.wirelessautomate.dock.DockSide;
import io.github.sylelor.wirelessautomate.dock.PatternDockBlockEntity;
import io.github.sylelor.wirelessautomate.network.Chemicals;
import io.github.sylelor.wirelessautomate.network.NetworkManager;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.network.TickBudget;
import io.github.sylelor.wirelessautomate.range.RemoteSide;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestSequence;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * A entrega do dock de padrão: cada pedido vai para uma fornalha vazia,
 * em rodízio; tudo que não coube vai ao pendente de uma máquina e só sai
 * dela; uma máquina de cada vez; e o acordo de oferecer ou recusar é
 * inteiro.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class DockDeliveryGameTests {

  /**
   * Relative position of the dock inside the empty template; the furnaces are placed at other
   * relative positions and converted to absolute ones before linking.
   */
  private static final BlockPos DOCK = new BlockPos(1, 1, 1);
  /**
   * Every test works on a single dock side, addressed by the ordinal of NORTH, so all links,
   * offers and side lookups share this index.
   */
  private static final int NORTH = Direction.NORTH.ordinal();
  /**
   * Registry id of the vanilla furnace, passed to dock.link as the block the side expects and
   * compared with side.block() once the furnace has been unlinked.
   */
  private static final ResourceLocation FURNACE =
      BuiltInRegistries.BLOCK.getKey(Blocks.FURNACE);

  private DockDeliveryGameTests() {
  }

  /**
   * Places the dock block with the requested tier property and casts the block entity at that
   * spot, so the tier decides the reach used by Config.dockRadius and the machine radius.
   */
  private static PatternDockBlockEntity dock(GameTestHelper helper, RouterTier tier) {
    helper.setBlock(DOCK, ModBlocks.PATTERN_DOCK.get().defaultBlockState()
        .setValue(RouterBlock.TIER, tier));
    return (PatternDockBlockEntity) helper.getBlockEntity(DOCK);
  }

  /**
   * Every furnace faces north, so the TOP, BACK and BOTTOM faces in furnaceProfile resolve the
   * same way for each linked furnace.
   */
  private static void furnace(GameTestHelper helper, BlockPos relative) {
    helper.setBlock(relative, Blocks.FURNACE.defaultBlockState()
        .setValue(AbstractFurnaceBlock.FACING, Direction.NORTH));
  }

  /**
   * The cast assumes a furnace is still at that position; after pendingMovesOffReplacedMachine
   * swaps it for stone, only the other furnace is read.
   */
  private static AbstractFurnaceBlockEntity furnaceAt(GameTestHelper helper, BlockPos relative) {
    return (AbstractFurnaceBlockEntity) helper.getBlockEntity(relative);
  }

  /** Vincula a fornalha ao lado norte e aplica o perfil de fornalha. */
  private static DockMachine link(GameTestHelper helper, PatternDockBlockEntity dock,
      BlockPos relative) {
    // dock.link takes world coordinates, while the tests name furnaces by template-relative
    // positions.
    var absolute = helper.absolutePos(relative);
    helper.assertTrue(dock.link(NORTH, absolute, FURNACE, Direction.NORTH.ordinal()),
        "não vinculou " + relative);
    // The profile is set on the side, not on the machine, so linking several furnaces reapplies
    // the same three faces to the one shared north side.
    furnaceProfile(dock.side(NORTH));
    // Returns the machine record the side now holds for that position; most callers ignore it and
    // look it up again with machineAt.
    return dock.machineAt(absolute);
  }

  /** Entrada de itens por cima e por trás, saída por baixo. */
  private static void furnaceProfile(DockSide side) {
    side.profile().face(ResourceType.ITEM, RemoteSide.TOP).setMode(PortMode.INSERT);
    side.profile().face(ResourceType.ITEM, RemoteSide.BACK).setMode(PortMode.INSERT);
    side.profile().face(ResourceType.ITEM, RemoteSide.BOTTOM).setMode(PortMode.EXTRACT);
  }

  /** Falha enquanto o orçamento deste tick não tem folga. */
  private static void room() {
    // Throwing instead of returning false makes thenWaitUntil retry this check each tick until the
    // budget has room, so the next step runs at a point where an offer is not refused with code 6.
    if (!NetworkManager.get().budget().outsideRoom()) {
      throw new GameTestAssertException("sem orçamento neste tick");
    }
  }

  /**
   * Two fresh one-item stacks per call, so a test can check afterwards that the offer left the
   * caller's stacks at count 1.
   */
  private static List<ItemStack> oreAndCoal() {
    return List.of(new ItemStack(Items.IRON_ORE), new ItemStack(Items.COAL));
  }

  private static DockDelivery.Result offer(PatternDockBlockEntity dock, List<ItemStack> items,
      boolean simulate) {
    // Passes an empty fluid list, so these orders carry items only; unknownResourceRefused calls
    // DockDelivery.offer directly to add fluids or other objects.
    return DockDelivery.offer(dock, NORTH, items, List.of(), simulate);
  }

  /**
   * A count of 0 means the slot must be empty, whatever item is given; otherwise both item and
   * exact count must match. Slot 0 is the furnace input and slot 1 its fuel.
   */
  private static void assertSlot(GameTestHelper helper, BlockPos furnace, int slot, Item item,
      int count) {
    ItemStack stack = furnaceAt(helper, furnace).getItem(slot);
    helper.assertTrue(count == 0 ? stack.isEmpty() : stack.is(item) && stack.getCount() == count,
        "fornalha " + furnace + ", slot " + slot + ": " + stack);
  }

  private static long now(GameTestHelper helper) {
    // Server tick count, passed to DockMachine.asleep to ask whether a machine was put to sleep at
    // the current tick.
    return helper.getLevel().getServer().getTickCount();
  }

  @GameTest(template = "empty", timeoutTicks = 100)
  public static void oreToInputCoalToFuel(GameTestHelper helper) {
    PatternDockBlockEntity dock = dock(helper, RouterTier.BASIC);
    BlockPos furnace = new BlockPos(3, 1, 1);
    furnace(helper, furnace);
    // The furnace is linked one tick after the blocks are placed, and the offer waits for budget
    // slack.
    helper.startSequence().thenIdle(1)
        .thenExecute(() -> link(helper, dock, furnace))
        .thenWaitUntil(DockDeliveryGameTests::room).thenExecute(() -> {
          List<ItemStack> order = oreAndCoal();
          // acceptsOrders is queried before the offer and must already be true for a side with one
          // empty linked furnace.
          helper.assertTrue(DockDelivery.acceptsOrders(dock, NORTH), "o lado não aceita pedidos");
          helper.assertTrue(offer(dock, order, false) == DockDelivery.Result.ACCEPTED, "recusou");
          // With TOP and BACK as item inputs on a north-facing furnace, iron ore lands in slot 0
          // and coal in slot 1, so one order fills both.
          assertSlot(helper, furnace, 0, Items.IRON_ORE, 1);
          assertSlot(helper, furnace, 1, Items.COAL, 1);
          // O pedido volta intacto.
          helper.assertTrue(order.get(0).getCount() == 1 && order.get(1).getCount() == 1,
              "mudou os stacks do pedido");
          // A whole order that fits leaves no pending lot on the side.
          helper.assertFalse(dock.side(NORTH).hasPending(), "sobrou pendente");
        })
        .thenSucceed();
  }

  @GameTest(template = "empty", timeoutTicks = 100)
  public static void threeOrdersThreeFurnaces(GameTestHelper helper) {
    PatternDockBlockEntity dock = dock(helper, RouterTier.BASIC);
    // Three furnaces in link order; the side's cursor indexes into this order.
    BlockPos[] furnaces = { new BlockPos(3, 1, 1), new BlockPos(3, 1, 3), new BlockPos(1, 1, 3) };
    for (BlockPos furnace : furnaces) {
      furnace(helper, furnace);
    }
    // All three are linked in one step before any order, so the cursor walks a fixed list of three
    // machines.
    GameTestSequence sequence = helper.startSequence().thenIdle(1).thenExecute(() -> {
      for (BlockPos furnace : furnaces) {
        link(helper, dock, furnace);
      }
    });
    // One sequence step per order, each waiting for budget first, so the three offers may land on
    // different ticks.
    for (int i = 0; i < furnaces.length; i++) {
      // Copy of the loop index for the lambda, since i changes after the step is queued.
      int order = i;
      sequence.thenWaitUntil(DockDeliveryGameTests::room).thenExecute(() -> {
        helper.assertTrue(offer(dock, oreAndCoal(), false) == DockDelivery.Result.ACCEPTED,
            "recusou o pedido " + order);
        // After order i the cursor must be (i + 1) % 3, so it reads 1, 2 and then wraps to 0,
        // which shows round-robin over the three furnaces.
        helper.assertTrue(dock.side(NORTH).cursor() == (order + 1) % furnaces.length,
            "cursor " + dock.side(NORTH).cursor() + " depois do pedido " + order);
      });
    }
    sequence.thenExecute(() -> {
      // Cada pedido parou na sua própria fornalha.
      for (BlockPos furnace : furnaces) {
        // Only slot 0 is checked; if two orders had gone to one furnace, some other furnace's
        // input would still be empty and fail here.
        assertSlot(helper, furnace, 0, Items.IRON_ORE, 1);
      }
    }).thenSucceed();
  }

  @GameTest(template = "empty", timeoutTicks = 100)
  public static void allFullRefusesWithoutLoss(GameTestHelper helper) {
    PatternDockBlockEntity dock = dock(helper, RouterTier.BASIC);
    BlockPos[] furnaces = { new BlockPos(3, 1, 1), new BlockPos(3, 1, 3) };
    for (BlockPos furnace : furnaces) {
      furnace(helper, furnace);
    }
    helper.startSequence().thenIdle(1).thenExecute(() -> {
      for (BlockPos furnace : furnaces) {
        link(helper, dock, furnace);
        // Filling slot 0 with 64 ore leaves no room for more ore in either furnace, so no machine
        // can take the whole order.
        furnaceAt(helper, furnace).setItem(0, new ItemStack(Items.IRON_ORE, 64));
      }
    }).thenWaitUntil(DockDeliveryGameTests::room).thenExecute(() -> {
      List<ItemStack> order = oreAndCoal();
      // Coal would still fit in the fuel slot, but the order is refused as a whole rather than
      // delivered in part.
      helper.assertTrue(offer(dock, order, false) == DockDelivery.Result.REFUSED, "aceitou");
      DockSide side = dock.side(NORTH);
      // The full-furnace refusal records code 5, the same code unknownResourceRefused expects when
      // a fluid has no face to enter.
      helper.assertTrue(side.lastRefusal() == 5, "motivo " + side.lastRefusal());
      // A recusa não tira nada e não vai ao pendente.
      helper.assertFalse(side.hasPending(), "foi ao pendente");
      helper.assertTrue(order.get(0).getCount() == 1 && order.get(1).getCount() == 1,
          "mudou os stacks do pedido");
      for (BlockPos furnace : furnaces) {
        assertSlot(helper, furnace, 0, Items.IRON_ORE, 64);
        // Fuel slot still empty proves the coal was not placed on its own either.
        assertSlot(helper, furnace, 1, Items.COAL, 0);
        // Each full furnace is expected to be asleep at the current tick after being tried and
        // refused.
        helper.assertTrue(dock.machineAt(helper.absolutePos(furnace)).asleep(now(helper)),
            "a cheia não dormiu: " + furnace);
      }
    }).thenSucceed();
  }

  @GameTest(template = "empty", timeoutTicks = 100)
  public static void unknownResourceRefused(GameTestHelper helper) {
    PatternDockBlockEntity dock = dock(helper, RouterTier.BASIC);
    BlockPos furnace = new BlockPos(3, 1, 1);
    furnace(helper, furnace);
    helper.startSequence().thenIdle(1)
        .thenExecute(() -> link(helper, dock, furnace))
        .thenWaitUntil(DockDeliveryGameTests::room).thenExecute(() -> {
          // Este lado não tem face de fluido: o fluido não tem onde
          // entrar e o pedido é recusado.
          DockDelivery.Result result = DockDelivery.offer(dock, NORTH, List.of(
              new ItemStack(Items.IRON_ORE)), List.of(new FluidStack(Fluids.WATER, 1000)), false);
          // The iron ore on its own would fit, so the refusal comes from the fluid alone.
          helper.assertTrue(result == DockDelivery.Result.REFUSED,
              "aceitou o fluido sem face de fluido");
          // Same code 5 as a machine with no room, recorded on the side by the last offer.
          helper.assertTrue(dock.side(NORTH).lastRefusal() == 5,
              "motivo " + dock.side(NORTH).lastRefusal());
          // Nem o item do mesmo pedido chega à máquina.
          assertSlot(helper, furnace, 0, Items.IRON_ORE, 0);
          // Refused orders never reach the pending lot, so nothing of this order waits for later
          // delivery.
          helper.assertFalse(dock.side(NORTH).hasPending(), "ficou pendente");
          // Only runs when Chemicals.LOADED is false; this overload of offer takes a third
          // resource list, here holding a plain Object.
          if (!Chemicals.LOADED) {
            // Sem o suporte a químicos, o objeto estranho é recusado.
            helper.assertTrue(DockDelivery.offer(dock, NORTH, List.of(new ItemStack(Items.IRON_ORE)),
                List.of(), List.of(new Object()), false) == DockDelivery.Result.REFUSED,
                "aceitou o recurso desconhecido");
            // An unknown resource object is refused with code 2 rather than the code 5 of a
            // resource with no face.
            helper.assertTrue(dock.side(NORTH).lastRefusal() == 2,
                "motivo " + dock.side(NORTH).lastRefusal());
            // As with the fluid, the ore in the same order is not delivered.
            assertSlot(helper, furnace, 0, Items.IRON_ORE, 0);
          }
          // O pedido vazio é recusado.
          helper.assertTrue(DockDelivery.offer(dock, NORTH, List.of(ItemStack.EMPTY), List.of(), false)
              == DockDelivery.Result.REFUSED, "aceitou o vazio");
        })
        .thenSucceed();
  }

  @GameTest(template = "empty", timeoutTicks = 100)
  public static void simulateThenExecuteSameMachine(GameTestHelper helper) {
    // A execução entrega na mesma máquina que a simulação escolheu,
    // mesmo que o cursor tenha mudado entre as duas.
    PatternDockBlockEntity dock = dock(helper, RouterTier.BASIC);
    // Two furnaces linked in this order, so index 0 is first and index 1 is second.
    BlockPos first = new BlockPos(3, 1, 1);
    BlockPos second = new BlockPos(3, 1, 3);
    furnace(helper, first);
    furnace(helper, second);
    helper.startSequence().thenIdle(1).thenExecute(() -> {
      link(helper, dock, first);
      link(helper, dock, second);
    }).thenWaitUntil(DockDeliveryGameTests::room).thenExecute(() -> {
      List<ItemStack> order = oreAndCoal();
      // A simulated offer must answer ACCEPTED without changing any furnace, which the empty slot
      // check confirms.
      helper.assertTrue(offer(dock, order, true) == DockDelivery.Result.ACCEPTED,
          "a simulação recusou");
      assertSlot(helper, first, 0, Items.IRON_ORE, 0);
      // Moving the cursor to the second furnace between simulation and execution tests that
      // execution keeps the machine the simulation picked.
      dock.side(NORTH).setCursor(1);
      // Igual ao da simulação: a primeira, e não a segunda que o
      // cursor apontava.
      helper.assertTrue(offer(dock, order, false) == DockDelivery.Result.ACCEPTED,
          "a execução recusou");
      assertSlot(helper, first, 0, Items.IRON_ORE, 1);
      assertSlot(helper, first, 1, Items.COAL, 1);
      assertSlot(helper, second, 0, Items.IRON_ORE, 0);
      // The cursor reads 1 after the delivery to the first furnace.
      helper.assertTrue(dock.side(NORTH).cursor() == 1, "cursor " + dock.side(NORTH).cursor());
    }).thenSucceed();
  }

  /** Deixa a fornalha do dock cheia, com dezesseis minérios sobrando no pendente. */
  private static void makePending(GameTestHelper helper, PatternDockBlockEntity dock,
      BlockPos furnace) {
    // Two stacks of 40 ore make 80 in total, more than the 64 a furnace input slot holds.
    List<ItemStack> order = List.of(new ItemStack(Items.IRON_ORE, 40),
        new ItemStack(Items.IRON_ORE, 40));
    // Accepted although it does not all fit: the overflow is kept in the machine's pending lot
    // instead of causing a refusal.
    helper.assertTrue(offer(dock, order, false) == DockDelivery.Result.ACCEPTED, "recusou");
    // Dos oitenta, sessenta e quatro enchem a entrada e dezesseis
    // ficam no pendente.
    assertSlot(helper, furnace, 0, Items.IRON_ORE, 64);
    DockMachine machine = dock.machineAt(helper.absolutePos(furnace));
    // machineAt may return null, so the lot is read defensively and the assertion message prints
    // null instead of throwing.
    DockPendingLot lot = machine == null ? null : machine.pending();
    // The pending lot holds the two stacks merged into a single entry counting 16 ore, and it
    // belongs to the machine rather than lying loose on the side.
    helper.assertTrue(lot != null && lot.items().size() == 1 && lot.count(Items.IRON_ORE) == 16L,
        "pendente " + (lot == null ? null : lot.items()));
    // loose() is the side-level pending holder; it must stay null when the overflow has a machine
    // to belong to.
    helper.assertTrue(dock.side(NORTH).loose() == null, "pendente solto");
  }

  @GameTest(template = "empty", timeoutTicks = 100)
  public static void pendingHoldsOnlyItsMachine(GameTestHelper helper) {
    PatternDockBlockEntity dock = dock(helper, RouterTier.BASIC);
    BlockPos furnace = new BlockPos(3, 1, 1);
    BlockPos other = new BlockPos(3, 1, 3);
    furnace(helper, furnace);
    furnace(helper, other);
    helper.startSequence().thenIdle(1).thenExecute(() -> {
      link(helper, dock, furnace);
      link(helper, dock, other);
    }).thenWaitUntil(DockDeliveryGameTests::room)
        .thenExecute(() -> makePending(helper, dock, furnace))
        .thenWaitUntil(DockDeliveryGameTests::room).thenExecute(() -> {
          // Com a máquina do pendente cheia, a outra ainda recebe: o
          // lado só se cala quando não tem nenhuma livre para entregar.
          DockSide side = dock.side(NORTH);
          // One furnace full with a pending lot does not stop the side while another linked
          // furnace is free.
          helper.assertTrue(DockDelivery.acceptsOrders(dock, NORTH), "a outra fornalha não recebe");
          helper.assertFalse(side.waitingOnPending(), "o lado espera com uma máquina livre");
          // Cursor set to 0 before the next offer; the accepted order must still land in the free
          // second furnace, as the slot check below shows.
          side.setCursor(0);
          // The refusal code is put in the message to show why it failed, if it does.
          helper.assertTrue(offer(dock, oreAndCoal(), false) == DockDelivery.Result.ACCEPTED,
              "a outra fornalha não recebeu: motivo " + side.lastRefusal());
          assertSlot(helper, other, 0, Items.IRON_ORE, 1);
          assertSlot(helper, furnace, 0, Items.IRON_ORE, 64);
        })
        .thenWaitUntil(DockDeliveryGameTests::room).thenExecute(() -> {
          // A outra também enche: dezessete minérios ficam no pendente
          // dela e o lado passa a esperar.
          DockSide side = dock.side(NORTH);
          // The second furnace already holds 1 ore from the previous step, so 1 + 80 = 81: 63 more
          // fit in slot 0 to reach 64 and 17 go to its pending lot.
          List<ItemStack> order = List.of(new ItemStack(Items.IRON_ORE, 40),
              new ItemStack(Items.IRON_ORE, 40));
          helper.assertTrue(offer(dock, order, false) == DockDelivery.Result.ACCEPTED, "recusou");
          assertSlot(helper, other, 0, Items.IRON_ORE, 64);
          DockMachine second = dock.machineAt(helper.absolutePos(other));
          // Pending count of 17, per the arithmetic above, owned by the second machine.
          helper.assertTrue(second.pending() != null && second.pending().count(Items.IRON_ORE) == 17L,
              "pendente da outra " + (second.pending() == null ? null : second.pending().items()));
          // With every linked machine holding a pending lot, the side stops accepting and reports
          // waitingOnPending.
          helper.assertFalse(DockDelivery.acceptsOrders(dock, NORTH),
              "o lado sem máquina livre aceita");
          helper.assertTrue(side.waitingOnPending(), "o lado não espera");
        })
        .thenWaitUntil(DockDeliveryGameTests::room).thenExecute(() -> {
          DockSide side = dock.side(NORTH);
          // An offer now is refused with code 4, distinct from the code 5 of a full furnace
          // without pending lots.
          helper.assertTrue(offer(dock, oreAndCoal(), false) == DockDelivery.Result.REFUSED,
              "aceitou sem máquina livre");
          helper.assertTrue(side.lastRefusal() == 4, "motivo " + side.lastRefusal());
          // Esvaziar uma não libera o pendente da outra: uma máquina de
          // cada vez.
          helper.assertFalse(DockDelivery.flushPending(dock, NORTH), "a cheia recebeu o pendente");
          // Emptying only the first furnace's input leaves room for its own 16 ore but not for the
          // second furnace's 17.
          furnaceAt(helper, furnace).setItem(0, ItemStack.EMPTY);
          // Returns false although the first machine's 16 ore are delivered, while the second
          // machine's lot, still blocked, stays in place.
          helper.assertFalse(DockDelivery.flushPending(dock, NORTH), "o pendente da outra saiu");
          // The first furnace receives exactly its own 16, none of the other machine's 17.
          assertSlot(helper, furnace, 0, Items.IRON_ORE, 16);
          // Its lot is cleared once delivered, which frees that machine and lets the side accept
          // orders again.
          helper.assertTrue(dock.machineAt(helper.absolutePos(furnace)).pending() == null,
              "sobrou pendente na primeira");
          helper.assertTrue(DockDelivery.acceptsOrders(dock, NORTH),
              "a máquina sem pendente não aceita");
          // The second furnace is untouched, still at 64 with its lot waiting.
          assertSlot(helper, other, 0, Items.IRON_ORE, 64);
        })
        .thenSucceed();
  }

  @GameTest(template = "empty", timeoutTicks = 100)
  public static void pendingLeavesWhenMachineChanges(GameTestHelper helper) {
    PatternDockBlockEntity dock = dock(helper, RouterTier.BASIC);
    BlockPos furnace = new BlockPos(3, 1, 1);
    furnace(helper, furnace);
    helper.startSequence().thenIdle(1)
        .thenExecute(() -> link(helper, dock, furnace))
        .thenWaitUntil(DockDeliveryGameTests::room)
        .thenExecute(() -> makePending(helper, dock, furnace))
        .thenExecute(() -> {
          // A máquina mexe nos próprios slots: a mudança faz o
          // pendente sair sem pedido novo.
          AbstractFurnaceBlockEntity entity = furnaceAt(helper, furnace);
          // The furnace's own slot is emptied and setChanged is called; no flushPending or offer
          // follows.
          entity.setItem(0, ItemStack.EMPTY);
          // setChanged is what the dock reacts to here; the test then only waits.
          entity.setChanged();
        })
        .thenWaitUntil(() -> helper.assertFalse(dock.side(NORTH).hasPending(),
            "o pendente não saiu"))
        .thenExecute(() -> assertSlot(helper, furnace, 0, Items.IRON_ORE, 16))
        .thenSucceed();
  }

  @GameTest(template = "empty", timeoutTicks = 100)
  public static void pendingMovesOffReplacedMachine(GameTestHelper helper) {
    PatternDockBlockEntity dock = dock(helper, RouterTier.BASIC);
    BlockPos furnace = new BlockPos(3, 1, 1);
    BlockPos other = new BlockPos(3, 1, 3);
    furnace(helper, furnace);
    furnace(helper, other);
    helper.startSequence().thenIdle(1).thenExecute(() -> {
      link(helper, dock, furnace);
      link(helper, dock, other);
    }).thenWaitUntil(DockDeliveryGameTests::room)
        .thenExecute(() -> makePending(helper, dock, furnace))
        .thenWaitUntil(DockDeliveryGameTests::room).thenExecute(() ->
            // Trocar o bloco da máquina leva o pendente dela para a
            // outra fornalha.
            helper.setBlock(furnace, Blocks.STONE))
        .thenWaitUntil(() -> helper.assertFalse(dock.side(NORTH).hasPending(),
            "o pendente ficou na máquina trocada"))
        .thenExecute(() -> {
          // The moved lot lands in the other furnace's empty input, and the side accepts orders
          // again once no lot blocks it.
          assertSlot(helper, other, 0, Items.IRON_ORE, 16);
          helper.assertTrue(DockDelivery.acceptsOrders(dock, NORTH),
              "o lado não voltou a aceitar");
        })
        .thenSucceed();
  }

  @GameTest(template = "empty", timeoutTicks = 100)
  public static void pendingKeepsSideBlock(GameTestHelper helper) {
    PatternDockBlockEntity dock = dock(helper, RouterTier.BASIC);
    BlockPos furnace = new BlockPos(3, 1, 1);
    BlockPos other = new BlockPos(3, 1, 3);
    furnace(helper, furnace);
    furnace(helper, other);
    helper.startSequence().thenIdle(1)
        .thenExecute(() -> link(helper, dock, furnace))
        .thenWaitUntil(DockDeliveryGameTests::room)
        .thenExecute(() -> makePending(helper, dock, furnace))
        .thenExecute(() -> {
          // Desvincular não dispensa o pendente: enquanto ele existir,
          // o lado não esquece o bloco.
          helper.assertTrue(dock.unlink(NORTH, helper.absolutePos(furnace)), "não desvinculou");
          DockSide side = dock.side(NORTH);
          // The side keeps the furnace id and the pending items after the unlink, so neither is
          // dropped.
          helper.assertTrue(side != null && FURNACE.equals(side.block()) && side.hasPending(),
              "o lado esqueceu o bloco ou o pendente");
          // Linking a chest to the same side is rejected while the side is bound to the furnace
          // id; -1 is passed in the place where other links pass a direction ordinal.
          helper.assertFalse(dock.link(NORTH, helper.absolutePos(new BlockPos(5, 1, 1)),
              BuiltInRegistries.BLOCK.getKey(Blocks.CHEST), -1), "aceitou outro bloco");
          // O pendente sai na fornalha vinculada depois.
          link(helper, dock, other);
          // Here flushPending returns true: the whole lot of 16 is moved to the newly linked
          // furnace.
          helper.assertTrue(DockDelivery.flushPending(dock, NORTH),
              "o pendente não saiu na fornalha nova");
          assertSlot(helper, other, 0, Items.IRON_ORE, 16);
        })
        .thenSucceed();
  }

  @GameTest(template = "empty", timeoutTicks = 100)
  public static void unloadedMachineSkipped(GameTestHelper helper) {
    // Uma máquina em chunk descarregado é pulada pela entrega, sem
    // que o chunk seja carregado.
    PatternDockBlockEntity dock = dock(helper, RouterTier.ULTIMATE);
    BlockPos furnace = new BlockPos(3, 1, 1);
    furnace(helper, furnace);
    // Absolute dock position, the origin for the reach offsets below.
    BlockPos dockPos = helper.absolutePos(DOCK);
    // One-element array so the lambda can store the found position for the later step.
    BlockPos[] unloaded = new BlockPos[1];
    helper.startSequence().thenIdle(1).thenExecute(() -> {
      // Reach of an ULTIMATE dock from config, the distance at which candidate positions are
      // probed.
      int reach = Config.dockRadius(RouterTier.ULTIMATE);
      // Procura, entre os oito pontos a "reach" blocos do dock, um
      // que esteja num chunk descarregado.
      for (int i = 0; i < 8 && unloaded[0] == null; i++) {
        // For i from 0 to 7 the pairs (dx, dz) are (-r,0), (r,0), (0,-r), (0,r), (-r,-r), (-r,r),
        // (r,-r), (r,r): four axis points and four diagonal points at distance r.
        int dx = (i == 1 || i == 6 || i == 7) ? reach : (i == 0 || i == 4 || i == 5) ? -reach : 0;
        int dz = (i == 3 || i == 5 || i == 7) ? reach : (i == 2 || i == 4 || i == 6) ? -reach : 0;
        BlockPos candidate = dockPos.offset(dx, 0, dz);
        // isLoaded only reads chunk state, so probing does not load the chunk; the first unloaded
        // candidate ends the loop.
        if (!helper.getLevel().isLoaded(candidate)) {
          unloaded[0] = candidate;
        }
      }
      helper.assertTrue(unloaded[0] != null,
          "os oito chunks a " + reach + " blocos estão carregados");
      // A furnace link to a position in an unloaded chunk is accepted without the block being
      // present or loaded, and no profile is applied by this call.
      helper.assertTrue(dock.link(NORTH, unloaded[0], FURNACE, Direction.NORTH.ordinal()),
          "não vinculou");
      // The real furnace is linked next through the helper, which also applies the furnace profile
      // to the side.
      link(helper, dock, furnace);
      // The unloaded machine counts as active, so it is skipped only because of its chunk, not
      // because it is out of reach.
      helper.assertTrue(dock.machineAt(unloaded[0]).active(), "a descarregada não está ativa");
    }).thenWaitUntil(DockDeliveryGameTests::room).thenExecute(() -> {
      // Checked again after waiting for budget, so a chunk that loaded on its own would fail here
      // rather than be blamed on the offer.
      helper.assertFalse(helper.getLevel().isLoaded(unloaded[0]),
          "o chunk da máquina carregou antes da oferta");
      // A oferta pula a descarregada e entrega na fornalha carregada.
      helper.assertTrue(offer(dock, oreAndCoal(), false) == DockDelivery.Result.ACCEPTED, "recusou");
      assertSlot(helper, furnace, 0, Items.IRON_ORE, 1);
      // Not asleep means the unloaded machine was never tried, unlike full furnaces, which fall
      // asleep when refused.
      helper.assertFalse(dock.machineAt(unloaded[0]).asleep(now(helper)),
          "a descarregada foi tentada");
      // The offer must not have loaded the unloaded machine's chunk either.
      helper.assertFalse(helper.getLevel().isLoaded(unloaded[0]),
          "a oferta carregou o chunk da máquina");
    }).thenSucceed();
  }

  /**
   * Runs in its own batch, since it changes a shared config value that tests running at the same
   * time would also read.
   */
  @GameTest(template = "empty", timeoutTicks = 100, batch = "wirelessautomate_config_dock")
  public static void outOfReachMachineSkipped(GameTestHelper helper) {
    // Com o raio de máquinas em 1, a de longe fica inativa e a oferta
    // passa pela de perto sem tocar na de longe.
    PatternDockBlockEntity dock = dock(helper, RouterTier.BASIC);
    // far is 3 blocks from the dock along z; near is 1 block away along x.
    BlockPos far = new BlockPos(1, 1, 4);
    BlockPos near = new BlockPos(2, 1, 1);
    furnace(helper, far);
    furnace(helper, near);
    // Radius entry of the ADVANCED tier, read before the change so it can be put back.
    ModConfigSpec.IntValue range = Config.TIERS.get(RouterTier.ADVANCED).machineRadius();
    int before = range.get();
    helper.startSequence().thenIdle(1).thenWaitUntil(DockDeliveryGameTests::room)
        .thenExecute(() -> {
          // Radius set to 1 only for this step; the finally block restores the old value even if
          // an assertion throws.
          range.set(1);
          try {
            link(helper, dock, far);
            link(helper, dock, near);
            DockMachine farMachine = dock.machineAt(helper.absolutePos(far));
            // With the radius at 1, the far furnace is still linked and given a machine record but
            // marked inactive.
            helper.assertTrue(farMachine != null && !farMachine.active(), "a de longe ficou ativa");
            helper.assertTrue(offer(dock, oreAndCoal(), false) == DockDelivery.Result.ACCEPTED,
                "recusou");
            assertSlot(helper, near, 0, Items.IRON_ORE, 1);
            // The far furnace's input stays empty, so the offer went past it to the near one.
            assertSlot(helper, far, 0, Items.IRON_ORE, 0);
          } finally {
            range.set(before);
          }
        })
        .thenSucceed();
  }

  /**
   * Own batch, because this test drains the shared tick budget, which would refuse offers in other
   * tests on the same tick.
   */
  @GameTest(template = "empty", timeoutTicks = 100, batch = "wirelessautomate_dock_budget")
  public static void noBudgetRefuses(GameTestHelper helper) {
    PatternDockBlockEntity dock = dock(helper, RouterTier.BASIC);
    BlockPos furnace = new BlockPos(3, 1, 1);
    furnace(helper, furnace);
    helper.startSequence().thenIdle(1)
        .thenExecute(() -> link(helper, dock, furnace))
        .thenExecute(() -> {
          // Gasta o orçamento do tick: a recusa vem sem consultar a
          // máquina.
          TickBudget budget = NetworkManager.get().budget();
          // Charging the full limit in nanoseconds leaves no slack for the rest of this tick.
          budget.charge(budget.limitNanos());
          helper.assertFalse(budget.outsideRoom(), "o orçamento ainda tem folga");
          List<ItemStack> order = oreAndCoal();
          helper.assertTrue(offer(dock, order, false) == DockDelivery.Result.REFUSED,
              "aceitou sem orçamento");
          // The budget refusal records code 6 on the side.
          helper.assertTrue(dock.side(NORTH).lastRefusal() == 6,
              "motivo " + dock.side(NORTH).lastRefusal());
          assertSlot(helper, furnace, 0, Items.IRON_ORE, 0);
          // The machine is not asleep, showing the refusal happened before any delivery attempt on
          // it.
          helper.assertFalse(dock.machineAt(helper.absolutePos(furnace)).asleep(now(helper)),
              "a máquina foi consultada");
        })
        .thenSucceed();
  }

  @GameTest(template = "empty", timeoutTicks = 100)
  public static void hugeOrderCostDoesNotGrow(GameTestHelper helper) {
    // Um pedido de 256 pilhas não faz a oferta nem a tentativa do
    // pendente chamarem insertItem mais do que dezesseis vezes.
    PatternDockBlockEntity dock = dock(helper, RouterTier.ULTIMATE);
    BlockPos machine = new BlockPos(3, 1, 1);
    // TestMachines.FURNACE is used in place of a vanilla furnace so insert calls can be counted
    // through the handle it returns.
    helper.setBlock(machine, TestMachines.FURNACE);
    var furnace = TestMachines.furnace(helper.absolutePos(machine));
    // 256 stacks of 64 cobblestone, 16384 items in total.
    List<ItemStack> order = new ArrayList<>();
    for (int i = 0; i < 256; i++) {
      order.add(new ItemStack(Items.COBBLESTONE, 64));
    }
    helper.startSequence().thenExecute(() -> {
      helper.assertTrue(dock.link(NORTH, helper.absolutePos(machine),
          BuiltInRegistries.BLOCK.getKey(TestMachines.FURNACE), Direction.NORTH.ordinal()),
          "não vinculou");
      DockSide side = dock.side(NORTH);
      // Only the TOP face is an item input here, with no BACK face, so everything goes into one
      // input slot.
      side.profile().face(ResourceType.ITEM, RemoteSide.TOP).setMode(PortMode.INSERT);
      side.profile().face(ResourceType.ITEM, RemoteSide.BOTTOM).setMode(PortMode.EXTRACT);
    }).thenWaitUntil(DockDeliveryGameTests::room).thenExecute(() -> {
      // Counter reset just before the offer, so only insert calls made by this offer are counted.
      furnace.insertCalls = 0;
      helper.assertTrue(offer(dock, order, false) == DockDelivery.Result.ACCEPTED, "recusou");
      DockPendingLot lot = dock.machineAt(helper.absolutePos(machine)).pending();
      // One stack of 64 fits and 16384 - 64 = 16320 go to a single merged pending entry.
      helper.assertTrue(furnace.slots[0].getCount() == 64 && lot != null && lot.items().size() == 1
          && lot.count(Items.COBBLESTONE) == 256L * 64 - 64,
          "na máquina " + furnace.slots[0] + ", pendente " + (lot == null ? null : lot.items()));
      // At most 16 insertItem calls for 256 stacks, so the offer's cost does not grow with the
      // number of stacks.
      helper.assertTrue(furnace.insertCalls <= 16,
          "a oferta chamou insertItem " + furnace.insertCalls + " vezes");
      // Tentativa do pendente com a máquina cheia.
      furnace.insertCalls = 0;
      // With the machine full, a flush moves nothing and still stays within 16 insert calls.
      helper.assertFalse(DockDelivery.flushPending(dock, NORTH), "a cheia recebeu o pendente");
      helper.assertTrue(furnace.insertCalls <= 16,
          "a tentativa do pendente chamou insertItem " + furnace.insertCalls + " vezes");
      // Tentativa com lugar para uma pilha: sai uma e o resto fica.
      furnace.slots[0] = ItemStack.EMPTY;
      furnace.insertCalls = 0;
      // Returns false because only part of the lot left, and the lot object read earlier stays the
      // same holder.
      helper.assertFalse(DockDelivery.flushPending(dock, NORTH), "o pendente saiu inteiro");
      // After one stack leaves, the lot drops to 16384 - 128 = 16256 and the slot holds 64 again.
      helper.assertTrue(furnace.slots[0].getCount() == 64
          && lot.count(Items.COBBLESTONE) == 256L * 64 - 128,
          "depois: na máquina " + furnace.slots[0] + ", pendente " + lot.items());
      // A flush that does move items is held to the same limit of 16 insert calls.
      helper.assertTrue(furnace.insertCalls <= 16,
          "a tentativa com lugar chamou insertItem " + furnace.insertCalls + " vezes");
    }).thenSucceed();
  }
}
