package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.compat.ae2.Ae2Chemicals;
import io.github.sylelor.wirelessautomate.dock.DockAe2;
import io.github.sylelor.wirelessautomate.dock.DockRs2;
import io.github.sylelor.wirelessautomate.dock.PatternDockBlockEntity;
import io.github.sylelor.wirelessautomate.network.Chemicals;
import io.github.sylelor.wirelessautomate.network.NetworkManager;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Doca com a rede do AE2 levando químicos do Mekanism, pelo Applied Mekanistics.
 *
 * <p>Roda numa run própria, ligada pela flag {@code wirelessautomate.dockChemicalTests}.
 */
@GameTestHolder(DockChemicalAe2GameTests.NAMESPACE)
@PrefixGameTestTemplate(false)
public final class DockChemicalAe2GameTests {
    /**
     * Tests in this class are registered under this namespace, not under wirelessautomate.
     */
    static final String NAMESPACE = "wirelessautomate_dockchem";

    /** Posição da Doca. */
    private static final BlockPos DOCK = new BlockPos(2, 1, 2);
    /** A rede do AE2 ao lado da Doca: provedor, CPU, energia e drive. */
    private static final BlockPos PROVIDER = DOCK.north();
    /**
     * Each part sits next to the one before it: provider, CPU to its west, energy west of that,
     * drive north of the CPU. The chain starts at the provider, right next to the Dock.
     */
    private static final BlockPos CPU = PROVIDER.west();
    private static final BlockPos ENERGY = CPU.west();
    private static final BlockPos DRIVE = CPU.north();
    /** A máquina de químico de teste. */
    private static final BlockPos MACHINE = new BlockPos(4, 1, 2);

    /** O lado da Doca ligado à máquina. */
    private static final int NORTH = Direction.NORTH.ordinal();

    /** Entrada e saída químicas da receita. */
    private static final ResourceLocation HYDROGEN = ResourceLocation.fromNamespaceAndPath("mekanism", "hydrogen");
    private static final ResourceLocation OXYGEN = ResourceLocation.fromNamespaceAndPath("mekanism", "oxygen");

    private DockChemicalAe2GameTests() {}

    /**
     * Liga só com a flag da run, com as pontes de químico carregadas e com a máquina de teste ligada.
     */
    static boolean enabled() {
        // Boolean.getBoolean reads a system property and is false when it is unset. Every test
        // below passes without running unless all four hold.
        return Boolean.getBoolean("wirelessautomate.dockChemicalTests")
                && ModList.get().isLoaded("appmek")
                && ModList.get().isLoaded("refinedstorage_mekanism_integration")
                && ChemicalTestTanks.enabled();
    }

    /** Com a flag ligada, todos os mods e pontes da run carregaram. */
    @GameTest(template = "empty")
    public static void dockChemicalsLoaded(GameTestHelper helper) {
        // Without the flag this passes untouched. With the flag, a missing mod fails here and
        // names itself.
        if (!Boolean.getBoolean("wirelessautomate.dockChemicalTests")) {
            helper.succeed();
            return;
        }
        // A flag sem os mods falha aqui, com a causa, não nos testes de baixo.
        for (String mod : new String[]{"mekanism", "ae2", "appmek", "refinedstorage", "refinedstorage_mekanism_integration"}) {
            helper.assertTrue(ModList.get().isLoaded(mod), mod + " não carregou na run dos químicos da Doca");
        }
        helper.assertTrue(Chemicals.LOADED && DockAe2.LOADED && DockRs2.LOADED,
                "uma ponte não vê o mod dela");
        helper.assertTrue(Ae2Chemicals.LOADED, "a ponte do Applied Mekanistics não o vê");
        helper.assertTrue(ChemicalTestTanks.enabled(), "a máquina de químico de teste está desligada");
        helper.succeed();
    }

    /** Com os mods de rede juntos, só a receita pattern_dock da Doca existe. */
    @GameTest(template = "empty")
    public static void onlyAe2DockRecipeWithBoth(GameTestHelper helper) {
        if (!enabled()) {
            helper.succeed();
            return;
        }
        DockRecipes.assertOnly(helper, "pattern_dock");
        helper.succeed();
    }

