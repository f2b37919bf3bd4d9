/*
 * Game tests that check the wireless transfer engine and its flow sampler against real blocks in
 * an empty structure, with each test creating its own network. Each test places machines, puts a
 * router on top of each one, configures the router's UP face for one resource type, and then lets
 * the server tick loop do all the moving. Sequences first wait until every router is registered
 * with the network manager. Then they retry assertions on block contents, on the per-router given
 * and received counters, and on the sampler's report until they hold or the timeout ends the test.
 * The sampler tests share a batch, and the helpers at the bottom read the manager's global flow
 * report.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.network.FlowSampler;
import io.github.sylelor.wirelessautomate.network.FlowStats;
import io.github.sylelor.wirelessautomate.network.NetworkManager;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.RedstoneMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.storage.StorageBatteryBlockEntity;
import io.github.sylelor.wirelessautomate.storage.StorageChestBlockEntity;
import io.github.sylelor.wirelessautomate.storage.StorageKind;
import io.github.sylelor.wirelessautomate.storage.StorageTankBlockEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Valida o motor de transferencia contra blocos reais, em cada tipo de recurso.
 *
 * <p>Cada caso monta uma rede numa sala vazia e coloca as maquinas com um
 * Roteador em cima de cada uma. Nenhum codigo de transferencia e chamado:
 * o resultado vem do laco do servidor. O que se confere nao e so "deu erro",
 * e a quantidade.</p>
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class FlowGameTests {

    /**
     * A, B and C are relative positions one block apart in every pair with a one-block gap, so
     * machines never touch each other; routers go one block higher, at y 2.
     */
    private static final BlockPos A = new BlockPos(0, 1, 0);
    private static final BlockPos B = new BlockPos(2, 1, 2);
    private static final BlockPos C = new BlockPos(2, 1, 0);
    /**
     * Tests in the same batch run together in the same level, so each of them must isolate itself
     * through its own network id.
     */
    private static final String SAMPLER = "wirelessautomate_flows";
    /**
     * The no-watcher test runs in its own batch, apart from the tests that share the SAMPLER
     * batch.
     */
    private static final String IDLE = "wirelessautomate_flows_idle";

    /**
     * Creates a network in the server's saved data from a fresh random UUID and the given name,
     * then returns its id. Giving every test a new network keeps tests that run in the same batch
     * from moving resources into each other's machines.
     */
    private static UUID newNetwork(GameTestHelper helper, String name) {
        return NetworkSavedData.get(helper.getLevel().getServer()).create(UUID.randomUUID(), name).id();
    }

    /** Coloca a maquina e um Roteador por cima dela. */
    private static RouterBlockEntity place(GameTestHelper helper, BlockPos machine, BlockState machineState,
            RouterTier tier, UUID network, ResourceType type, PortMode mode) {
        // The machine must exist before the router above it is placed, and router() then sets up
        // the node.
        helper.setBlock(machine, machineState);
        return router(helper, machine, tier, network, type, mode);
    }

    private static RouterBlockEntity router(GameTestHelper helper, BlockPos machine, RouterTier tier,
            UUID network, ResourceType type, PortMode mode) {
        // The router always sits directly above the machine, and the FACING state is fixed to UP.
        BlockPos routerPos = machine.above();
        helper.setBlock(routerPos, ModBlocks.ROUTER.get().defaultBlockState()
                .setValue(RouterBlock.FACING, Direction.UP).setValue(RouterBlock.TIER, tier));
        // getBlockEntity resolves the relative position; the cast assumes the ROUTER block creates
        // a RouterBlockEntity.
        RouterBlockEntity router = (RouterBlockEntity) helper.getBlockEntity(routerPos);
        // Both the router-wide network id and the per-type id for the given resource are set to
        // the same network.
        router.setNetworkId(network);
        router.setNetworkId(type, network);
        // Only the UP face gets a mode, which is the same face that gave() and got() query below.
        router.setMode(type, Direction.UP, mode);
        return router;
    }

    private static RouterBlockEntity chest(GameTestHelper helper, BlockPos pos, UUID network, PortMode mode) {
        // A plain vanilla chest with a BASIC router that moves items, the setup most item tests
        // use.
        return place(helper, pos, Blocks.CHEST.defaultBlockState(), RouterTier.BASIC, network,
                ResourceType.ITEM, mode);
    }

    private static ChestBlockEntity chestAt(GameTestHelper helper, BlockPos pos) {
        return (ChestBlockEntity) helper.getBlockEntity(pos);
    }

    /**
     * Adds up the stack sizes of every slot holding the item, so a transfer split across several
     * slots still counts in full; an empty chest returns 0.
     */
    private static int count(GameTestHelper helper, BlockPos pos, Item item) {
        ChestBlockEntity chest = chestAt(helper, pos);
        int total = 0;
        for (int i = 0; i < chest.getContainerSize(); i++) {
            ItemStack stack = chest.getItem(i);
            if (stack.is(item)) {
                total += stack.getCount();
            }
        }
        return total;
    }

    /**
     * Called inside thenWaitUntil, so a failed assertion only makes the sequence try again on
     * later ticks until every router is in the network manager. Counters and stats are read only
     * after that.
     */
    private static void waitRegistered(GameTestHelper helper, RouterBlockEntity... routers) {
        for (RouterBlockEntity router : routers) {
            helper.assertTrue(NetworkManager.get().contains(router), "roteador não registrado");
        }
    }

    private static long gave(RouterBlockEntity router, ResourceType type) {
        // Queries the manager's test counter for what this router handed out on its UP face for
        // the type, passing null as the second argument.
        return NetworkManager.get().gaveForTests(router, null, type, Direction.UP);
    }

    private static long got(RouterBlockEntity router, ResourceType type) {
        // The matching counter for what the router's UP face received, read with the same
        // arguments as gave().
        return NetworkManager.get().gotForTests(router, null, type, Direction.UP);
    }

    private static void assertGave(GameTestHelper helper, RouterBlockEntity router, ResourceType type,
            long expected, String what) {
        helper.assertValueEqual(gave(router, type), expected, "entregue por " + what);
    }

    private static void assertGot(GameTestHelper helper, RouterBlockEntity router, ResourceType type,
            long expected, String what) {
        helper.assertValueEqual(got(router, type), expected, "recebido por " + what);
    }

    // --- itens ------------------------------------------------------

    @GameTest(template = "empty", timeoutTicks = 200)
    public static void itemsExtractToInsertCountBothSides(GameTestHelper helper) {
        // The source chest holds two item kinds in separate slots, 10 diamonds plus 5 cobblestone,
        // so the expected total on both sides is 15.
        UUID network = newNetwork(helper, "teste-fluxo-itens");
        RouterBlockEntity source = chest(helper, A, network, PortMode.EXTRACT);
        RouterBlockEntity target = chest(helper, B, network, PortMode.INSERT);
        chestAt(helper, A).setItem(0, new ItemStack(Items.DIAMOND, 10));
        chestAt(helper, A).setItem(5, new ItemStack(Items.COBBLESTONE, 5));

        // The second thenWaitUntil retries until the full 15 have arrived and both counters agree.
        // The thenExecute step after it runs once and checks that neither side counted traffic in
        // the opposite direction.
        helper.startSequence()
                .thenWaitUntil(() -> waitRegistered(helper, source, target))
                .thenWaitUntil(() -> {
                    helper.assertValueEqual(
                            count(helper, B, Items.DIAMOND) + count(helper, B, Items.COBBLESTONE), 15,
                            "itens no destino");
                    assertGave(helper, source, ResourceType.ITEM, 15, "a origem");
                    assertGot(helper, target, ResourceType.ITEM, 15, "o destino");
                })
                .thenExecute(() -> {
                    assertGot(helper, source, ResourceType.ITEM, 0, "a origem");
                    assertGave(helper, target, ResourceType.ITEM, 0, "o destino");
                })
                .thenSucceed();
    }

    @GameTest(template = "empty", timeoutTicks = 200)
    public static void itemsExtractToStorageCountBothSides(GameTestHelper helper) {
        // A chest whose router face is in BOTH mode acts as network storage here, receiving from
        // the EXTRACT source because no INSERT destination exists.
        UUID network = newNetwork(helper, "teste-fluxo-extrai-armazem");
        RouterBlockEntity source = chest(helper, A, network, PortMode.EXTRACT);
        RouterBlockEntity storage = chest(helper, B, network, PortMode.BOTH);
        chestAt(helper, A).setItem(0, new ItemStack(Items.DIAMOND, 12));

        // After all 12 diamonds land in storage, the once-only check confirms storage reported
        // nothing given, so the received items are not counted again as output.
        helper.startSequence()
                .thenWaitUntil(() -> waitRegistered(helper, source, storage))
                .thenWaitUntil(() -> {
                    helper.assertValueEqual(count(helper, B, Items.DIAMOND), 12, "itens no Armazém");
                    assertGave(helper, source, ResourceType.ITEM, 12, "a origem");
                    assertGot(helper, storage, ResourceType.ITEM, 12, "o Armazém");
                })
                .thenExecute(() -> assertGave(helper, storage, ResourceType.ITEM, 0, "o Armazém"))
                .thenSucceed();
    }

    @GameTest(template = "empty", timeoutTicks = 200)
    public static void itemsStorageToInsertCountBothSides(GameTestHelper helper) {
        // Reverse of the previous case: the BOTH-mode chest is the only supplier, and the INSERT
        // chest must draw all 9 emeralds from it.
        UUID network = newNetwork(helper, "teste-fluxo-armazem-insere");
        RouterBlockEntity storage = chest(helper, A, network, PortMode.BOTH);
        RouterBlockEntity target = chest(helper, B, network, PortMode.INSERT);
        chestAt(helper, A).setItem(0, new ItemStack(Items.EMERALD, 9));

        // The storage must report 9 given and 0 received, which shows a BOTH node is counted only
        // on the side it actually served.
        helper.startSequence()
                .thenWaitUntil(() -> waitRegistered(helper, storage, target))
                .thenWaitUntil(() -> {
                    helper.assertValueEqual(count(helper, B, Items.EMERALD), 9, "itens no destino");
                    assertGave(helper, storage, ResourceType.ITEM, 9, "o Armazém");
                    assertGot(helper, target, ResourceType.ITEM, 9, "o destino");
                })
                .thenExecute(() -> assertGot(helper, storage, ResourceType.ITEM, 0, "o Armazém"))
                .thenSucceed();
    }

    @GameTest(template = "empty", timeoutTicks = 200)
    public static void bulkChestsCountBothSides(GameTestHelper helper) {
        // Uses the mod's storage chest at ULTIMATE tier, which takes far more than one vanilla
        // stack, and loads 5000 cobblestone through its storage API.
        UUID network = newNetwork(helper, "teste-fluxo-bau-do-mod");
        // The storage chest block shares the router's TIER property, so the same enum sets its
        // tier.
        helper.setBlock(A, ModBlocks.STORAGE_CHEST.get().defaultBlockState()
                .setValue(RouterBlock.TIER, RouterTier.ULTIMATE));
        helper.setBlock(B, ModBlocks.STORAGE_CHEST.get().defaultBlockState()
                .setValue(RouterBlock.TIER, RouterTier.ULTIMATE));
        StorageChestBlockEntity from = (StorageChestBlockEntity) helper.getBlockEntity(A);
        StorageChestBlockEntity to = (StorageChestBlockEntity) helper.getBlockEntity(B);
        from.storage().insert(new ItemStack(Items.COBBLESTONE), 5000L, false);

        // The machine blocks are already placed, so router() only adds the routers on top of them.
        RouterBlockEntity source = router(helper, A, RouterTier.ULTIMATE, network,
                ResourceType.ITEM, PortMode.EXTRACT);
        RouterBlockEntity target = router(helper, B, RouterTier.ULTIMATE, network,
                ResourceType.ITEM, PortMode.INSERT);

        helper.startSequence()
                .thenWaitUntil(() -> waitRegistered(helper, source, target))
                .thenWaitUntil(() -> {
                    // Counts compare as longs; the key stack of size 1 only identifies the item,
                    // and the amount comes back from count().
                    helper.assertValueEqual(to.storage().count(new ItemStack(Items.COBBLESTONE)), 5000L,
                            "no Baú de destino");
                    assertGave(helper, source, ResourceType.ITEM, 5000, "o Baú de origem");
                    assertGot(helper, target, ResourceType.ITEM, 5000, "o Baú de destino");
                })
                .thenSucceed();
    }

    // --- fluidos ----------------------------------------------------

    @GameTest(template = "empty", timeoutTicks = 200)
    public static void fluidsCountBothSides(GameTestHelper helper) {
        // A level 3 water cauldron is full, and NeoForge exposes a full cauldron as one bucket,
        // 1000 units, which is the amount both counters must show.
        UUID network = newNetwork(helper, "teste-fluxo-fluidos");
        RouterBlockEntity source = place(helper, A,
                Blocks.WATER_CAULDRON.defaultBlockState().setValue(LayeredCauldronBlock.LEVEL, 3),
                RouterTier.BASIC, network, ResourceType.FLUID, PortMode.EXTRACT);
        RouterBlockEntity target = place(helper, B, Blocks.CAULDRON.defaultBlockState(),
                RouterTier.BASIC, network, ResourceType.FLUID, PortMode.INSERT);

        helper.startSequence()
                .thenWaitUntil(() -> waitRegistered(helper, source, target))
                .thenWaitUntil(() -> {
                    // Success on the fluid side shows up as the empty cauldron at B turning into a
                    // water cauldron.
                    helper.assertBlockPresent(Blocks.WATER_CAULDRON, B);
                    assertGave(helper, source, ResourceType.FLUID, 1000, "a origem");
                    assertGot(helper, target, ResourceType.FLUID, 1000, "o destino");
                })
                .thenSucceed();
    }

    @GameTest(template = "empty", timeoutTicks = 200)
    public static void fluidTanksCountBothSides(GameTestHelper helper) {
        UUID network = newNetwork(helper, "teste-fluxo-tanques");
        // 30,000,000,000 is roughly 14 times Integer.MAX_VALUE (2,147,483,647), so storage,
        // transfer and both counters must carry long amounts without truncating.
        long amount = 30_000_000_000L; // mais do que cabe num int
        helper.setBlock(A, ModBlocks.STORAGE.get(StorageKind.TANK).get().defaultBlockState()
                .setValue(RouterBlock.TIER, RouterTier.ULTIMATE));
        helper.setBlock(B, ModBlocks.STORAGE.get(StorageKind.TANK).get().defaultBlockState()
                .setValue(RouterBlock.TIER, RouterTier.ULTIMATE));
        StorageTankBlockEntity from = (StorageTankBlockEntity) helper.getBlockEntity(A);
        StorageTankBlockEntity to = (StorageTankBlockEntity) helper.getBlockEntity(B);
        // The one-unit FluidStack only names water as the fluid; the amount goes in as the
        // separate long.
        from.storage().insert(new FluidStack(Fluids.WATER, 1), amount, false);

        RouterBlockEntity source = router(helper, A, RouterTier.ULTIMATE, network,
                ResourceType.FLUID, PortMode.EXTRACT);
        RouterBlockEntity target = router(helper, B, RouterTier.ULTIMATE, network,
                ResourceType.FLUID, PortMode.INSERT);

        helper.startSequence()
                .thenWaitUntil(() -> waitRegistered(helper, source, target))
                .thenWaitUntil(() -> {
                    helper.assertValueEqual(to.storage()
                            .count(new FluidStack(Fluids.WATER, 1)), amount,
                            "no Tanque de destino");
                    assertGave(helper, source, ResourceType.FLUID, amount, "o Tanque de origem");
                    assertGot(helper, target, ResourceType.FLUID, amount, "o Tanque de destino");
                })
                .thenSucceed();
    }

    // --- energia ----------------------------------------------------

    @GameTest(template = "empty", timeoutTicks = 200)
    public static void energySplitCountsEachDestination(GameTestHelper helper) {
        // One source battery and two INSERT batteries, to check that a split is counted per
        // destination and not attributed to just one.
        UUID network = newNetwork(helper, "teste-fluxo-energia");
        long amount = 1_000_000L;
        // The same block state is placed at all three positions, and each position gets its own
        // block entity.
        BlockState battery =
                ModBlocks.STORAGE.get(StorageKind.BATTERY).get().defaultBlockState()
                        .setValue(RouterBlock.TIER, RouterTier.ULTIMATE);
        helper.setBlock(A, battery);
        helper.setBlock(B, battery);
        helper.setBlock(C, battery);
        StorageBatteryBlockEntity from = (StorageBatteryBlockEntity) helper.getBlockEntity(A);
        StorageBatteryBlockEntity first = (StorageBatteryBlockEntity) helper.getBlockEntity(B);
        StorageBatteryBlockEntity second = (StorageBatteryBlockEntity) helper.getBlockEntity(C);
        // Only the source battery is charged; the destinations start empty, so whatever they store
        // afterward must have come through the network.
        from.store().insert(amount, false);

        RouterBlockEntity source = router(helper, A, RouterTier.ULTIMATE, network,
                ResourceType.ENERGY, PortMode.EXTRACT);
        RouterBlockEntity one = router(helper, B, RouterTier.ULTIMATE, network,
                ResourceType.ENERGY, PortMode.INSERT);
        RouterBlockEntity two = router(helper, C, RouterTier.ULTIMATE, network,
                ResourceType.ENERGY, PortMode.INSERT);

        helper.startSequence()
                .thenWaitUntil(() -> waitRegistered(helper, source, one, two))
                .thenWaitUntil(() -> {
                    // The sum of both destinations must equal the 1,000,000 put in, so no energy
                    // was lost or created during the split.
                    long moved = first.store().stored() + second.store().stored();
                    helper.assertValueEqual(moved, amount, "nos destinos");
                    assertGave(helper, source, ResourceType.ENERGY, amount, "a origem");
                    // cada destino tem de contar o que de fato guardou
                    assertGot(helper, one, ResourceType.ENERGY, first.store().stored(), "o primeiro destino");
                    assertGot(helper, two, ResourceType.ENERGY, second.store().stored(), "o segundo destino");
                })
                .thenExecute(() -> {
                    helper.assertTrue(got(one, ResourceType.ENERGY) > 0 && got(two, ResourceType.ENERGY) > 0,
                            "a divisão não chegou aos dois destinos");
                    helper.assertValueEqual(got(one, ResourceType.ENERGY) + got(two, ResourceType.ENERGY),
                            gave(source, ResourceType.ENERGY), "soma recebida × entregue");
                })
                .thenSucceed();
    }

    // --- mentira e resgate -------------------------------------------

    /**
     * Um destino que diz ter lugar para tudo e devolve o que receber; o que
     * sobra tem de contar para o destino que de fato resgatou os itens.
     */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void rescuedLeftoverCountsForTheRescuingDestination(GameTestHelper helper) {
        // Depends on test-only machines; when they are not enabled, the test passes at once
        // without building anything.
        if (!TestMachines.enabled()) {
            helper.succeed();
            return;
        }
        UUID network = newNetwork(helper, "teste-fluxo-resgate");
        // TestMachines is addressed by absolute world position, so the relative position A is
        // converted before reset and lookup.
        BlockPos machine = helper.absolutePos(A);
        TestMachines.reset(machine);

        TestMachines.Furnace furnace = TestMachines.furnace(machine);
        // The furnace test machine starts with 10 stone in slot 1, and that stack is what the
        // BOTH-mode router has to move.
        furnace.slots[1] = new ItemStack(Items.STONE, 10);

        RouterBlockEntity source = place(helper, A, TestMachines.FURNACE.defaultBlockState(),
                RouterTier.BASIC, network, ResourceType.ITEM, PortMode.BOTH);
        // The lying sink at C claims to accept items and hands back what it receives. The returned
        // leftover must reach the chest at B, and only B may count it as received.
        RouterBlockEntity liar = place(helper, C, TestMachines.LYING_SINK.defaultBlockState(),
                RouterTier.BASIC, network, ResourceType.ITEM, PortMode.INSERT);
        RouterBlockEntity target = chest(helper, B, network, PortMode.INSERT);

        helper.startSequence()
                .thenWaitUntil(() -> waitRegistered(helper, source, liar, target))
                .thenWaitUntil(() -> {
                    // All 10 stone must end up in the real chest, with the source and the rescuing
                    // destination both counting 10.
                    helper.assertValueEqual(count(helper, B, Items.STONE), 10, "pedra no destino");
                    assertGave(helper, source, ResourceType.ITEM, 10, "a origem");
                    assertGot(helper, target, ResourceType.ITEM, 10, "o destino que resgatou");
                })
                .thenExecute(() -> assertGot(helper, liar, ResourceType.ITEM, 0, "o destino que mentiu"))
                .thenSucceed();
    }

    // --- medidor de fluxos ------------------------------------------

    private static FlowSampler flows() {
        // The sampler and its report are global to the manager, not per test, so the helpers below
        // look up entries by network or node.
        return NetworkManager.get().flows();
    }

    private static long tick(GameTestHelper helper) {
        // The server's tick count, used as the mark that sampler reports are compared against.
        return helper.getLevel().getServer().getTickCount();
    }

    /** Uma volta inteira do medidor depois de {@code tick}. */
    private static void sampledAfter(GameTestHelper helper, long tick) {
        // Requires the report's sample tick to be at least 20 ticks past the mark: with a mark of
        // 100, it passes only once sampledAt is 120 or later. Used in thenWaitUntil, it holds the
        // sequence until a report that began after the mark exists.
        helper.assertTrue(flows().report().sampledAt() >= tick + 20L,
                "nenhuma volta inteira depois do tick " + tick);
    }

    private static FlowStats stats(
            GameTestHelper helper, UUID network, ResourceType type) {
        // get() can return null while the network has not appeared in a report yet; the assertion
        // then fails, which inside thenWaitUntil means another attempt.
        var stats = flows().report().get(network, type);
        helper.assertTrue(stats != null, "a rede não está nos Fluxos");
        return stats;
    }

    /** Sem nenhum jogador olhando, o medidor continua amostrando. */
    @GameTest(template = "empty", batch = IDLE, timeoutTicks = 300)
    public static void samplerRunsWithoutWatchers(GameTestHelper helper) {
        UUID network = newNetwork(helper, "teste-fluxos-sem-olhar");
        RouterBlockEntity source = chest(helper, A, network, PortMode.EXTRACT);
        RouterBlockEntity target = chest(helper, B, network, PortMode.INSERT);
        chestAt(helper, A).setItem(0, new ItemStack(Items.DIAMOND, 16));

        // A one-element array so the lambdas can store and later read the sample count taken after
        // the transfer finished.
        long[] samples = {0};
        helper.startSequence()
                .thenWaitUntil(() -> waitRegistered(helper, source, target))
                .thenWaitUntil(() -> helper.assertValueEqual(count(helper, B, Items.DIAMOND), 16, "itens no destino"))
                .thenExecute(() -> samples[0] = flows().cost().samples())
                // 45 ticks: mais de duas voltas do medidor
                .thenIdle(45)
                .thenExecute(() -> {
                    // At least two new samples must have been taken in the 45 idle ticks even
                    // though no player is watching, and watchers() must read 0.
                    helper.assertTrue(flows().cost().samples() >= samples[0] + 2,
                            "amostras sem ninguém olhando: "
                                    + (flows().cost().samples() - samples[0]));
                    helper.assertValueEqual(flows().cost().watchers(), 0, "jogadores olhando");
                    var stats = stats(helper, network, ResourceType.ITEM);
                    // Produced and consumed must both equal the 16 diamonds moved, and the router
                    // counters must agree with the sampler.
                    helper.assertValueEqual(stats.produced(), 16L, "entra");
                    helper.assertValueEqual(stats.consumed(), 16L, "sai");
                    assertGave(helper, source, ResourceType.ITEM, 16, "a origem");
                    assertGot(helper, target, ResourceType.ITEM, 16, "o destino");
                })
                .thenSucceed();
    }

    @GameTest(template = "empty", batch = SAMPLER, timeoutTicks = 300)
    public static void samplerTotalsExtractToInsert(GameTestHelper helper) {
        UUID network = newNetwork(helper, "teste-fluxos-entra-sai");
        // a origem nasce parada e so passa a tirar depois de uma volta
        // inteira do medidor
        RouterBlockEntity source = chest(helper, A, network, PortMode.NONE);
        RouterBlockEntity target = chest(helper, B, network, PortMode.INSERT);
        chestAt(helper, A).setItem(0, new ItemStack(Items.DIAMOND, 16));

        long start = tick(helper);

        // The source stays in NONE until a sampler round that started after the mark has finished,
        // and only then switches to EXTRACT. This way the whole 16-diamond transfer falls inside
        // sampling that was already running.
        helper.startSequence()
                .thenWaitUntil(() -> waitRegistered(helper, source, target))
                .thenWaitUntil(() -> sampledAfter(helper, start))
                .thenExecute(() -> source.setMode(ResourceType.ITEM, Direction.UP, PortMode.EXTRACT))
                .thenWaitUntil(() -> {
                    var stats = stats(helper, network, ResourceType.ITEM);
                    helper.assertValueEqual(stats.produced(), 16L, "entra");
                    helper.assertValueEqual(stats.consumed(), 16L, "sai");
                })
                .thenExecute(() -> {
                    var stats = stats(helper, network, ResourceType.ITEM);
                    // With no BOTH-mode node in the network, the stored and released totals must
                    // stay 0. The per-second rate must be positive, which needs a nonzero window
                    // in seconds().
                    helper.assertValueEqual(stats.stored(), 0L, "o Armazém recebeu");
                    helper.assertValueEqual(stats.released(), 0L, "o Armazém deu");
                    helper.assertTrue(stats.seconds() > 0 && stats.producedPerSecond() > 0,
                            "sem média por segundo");
                    helper.assertValueEqual(count(helper, B, Items.DIAMOND), 16, "itens no destino");
                    assertGave(helper, source, ResourceType.ITEM, 16, "a origem depois da amostra");
                    assertGot(helper, target, ResourceType.ITEM, 16, "o destino depois da amostra");
                })
                .thenSucceed();
    }

    @GameTest(template = "empty", batch = SAMPLER, timeoutTicks = 300)
    public static void samplerStorageFills(GameTestHelper helper) {
        UUID network = newNetwork(helper, "teste-fluxos-armazem");
        // Same staged start as the previous test, but the only receiver is a BOTH-mode chest, so
        // everything that enters the network counts as stored and nothing as consumed.
        RouterBlockEntity source = chest(helper, A, network, PortMode.NONE);
        RouterBlockEntity storage = chest(helper, B, network, PortMode.BOTH);
        chestAt(helper, A).setItem(0, new ItemStack(Items.EMERALD, 16));

        long start = tick(helper);

        helper.startSequence()
                .thenWaitUntil(() -> waitRegistered(helper, source, storage))
                .thenWaitUntil(() -> sampledAfter(helper, start))
                .thenExecute(() -> source.setMode(ResourceType.ITEM, Direction.UP, PortMode.EXTRACT))
                .thenWaitUntil(() -> {
                    var stats = stats(helper, network, ResourceType.ITEM);
                    helper.assertValueEqual(stats.produced(), 16L, "entra");
                    helper.assertValueEqual(stats.stored(), 16L, "o Armazém recebeu");
                })
                .thenExecute(() -> {
                    var stats = stats(helper, network, ResourceType.ITEM);
                    // Nothing leaves storage and no INSERT consumer exists, so released and
                    // consumed are 0 and the storage balance rate must be positive.
                    helper.assertValueEqual(stats.released(), 0L, "o Armazém deu");
                    helper.assertValueEqual(stats.consumed(), 0L, "sai");
                    helper.assertTrue(stats.balancePerSecond() > 0,
                            "o saldo do Armazém não está enchendo");
                })
                .thenSucceed();
    }

    @GameTest(template = "empty", batch = SAMPLER, timeoutTicks = 300)
    public static void samplerCountsEmptySource(GameTestHelper helper) {
        UUID network = newNetwork(helper, "teste-fluxos-vazia");
        // The source chest is left empty on purpose, so the sampler must report it as empty and
        // not as waiting for a destination.
        RouterBlockEntity source = chest(helper, A, network, PortMode.EXTRACT);
        RouterBlockEntity target = chest(helper, B, network, PortMode.INSERT);

        helper.startSequence()
                .thenWaitUntil(() -> waitRegistered(helper, source, target))
                .thenWaitUntil(() -> {
                    var states = stats(helper, network, ResourceType.ITEM).states();
                    helper.assertValueEqual(states.sourcesEmpty(), 1, "origens vazias");
                    helper.assertValueEqual(states.sourcesWaiting(), 0, "origens esperando destino");
                })
                .thenSucceed();
    }

    @GameTest(template = "empty", batch = SAMPLER, timeoutTicks = 300)
    public static void samplerCountsWaitingSource(GameTestHelper helper) {
        UUID network = newNetwork(helper, "teste-fluxos-espera");
        // Diamonds cannot fit into a destination full of stone, so the EXTRACT source must be
        // counted as waiting and not as empty.
        RouterBlockEntity[] routers = fullDestination(helper, network, PortMode.EXTRACT);

        helper.startSequence()
                .thenWaitUntil(() -> waitRegistered(helper, routers))
                .thenWaitUntil(() -> {
                    var states = stats(helper, network, ResourceType.ITEM).states();
                    helper.assertValueEqual(states.sourcesWaiting(), 1, "origens esperando destino");
                    helper.assertValueEqual(states.sourcesEmpty(), 0, "origens vazias");
                })
                .thenSucceed();
    }

    @GameTest(template = "empty", batch = SAMPLER, timeoutTicks = 300)
    public static void samplerStorageNeverWaits(GameTestHelper helper) {
        UUID network = newNetwork(helper, "teste-fluxos-armazem-espera");
        // The same full destination, but the supplier is a BOTH-mode storage node. It must never
        // be reported as waiting or empty, while the full destination is still counted.
        RouterBlockEntity[] routers = fullDestination(helper, network, PortMode.BOTH);

        helper.startSequence()
                .thenWaitUntil(() -> waitRegistered(helper, routers))
                .thenWaitUntil(() -> helper.assertValueEqual(
                        stats(helper, network, ResourceType.ITEM).states().destinationsFull(),
                        1, "destinos cheios"))
                .thenExecute(() -> {
                    var states = stats(helper, network, ResourceType.ITEM).states();
                    helper.assertValueEqual(states.sourcesWaiting(), 0, "origens esperando destino");
                    helper.assertValueEqual(states.sourcesEmpty(), 0, "origens vazias");
                })
                .thenSucceed();
    }

    @GameTest(template = "empty", batch = SAMPLER, timeoutTicks = 300)
    public static void samplerCountsFullDestination(GameTestHelper helper) {
        UUID network = newNetwork(helper, "teste-fluxos-cheio");
        // Plain EXTRACT source against a full destination: only the destination-full count is
        // checked.
        RouterBlockEntity[] routers = fullDestination(helper, network, PortMode.EXTRACT);

        helper.startSequence()
                .thenWaitUntil(() -> waitRegistered(helper, routers))
                .thenWaitUntil(() -> helper.assertValueEqual(
                        stats(helper, network, ResourceType.ITEM).states().destinationsFull(),
                        1, "destinos cheios"))
                .thenSucceed();
    }

    /** Quantas faces de itens do Roteador ficaram sem rede na ultima amostra. */
    private static int withoutNetwork(RouterBlockEntity router) {
        // Builds the same node key the report uses, from the router's level and absolute position,
        // to find this router among the nodes without a network.
        var key = NodeIndex.NodeKey
                .of(router.getLevel(), router.getBlockPos());
        for (var node : flows().report().nodesWithout()) {
            if (node.node().equals(key)) {
                // counts() is indexed by resource ordinal, so ITEM.ordinal() picks the item faces.
                // A router absent from the list returns 0.
                return node.counts().get(ResourceType.ITEM.ordinal());
            }
        }
        return 0;
    }

    @GameTest(template = "empty", batch = SAMPLER, timeoutTicks = 300)
    public static void samplerCountsRedstoneStopped(GameTestHelper helper) {
        UUID network = newNetwork(helper, "teste-fluxos-redstone");
        // Only the source router is placed, with no destination, so the face counted is the one
        // stopped by its redstone setting.
        RouterBlockEntity source = chest(helper, A, network, PortMode.EXTRACT);
        // roteador sem redstone nenhuma pela frente: a face nunca passa
        source.setRedstone(ResourceType.ITEM, Direction.UP,
                RedstoneMode.HIGH);

        helper.startSequence()
                .thenWaitUntil(() -> waitRegistered(helper, source))
                .thenWaitUntil(() -> helper.assertValueEqual(
                        stats(helper, network, ResourceType.ITEM).states().redstoneStopped(), 1,
                        "paradas por redstone"))
                .thenSucceed();
    }

    @GameTest(template = "empty", batch = SAMPLER, timeoutTicks = 300)
    public static void samplerCountsFacesWithoutNetwork(GameTestHelper helper) {
        // um bau com um Roteador sem rede nenhuma
        helper.setBlock(A, Blocks.CHEST.defaultBlockState());
        // setNetworkId is never called, so all three item faces set to EXTRACT below belong to no
        // network.
        helper.setBlock(A.above(), ModBlocks.ROUTER.get().defaultBlockState()
                .setValue(RouterBlock.FACING, Direction.UP)
                .setValue(RouterBlock.TIER, RouterTier.BASIC));
        RouterBlockEntity router = (RouterBlockEntity) helper.getBlockEntity(A.above());
        Direction[] faces = {Direction.UP, Direction.NORTH, Direction.EAST};
        for (Direction face : faces) {
            router.setMode(ResourceType.ITEM, face, PortMode.EXTRACT);
        }

        // Only the second slot is used, holding the tick mark for each sampler wait.
        long[] mark = {0, 0};
        helper.startSequence()
                .thenWaitUntil(() -> waitRegistered(helper, router))
                // espera uma volta inteira do medidor depois da troca de modo
                .thenExecute(() -> mark[1] = tick(helper))
                .thenWaitUntil(() -> sampledAfter(helper, mark[1]))
                .thenExecute(() -> {
                    int count = flows().report().withoutNetwork(ResourceType.ITEM);
                    // The global total only needs to be at least 3, because other routers in the
                    // same batch may also lack a network. The per-node lookup must match the 3
                    // faces exactly.
                    helper.assertTrue(count >= faces.length, "faces sem rede: " + count);
                    helper.assertValueEqual(withoutNetwork(router), faces.length, "faces sem rede do nó");
                })
                .thenExecute(() -> {
                    // Setting every face back to NONE and waiting another full round must drop
                    // this node's count to 0.
                    for (Direction face : faces) {
                        router.setMode(ResourceType.ITEM, face, PortMode.NONE);
                    }
                    mark[1] = tick(helper);
                })
                .thenWaitUntil(() -> sampledAfter(helper, mark[1]))
                .thenExecute(() -> helper.assertValueEqual(withoutNetwork(router), 0,
                        "faces sem rede do nó depois"))
                .thenSucceed();
    }

    /** Uma origem com diamantes ligada a um destino ja cheio de pedra. */
    private static RouterBlockEntity[] fullDestination(GameTestHelper helper, UUID network, PortMode sourceMode) {
        // The network is passed in so the three tests that use this layout each stay on their own
        // network, and the source mode is chosen by the caller.
        RouterBlockEntity source = chest(helper, A, network, sourceMode);
        RouterBlockEntity target = chest(helper, B, network, PortMode.INSERT);
        chestAt(helper, A).setItem(0, new ItemStack(Items.DIAMOND, 8));
        ChestBlockEntity full = chestAt(helper, B);
        // Fills every slot of the destination chest with a full stack of 64 stone, so the 8
        // diamonds have nowhere to go.
        for (int i = 0; i < full.getContainerSize(); i++) {
            full.setItem(i, new ItemStack(Items.STONE, 64));
        }
        // Both routers are returned so the caller can wait for their registration.
        return new RouterBlockEntity[]{source, target};
    }

    /**
     * Private constructor: the class only carries static test methods.
     */
    private FlowGameTests() {
    }
}
