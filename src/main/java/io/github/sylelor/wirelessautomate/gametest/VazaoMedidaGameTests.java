/*
 * Generates four game tests for each router tier, measuring how fast a pair of routers moves
 * resources along four paths: drawer to void sink, storage chest to storage chest, multi-tank to
 * typed tank, and storage tank to storage tank. Each test builds a source at A and a target at B
 * and puts a router above each on a new network, one extracting and one inserting. Then measure
 * waits for both routers to register, warms up, snapshots the delivered counter and refills the
 * source every tick. Results are only logged, and the sequence always ends in success.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.network.NetworkManager;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.storage.StorageChestBlockEntity;
import io.github.sylelor.wirelessautomate.storage.StorageKind;
import io.github.sylelor.wirelessautomate.storage.StorageTankBlockEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestGenerator;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestFunction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Medição da vazão efetiva da transferência, por tier, em cada caminho.
 *
 * <p>A fonte é reabastecida e o destino esvaziado durante toda a medição; o resultado é comparado
 * com a taxa por segundo que a configuração define para o tier e registrado no log.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class VazaoMedidaGameTests {

    /**
     * Relative test positions. Routers go one block above each, so they sit at y=2.
     */
    private static final BlockPos A = new BlockPos(0, 1, 0);
    private static final BlockPos B = new BlockPos(2, 1, 2);

    /**
     * Measurement windows in ticks, also used as the divisor in measure. At 20 ticks per second,
     * 60 ticks is 3 s of transfer.
     */
    private static final int ITEM_TICKS = 60;
    private static final int FLUID_TICKS = 40;
    /**
     * Level that the storage chest and tank sources are topped back up to on every refill.
     */
    private static final long PLENTY = 2_000_000_000L;

    private VazaoMedidaGameTests() {}

    @GameTestGenerator
    public static Collection<TestFunction> vazaoPorTier() {
        // One entry per tier and path, named "vazao_<group>_<tier>", so adding a tier adds four
        // tests.
        List<TestFunction> tests = new ArrayList<>();
        for (RouterTier tier : RouterTier.values()) {
            tests.add(test("itens_gaveta", tier, h -> drawerToSink(h, tier)));
            tests.add(test("itens_bau", tier, h -> chestToChest(h, tier)));
            tests.add(test("fluido_tanque", tier, h -> tanksToTyped(h, tier)));
            tests.add(test("fluido_tanque_mod", tier, h -> modTankToModTank(h, tier)));
        }
        return tests;
    }

    private static TestFunction test(String group, RouterTier tier, Consumer<GameTestHelper> body) {
        String name = "vazao_" + group + "_" + tier.getSerializedName();
        // Builds the test on the empty template with a 400-tick timeout. That timeout must cover
        // the registration wait, the 10 warm-up ticks and the measured window.
        return new TestFunction("wirelessautomate_" + name, name, "wirelessautomate:empty", 400, 0L, true,
                helper -> {
                    // Without the test machines the paths cannot be built, so the test passes
                    // without measuring.
                    if (!TestMachines.enabled()) {
                        helper.succeed();
                        return;
                    }
                    body.accept(helper);
                });
    }

    private static UUID network(GameTestHelper helper, String name) {
        // A fresh random network per test keeps routers from different tiers or paths from sharing
        // a network.
        return NetworkSavedData.get(helper.getLevel().getServer()).create(UUID.randomUUID(), name).id();
    }

    private static RouterBlockEntity router(GameTestHelper helper, BlockPos machine, RouterTier tier,
                                            ResourceType type, UUID network, PortMode mode) {
        // The router sits directly above the machine and is configured for its UP side, matching
        // the FACING written into the block state.
        BlockPos routerPos = machine.above();
        helper.setBlock(routerPos, ModBlocks.ROUTER.get().defaultBlockState()
                .setValue(RouterBlock.FACING, Direction.UP)
                .setValue(RouterBlock.TIER, tier));
        RouterBlockEntity router = (RouterBlockEntity) helper.getBlockEntity(routerPos);
        // Network and mode are set only for the given resource type, so an item test's routers
        // carry no fluid configuration.
        router.setNetworkId(type, network);
        router.setMode(type, Direction.UP, mode);
        return router;
    }

    /** A vazão teórica por segundo, lida da configuração do tier. */
    private static long expected(RouterTier tier, ResourceType type) {
        return Config.TIERS.get(tier).rate(type);
    }

    /**
     * Mede durante {@code ticks} ticks, depois de um aquecimento de 10 ticks, e registra o
     * resultado no log.
     */
    private static void measure(GameTestHelper helper, String group, RouterTier tier, ResourceType type,
                                int ticks, RouterBlockEntity source, RouterBlockEntity target,
                                LongSupplier delivered, Runnable refill) {
        // A configured rate of 0 is reported as "sem limite", which also avoids dividing by zero
        // in the percentage.
        long expected = expected(tier, type);
        // Soma do custo por tick registrado pelo orçamento durante a medida.
        long[] modNanos = new long[1];
        long[] start = new long[1];
        // Order matters: the baseline is read only after registration and warm-up, so start-up
        // ticks do not dilute the rate.
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(
                        NetworkManager.get().contains(source) && NetworkManager.get().contains(target),
                        "roteadores não registrados"))
                .thenExecuteFor(10, refill)
                .thenExecute(() -> start[0] = delivered.getAsLong())
                // Reabastece a cada tick da medida para a fonte nunca limitar a leitura.
                .thenExecuteFor(ticks, () -> { refill.run(); modNanos[0] += NetworkManager.get().budget().lastUsedNanos(); })
                .thenExecute(() -> {
                    long moved = delivered.getAsLong() - start[0];
                    // Scales ticks to seconds. For example, 3840 moved over 60 ticks gives 3840 *
                    // 20 / 60 = 1280/s, and with 1280 expected the log shows 100.0%.
                    double perSecond = (double) moved * 20d / ticks;
                    String pct = expected == 0 ? "sem limite"
                            : String.format("%.1f%%", 100d * perSecond / expected);
                    WirelessAutomate.LOGGER.info(
                            "MEDIDA vazao|{}|{}|esperado/s={}|medido/s={}|{}|mod_ms/tick={}",
                            group, tier.getSerializedName(), expected, Math.round(perSecond), pct,
                            String.format("%.3f", (modNanos[0] / 1e6d) / ticks));
                })
                .thenSucceed();
    }

    // ---- Itens: gaveta -> pia

    private static void drawerToSink(GameTestHelper helper, RouterTier tier) {
        UUID network = network(helper, "vazao-gaveta-" + tier.getSerializedName());
        BlockPos sourcePos = helper.absolutePos(A);
        BlockPos sinkPos = helper.absolutePos(B);
        // Resets the TestMachines entries at the absolute positions before the blocks are placed;
        // the helper calls below use the relative A and B.
        TestMachines.reset(sourcePos);
        TestMachines.reset(sinkPos);

        TestMachines.BigSlot drawer = TestMachines.bigSlot(sourcePos);
        // The drawer is reset to the maximum count, and the refill repeats this every tick so
        // extraction never empties it.
        drawer.set(Items.COBBLESTONE, Integer.MAX_VALUE);
        TestMachines.VoidSink sink = TestMachines.voidSink(sinkPos);
        helper.setBlock(A, TestMachines.BIG_SLOT);
        helper.setBlock(B, TestMachines.VOID_SINK);
        RouterBlockEntity source = router(helper, A, tier, ResourceType.ITEM, network, PortMode.EXTRACT);
        RouterBlockEntity target = router(helper, B, tier, ResourceType.ITEM, network, PortMode.INSERT);

        // Delivered is the sink's running total, so the measured amount is its growth since the
        // baseline snapshot.
        measure(helper, "itens_gaveta", tier, ResourceType.ITEM, ITEM_TICKS, source, target, sink::total,
                () -> drawer.set(Items.COBBLESTONE, Integer.MAX_VALUE));
    }

    // ---- Itens: baú de armazenamento -> baú de armazenamento

    private static void chestToChest(GameTestHelper helper, RouterTier tier) {
        UUID network = network(helper, "vazao-bau-" + tier.getSerializedName());
        Block chest = ModBlocks.STORAGE.get(StorageKind.CHEST).get();
        // Both chests are always ULTIMATE, so only the router tier changes between the tests of
        // this path.
        helper.setBlock(A, chest.defaultBlockState().setValue(RouterBlock.TIER, RouterTier.ULTIMATE));
        helper.setBlock(B, chest.defaultBlockState().setValue(RouterBlock.TIER, RouterTier.ULTIMATE));
        StorageChestBlockEntity from = (StorageChestBlockEntity) helper.getBlockEntity(A);
        StorageChestBlockEntity to = (StorageChestBlockEntity) helper.getBlockEntity(B);

        // Template stack reused for every insert; the amount is passed separately as a long.
        ItemStack cobble = new ItemStack(Items.COBBLESTONE);
        from.storage().insert(cobble, PLENTY, false);
        RouterBlockEntity source = router(helper, A, tier, ResourceType.ITEM, network, PortMode.EXTRACT);
        RouterBlockEntity target = router(helper, B, tier, ResourceType.ITEM, network, PortMode.INSERT);

        // The target chest is never emptied; the rate comes from the growth of its total across
        // the window.
        measure(helper, "itens_bau", tier, ResourceType.ITEM, ITEM_TICKS, source, target, () -> to.storage().total(),
                () -> {
                    long have = from.storage().total();
                    // Inserts only the shortfall. For example, 1,999,998,720 held means 1,280 are
                    // added to return to PLENTY.
                    if (have < PLENTY) from.storage().insert(cobble, PLENTY - have, false);
                });
    }

    // ---- Fluido: vários tanques -> tanque tipado

    private static void tanksToTyped(GameTestHelper helper, RouterTier tier) {
        UUID network = network(helper, "vazao-fluido-" + tier.getSerializedName());
        BlockPos sourcePos = helper.absolutePos(A);
        BlockPos sinkPos = helper.absolutePos(B);
        TestMachines.reset(sourcePos);
        TestMachines.reset(sinkPos);

        TestMachines.ManyTanks tanks = TestMachines.manyTanks(sourcePos);
        // The source is filled through tank index 0 only, with the maximum int amount, and the
        // refill writes it again every tick.
        FluidStack water = new FluidStack(Fluids.WATER, Integer.MAX_VALUE);
        tanks.set(0, water);
        TestMachines.TypedTank sink = TestMachines.typedTank(sinkPos);
        // The sink is set to accept water, the fluid the source offers.
        sink.accept(Fluids.WATER);
        helper.setBlock(A, TestMachines.MANY_TANKS);
        helper.setBlock(B, TestMachines.TYPED_TANK);
        RouterBlockEntity source = router(helper, A, tier, ResourceType.FLUID, network, PortMode.EXTRACT);
        RouterBlockEntity target = router(helper, B, tier, ResourceType.FLUID, network, PortMode.INSERT);

        // The sink is cleared on each refill, so delivered fluid is counted in this running sum
        // instead of the sink's contents.
        long[] total = new long[1];
        measure(helper, "fluido_tanque", tier, ResourceType.FLUID, FLUID_TICKS, source, target, () -> total[0],
                () -> {
                    // The amount is read before clearing, so no fluid moved during the previous
                    // tick is lost from the sum.
                    total[0] += sink.amount();
                    sink.clear();
                    tanks.set(0, water);
                });
    }

    // ---- Fluido: tanque de armazenamento -> tanque de armazenamento

    private static void modTankToModTank(GameTestHelper helper, RouterTier tier) {
        UUID network = network(helper, "vazao-tanque-mod-" + tier.getSerializedName());
        Block tank = ModBlocks.STORAGE.get(StorageKind.TANK).get();
        helper.setBlock(A, tank.defaultBlockState().setValue(RouterBlock.TIER, RouterTier.ULTIMATE));
        helper.setBlock(B, tank.defaultBlockState().setValue(RouterBlock.TIER, RouterTier.ULTIMATE));
        StorageTankBlockEntity from = (StorageTankBlockEntity) helper.getBlockEntity(A);
        StorageTankBlockEntity to = (StorageTankBlockEntity) helper.getBlockEntity(B);

        // Amount 1 only identifies the fluid; the quantity inserted comes from the second
        // argument.
        FluidStack water = new FluidStack(Fluids.WATER, 1);
        from.storage().insert(water, PLENTY, false);
        RouterBlockEntity source = router(helper, A, tier, ResourceType.FLUID, network, PortMode.EXTRACT);
        RouterBlockEntity target = router(helper, B, tier, ResourceType.FLUID, network, PortMode.INSERT);

        measure(helper, "fluido_tanque_mod", tier, ResourceType.FLUID, FLUID_TICKS, source, target,
                () -> to.storage().total(), () -> {
                    long have = from.storage().total();
                    // Same shortfall top-up as the chest path, keeping the source tank at PLENTY
                    // during the measurement.
                    if (have < PLENTY) from.storage().insert(water, PLENTY - have, false);
                });
    }
}