    /** Um pedido da CPU do AE2 leva minério e hidrogênio à máquina, e o oxigênio volta à rede. */
    @GameTest(template = "empty", timeoutTicks = 400)
    public static void cpuChemicalOrderReturnsToNetwork(GameTestHelper helper) {
        if (!enabled()) {
            helper.succeed();
            return;
        }
        PatternDockBlockEntity dock = network(helper);
        BlockPos machine = helper.absolutePos(MACHINE);
        BlockPos provider = helper.absolutePos(PROVIDER);

        // Padrão misto: minério e hidrogênio viram oxigênio.
        Object hydrogen = Ae2TestSupport.chemicalKey(ChemicalTestSupport.chemical(HYDROGEN, 1));
        Object oxygen = Ae2TestSupport.chemicalKey(ChemicalTestSupport.chemical(OXYGEN, 1));
        helper.assertTrue(Ae2TestSupport.installPattern(helper.getLevel(), provider,
                        Ae2TestSupport.itemAndChemicalPattern(Items.RAW_IRON, 1, hydrogen, 1000, oxygen, 1000)),
                "o padrão não entrou no provedor");
        // This is a one-slot array because lambdas can only capture effectively final locals. The
        // plan is made in one step and read in the next two.
        Object[] plan = new Object[1];

        helper.startSequence()
                .thenWaitUntil(() -> registered(dock))
                // Liga a máquina à Doca.
                .thenExecute(() -> DockChemicalGameTests.linkMachine(helper, dock, MACHINE))
                // Espera a rede do AE2 ficar pronta para o oxigênio.
                .thenWaitUntil(() -> {
                    // thenWaitUntil reruns this check each tick while it throws. Throwing while
                    // the network is not ready means "not yet", and the test fails only at the
                    // 400-tick timeout.
                    String missing = Ae2TestSupport.notReadyFor(helper.getLevel(), provider, oxygen);
                    if (missing != null) throw new GameTestAssertException("a rede ainda não subiu: " + missing);
                })
                .thenExecute(() -> {
                    // Estoque da receita: o minério e o hidrogênio.
                    helper.assertTrue(Ae2TestSupport.stock(helper.getLevel(), provider, Items.RAW_IRON, 1) == 1,
                            "o minério não coube");
                    // The pattern asks for 1000 of hydrogen, so a smaller amount here could not
                    // feed the order.
                    helper.assertTrue(Ae2TestSupport.stockKey(helper.getLevel(), provider, hydrogen, 1000) == 1000,
                            "o hidrogênio não coube");
                })
                .thenIdle(2)
                // Planeja o oxigênio pela CPU.
                .thenExecute(() -> plan[0] = Ae2TestSupport.planKey(helper.getLevel(), provider, oxygen, 1000))
                .thenWaitUntil(() -> helper.assertTrue(Ae2TestSupport.planned(plan[0]), "calculando"))
                .thenExecute(() -> {
                    // A null result means the order went in. Any other value is the reason it was
                    // refused.
                    String error = Ae2TestSupport.submit(helper.getLevel(), provider, plan[0]);
                    if (error != null) throw new GameTestAssertException(error);
                })
                // O hidrogênio chega na entrada da máquina.
                .thenWaitUntil(() -> helper.assertTrue(
                        ChemicalTestSupport.dockMachineInput(machine, HYDROGEN) == 1000,
                        "hidrogênio na máquina: " + ChemicalTestSupport.dockMachineInput(machine, HYDROGEN)))
                .thenExecute(() -> {
                    ItemStack slot = ChemicalTestSupport.dockMachineItem(machine);
                    helper.assertTrue(slot.is(Items.RAW_IRON) && slot.getCount() == 1, "slot: " + slot);
                    // After delivery nothing may remain held on the side as pending.
                    helper.assertFalse(dock.side(NORTH).hasPending(), "ficou pendente");
                    // O hidrogênio saiu da rede e não voltou.
                    helper.assertTrue(Ae2TestSupport.storedKey(helper.getLevel(), provider, hydrogen) == 0,
                            "sobrou hidrogênio na rede");

                    // Enche a saída da máquina com o oxigênio pronto.
                    ChemicalTestSupport.fillDockMachineOutput(machine, OXYGEN, 1000);
                    // The output was written directly, so the machine's block entity is flagged as
                    // changed.
                    helper.getLevel().blockEntityChanged(machine);
                })
                // A saída da máquina esvazia e a rede recebe o oxigênio.
                .thenWaitUntil(() -> helper.assertTrue(
                        Ae2TestSupport.storedKey(helper.getLevel(), provider, oxygen) == 1000,
                        "oxigênio na rede: " + Ae2TestSupport.storedKey(helper.getLevel(), provider, oxygen)
                                + ", na saída " + ChemicalTestSupport.dockMachineOutput(machine)
                                + ", devolvidos " + dock.side(NORTH).returnedChemical()
                                + ", provedor cheio " + dock.side(NORTH).providerFull()))
                .thenExecute(() -> {
                    helper.assertTrue(ChemicalTestSupport.dockMachineOutput(machine) == 0, "sobrou na saída");
                    // O oxigênio voltou pela Doca, não pelo retorno do provedor.
                    long returned = dock.side(NORTH).returnedChemical();
                    // This is exactly the 1000 written to the output, all counted as sent back by
                    // the Dock.
                    helper.assertTrue(returned == 1000, "devolvidos: " + returned);
                    // PROVIDER is DOCK.north(), so the provider's south face is the one touching
                    // the Dock. An empty return there means the oxygen did not come back through
                    // that face.
                    helper.assertTrue(Ae2TestSupport.returnEmpty(helper.getLevel(), provider, Direction.SOUTH),
                            "o oxigênio passou pelo retorno do provedor");
                })
                // O pedido termina.
                .thenWaitUntil(() -> helper.assertFalse(
                        Ae2TestSupport.requestingKey(helper.getLevel(), provider, oxygen), "o pedido não terminou"))
                .thenSucceed();
    }

