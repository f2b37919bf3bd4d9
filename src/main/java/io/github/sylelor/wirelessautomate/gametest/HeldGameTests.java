/*
 * Game tests for the held storage readings that FlowSampler publishes per network and resource.
 * Each test creates a fresh network in NetworkSavedData and places storage machines, each with a
 * basic router above it bound to that network. It fills them directly through their storages and
 * waits until NetworkManager has registered every router. It then polls, asking for the held
 * amount and retrying until the sampler has published it. The TV test instead drives
 * TvManager.sampleForTests and reads the TV's feed, and the idle test compares the sampler's
 * counters across fifty idle ticks.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.network.FlowSampler;
import io.github.sylelor.wirelessautomate.network.NetworkManager;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.storage.StorageBatteryBlockEntity;
import io.github.sylelor.wirelessautomate.storage.StorageBlock;
import io.github.sylelor.wirelessautomate.storage.StorageChestBlockEntity;
import io.github.sylelor.wirelessautomate.storage.StorageKind;
import io.github.sylelor.wirelessautomate.storage.StorageTankBlockEntity;
import io.github.sylelor.wirelessautomate.tv.TvBinding;
import io.github.sylelor.wirelessautomate.tv.TvBlock;
import io.github.sylelor.wirelessautomate.tv.TvBlockEntity;
import io.github.sylelor.wirelessautomate.tv.TvFormat;
import io.github.sylelor.wirelessautomate.tv.TvLayout;
import io.github.sylelor.wirelessautomate.tv.TvManager;
import io.github.sylelor.wirelessautomate.tv.TvMetric;
import io.github.sylelor.wirelessautomate.tv.TvPiece;
import io.github.sylelor.wirelessautomate.tv.TvPieceType;
import io.github.sylelor.wirelessautomate.tv.TvStyle;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Tests for the held storage amounts, which are only measured when requested.
 *
 * <p>They check that the amounts are the real contents of the storage machines,
 * each against its own capacity; that a full battery gives a fill fraction of
 * 1.0; that a network without storage machines reads zero; that a TV showing
 * held metrics gets the values; and that with no request the machines are
 * never read.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class HeldGameTests {

    /**
     * Positions are relative to the test structure; with routers placed one block above each
     * machine, no two of these positions or their routers are adjacent.
     */
    private static final BlockPos BATTERY = new BlockPos(0, 1, 0);
    private static final BlockPos FULL = new BlockPos(2, 1, 0);
    private static final BlockPos CHEST = new BlockPos(0, 1, 2);
    private static final BlockPos TANK = new BlockPos(2, 1, 2);
    private static final BlockPos TV = new BlockPos(4, 1, 0);

    /**
     * The first four tests share a batch; the idle test runs in its own.
     */
    private static final String BATCH = "wirelessautomate_held";
    /**
     * The idle test compares heldReadsForTests against a snapshot, and that counter lives on the
     * one sampler every test shares, so a request made by a test running alongside would raise it.
     */
    private static final String IDLE = "wirelessautomate_held_idle";

    private HeldGameTests() {
    }

    /**
     * Every test reaches the same sampler through the NetworkManager singleton, so requests and
     * published readings are shared by all tests running at once.
     */
    private static FlowSampler flows() {
        return NetworkManager.get().flows();
    }

    /**
     * Requests are stamped with the absolute server tick, not a tick relative to the test.
     */
    private static long tick(GameTestHelper helper) {
        return helper.getLevel().getServer().getTickCount();
    }

    /**
     * Each call asks the saved data to create a network for the owner and returns only its id;
     * callers pass a random owner unless another object, such as the TV, must share it.
     */
    private static java.util.UUID network(GameTestHelper helper, java.util.UUID owner) {
        return NetworkSavedData.get(helper.getLevel().getServer())
                .create(owner, "teste-guardado").id();
    }

    /**
     * Places a machine with a basic router facing up on top of it, bound to the
     * network for the given resource with the given mode on its face.
     */
    private static RouterBlockEntity place(
            GameTestHelper helper,
            BlockPos pos,
            BlockState machine,
            java.util.UUID network,
            ResourceType type,
            PortMode mode
    ) {
        // The machine is set first so that the router placed above it finds a neighbour; the
        // router faces up and its mode is set on the UP face.
        helper.setBlock(pos, machine);
        helper.setBlock(pos.above(), ModBlocks.ROUTER.get()
                .defaultBlockState()
                .setValue(RouterBlock.FACING, Direction.UP)
                .setValue(RouterBlock.TIER, RouterTier.BASIC));

        // The cast assumes the router block at that position holds a RouterBlockEntity; if not,
        // the test fails with a ClassCastException.
        RouterBlockEntity router = (RouterBlockEntity) helper.getBlockEntity(pos.above());
        // Binds both the router's general network and the network for this resource type to the
        // same id.
        router.setNetworkId(network);
        router.setNetworkId(type, network);
        router.setMode(type, Direction.UP, mode);
        return router;
    }

    private static BlockState battery() {
        return ModBlocks.STORAGE.get(StorageKind.BATTERY).get().defaultBlockState();
    }

    /**
     * Called inside thenWaitUntil, so a failed assertion makes the sequence retry on the next tick
     * until the router is registered or the test times out.
     */
    private static void registered(GameTestHelper helper, RouterBlockEntity... routers) {
        for (RouterBlockEntity router : routers) {
            helper.assertTrue(NetworkManager.get().contains(router), "roteador não registrado");
        }
    }

    /** Requests the held amount and asserts that it has been published. */
    private static FlowSampler.Held held(GameTestHelper helper, java.util.UUID network, ResourceType type) {
        // The request comes first, and on early tries the reading is still absent, so the
        // assertion below throws and the surrounding thenWaitUntil retries. Each retry issues a
        // new request at the newer tick.
        flows().requestHeld(network, type, tick(helper));
        FlowSampler.Held held = flows().held(network, type);
        helper.assertTrue(held != null, "o guardado de " + type.key() + " ainda não foi publicado");
        return held;
    }

    /**
     * One storage machine of each kind on a network, plus an insert-only
     * battery: the amounts are summed per resource and the insert-only battery
     * is not counted.
     */
    @GameTest(template = "empty", batch = BATCH, timeoutTicks = 300)
    public static void somaAsMaquinasEmArmazemEIgnoraAsOutras(GameTestHelper helper) {
        // A random owner gives this test its own network, so amounts from other tests in the batch
        // cannot mix in.
        java.util.UUID network = network(helper, java.util.UUID.randomUUID());

        RouterBlockEntity inBattery = place(helper, BATTERY, battery(), network, ResourceType.ENERGY, PortMode.BOTH);
        // Filled to capacity below; if the insert-only battery were counted, energy would read
        // 5,000 plus its capacity and the capacity would double.
        RouterBlockEntity other = place(helper, FULL, battery(), network, ResourceType.ENERGY, PortMode.INSERT);
        RouterBlockEntity inChest = place(helper, CHEST,
                ModBlocks.STORAGE_CHEST.get().defaultBlockState(), network, ResourceType.ITEM, PortMode.BOTH);
        RouterBlockEntity inTank = place(helper, TANK,
                ModBlocks.STORAGE.get(StorageKind.TANK).get().defaultBlockState(),
                network, ResourceType.FLUID, PortMode.BOTH);
        StorageBatteryBlockEntity battery = (StorageBatteryBlockEntity) helper.getBlockEntity(BATTERY);
        StorageBatteryBlockEntity full = (StorageBatteryBlockEntity) helper.getBlockEntity(FULL);
        StorageChestBlockEntity chest = (StorageChestBlockEntity) helper.getBlockEntity(CHEST);
        StorageTankBlockEntity tank = (StorageTankBlockEntity) helper.getBlockEntity(TANK);
        // Only this battery, with mode BOTH, counts, so the expected energy is exactly 5,000.
        battery.store().insert(5_000L, false);
        // The insert-only battery is filled to capacity; it must not be counted.
        full.store().insert(full.capacity(), false);
        // The item total sums counts across different items: 100 diamonds plus 28 gold ingots
        // gives the 128 asserted below.
        chest.storage().insert(new ItemStack(Items.DIAMOND), 100L, false);
        chest.storage().insert(new ItemStack(Items.GOLD_INGOT), 28L, false);
        // The stack of one water only names the fluid; the amount inserted is the 3,000 passed
        // alongside.
        tank.storage().insert(new FluidStack(Fluids.WATER, 1), 3_000L, false);

        helper.startSequence()
                .thenWaitUntil(() -> registered(helper, inBattery, other, inChest, inTank))
                .thenWaitUntil(() -> {
                    FlowSampler.Held energy = held(helper, network, ResourceType.ENERGY);
                    helper.assertValueEqual(energy.stored(), 5_000L, "energia guardada só no Armazém");
                    // Equal to one battery's capacity, showing the insert-only battery's capacity
                    // was left out as well.
                    helper.assertValueEqual(energy.capacity(), battery.capacity(), "capacidade só do Armazém");

                    FlowSampler.Held items = held(helper, network, ResourceType.ITEM);
                    helper.assertValueEqual(items.stored(), 128L, "itens no Baú");
                    helper.assertValueEqual(items.capacity(), chest.capacity(), "capacidade do Baú");

                    FlowSampler.Held fluids = held(helper, network, ResourceType.FLUID);
                    helper.assertValueEqual(fluids.stored(), 3_000L, "fluido no Tanque");
                    helper.assertValueEqual(fluids.capacity(), tank.capacity(), "capacidade do Tanque");
                })
                .thenExecute(() -> {
                    // The TV metrics read the published energy value.
                    FlowSampler.Held energy = flows().held(network, ResourceType.ENERGY);
                    // Run once, right after the polling step has seen the values; HELD_FILL is
                    // expected to be stored over capacity, here 5,000 divided by the battery
                    // capacity.
                    helper.assertValueEqual(TvMetric.HELD.readHeld(energy), 5_000.0, "HELD");
                    helper.assertValueEqual(TvMetric.HELD_CAPACITY.readHeld(energy), (double) battery.capacity(),
                            "HELD_CAPACITY");
                    helper.assertValueEqual(TvMetric.HELD_FILL.readHeld(energy),
                            5_000.0 / battery.capacity(), "HELD_FILL");
                })
                .thenSucceed();
    }

    /**
     * A full battery gives a fill fraction of exactly 1.0.
     */
    @GameTest(template = "empty", batch = BATCH, timeoutTicks = 300)
    public static void bateriaCheiaDaFracaoUm(GameTestHelper helper) {
        java.util.UUID network = network(helper, java.util.UUID.randomUUID());
        RouterBlockEntity router = place(helper, BATTERY, battery(), network, ResourceType.ENERGY, PortMode.BOTH);
        StorageBatteryBlockEntity battery = (StorageBatteryBlockEntity) helper.getBlockEntity(BATTERY);
        // Stored equals capacity, so the fraction is expected to be exactly 1.0 with no rounding
        // below it.
        battery.store().insert(battery.capacity(), false);

        helper.startSequence()
                .thenWaitUntil(() -> registered(helper, router))
                .thenWaitUntil(() -> {
                    FlowSampler.Held held = held(helper, network, ResourceType.ENERGY);
                    helper.assertValueEqual(held.stored(), battery.capacity(), "guardado");
                    helper.assertValueEqual(held.capacity(), battery.capacity(), "capacidade");
                    helper.assertValueEqual(TvMetric.HELD_FILL.readHeld(held), 1.0, "cheia");
                })
                .thenSucceed();
    }

    /**
     * A network with only an insert-only battery has no storage: it is
     * published as a reading of zero, not left absent.
     */
    @GameTest(template = "empty", batch = BATCH, timeoutTicks = 300)
    public static void semArmazemDaZero(GameTestHelper helper) {
        java.util.UUID network = network(helper, java.util.UUID.randomUUID());
        // The only machine is insert-only, so nothing counts as storage; the reading must still be
        // published, since held() fails while it is absent.
        RouterBlockEntity router = place(helper, FULL, battery(), network, ResourceType.ENERGY, PortMode.INSERT);

        helper.startSequence()
                .thenWaitUntil(() -> registered(helper, router))
                .thenWaitUntil(() -> {
                    FlowSampler.Held held = held(helper, network, ResourceType.ENERGY);
                    helper.assertValueEqual(held.stored(), 0L, "guardado");
                    helper.assertValueEqual(held.capacity(), 0L, "capacidade");
                    // Stored and capacity are both zero here, and the fill metric is expected to
                    // read 0.0 for that case.
                    helper.assertValueEqual(TvMetric.HELD_FILL.readHeld(held), 0.0, "enchimento");
                })
                .thenSucceed();
    }

    /**
     * The top-tier chemical tank has no limit: each of its tanks reports the maximum long, and
     * holding one chemical gives two tanks. The summed capacity stays at the maximum instead of
     * wrapping negative.
     */
    @GameTest(template = "empty", batch = BATCH, timeoutTicks = 300)
    public static void tanqueDeQuimicoSemLimiteNaoFicaNegativo(GameTestHelper helper) {
        java.util.UUID network = network(helper, java.util.UUID.randomUUID());
        // The chemical tank's state carries the router TIER property, set here to ULTIMATE, the
        // tier whose tanks report Long.MAX_VALUE.
        BlockState chemicalTank = ModBlocks.STORAGE.get(StorageKind.CHEMICAL_TANK).get()
                .defaultBlockState().setValue(RouterBlock.TIER, RouterTier.ULTIMATE);
        RouterBlockEntity router = place(helper, TANK, chemicalTank, network, ResourceType.CHEMICAL, PortMode.BOTH);
        StorageTankBlockEntity tank = (StorageTankBlockEntity) helper.getBlockEntity(TANK);
        // One chemical inserted, which per the test's comment yields two tanks, each reporting the
        // maximum long; a plain sum of two Long.MAX_VALUE values would wrap to -2.
        tank.chemicals().insert(ResourceLocation.fromNamespaceAndPath("mekanism", "hydrogen"), 1_000L, false);

        helper.startSequence()
                .thenWaitUntil(() -> registered(helper, router))
                .thenWaitUntil(() -> held(helper, network, ResourceType.CHEMICAL))
                // Checked once published, so a wrapped sum fails at once instead of timing out.
                .thenExecute(() -> helper.assertValueEqual(flows().held(network, ResourceType.CHEMICAL).capacity(),
                        Long.MAX_VALUE, "capacidade do tanque sem limite"))
                .thenSucceed();
    }

    /**
     * A TV whose layout shows held metrics, with a player nearby, requests the
     * held values when sampled and shows them once they are published.
     */
    @GameTest(template = "empty", batch = BATCH, timeoutTicks = 300)
    public static void aTelaPedeEOsNumerosChegam(GameTestHelper helper) {
        // The same owner is given to the network and the TV.
        java.util.UUID owner = java.util.UUID.randomUUID();
        java.util.UUID network = network(helper, owner);
        RouterBlockEntity router = place(helper, BATTERY, battery(), network, ResourceType.ENERGY, PortMode.BOTH);
        StorageBatteryBlockEntity battery = (StorageBatteryBlockEntity) helper.getBlockEntity(BATTERY);
        battery.store().insert(2_000L, false);

        // The TV block entity is built directly at the absolute position instead of being placed
        // in the level, and it is sampled by hand below.
        TvBlockEntity tv = new TvBlockEntity(helper.absolutePos(TV),
                ModBlocks.SIGNAL_SCREEN.get().defaultBlockState().setValue(TvBlock.FACING, Direction.NORTH));
        tv.setOwner(owner);
        // Three value pieces side by side, ten wide at x 0, 12 and 24, all bound to energy on this
        // network; the feed's values follow this order.
        tv.setLayout(TvLayout.of(List.of(
                value(0, network, TvMetric.HELD),
                value(12, network, TvMetric.HELD_CAPACITY),
                value(24, network, TvMetric.HELD_FILL))));
        ServerPlayer player = TestPlayers.menuOpener(helper);
        // The player stands ten blocks along +z from the TV's centre and is passed as the nearby
        // player list when sampling.
        player.moveTo(Vec3.atCenterOf(helper.absolutePos(TV)).add(0, 0, 10));

        helper.startSequence()
                .thenWaitUntil(() -> registered(helper, router))
                .thenWaitUntil(() -> {
                    // Each try builds a report with an empty flow list and no network, and with a
                    // tick one higher than any used before, since the static counter is never
                    // reset. The sampling makes the TV request the held values. Until the sampler
                    // publishes them, the assertions fail and the wait retries.
                    TvManager.sampleForTests(tv,
                            new FlowSampler.Report(at += 1, List.of(),
                                    FlowSampler.Report.EMPTY.withoutNetwork(), List.of()),
                            List.of(player));

                    // Index 0 is HELD, 1 is HELD_CAPACITY and 2 is HELD_FILL, matching the layout
                    // order; the expected fill is 2,000 over the battery capacity.
                    double[] values = tv.feed().values();
                    helper.assertValueEqual(values[0], 2_000.0, "guardado");
                    helper.assertValueEqual(values[1], (double) battery.capacity(), "capacidade");
                    helper.assertValueEqual(values[2], 2_000.0 / battery.capacity(), "enchimento");
                })
                .thenSucceed();
    }

    /**
     * Builds a 10 by 10 value piece at row 0 with an empty text and default format and style. The
     * binding is always energy on the given network, whatever metric is passed.
     */
    private static TvPiece value(int x, java.util.UUID network, TvMetric metric) {
        return new TvPiece(TvPieceType.VALUE, x, 0, 10, 10, 0, "",
                Optional.of(new TvBinding(network, ResourceType.ENERGY, metric)),
                TvFormat.DEFAULT, TvStyle.DEFAULT);
    }

    /**
     * Static and never reset, so report ticks only grow across every run of the TV test.
     */
    private static long at;

    /**
     * With nothing asking, the machines are never read and nothing is
     * published. This test runs in its own batch.
     */
    @GameTest(template = "empty", batch = IDLE, timeoutTicks = 300)
    public static void semPedidoNadaELido(GameTestHelper helper) {
        java.util.UUID network = network(helper, java.util.UUID.randomUUID());
        RouterBlockEntity router = place(helper, BATTERY, battery(), network, ResourceType.ENERGY, PortMode.BOTH);
        StorageBatteryBlockEntity battery = (StorageBatteryBlockEntity) helper.getBlockEntity(BATTERY);
        battery.store().insert(1_000L, false);

        // One-element arrays let the lambdas below store the snapshot between sequence steps.
        long[] reads = new long[1];
        long[] samples = new long[1];
        helper.startSequence()
                .thenWaitUntil(() -> registered(helper, router))
                .thenExecute(() -> {
                    // Counters are captured only after registration, so reads made while placing
                    // the router are excluded.
                    reads[0] = flows().heldReadsForTests();
                    samples[0] = flows().cost().samples();
                })
                .thenIdle(50)
                .thenExecute(() -> {
                    // The sampler must have run, yet without a request no machine was read.
                    helper.assertTrue(flows().cost().samples() >= samples[0] + 2,
                            "o amostrador não girou");
                    // At least two samples over fifty idle ticks show the sampler kept running.
                    // The read counter must still equal the snapshot, and the energy reading must
                    // stay absent, since nothing requested it.
                    helper.assertValueEqual(flows().heldReadsForTests(), reads[0], "máquinas lidas sem pedido");
                    helper.assertTrue(flows().held(network, ResourceType.ENERGY) == null, "guardado sem pedido");
                })
                .thenSucceed();
    }
}
