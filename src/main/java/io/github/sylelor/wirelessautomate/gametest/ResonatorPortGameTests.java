/*
 * Game tests for the resonator multiblock's two ports and for routers that sleep next to them.
 * Every test builds a structure with ResonatorTestSupport.build at ORIGIN and waits until the core
 * reports formed. It then either works on the core directly or goes through the capabilities read
 * at ENERGY_PORT on the east face and CRYSTAL_PORT on the west face. The router tests set up one
 * router at each end on a fresh network, force the port-side router to sleep, trigger a change in
 * the core, and check that the router wakes at once rather than after its backoff. The
 * thenWaitUntil steps keep retrying until their assertion stops throwing.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.network.NetworkManager;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.resonator.ResonanceCoreBlockEntity;
import io.github.sylelor.wirelessautomate.resonator.ResonatorPartBlock;
import io.github.sylelor.wirelessautomate.resonator.SignalCrystalItem;
import io.github.sylelor.wirelessautomate.storage.BulkEnergy;
import io.github.sylelor.wirelessautomate.storage.StorageBatteryBlockEntity;
import io.github.sylelor.wirelessautomate.storage.StorageBlock;
import io.github.sylelor.wirelessautomate.storage.StorageKind;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * As duas Portas do multibloco: a de Energia, que só deixa tirar, e a de Cristais, que aceita
 * cristal e redstone e só solta o Opaco sem redstone.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class ResonatorPortGameTests {
    /**
     * Relative position passed to every build call; the part destroyed in the capability test is
     * found by offsetting it.
     */
    private static final BlockPos ORIGIN = new BlockPos(1, 1, 1);
    /**
     * Port positions are relative to the test structure and come from the shared support class;
     * helper.absolutePos converts them before any capability lookup.
     */
    private static final BlockPos ENERGY_PORT = ResonatorTestSupport.ENERGY_PORT;
    private static final BlockPos CRYSTAL_PORT = ResonatorTestSupport.CRYSTAL_PORT;
    /**
     * Passed as the sleep length to NetworkManager.sleepForTests. At 1000 it is well past the
     * 200-tick timeout of the router tests, so a router found awake here was woken by a notice and
     * not by the sleep running out.
     */
    private static final int LONG_SLEEP = 1_000;

    /**
     * Only static test methods live here, so there are no instances.
     */
    private ResonatorPortGameTests() {}

    /**
     * Em ticks reais: o cristal na câmara 0 com energia e o dial na estação ligam o gerador, e a
     * cada tick a Porta entrega a geração daquele tick.
     */
    @GameTest(template = "empty7")
    public static void quemTiraACadaTickRecebeEmTodosOsTicks(GameTestHelper helper) {
        // build returns the core's position, which every later step uses to look up the core
        // entity again.
        BlockPos corePos = ResonatorTestSupport.build(helper, ORIGIN,
                ResonatorTestSupport.Layout.ARMILAR, RouterTier.BASIC);
        // The counted window is 40 ticks; the loop below runs one extra tick that it then throws
        // away.
        final int ticks = 40;
        // One-element arrays let the sequence lambdas carry values from step to step, because a
        // lambda can only capture effectively final locals.
        final long[] perTick = new long[1];
        final int[] served = new int[1];
        final int[] seen = new int[1];
        final long[] total = new long[1];

        helper.startSequence()
                .thenWaitUntil(() -> assertFormed(helper, corePos, true))
                .thenExecute(() -> {
                    ResonanceCoreBlockEntity core = ResonatorTestSupport.core(helper, corePos);
                    tuned(core);
                    // insertCrystal returns what it did not take, so an empty stack means the
                    // crystal sat down in a chamber.
                    helper.assertTrue(core.insertCrystal(crystal(false, 1_000_000)).isEmpty(),
                            "o cristal não entrou");
                    // The generation rate is read once after tuning; each counted tick must then
                    // deliver exactly this amount.
                    perTick[0] = core.generationPerTick();
                    helper.assertTrue(perTick[0] > 0, "sem geração");
                })
                // A primeira volta é descartada; as seguintes contam o que a Porta entregou.
                .thenExecuteFor(ticks + 1, () -> {
                    // Asking for Integer.MAX_VALUE takes whatever the port holds at that moment,
                    // so each call measures one tick of output.
                    long taken = energy(helper, ENERGY_PORT).extractEnergy(Integer.MAX_VALUE, false);
                    // The post-increment makes the first pass compare 0 > 0 and skip counting.
                    // That tick may carry energy left over from setup, so with ticks = 40 the step
                    // runs 41 times and counts 40.
                    if (seen[0]++ > 0) {
                        total[0] += taken;
                        if (taken == perTick[0]) {
                            served[0]++;
                        }
                    }
                })
                .thenExecute(() -> {
                    // served proves that every counted tick gave exactly perTick. The total check
                    // also catches a tick that gave more, since only equal ticks raise served.
                    helper.assertValueEqual(served[0], ticks,
                            "ticks em que a Porta entregou a geração de um tick");
                    helper.assertValueEqual(total[0], perTick[0] * ticks, "energia tirada nos ticks");
                })
                .thenSucceed();
    }

    /** A Porta de Energia só deixa tirar, tanto pelo IEnergyStorage quanto pelo BulkEnergy. */
    @GameTest(template = "empty7")
    public static void portaDeEnergiaSoTira(GameTestHelper helper) {
        // formed builds the structure, waits for it to form, and runs the body once with the core.
        formed(helper, ResonatorTestSupport.Layout.ARMILAR, RouterTier.BASIC, core -> {
            tuned(core);
            helper.assertTrue(core.insertCrystal(crystal(false, 1_000_000)).isEmpty(),
                    "o cristal não entrou");
            // Twenty generation ticks are run on the core directly. The stored energy must end
            // above 1000 so that the 1000 taken below can be fully served.
            ResonatorTestSupport.run(helper.getLevel(), core, 20);
            long before = core.energy();
            helper.assertTrue(before > 1_000, "o lote não gerou o bastante: " + before);

            BlockPos port = helper.absolutePos(ENERGY_PORT);
            // The capability is read on the east face, the same face the energy helper and the
            // router test use.
            IEnergyStorage energy = (IEnergyStorage) helper.getLevel().getCapability(
                    Capabilities.EnergyStorage.BLOCK, port, Direction.EAST);
            helper.assertTrue(energy != null, "a Porta de Energia sem capability");

            // Nada pode recarregar o Núcleo portando-se como destino.
            helper.assertValueEqual(energy.receiveEnergy(100, false), 0, "a Porta não recebe");
            // canReceive must agree with the refused receiveEnergy above, so pipes that check the
            // flag first skip this port as a target.
            helper.assertTrue(!energy.canReceive(), "canReceive");
            helper.assertTrue(energy.canExtract(), "canExtract");

            // E a saída é da Porta inteira: o Núcleo perde o que sai por ela.
            helper.assertValueEqual(energy.extractEnergy(1_000, false), 1_000, "energia tirada");
            // The port keeps no separate buffer: what leaves through it is taken straight from the
            // core's store.
            helper.assertValueEqual(core.energy(), before - 1_000, "o Núcleo perdeu o que saiu");
            // Os números int refletem o Núcleo.
            helper.assertValueEqual(energy.getEnergyStored(), (int) core.energy(), "guardado");
            // Capacity is compared after an int cast, like the stored value above.
            helper.assertValueEqual(energy.getMaxEnergyStored(), (int) core.capacity(), "capacidade");

            // The long-valued BulkEnergy view is read at the same position and face as the int
            // one.
            BulkEnergy bulk = (BulkEnergy) helper.getLevel().getCapability(BulkEnergy.BLOCK, port, Direction.EAST);
            helper.assertTrue(bulk != null, "a Porta de Energia sem BulkEnergy");
            // Inserting through the long API is refused as well, returning 0 accepted.
            helper.assertValueEqual(bulk.insert(100L, false), 0L, "o BulkEnergy não recebe");
            long rest = core.energy();
            // The simulated drain must report everything stored and change nothing, which is why
            // the real drain right after can still return the same rest.
            helper.assertValueEqual(bulk.extract(Long.MAX_VALUE, true), rest, "simulado em long");
            helper.assertValueEqual(bulk.extract(Long.MAX_VALUE, false), rest, "tirado em long");
            helper.assertValueEqual(core.energy(), 0L, "o Núcleo vazio");
        });
    }

    /** Porta fora de uma estrutura montada não expõe capability. */
    @GameTest(template = "empty7")
    public static void portaSemEstruturaNaoTemCapability(GameTestHelper helper) {
        // Both loose ports sit outside the structure that is built later, so they can never be
        // part of a formed multiblock.
        BlockPos loose = new BlockPos(0, 1, 0);
        helper.setBlock(loose, ModBlocks.RESONATOR_ENERGY_PORT.get().defaultBlockState()
                .setValue(ResonatorPartBlock.FACING, Direction.NORTH));
        BlockPos looseCrystals = new BlockPos(6, 1, 0);
        helper.setBlock(looseCrystals, ModBlocks.RESONATOR_CRYSTAL_PORT.get().defaultBlockState()
                .setValue(ResonatorPartBlock.FACING, Direction.NORTH));
        // The energy helper reads the east face; the crystal port is read on its north face here.
        helper.assertTrue(energy(helper, loose) == null, "Porta de Energia solta com capability");
        helper.assertTrue(helper.getLevel().getCapability(Capabilities.ItemHandler.BLOCK,
                helper.absolutePos(looseCrystals), Direction.NORTH) == null,
                "Porta de Cristais solta com capability");

        // A real structure is built next to compare against the loose ports.
        BlockPos corePos = ResonatorTestSupport.build(helper, ORIGIN,
                ResonatorTestSupport.Layout.ARMILAR, RouterTier.BASIC);
        helper.startSequence()
                .thenWaitUntil(() -> assertFormed(helper, corePos, true))
                .thenExecute(() -> {
                    // Once formed, both ports expose their capabilities on the faces the helpers
                    // use.
                    helper.assertTrue(energy(helper, ENERGY_PORT) != null, "a Porta montada sem capability");
                    helper.assertTrue(items(helper) != null, "a Porta de Cristais montada sem capability");
                    // Tirar uma parte desmonta a estrutura.
                    helper.getLevel().destroyBlock(helper.absolutePos(ORIGIN.offset(1, 0, 0)), false);
                })
                .thenWaitUntil(() -> assertFormed(helper, corePos, false))
                .thenExecute(() -> {
                    // After the part at ORIGIN plus one on x is destroyed and the core reports
                    // unformed, both capabilities must be gone again.
                    helper.assertTrue(energy(helper, ENERGY_PORT) == null, "Porta desmontada com capability");
                    helper.assertTrue(items(helper) == null, "Porta de Cristais desmontada com capability");
                })
                .thenSucceed();
    }

    /**
     * Cada câmara aceita um cristal; o último slot aceita redstone ou Pó de Ressonância, e o
     * catalisador nunca sai.
     */
    @GameTest(template = "empty7")
    public static void portaDeCristaisAceitaCristalERedstone(GameTestHelper helper) {
        // ELITE tier; the chamber count comes from the core, so the slot checks below follow
        // whatever the tier gives.
        formed(helper, ResonatorTestSupport.Layout.ARMILAR, RouterTier.ELITE, core -> {
            IItemHandler items = items(helper);
            helper.assertTrue(items != null, "a Porta de Cristais sem capability");
            // Slots 0 to chambers - 1 are the chambers, and slot chambers is the catalyst tank.
            int chambers = core.chambers();
            helper.assertValueEqual(items.getSlots(), chambers + 1, "câmaras + redstone");
            helper.assertValueEqual(items.getSlotLimit(0), 1, "limite da câmara");
            helper.assertValueEqual(items.getSlotLimit(chambers), 64, "limite da redstone");

            // Uma unidade por câmara; câmara ocupada recusa.
            ItemStack two = new ItemStack(ModItems.SIGNAL_CRYSTAL.get(), 2);
            // A stack of two, simulated, leaves one behind because a chamber holds a single
            // crystal.
            helper.assertValueEqual(items.insertItem(0, two, true).getCount(), 1,
                    "simulado: uma unidade por câmara");
            // The simulated insert must leave the core's chamber untouched.
            helper.assertTrue(core.crystals().get(0).isEmpty(), "a simulação não pôs");
            // The real insert of one crystal is taken whole, returning an empty stack.
            helper.assertValueEqual(items.insertItem(0, new ItemStack(ModItems.SIGNAL_CRYSTAL.get()), false).getCount(),
                    0, "o primeiro cristal entra");
            // The same chamber, now occupied, hands the whole new crystal back.
            helper.assertValueEqual(items.insertItem(0, new ItemStack(ModItems.SIGNAL_CRYSTAL.get()), false).getCount(),
                    1, "câmara ocupada recusa");
            // O lapidado entra na câmara seguinte.
            helper.assertValueEqual(items.insertItem(1, new ItemStack(ModItems.CUT_SIGNAL_CRYSTAL.get()), false).getCount(),
                    0, "o segundo entra na próxima");
            // The port writes into the core's own crystal list in the order of the slot index.
            helper.assertTrue(core.crystals().get(0).is(ModItems.SIGNAL_CRYSTAL.get()), "o cristal na câmara 0");
            helper.assertTrue(core.crystals().get(1).is(ModItems.CUT_SIGNAL_CRYSTAL.get()), "o lapidado na câmara 1");

            // Pedra não vale numa câmara.
            helper.assertValueEqual(items.insertItem(2, new ItemStack(Items.STONE), false).getCount(), 1,
                    "pedra recusada");
            // isItemValid gives the same answer as the refused insert.
            helper.assertTrue(!items.isItemValid(2, new ItemStack(Items.STONE)), "pedra não vale");

            // No slot da redstone só vale catalisador; e o Núcleo guarda até a capacidade.
            helper.assertValueEqual(items.insertItem(chambers, new ItemStack(ModItems.SIGNAL_CRYSTAL.get()), false).getCount(),
                    1, "cristal no slot da redstone");
            // A chamber slot refuses redstone, just as the catalyst slot above refuses a crystal.
            helper.assertValueEqual(items.insertItem(2, new ItemStack(Items.REDSTONE), false).getCount(),
                    1, "redstone numa câmara");
            // On this ELITE structure all five redstone come back unchanged, while resonance dust
            // below is accepted.
            helper.assertValueEqual(items.insertItem(chambers, new ItemStack(Items.REDSTONE, 5), false).getCount(),
                    5, "redstone no Elite");
            // 70 de Pó: entram 64, sobram 6.
            helper.assertValueEqual(items.insertItem(chambers, new ItemStack(ModItems.RESONANCE_DUST.get(), 70), false).getCount(),
                    6, "70 de Pó: entram 64");
            // core.redstone counts the dust that was taken in: 70 offered, 6 returned, so 64 went
            // in.
            helper.assertValueEqual(core.redstone(), 64, "Pó no Núcleo");
            // The slot shows the tank level, 64, as its stack count.
            helper.assertValueEqual(items.getStackInSlot(chambers).getCount(), 64, "o Pó no slot");
            // Tanque, não esteira: nada sai por aqui, nem com o tanque cheio.
            helper.assertTrue(items.extractItem(chambers, 64, false).isEmpty(), "o catalisador nunca sai");
            // The failed extract left the tank as it was.
            helper.assertValueEqual(core.redstone(), 64, "o Pó ficou");
        });
    }

    /**
     * Pela Porta, o Opaco só sai com o tanque de redstone vazio; o cristal com carga nunca sai.
     */
    @GameTest(template = "empty7")
    public static void opacoSoSaiSemRedstone(GameTestHelper helper) {
        // ADVANCED tier, with at least two chambers, since slots 0 and 1 are both used.
        formed(helper, ResonatorTestSupport.Layout.ARMILAR, RouterTier.ADVANCED, core -> {
            IItemHandler items = items(helper);
            helper.assertTrue(items != null, "a Porta de Cristais sem capability");
            // Entra pela porta, então um está vazio (câmara 0) e o outro com carga (câmara 1).
            helper.assertValueEqual(items.insertItem(0, crystal(false, 0), false).getCount(), 0, "o Opaco entra");
            helper.assertValueEqual(items.insertItem(1, crystal(false, 1_000_000), false).getCount(),
                    0, "o cheio entra");
            // One redstone in the tank is enough to lock the dull crystal in place.
            helper.assertValueEqual(items.insertItem(core.chambers(), new ItemStack(Items.REDSTONE), false).getCount(),
                    0, "1 de redstone");

            // Com redstone, o opaco fica; o cristal com carga nunca sai por aqui.
            helper.assertTrue(items.extractItem(0, 1, false).isEmpty(), "com redstone o Opaco fica");
            // Emptying the tank is the only change before the extract calls below, so any change
            // in the result comes from the redstone level.
            core.setRedstoneForTest(0);

            // The charged crystal in chamber 1 stays put even with the tank empty.
            helper.assertTrue(items.extractItem(1, 1, false).isEmpty(), "o cristal com carga nunca sai");
            // The simulated extract returns the dull crystal, but the chamber must still hold it
            // afterwards.
            ItemStack simulated = items.extractItem(0, 1, true);
            helper.assertTrue(SignalCrystalItem.isDull(simulated), "simulado devolve o Opaco");
            helper.assertTrue(!core.crystals().get(0).isEmpty(), "a simulação não tira");

            // The real extract of one item takes the dull crystal out of chamber 0.
            ItemStack taken = items.extractItem(0, 1, false);
            helper.assertTrue(SignalCrystalItem.isDull(taken), "sem redstone o Opaco sai: " + taken);
            helper.assertTrue(core.crystals().get(0).isEmpty(), "a câmara fica vazia");
            // Only the chamber that was extracted changes.
            helper.assertTrue(!core.crystals().get(1).isEmpty(), "o cheio continua");
        });
    }

    // === Quem dorme acorda ======================================================================
    //
    // Cada teste monta o Núcleo e um Roteador em cada ponta, na mesma rede. O limite de 20 ticks
    // separa o aviso que acorda o roteador da espera do backoff.

    /** Energia gerada no Ressonador acorda o Roteador da Porta e chega à Bateria. */
    @GameTest(template = "empty7", timeoutTicks = 200)
    public static void roteadorTiraEnergiaDaPorta(GameTestHelper helper) {
        // Each test makes its own network under a random UUID, so routers from other tests cannot
        // join it.
        UUID network = network(helper, "teste-porta-de-energia");
        BlockPos corePos = ResonatorTestSupport.build(helper, ORIGIN,
                ResonatorTestSupport.Layout.ARMILAR, RouterTier.BASIC);
        // The battery at (0,1,0) is placed with a BASIC tier value on its state.
        BlockPos batteryPos = new BlockPos(0, 1, 0);
        helper.setBlock(batteryPos, ModBlocks.STORAGE.get(StorageKind.BATTERY).get().defaultBlockState()
                .setValue(RouterBlock.TIER, RouterTier.BASIC));
        // The source router sits east of the energy port, facing east, and extracts energy on that
        // face.
        RouterBlockEntity source = router(helper, ENERGY_PORT, Direction.EAST, ResourceType.ENERGY, network, PortMode.EXTRACT);
        // The target router sits on top of the battery and inserts energy into it.
        RouterBlockEntity target = router(helper, batteryPos, Direction.UP, ResourceType.ENERGY, network, PortMode.INSERT);
        // Holds the tick at which the source was seen awake, so the delivery delay can be
        // measured.
        final long[] woke = new long[1];

        // Order: structure formed, target registered with the NetworkManager, then the source put
        // to sleep once its port exists.
        helper.startSequence()
                .thenWaitUntil(() -> assertFormed(helper, corePos, true))
                .thenWaitUntil(() -> helper.assertTrue(NetworkManager.get().contains(target), "destino não registrado"))
                .thenWaitUntil(() -> assertSleeps(helper, source, ResourceType.ENERGY, Direction.EAST))
                .thenExecute(() -> {
                    ResonanceCoreBlockEntity core = ResonatorTestSupport.core(helper, corePos);
                    tuned(core);
                    helper.assertTrue(core.insertCrystal(crystal(false, 1_000_000)).isEmpty(),
                            "o cristal não entrou");
                    // Dorme de novo antes de gerar, para que só a geração o acorde.
                    assertSleeps(helper, source, ResourceType.ENERGY, Direction.EAST);
                    // Running generation must wake the sleeping source within this same step,
                    // before any world tick passes.
                    ResonatorTestSupport.run(helper.getLevel(), core, 20);
                    helper.assertTrue(core.energy() > 0, "o lote não gerou");
                    assertAwake(helper, source, ResourceType.ENERGY, Direction.EAST,
                            "o aviso não acordou o roteador da Porta");
                    // helper.getTick is the test's own tick counter, the same one read when the
                    // battery is checked.
                    woke[0] = helper.getTick();
                })
                .thenWaitUntil(() -> {
                    // Retried each tick until the battery holds some energy. The step after
                    // requires this within 20 ticks of the wake, or else the transfer is blamed on
                    // the backoff.
                    StorageBatteryBlockEntity battery =
                            (StorageBatteryBlockEntity) helper.getBlockEntity(batteryPos);
                    helper.assertTrue(battery.store().stored() > 0, "a Bateria ainda sem energia");
                })
                .thenExecute(() -> helper.assertTrue(helper.getTick() - woke[0] <= 20,
                        "a energia levou " + (helper.getTick() - woke[0])
                                + " ticks: veio pelo backoff"))
                .thenSucceed();
    }

    /**
     * Um cristal que fica Opaco no Núcleo acorda o Roteador que tira da Porta de Cristais, e o
     * Opaco chega ao baú.
     */
    @GameTest(template = "empty7", timeoutTicks = 200)
    public static void opacoNovoAcordaQuemTiraDaPortaDeCristais(GameTestHelper helper) {
        // A separate network name and UUID keep this test apart from the energy one.
        UUID network = network(helper, "teste-porta-de-cristais-opaco");
        BlockPos corePos = ResonatorTestSupport.build(helper, ORIGIN,
                ResonatorTestSupport.Layout.ARMILAR, RouterTier.BASIC);
        BlockPos chestPos = new BlockPos(0, 1, 0);
        helper.setBlock(chestPos, Blocks.CHEST);
        // A origem tira da própria Porta de Cristais.
        RouterBlockEntity source = router(helper, CRYSTAL_PORT, Direction.WEST, ResourceType.ITEM, network, PortMode.EXTRACT);
        // The target inserts into the chest, which starts empty, so slot 0 can only be filled by
        // the transfer.
        RouterBlockEntity target = router(helper, chestPos, Direction.UP, ResourceType.ITEM, network, PortMode.INSERT);
        final long[] woke = new long[1];

        helper.startSequence()
                .thenWaitUntil(() -> assertFormed(helper, corePos, true))
                .thenWaitUntil(() -> helper.assertTrue(NetworkManager.get().contains(target), "destino não registrado"))
                .thenWaitUntil(() -> assertSleeps(helper, source, ResourceType.ITEM, Direction.WEST))
                .thenExecute(() -> {
                    ResonanceCoreBlockEntity core = ResonatorTestSupport.core(helper, corePos);
                    // Tuning is needed here because the crystal must generate in order to run out
                    // of charge.
                    tuned(core);
                    // Com carga 1, o cristal fica Opaco ao gerar.
                    helper.assertTrue(core.insertCrystal(crystal(false, 1)).isEmpty(), "o cristal não entrou");
                    // Sleep is forced again after the insert, so that only the crystal going dull
                    // can wake the source.
                    assertSleeps(helper, source, ResourceType.ITEM, Direction.WEST);
                    ResonatorTestSupport.run(helper.getLevel(), core, 20);
                    // After the 20 generation ticks, the crystal with charge 1 in chamber 0 must
                    // be dull.
                    helper.assertTrue(SignalCrystalItem.isDull(core.crystals().get(0)), "o cristal não ficou Opaco");
                    assertAwake(helper, source, ResourceType.ITEM, Direction.WEST,
                            "o Opaco novo não acordou o roteador");
                    woke[0] = helper.getTick();
                })
                .thenWaitUntil(() -> {
                    ChestBlockEntity chest = (ChestBlockEntity) helper.getBlockEntity(chestPos);
                    // The first chest slot must end up holding the dull crystal that the router
                    // carried over from the port.
                    helper.assertTrue(SignalCrystalItem.isDull(chest.getItem(0)), "o Opaco ainda não chegou ao baú");
                })
                .thenExecute(() -> helper.assertTrue(helper.getTick() - woke[0] <= 20,
                        "o Opaco levou " + (helper.getTick() - woke[0])
                                + " ticks: veio pelo backoff"))
                .thenSucceed();
    }

    /** Esvaziar uma câmara acorda o Roteador que põe na Porta de Cristais. */
    @GameTest(template = "empty7")
    public static void camaraVaziaAcordaQuemPoeNaPortaDeCristais(GameTestHelper helper) {
        // The feeder extracts from an empty chest. Only the inserting router at the crystal port
        // matters here.
        UUID network = network(helper, "teste-porta-de-cristais-camara");
        BlockPos corePos = ResonatorTestSupport.build(helper, ORIGIN,
                ResonatorTestSupport.Layout.ARMILAR, RouterTier.BASIC);
        BlockPos chestPos = new BlockPos(0, 1, 0);
        helper.setBlock(chestPos, Blocks.CHEST);
        RouterBlockEntity feeder = router(helper, chestPos, Direction.UP, ResourceType.ITEM, network, PortMode.EXTRACT);
        // The router that inserts into the crystal port is the one that should wake when a chamber
        // empties.
        RouterBlockEntity target = router(helper, CRYSTAL_PORT, Direction.WEST, ResourceType.ITEM, network, PortMode.INSERT);

        helper.startSequence()
                .thenWaitUntil(() -> assertFormed(helper, corePos, true))
                .thenWaitUntil(() -> helper.assertTrue(NetworkManager.get().contains(feeder), "origem não registrada"))
                .thenWaitUntil(() -> assertSleeps(helper, target, ResourceType.ITEM, Direction.WEST))
                .thenExecute(() -> {
                    ResonanceCoreBlockEntity core = ResonatorTestSupport.core(helper, corePos);
                    // No tuning is done, since this test only needs a filled chamber, not
                    // generation.
                    helper.assertTrue(core.insertCrystal(crystal(false, 1_000_000)).isEmpty(),
                            "o cristal não entrou");
                    // Dorme de novo, para que só a câmara vazia o acorde.
                    assertSleeps(helper, target, ResourceType.ITEM, Direction.WEST);

                    // takeLastCrystal empties the chamber that was just filled, and that emptied
                    // chamber alone should wake the target.
                    helper.assertTrue(!core.takeLastCrystal().isEmpty(),
                            "não tirou o cristal");
                    assertAwake(helper, target, ResourceType.ITEM, Direction.WEST,
                            "a câmara vazia não acordou a Porta");
                })
                .thenSucceed();
    }

    // === Auxiliares =============================================================================

    private static UUID network(GameTestHelper helper, String name) {
        // The network is created in the server's saved data with a random UUID, and only its id is
        // kept.
        return NetworkSavedData.get(helper.getLevel().getServer()).create(UUID.randomUUID(), name).id();
    }

    /**
     * The router is forced to sleep for LONG_SLEEP starting at the server tick count. A false
     * result means the router's port is not registered yet, so inside thenWaitUntil this retries
     * each tick until it is. The second check confirms the router reads as asleep at that same
     * tick.
     */
    private static void assertSleeps(GameTestHelper helper, RouterBlockEntity router,
            ResourceType type, Direction face) {
        long now = helper.getLevel().getServer().getTickCount();
        helper.assertTrue(NetworkManager.get().sleepForTests(router, null, type, face, now, LONG_SLEEP),
                "a porta do roteador ainda não existe");
        helper.assertTrue(!NetworkManager.get().sourceAwake(router, null, type, face, now),
                "a porta não dormiu");
    }

    /**
     * Awake is checked at the current server tick. Called inside thenExecute it is checked once,
     * so the wake must already have happened.
     */
    private static void assertAwake(GameTestHelper helper, RouterBlockEntity router,
            ResourceType type, Direction face, String message) {
        long now = helper.getLevel().getServer().getTickCount();
        helper.assertTrue(NetworkManager.get().sourceAwake(router, null, type, face, now), message);
    }

    /** Roteador colado no lado `face` do bloco `machine`, na rede, no modo pedido: uma ponta. */
    private static RouterBlockEntity router(GameTestHelper helper, BlockPos machine, Direction face,
            ResourceType type, UUID network, PortMode mode) {
        // The router goes on the face side of the machine and faces that same direction.
        BlockPos routerPos = machine.relative(face);
        helper.setBlock(routerPos, ModBlocks.ROUTER.get().defaultBlockState()
                .setValue(RouterBlock.FACING, face).setValue(RouterBlock.TIER, RouterTier.BASIC));
        RouterBlockEntity router = (RouterBlockEntity) helper.getBlockEntity(routerPos);
        // Network and mode are set per resource type, and the mode also per face, so a router only
        // acts for the type and face it was given.
        router.setNetworkId(type, network);
        router.setMode(type, face, mode);
        return router;
    }

    /**
     * The body runs once, in a single step after forming; its assertions decide the test, and it
     * then succeeds.
     */
    private static void formed(GameTestHelper helper, ResonatorTestSupport.Layout layout,
            RouterTier tier, Consumer<ResonanceCoreBlockEntity> body) {
        BlockPos corePos = ResonatorTestSupport.build(helper, ORIGIN, layout, tier);
        helper.startSequence()
                .thenWaitUntil(() -> assertFormed(helper, corePos, true))
                .thenExecute(() -> body.accept(ResonatorTestSupport.core(helper, corePos)))
                .thenSucceed();
    }

    /**
     * The east face is the one the port tests expect to carry energy.
     */
    private static IEnergyStorage energy(GameTestHelper helper, BlockPos port) {
        return helper.getLevel().getCapability(Capabilities.EnergyStorage.BLOCK,
                helper.absolutePos(port), Direction.EAST);
    }

    /**
     * The crystal port is always read on its west face.
     */
    private static IItemHandler items(GameTestHelper helper) {
        return helper.getLevel().getCapability(Capabilities.ItemHandler.BLOCK,
                helper.absolutePos(CRYSTAL_PORT), Direction.WEST);
    }

    /** Fixa a estação e põe o dial nela. */
    private static void tuned(ResonanceCoreBlockEntity core) {
        // The station and the dial get the same value, 98.0, so the dial sits right on the
        // station.
        core.setStationForTest(98.0);
        core.setDial(98.0);
    }

    /**
     * cut chooses the cut crystal item, and charge is written onto the stack before it is
     * returned.
     */
    private static ItemStack crystal(boolean cut, int charge) {
        ItemStack stack = new ItemStack(cut
                ? ModItems.CUT_SIGNAL_CRYSTAL.get() : ModItems.SIGNAL_CRYSTAL.get());
        SignalCrystalItem.setCharge(stack, charge);
        return stack;
    }

    /**
     * A missing core fails both ways. Inside thenWaitUntil the thrown assertion just makes the
     * step retry until the state matches.
     */
    private static void assertFormed(GameTestHelper helper, BlockPos corePos, boolean formed) {
        ResonanceCoreBlockEntity core = ResonatorTestSupport.core(helper, corePos);
        helper.assertTrue(core != null && core.formed() == formed,
                formed ? "não montou" : "não desmontou");
    }
}
