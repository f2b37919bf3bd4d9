/*
 * Game tests that drive a Basic pattern dock with Mekanism chemicals through Refined Storage 2.
 * Each test places the dock and a test machine, waits until the network manager has registered the
 * dock's returns visitor, and links the machine. It then checks amounts through Rs2TestSupport and
 * ChemicalTestSupport. The first test pushes hydrogen straight into the dock's north sink. The
 * second builds a network whose autocrafter pattern takes raw iron and hydrogen and yields oxygen,
 * and follows that order out to the machine and back. The third uses a machine that gives up only
 * 500 per visit. Every test passes at once when DockChemicalAe2GameTests.enabled() is false.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.compat.refinedstorage.Rs2Chemicals;
import io.github.sylelor.wirelessautomate.dock.PatternDockBlock;
import io.github.sylelor.wirelessautomate.dock.PatternDockBlockEntity;
import io.github.sylelor.wirelessautomate.network.NetworkManager;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * A Doca usada por Refined Storage 2 com químicos do Mekanism.
 *
 * Os blocos vêm finos: um controller, uma caixa e um armazém de químicos
 * dão rede e capacidade. O storage <b>fica ao lado</b> do Autocrafter.
 *
 * Template em branco: só os blocos postos aqui existem no teste.
 */
@GameTestHolder("wirelessautomate_dockchem")
@PrefixGameTestTemplate(false)
public final class DockChemicalRs2GameTests {

  /**
   * Layout from the dock: autocrafter at (2,1,1) north of it, storage at (1,1,1), controller at
   * (0,1,1), chemical storage at (1,1,0). Each network block touches the next, and the autocrafter
   * touches the dock.
   */
  private static final BlockPos DOCK = new BlockPos(2, 1, 2);
  private static final BlockPos AUTOCRAFTER = DOCK.north();
  private static final BlockPos STORAGE = AUTOCRAFTER.west();
  private static final BlockPos CONTROLLER = STORAGE.west();
  private static final BlockPos CHEMICAL_STORAGE = STORAGE.north();
  /**
   * The machine sits two blocks east of the dock, not touching it, so it is reached only through
   * linkMachine.
   */
  private static final BlockPos MACHINE = new BlockPos(4, 1, 2);

  /**
   * Index passed to dock.side, naming the dock side that faces the autocrafter and that the sink
   * is opened on.
   */
  private static final int NORTH = Direction.NORTH.ordinal();
  private static final ResourceLocation HYDROGEN =
      ResourceLocation.fromNamespaceAndPath("mekanism", "hydrogen");
  private static final ResourceLocation OXYGEN =
      ResourceLocation.fromNamespaceAndPath("mekanism", "oxygen");
  /**
   * The string acceptResources returns when the sink takes the whole amount.
   */
  private static final String ACCEPTED = "ACCEPTED";

  private DockChemicalRs2GameTests() {
  }