    /**
     * Monta a Doca básica, a máquina de químico de teste e a rede do AE2 com uma célula de itens e
     * uma de químicos.
     */
    private static PatternDockBlockEntity network(GameTestHelper helper) {
        // The Dock here is BASIC, unlike the ELITE one in the break tests.
        helper.setBlock(DOCK, ModBlocks.PATTERN_DOCK.get().defaultBlockState().setValue(RouterBlock.TIER, RouterTier.BASIC));
        ChemicalTestSupport.resetDockMachine(helper.absolutePos(MACHINE));
        helper.setBlock(MACHINE, ChemicalTestTanks.DOCK_MACHINE_BLOCK);
        helper.setBlock(PROVIDER, Ae2DockGameTests.ae2("pattern_provider"));
        helper.setBlock(CPU, Ae2DockGameTests.ae2("1k_crafting_storage"));
        helper.setBlock(ENERGY, Ae2DockGameTests.ae2("creative_energy_cell"));
        helper.setBlock(DRIVE, Ae2DockGameTests.ae2("drive"));
        // Uma célula de itens e uma de químicos no drive.
        BlockPos drive = helper.absolutePos(DRIVE);
        helper.assertTrue(Ae2TestSupport.insertCell(helper.getLevel(), drive), "a célula de itens não entrou");
        helper.assertTrue(Ae2TestSupport.insertCell(helper.getLevel(), drive,
                        ResourceLocation.fromNamespaceAndPath("appmek", "chemical_storage_cell_1k"), 1),
                "a célula de químicos não entrou");
        return (PatternDockBlockEntity) helper.getBlockEntity(DOCK);
    }

    private static void registered(PatternDockBlockEntity dock) {
        // The Dock counts as loaded once its returns() is registered as a visitor. Throwing keeps
        // the wait going until then.
        if (!NetworkManager.get().hasVisitor(dock.returns())) {
            throw new GameTestAssertException("a Doca ainda não carregou");
        }
    }
}
