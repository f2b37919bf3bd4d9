/*
 * Measures timing rather than checking behaviour: each game test builds a small wireless network,
 * drives a tick-by-tick state machine inside a wait step, and logs the numbers it observes. The
 * helpers network and router create a fresh network and attach a BASIC router beside a machine,
 * set for one resource type and mode. Every test first waits until NetworkManager holds both
 * routers, so timing starts only once transfers can happen. The two silent-cell tests also fail
 * when any measured delay exceeds LIMIT. The two item tests share measureItems and differ only in
 * whether a filtered destination exists.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.filter.Filter;
import io.github.sylelor.wirelessautomate.filter.FilterEntry;
import io.github.sylelor.wirelessautomate.network.NetworkManager;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.resonator.ResonanceCoreBlockEntity;
import io.github.sylelor.wirelessautomate.storage.StorageBatteryBlockEntity;
import io.github.sylelor.wirelessautomate.storage.StorageKind;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Medição, não verificação. Servem pra olhar a latência do pulso do ressonador e o custo do proxy silencioso, e
 * registram os números no log.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class MotorMedidaGameTests {

    /**
     * Structure origin handed to ResonatorTestSupport.build; the resonator's energy port position
     * comes from the same support class.
     */
    private static final BlockPos ORIGIN = new BlockPos(1, 1, 1);
    private static final BlockPos ENERGY_PORT = ResonatorTestSupport.ENERGY_PORT;
    /**
     * The two cells sit four blocks apart on the same row, and router places each router on top of
     * them at y 2.
     */
    private static final BlockPos CELL_A = new BlockPos(0, 1, 0);
    private static final BlockPos CELL_B = new BlockPos(4, 1, 0);
    /**
     * Ceiling in ticks for the silent-cell delays: a delay of 25 passes, 26 fails the final
     * assertion.
     */
    private static final long LIMIT = 25L;

    private MotorMedidaGameTests() {}

    /**
     * A taxa real do pulso: quantos FE chegam à bateria por tick ao longo de 100 ticks.
     */
    @GameTest(template = "empty7", batch = "wirelessautomate_medida", timeoutTicks = 400)
    public static void medidaPulsoDoRessonador(GameTestHelper helper) {
        // Each call creates a new network under a random id, so runs never share routing state.
        UUID network = network(helper, "medida-pulso");
        BlockPos corePos = ResonatorTestSupport.build(
                helper, ORIGIN, ResonatorTestSupport.Layout.SEM_SINTONIZADOR, RouterTier.BASIC);
        // Same relative position as CELL_A, but this test places the storage battery there instead
        // of a silent cell.
        BlockPos batteryPos = new BlockPos(0, 1, 0);
        // The battery block reuses the TIER property from RouterBlock, so it is set to BASIC like
        // the routers.
        helper.setBlock(batteryPos, ModBlocks.STORAGE.get(StorageKind.BATTERY).get().defaultBlockState()
                .setValue(RouterBlock.TIER, RouterTier.BASIC));
        // Extracts from the resonator's energy port through a router placed on its east side.
        RouterBlockEntity source = router(helper, ENERGY_PORT, Direction.EAST, ResourceType.ENERGY, network, PortMode.EXTRACT);
        RouterBlockEntity target = router(helper, batteryPos, Direction.UP, ResourceType.ENERGY, network, PortMode.INSERT);
        List<Long> deltas = new ArrayList<>();
        // One-element array so the lambda can keep the previous reading; it starts at 0, so the
        // first delta is the whole amount stored at the first sample.
        long[] last = new long[1];
        helper.startSequence()
                .thenWaitUntil(() -> ResonatorTestSupport.assertFormed(helper, corePos, true))
                .thenWaitUntil(() -> helper.assertTrue(
                        NetworkManager.get().contains(target) && NetworkManager.get().contains(source),
                        "roteadores não registrados"))
                .thenExecute(() -> {
                    ResonanceCoreBlockEntity core = ResonatorTestSupport.core(helper, corePos);
                    // Station and dial are given the same value before the crystal goes in.
                    core.setStationForTest(98.0);
                    core.setDial(98.0);
                    core.insertCrystal(ResonatorTestSupport.crystal(false, 1_000_000));
                    // Logs the core's own reported rates so they can be compared with the
                    // delivered deltas below.
                    WirelessAutomate.LOGGER.info("MEDIDA pulso: geração {} FE/t, buffer {}, máximo {}",
                            core.generationPerTick(), core.capacity(), core.maxOutput());
                })
                .thenExecuteFor(100, () -> {
                    // The battery is looked up again on every tick rather than captured once
                    // before the sequence.
                    StorageBatteryBlockEntity battery = (StorageBatteryBlockEntity) helper.getBlockEntity(batteryPos);
                    long stored = battery.store().stored();
                    // If stored reads 40 and then 80, the list gains 40 and then 40, giving FE
                    // delivered per tick.
                    deltas.add(stored - last[0]);
                    last[0] = stored;
                })
                .thenExecute(() -> WirelessAutomate.LOGGER.info(
                        "MEDIDA pulso: FE entregues por tick em 100 ticks: {}", deltas))
                .thenSucceed();
    }

    /**
     * O preço do sono no poço: depois de 150 ticks cheio, quantos ticks o destino leva pra voltar a receber.
     */
    @GameTest(template = "empty7", batch = "wirelessautomate_medida", timeoutTicks = 1500)
    public static void medidaDestinoSilencioso(GameTestHelper helper) {
        UUID network = network(helper, "medida-destino");
        // Both cells use the same test machine; reset clears any state kept for that absolute
        // position, so a previous run cannot leak in.
        helper.setBlock(CELL_A, TestMachines.SILENT_CELL);
        helper.setBlock(CELL_B, TestMachines.SILENT_CELL);
        TestMachines.reset(helper.absolutePos(CELL_A));
        TestMachines.reset(helper.absolutePos(CELL_B));
        TestMachines.SilentCell a = TestMachines.silentCell(helper.absolutePos(CELL_A));
        TestMachines.SilentCell b = TestMachines.silentCell(helper.absolutePos(CELL_B));
        RouterBlockEntity source = router(helper, CELL_A, Direction.UP, ResourceType.ENERGY, network, PortMode.EXTRACT);
        RouterBlockEntity target = router(helper, CELL_B, Direction.UP, ResourceType.ENERGY, network, PortMode.INSERT);
        List<Long> delays = new ArrayList<>();
        // state[0] is the phase and state[1] the tick at which that phase began.
        long[] state = new long[2];
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(
                        NetworkManager.get().contains(target) && NetworkManager.get().contains(source),
                        "roteadores não registrados"))
                .thenWaitUntil(() -> {
                    // The source is refilled on every attempt, so only the destination's fullness
                    // varies in this measurement.
                    a.setStored(1000);
                    long tick = helper.getTick();
                    // Phase 0 to 1 once the destination holds 1000, starting the 150-tick full
                    // period.
                    if (state[0] == 0 && b.stored() >= 1000) {
                        state[0] = 1;
                        state[1] = tick;
                    }
                    // After 150 ticks full, the destination is emptied and the wait for fresh
                    // input begins.
                    if (state[0] == 1 && tick - state[1] >= 150L) {
                        b.setStored(0);
                        state[0] = 2;
                        state[1] = tick;
                    }
                    // Records the gap and goes back to phase 0 to repeat; drained at tick 400 and
                    // refilled by tick 412 gives 12.
                    if (state[0] == 2 && b.stored() > 0) {
                        delays.add(tick - state[1]);
                        state[0] = 0;
                    }
                    // thenWaitUntil reruns this block each tick until the assertion passes, so the
                    // state machine advances only while fewer than three delays exist, within the
                    // 1500-tick timeout.
                    helper.assertTrue(delays.size() >= 3, "medindo: " + delays + " estado " + state[0]);
                })
                .thenExecute(() -> WirelessAutomate.LOGGER.info(
                        "MEDIDA destino silencioso: ticks até voltar a receber depois de 150 cheio (3 vezes): {}",
                        delays))
                .thenExecute(() -> helper.assertTrue(delays.stream().allMatch(d -> d <= LIMIT),
                        "o destino de energia demorou além do teto do sono: " + delays))
                .thenSucceed();
    }

    /**
     * Depois de 150 ticks com a origem vazia, quantos ticks até reaparecerem FE no destino, comparado ao teto.
     */
    @GameTest(template = "empty7", batch = "wirelessautomate_medida", timeoutTicks = 1500)
    public static void medidaOrigemSilenciosa(GameTestHelper helper) {
        UUID network = network(helper, "medida-origem");
        helper.setBlock(CELL_A, TestMachines.SILENT_CELL);
        helper.setBlock(CELL_B, TestMachines.SILENT_CELL);
        TestMachines.reset(helper.absolutePos(CELL_A));
        TestMachines.reset(helper.absolutePos(CELL_B));
        TestMachines.SilentCell a = TestMachines.silentCell(helper.absolutePos(CELL_A));
        TestMachines.SilentCell b = TestMachines.silentCell(helper.absolutePos(CELL_B));
        RouterBlockEntity source = router(helper, CELL_A, Direction.UP, ResourceType.ENERGY, network, PortMode.EXTRACT);
        RouterBlockEntity target = router(helper, CELL_B, Direction.UP, ResourceType.ENERGY, network, PortMode.INSERT);
        List<Long> delays = new ArrayList<>();
        long[] state = new long[2];
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(
                        NetworkManager.get().contains(target) && NetworkManager.get().contains(source),
                        "roteadores não registrados"))
                .thenWaitUntil(() -> {
                    long tick = helper.getTick();
                    // Phase 0 only stamps the start; the source is not refilled here, so it stays
                    // as reset for the 150 ticks.
                    if (state[0] == 0) {
                        state[0] = 1;
                        state[1] = tick;
                    }
                    // After 150 ticks the destination is emptied and the source filled together,
                    // so the delay counts from the first moment there is something to move.
                    if (state[0] == 1 && tick - state[1] >= 150L) {
                        b.setStored(0);
                        a.setStored(1000);
                        state[0] = 2;
                        state[1] = tick;
                    }
                    // Only one sample is taken; phase 3 is terminal and lets the wait step pass.
                    if (state[0] == 2 && b.stored() > 0) {
                        delays.add(tick - state[1]);
                        state[0] = 3;
                    }
                    helper.assertTrue(state[0] == 3, "medindo: estado " + state[0]);
                })
                .thenExecute(() -> WirelessAutomate.LOGGER.info(
                        "MEDIDA origem silenciosa: ticks até mover depois de 150 vazia: {}", delays))
                .thenExecute(() -> helper.assertTrue(delays.stream().allMatch(d -> d <= LIMIT),
                        "a origem de energia demorou além do teto do sono: " + delays))
                .thenSucceed();
    }

    /**
     * Quantos ticks até vir o pedregulho ao destino cheio, com um baú no meio que recusa pelo filtro.
     */
    @GameTest(template = "empty7", batch = "wirelessautomate_medida", timeoutTicks = 800)
    public static void medidaItensComFiltroNoOutroDestino(GameTestHelper helper) {
        // Same path as the control test below, plus a whitelist destination that cannot accept
        // cobblestone.
        measureItems(helper, true, "com um destino que recusa pelo filtro");
    }

    /**
     * O controle: o mesmo caminho sem o destino filtrado, só o destino cheio.
     */
    @GameTest(template = "empty7", batch = "wirelessautomate_medida", timeoutTicks = 800)
    public static void medidaItensControleSemFiltro(GameTestHelper helper) {
        // Baseline for the filtered variant; comparing the two logged delays shows what the
        // refusing destination costs.
        measureItems(helper, false, "controle, só o destino cheio");
    }

    /**
     * Builds three chests in a row, blocks the only usable destination for 150 ticks, then frees
     * one slot and logs how many ticks pass until cobblestone lands in it.
     */
    private static void measureItems(GameTestHelper helper, boolean withFilteredDestination, String label) {
        // The boolean is part of the name, so the two variants create differently named networks.
        UUID network = network(helper, "medida-itens-" + withFilteredDestination);
        BlockPos sourcePos = new BlockPos(0, 1, 0);
        BlockPos filteredPos = new BlockPos(3, 1, 0);
        BlockPos fullPos = new BlockPos(6, 1, 0);
        helper.setBlock(sourcePos, Blocks.CHEST);
        helper.setBlock(filteredPos, Blocks.CHEST);
        helper.setBlock(fullPos, Blocks.CHEST);
        ChestBlockEntity source = (ChestBlockEntity) helper.getBlockEntity(sourcePos);
        ChestBlockEntity full = (ChestBlockEntity) helper.getBlockEntity(fullPos);
        // Every slot gets a full stack of stone, so the chest cannot take cobblestone until a slot
        // is freed.
        for (int i = 0; i < full.getContainerSize(); i++) {
            full.setItem(i, new ItemStack(Items.STONE, 64));
        }
        source.setItem(0, new ItemStack(Items.COBBLESTONE, 64));
        RouterBlockEntity sourceRouter = router(helper, sourcePos, Direction.UP, ResourceType.ITEM, network, PortMode.EXTRACT);
        RouterBlockEntity fullRouter = router(helper, fullPos, Direction.UP, ResourceType.ITEM, network, PortMode.INSERT);
        // Set only in the filtered variant, and not part of the registration wait below, which
        // checks just the source and the full chest.
        RouterBlockEntity filteredRouter = null;
        if (withFilteredDestination) {
            filteredRouter = router(helper, filteredPos, Direction.UP, ResourceType.ITEM, network, PortMode.INSERT);
            // Whitelist holding only diamond, so cobblestone offered to this chest is always
            // refused by the filter.
            filteredRouter.setFilter(ResourceType.ITEM, Direction.UP,
                    new Filter(Filter.ListMode.WHITELIST, false,
                            List.of(new FilterEntry.ItemEntry(new ItemStack(Items.DIAMOND), 0L))));
        }
        List<Long> delay = new ArrayList<>();
        long[] state = new long[2];
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(
                        NetworkManager.get().contains(sourceRouter) && NetworkManager.get().contains(fullRouter),
                        "roteadores não registrados"))
                .thenWaitUntil(() -> {
                    long tick = helper.getTick();
                    if (state[0] == 0) {
                        state[0] = 1;
                        state[1] = tick;
                    }
                    // After 150 ticks blocked, slot 0 is cleared to give the cobblestone exactly
                    // one place to go.
                    if (state[0] == 1 && tick - state[1] >= 150L) {
                        full.setItem(0, ItemStack.EMPTY);
                        state[0] = 2;
                        state[1] = tick;
                    }
                    // Only slot 0 is checked, since it is the only slot cleared.
                    if (state[0] == 2 && full.getItem(0).is(Items.COBBLESTONE)) {
                        delay.add(tick - state[1]);
                        state[0] = 3;
                    }
                    helper.assertTrue(state[0] == 3, "medindo: estado " + state[0]);
                })
                .thenExecute(() -> WirelessAutomate.LOGGER.info(
                        "MEDIDA itens ({}): ticks até o pedregulho chegar depois de 150 com o destino cheio: {}",
                        label, delay))
                .thenSucceed();
    }

    private static UUID network(GameTestHelper helper, String name) {
        // Network id comes from the saved data on the server, with a new random UUID each call.
        return NetworkSavedData.get(helper.getLevel().getServer()).create(UUID.randomUUID(), name).id();
    }

    private static RouterBlockEntity router(GameTestHelper helper, BlockPos machine, Direction face, ResourceType type,
                                            UUID network, PortMode mode) {
        // The router occupies the block on the given face of the machine, and its FACING is set to
        // that same direction.
        BlockPos routerPos = machine.relative(face);
        helper.setBlock(routerPos, ModBlocks.ROUTER.get().defaultBlockState()
                .setValue(RouterBlock.FACING, face)
                .setValue(RouterBlock.TIER, RouterTier.BASIC));
        RouterBlockEntity router = (RouterBlockEntity) helper.getBlockEntity(routerPos);
        // Network id and mode are set per resource type, and the mode also per face, so one router
        // could serve several types.
        router.setNetworkId(type, network);
        router.setMode(type, face, mode);
        return router;
    }
}