  /**
   * Looks the block up by id at run time; the tests call this only after the enabled() guard has
   * passed.
   */
  private static Block block(String namespace, String path) {
    return BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath(namespace, path));
  }

  /**
   * Uma Doca Basic e a máquina de teste, reiniciada antes de ser posta.
   */
  private static PatternDockBlockEntity dock(GameTestHelper helper) {
    helper.setBlock(DOCK, ModBlocks.PATTERN_DOCK.get().defaultBlockState()
        .setValue(RouterBlock.TIER, RouterTier.BASIC));
    // The reset is keyed by absolute position and runs before the block is placed, so amounts left
    // there by an earlier run cannot leak into this test's exact checks.
    ChemicalTestSupport.resetDockMachine(helper.absolutePos(MACHINE));
    helper.setBlock(MACHINE, ChemicalTestTanks.DOCK_MACHINE_BLOCK);
    // The cast relies on the pattern dock block always creating a PatternDockBlockEntity.
    return (PatternDockBlockEntity) helper.getBlockEntity(DOCK);
  }

  /**
   * Throwing makes thenWaitUntil try again on each tick until the dock's returns visitor is
   * registered or the test times out.
   */
  private static void registered(PatternDockBlockEntity dock) {
    if (!NetworkManager.get().hasVisitor(dock.returns())) {
      throw new GameTestAssertException("a Doca ainda não carregou");
    }
  }

  /**
   * Waits for a tick in which the network budget reports outsideRoom, before calling the sink
   * directly.
   */
  private static void room() {
    if (!NetworkManager.get().budget().outsideRoom()) {
      throw new GameTestAssertException("sem orçamento neste tick");
    }
  }

  @GameTest(template = "empty")
  public static void chemicalOnlyOrderReachesTheMachine(GameTestHelper helper) {
    if (!DockChemicalAe2GameTests.enabled()) {
      helper.succeed(); // deps-off
      return;
    }
    PatternDockBlockEntity dock = dock(helper);
    BlockPos machine = helper.absolutePos(MACHINE);

    helper.startSequence()
        .thenWaitUntil(() -> registered(dock))
        .thenExecute(() -> {
          helper.assertTrue(Rs2Chemicals.LOADED, "a ponte da integração não a vê");
          DockChemicalGameTests.linkMachine(helper, dock, MACHINE);
        })
        .thenWaitUntil(DockChemicalRs2GameTests::room)
        .thenExecute(() -> {
          // Opens the dock's sink from its north face, the same side that dock.side(NORTH) reports
          // on.
          Object sink = Rs2TestSupport.sink(helper.getLevel(), helper.absolutePos(DOCK), Direction.NORTH);
          Object hydrogen = Rs2TestSupport.chemicalResource(ChemicalTestSupport.chemical(HYDROGEN, 1));
          // A simulated offer of 1000 hydrogen must be accepted; the failure message carries the
          // side's last refusal reason.
          String simulated = Rs2TestSupport.acceptResources(sink, true, hydrogen, 1000);
          helper.assertTrue(ACCEPTED.equals(simulated),
              "simulação: " + simulated + ", motivo " + dock.side(NORTH).lastRefusal());

          // The real offer follows the simulation; if the simulation had also moved fluid, the
          // machine input below would read 2000 instead of 1000.
          String executed = Rs2TestSupport.acceptResources(sink, false, hydrogen, 1000);
          helper.assertTrue(ACCEPTED.equals(executed),
              "execução: " + executed + ", motivo " + dock.side(NORTH).lastRefusal());

          long input = ChemicalTestSupport.dockMachineInput(machine, HYDROGEN);
          helper.assertTrue(input == 1000L, "entrada: " + input);
          // After a direct accept, nothing may stay queued on the side.
          helper.assertFalse(dock.side(NORTH).hasPending(), "ficou pendente");
        })
        .thenSucceed();
  }

  @GameTest(template = "empty", timeoutTicks = 400)
  public static void autocrafterChemicalOrderReturnsToNetwork(GameTestHelper helper) {
    if (!DockChemicalAe2GameTests.enabled()) {
      helper.succeed(); // deps-off
      return;
    }
    PatternDockBlockEntity dock = dock(helper);
    // Creative controller, item storage and chemical storage give the autocrafter a powered
    // network that can hold both raw iron and hydrogen.
    helper.setBlock(CONTROLLER, block("refinedstorage", "creative_controller"));
    helper.setBlock(STORAGE, block("refinedstorage", "1k_storage_block"));
    helper.setBlock(CHEMICAL_STORAGE,
        block("refinedstorage_mekanism_integration", "64b_chemical_storage_block"));
    // The autocrafter faces south, toward the dock.
    helper.setBlock(AUTOCRAFTER, Rs2TestSupport.facing(block("refinedstorage", "autocrafter"), Direction.SOUTH));

    BlockPos autocrafter = helper.absolutePos(AUTOCRAFTER);
    BlockPos machine = helper.absolutePos(MACHINE);
    Object hydrogen = Rs2TestSupport.chemicalResource(ChemicalTestSupport.chemical(HYDROGEN, 1));
    Object oxygen = Rs2TestSupport.chemicalResource(ChemicalTestSupport.chemical(OXYGEN, 1));
    // Installed before the sequence starts, so a refused pattern fails the test at once rather
    // than after a wait.
    helper.assertTrue(Rs2TestSupport.installPattern(helper.getLevel(), autocrafter,
        Rs2TestSupport.itemAndChemicalPattern(Items.RAW_IRON, 1, hydrogen, 1000, oxygen, 1000)),
        "o padrão não entrou no Autocrafter");

    helper.startSequence()
        .thenWaitUntil(() -> registered(dock))
        .thenExecute(() -> DockChemicalGameTests.linkMachine(helper, dock, MACHINE))
        .thenWaitUntil(() -> helper.assertTrue(
            Rs2TestSupport.knows(helper.getLevel(), autocrafter, oxygen),
            "a rede não conhece o padrão"))
        .thenExecute(() -> {
          // Stocks one raw iron and 1000 hydrogen into the network; each call must report the full
          // amount, or the craft would lack inputs.
          helper.assertTrue(Rs2TestSupport.stock(helper.getLevel(), autocrafter, Items.RAW_IRON, 1) == 1L,
              "o minério não coube");
          helper.assertTrue(
              Rs2TestSupport.stock(helper.getLevel(), autocrafter, hydrogen, 1000) == 1000L,
              "o hidrogênio não coube");
        })
        .thenIdle(1)
        .thenExecute(() -> {
          // Asks the network for 1000 oxygen; only "TASK_CREATED" means the autocrafter took the
          // order.
          String result = Rs2TestSupport.request(helper.getLevel(), autocrafter, oxygen, 1000L);
          helper.assertTrue("TASK_CREATED".equals(result), "o pedido: " + result);
        })
        .thenWaitUntil(() -> helper.assertTrue(
            ChemicalTestSupport.dockMachineInput(machine, HYDROGEN) == 1000L,
            "hidrogênio na máquina: " + ChemicalTestSupport.dockMachineInput(machine, HYDROGEN)))
        .thenExecute(() -> {
          // The item input must arrive with the chemical: exactly one raw iron.
          ItemStack slot = ChemicalTestSupport.dockMachineItem(machine);
          helper.assertTrue(slot.is(Items.RAW_IRON) && slot.getCount() == 1, "slot: " + slot);
          helper.assertFalse(dock.side(NORTH).hasPending(), "ficou pendente");
          // Zero hydrogen left in the network shows that all 1000 stocked units went to the
          // machine.
          helper.assertTrue(Rs2TestSupport.stored(helper.getLevel(), autocrafter, hydrogen) == 0L,
              "sobrou hidrogênio na rede");
          // Puts the crafted oxygen in the machine output by hand; blockEntityChanged marks the
          // machine as changed so the dock will visit it.
          ChemicalTestSupport.fillDockMachineOutput(machine, OXYGEN, 1000);
          helper.getLevel().blockEntityChanged(machine);
        })
        .thenWaitUntil(() -> helper.assertTrue(
            Rs2TestSupport.stored(helper.getLevel(), autocrafter, oxygen) == 1000L,
            "oxigênio na rede: " + Rs2TestSupport.stored(helper.getLevel(), autocrafter, oxygen)
                + ", na saída "
                + ChemicalTestSupport.dockMachineOutput(machine)
                + ", devolvidos "
                + dock.side(NORTH).returnedChemical()
                + ", provedor cheio "
                + dock.side(NORTH).providerFull()))
        .thenExecute(() -> {
          // Once the network holds 1000 oxygen, the output must be empty and the dock's counter
          // must read exactly 1000.
          helper.assertTrue(ChemicalTestSupport.dockMachineOutput(machine) == 0L, "sobrou na saída");
          long returned = dock.side(NORTH).returnedChemical();
          helper.assertTrue(returned == 1000L, "devolvidos: " + returned);
        })
        .thenWaitUntil(() -> helper.assertTrue(
            Rs2TestSupport.tasks(helper.getLevel(), autocrafter) == 0,
            "a tarefa não terminou"))
        .thenSucceed();
  }

  /**
   * A máquina só cede 500 por visita: a primeira visita devolve 500 à
   * rede e a segunda leva o total devolvido a 1000.
   */
  @GameTest(template = "empty", timeoutTicks = 400)
  public static void stingyMachineChemicalReclaimedFromNetwork(GameTestHelper helper) {
    if (!DockChemicalAe2GameTests.enabled()) {
      helper.succeed(); // deps-off
      return;
    }
    PatternDockBlockEntity dock = dock(helper);
    helper.setBlock(CONTROLLER, block("refinedstorage", "creative_controller"));
    helper.setBlock(STORAGE, block("refinedstorage", "1k_storage_block"));
    helper.setBlock(CHEMICAL_STORAGE,
        block("refinedstorage_mekanism_integration", "64b_chemical_storage_block"));
    helper.setBlock(AUTOCRAFTER, Rs2TestSupport.facing(block("refinedstorage", "autocrafter"), Direction.SOUTH));
    BlockPos autocrafter = helper.absolutePos(AUTOCRAFTER);
    BlockPos machine = helper.absolutePos(MACHINE);
    // Caps each visit at 500, so 2000 in the output needs several visits to drain.
    ChemicalTestSupport.dockMachineStingy(machine, 500L);
    Object oxygen = Rs2TestSupport.chemicalResource(ChemicalTestSupport.chemical(OXYGEN, 1));

    helper.startSequence()
        .thenWaitUntil(() -> registered(dock))
        .thenWaitUntil(() -> helper.assertTrue(Rs2TestSupport.stores(helper.getLevel(), autocrafter),
            "a rede ainda não guarda"))
        .thenExecute(() -> {
          // The link is made only once the network can store, so returned oxygen has somewhere to
          // go.
          DockChemicalGameTests.linkMachine(helper, dock, MACHINE);
          // Fills the output with 2000 oxygen, four times the per-visit cap.
          ChemicalTestSupport.fillDockMachineOutput(machine, OXYGEN, 2000);
          helper.getLevel().blockEntityChanged(machine);
        })
        .thenWaitUntil(() -> helper.assertTrue(dock.side(NORTH).returnedChemical() > 0L,
            "nada voltou; provedor cheio " + dock.side(NORTH).providerFull()))
        .thenExecute(() -> {
          // After the first visit: 500 in the network, 500 counted, 1500 left in the output.
          reclaimed(helper, dock, autocrafter, machine, oxygen, 500L);
          // Marks the machine changed again to bring on a second visit.
          helper.getLevel().blockEntityChanged(machine);
        })
        .thenWaitUntil(() -> helper.assertTrue(dock.side(NORTH).returnedChemical() >= 1000L,
            "a segunda visita não devolveu"))
        .thenExecute(() -> reclaimed(helper, dock, autocrafter, machine, oxygen, 1000L))
        .thenSucceed();
  }

  /**
   * Checks the three counters together against one expected total: network stock and the dock
   * counter must equal returned, and the output must hold 2000 minus returned; for returned 1000
   * that leaves 1000 in the output.
   */
  private static void reclaimed(GameTestHelper helper, PatternDockBlockEntity dock, BlockPos autocrafter,
      BlockPos machine, Object oxygen, long returned) {
    long stored = Rs2TestSupport.stored(helper.getLevel(), autocrafter, oxygen);
    long output = ChemicalTestSupport.dockMachineOutput(machine);
    long counted = dock.side(NORTH).returnedChemical();
    helper.assertTrue(stored == returned && counted == returned && output == 2000L - returned,
        "na rede " + stored + ", na saída " + output + ", devolvidos " + counted
            + " (esperado " + returned + ")");
  }
}
