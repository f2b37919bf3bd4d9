/*
 * Exercises, as server GameTests, how a router with a range upgrade handles linked remote
 * containers and machines: whether sleeping ports wake when a remote's contents change or its
 * chunk loads, and whether deliveries leave an unrelated waiting feeder's wake tick alone. Other
 * tests check that the remote index tracks the radius and per-tier limit, the upgrade, unlinking
 * and router removal, and re-reads a remote machine's facing. Most tests run the same sequence:
 * build blocks in the "empty" template, wait for the router to load, configure upgrade, modes,
 * link and profile in one step, then wait for the remote port to appear. The wake tests then force
 * ports to sleep through NetworkManager.sleepForTests and measure ticks until items move. All
 * tests share the NetworkManager.get() and RemoteIndex.get() singletons.
 */
package io.github.sylelor.wirelessautomate.gametest;

import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.CHEST;
import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.REMOTE_CHEST;
import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.ROUTER;
import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.container;
import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.count;
import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.countOf;
import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.link;
import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.linkInNetwork;
import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.profile;
import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.rangeRouter;
import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.rangeUpgrade;
import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.remotePort;
import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.waitLoaded;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.network.NetworkManager;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.range.RemoteIndex;
import io.github.sylelor.wirelessautomate.range.RemoteMachines;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.IItemHandler;

@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class RangeWakeGameTests {
    /**
     * Sleep length in ticks passed to sleepForTests. It is far beyond the 20-tick wake bound the
     * tests check, so an item that moves within that bound must have been woken by the event under
     * test, not by the sleep expiring.
     */
    private static final int LONG_SLEEP = 300;

    /**
     * Looks up the NeoForge item-handler block capability on the top face at the absolute
     * position. The assertion turns a missing handler into a test failure naming the relative
     * position, rather than a null dereference later.
     */
    private static IItemHandler handler(GameTestHelper helper, BlockPos relative) {
        IItemHandler handler = helper.getLevel()
                .getCapability(Capabilities.ItemHandler.BLOCK, helper.absolutePos(relative), Direction.UP);
        helper.assertTrue(handler != null, "sem IItemHandler em " + relative);
        return handler;
    }

    /** Põe a porta para dormir; `relativeOrNull` nulo é a porta do alvo principal. */
    private static boolean sleep(GameTestHelper helper, RouterBlockEntity router, BlockPos relativeOrNull) {
        return NetworkManager.get().sleepForTests(router, relativeOrNull == null
                ? null : helper.absolutePos(relativeOrNull),
                ResourceType.ITEM, Direction.UP,
                helper.getLevel().getServer().getTickCount(), LONG_SLEEP);
    }

    /** Um barril com um roteador extraindo dele, à espera de destino. */
    private static RouterBlockEntity waitingFeeder(GameTestHelper helper, BlockPos relative, UUID network) {
        // The barrel sits directly below the router, and both face up.
        helper.setBlock(relative, Blocks.BARREL.defaultBlockState()
                .setValue(BarrelBlock.FACING, Direction.UP));
        helper.setBlock(relative.above(), ModBlocks.ROUTER.get().defaultBlockState()
                .setValue(RouterBlock.FACING, Direction.UP));
        // The cast holds because a ModBlocks.ROUTER block was placed at this position on the
        // previous line.
        RouterBlockEntity router = (RouterBlockEntity) helper.getBlockEntity(relative.above());
        // Joining the given network puts the feeder in the same item network as the main router
        // when callers pass its network id. Its dirt then competes for the same destinations.
        router.setNetworkId(network);
        router.setMode(ResourceType.ITEM, Direction.UP, PortMode.EXTRACT);
        // Eight dirt in slot 0 is the cargo the feeder tries to export. The callers arrange that
        // nothing on the network can take dirt, so the feeder ends up waiting for a destination.
        container(helper, relative).setItem(0, new ItemStack(Items.DIRT, 8));
        return router;
    }

    /** Enche um contêiner deixando espaço só na pilha de pedra do primeiro slot. */
    private static void fillButOne(GameTestHelper helper, BlockPos relative) {
        // Every slot after the first gets a full 64-dirt stack, so dirt finds no room. Slot 0
        // holds a single cobblestone that can still stack. Example: inserting 5 cobblestone leaves
        // 6 in slot 0, which is the count the feeder tests wait for.
        Container container = container(helper, relative);
        container.setItem(0, new ItemStack(Items.COBBLESTONE, 1));
        for (int i = 1; i < container.getContainerSize(); i++) {
            container.setItem(i, new ItemStack(Items.DIRT, 64));
        }
    }

    /**
     * Uma origem remota acorda quando um item entra no conjunto que ela ofereceu.
     */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void remoteSourceWakesOnSetChanged(GameTestHelper helper) {
        // REMOTE_CHEST starts as an empty barrel. The router's own port inserts and the remote is
        // profiled as an extracting source, so items put into the remote should end up in CHEST.
        RouterBlockEntity router = rangeRouter(helper);
        helper.setBlock(REMOTE_CHEST, Blocks.BARREL);

        // A one-element array so the lambdas, which can only capture effectively final locals, can
        // record the insertion tick and read it later.
        long[] insertedAt = {0};
        helper.startSequence()
                .thenWaitUntil(() -> waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setRangeUpgrade(rangeUpgrade());
                    router.setMode(ResourceType.ITEM, Direction.UP, PortMode.INSERT);
                    linkInNetwork(helper, router, REMOTE_CHEST);
                    profile(helper, router, REMOTE_CHEST, Direction.UP, PortMode.EXTRACT);
                })
                .thenWaitUntil(() -> helper.assertTrue(remotePort(helper, router,
                        REMOTE_CHEST, Direction.UP), "porta da remota"))
                .thenIdle(5)
                .thenExecute(() -> {
                    // Confirming the remote is indexed before sleeping rules out a missing index
                    // entry as the reason a later wake fails.
                    helper.assertTrue(RemoteIndex.get().isIndexed(router,
                            helper.absolutePos(REMOTE_CHEST)), "remota fora do índice");
                    // With the remote source asleep for LONG_SLEEP, inserting through the barrel's
                    // capability handler is the only event that can wake it before the sleep ends.
                    helper.assertTrue(sleep(helper, router, REMOTE_CHEST), "a porta da remota sumiu");
                    handler(helper, REMOTE_CHEST)
                            .insertItem(0, new ItemStack(Items.COBBLESTONE, 5), false);
                    // Example: inserted at tick 60 and counted in CHEST at tick 70 gives 10, which
                    // passes the under-20 check. A port that waited out the sleep would take about
                    // 300 ticks.
                    insertedAt[0] = helper.getTick();
                })
                .thenWaitUntil(() -> helper.assertTrue(count(helper, CHEST) == 5,
                        "o item não seguiu para a presa"))
                .thenExecute(() -> helper.assertTrue(helper.getTick() - insertedAt[0] < 20,
                        "a remota demorou " + (helper.getTick() - insertedAt[0])
                                + " ticks para acordar"))
                .thenSucceed();
    }

    /**
     * Um destino remoto cheio à espera do próprio espaço acorda quando uma pilha
     * é tirada dele.
     */
    @GameTest(template = "empty", timeoutTicks = 400)
    public static void fullRemoteDestinationWakesWhenEmptied(GameTestHelper helper) {
        // The remote barrel gets 64 dirt in every slot, so it has no room for anything before the
        // test frees a slot.
        RouterBlockEntity router = rangeRouter(helper);
        helper.setBlock(REMOTE_CHEST, Blocks.BARREL);
        Container full = container(helper, REMOTE_CHEST);
        for (int i = 0; i < full.getContainerSize(); i++) {
            full.setItem(i, new ItemStack(Items.DIRT, 64));
        }
        // A presa começa com os itens a entregar.
        container(helper, CHEST).setItem(0, new ItemStack(Items.COBBLESTONE, 10));

        // Array holder for the tick the slot is freed, captured by the lambdas below.
        long[] freedAt = {0};
        helper.startSequence()
                .thenWaitUntil(() -> waitLoaded(helper, router))
                .thenExecute(() -> {
                    // This is the reverse of the first test: the router's own port extracts from
                    // CHEST and the remote is profiled to insert, so cobblestone flows toward the
                    // full remote.
                    router.setRangeUpgrade(rangeUpgrade());
                    router.setMode(ResourceType.ITEM, Direction.UP, PortMode.EXTRACT);
                    linkInNetwork(helper, router, REMOTE_CHEST);
                    profile(helper, router, REMOTE_CHEST, Direction.UP, PortMode.INSERT);
                })
                .thenWaitUntil(() -> helper.assertTrue(remotePort(helper, router,
                        REMOTE_CHEST, Direction.UP), "porta da remota"))
                .thenIdle(40)
                .thenExecute(() -> {
                    // After 40 idle ticks all 10 cobblestone must still be in CHEST, which shows
                    // delivery into the full remote was refused and the ports are waiting.
                    helper.assertTrue(countOf(helper, CHEST, Items.COBBLESTONE) == 10,
                            "a presa entregou num destino cheio");
                    // Both the source port (null, the main target) and the remote destination port
                    // are put to sleep, so the transfer cannot proceed on a port that is already
                    // awake.
                    helper.assertTrue(sleep(helper, router, null), "a porta da presa sumiu");
                    helper.assertTrue(sleep(helper, router, REMOTE_CHEST),
                            "a porta da remota sumiu");
                    // Slot 3 holds a full 64-dirt stack from the setup, so extracting 64 must
                    // return exactly 64 and leave a whole slot empty for the 10 cobblestone.
                    helper.assertTrue(handler(helper, REMOTE_CHEST)
                                    .extractItem(3, 64, false).getCount() == 64,
                            "não tirou a pilha");
                    // Recorded so the final step can check the delivery resumed within 20 ticks of
                    // the slot being freed.
                    freedAt[0] = helper.getTick();
                })
                .thenWaitUntil(() -> helper.assertTrue(
                        countOf(helper, REMOTE_CHEST, Items.COBBLESTONE) == 10,
                        "a entrega no destino remoto não saiu"))
                .thenExecute(() -> helper.assertTrue(helper.getTick() - freedAt[0] < 20,
                        "o destino remoto demorou " + (helper.getTick() - freedAt[0])
                                + " ticks para acordar"))
                .thenSucceed();
    }

    /**
     * Uma entrega da remota na presa não acorda o barril que espera destino;
     * o tick do despertar do barril não pode mudar.
     */
    @GameTest(template = "empty", timeoutTicks = 500)
    public static void remoteDeliveryIntoAttachedDoesNotWakeFeeders(GameTestHelper helper) {
        // The feeder is placed at (0,1,0) with its router just above. It uses the main router's
        // item network id, so both routers' ports share one network.
        RouterBlockEntity router = rangeRouter(helper);
        RouterBlockEntity feeder = waitingFeeder(helper, new BlockPos(0, 1, 0),
                router.networkId(ResourceType.ITEM));
        // CHEST can only take cobblestone into slot 0. The feeder's dirt has no destination there,
        // while the remote's cobblestone still does.
        fillButOne(helper, CHEST);
        helper.setBlock(REMOTE_CHEST, Blocks.BARREL);
        // Holds the feeder's wake tick read just before the remote delivery, for comparison at the
        // end.
        long[] feederWake = {0};

        helper.startSequence()
                .thenWaitUntil(() -> {
                    // Both loads are checked in the same lambda. thenWaitUntil reruns it every
                    // tick until it completes without a failed assertion, so both block entities
                    // must be loaded together.
                    waitLoaded(helper, router);
                    waitLoaded(helper, feeder);
                })
                .thenExecute(() -> {
                    router.setRangeUpgrade(rangeUpgrade());
                    router.setMode(ResourceType.ITEM, Direction.UP, PortMode.INSERT);
                    linkInNetwork(helper, router, REMOTE_CHEST);
                    profile(helper, router, REMOTE_CHEST, Direction.UP, PortMode.EXTRACT);
                })
                .thenWaitUntil(() -> helper.assertTrue(remotePort(helper, router,
                        REMOTE_CHEST, Direction.UP), "porta da remota"))
                .thenWaitUntil(() -> helper.assertTrue(NetworkManager.get()
                        .waitsDestination(feeder, null, ResourceType.ITEM, Direction.UP),
                        "o barril não espera destino"))
                .thenExecute(() -> {
                    // The feeder's port is forced to sleep and its scheduled wake tick is
                    // recorded. A wake caused by the coming delivery would show up as a different
                    // sourceWakeAt value.
                    helper.assertTrue(sleep(helper, feeder, null), "a porta do barril sumiu");
                    feederWake[0] = NetworkManager.get().sourceWakeAt(
                            feeder, null, ResourceType.ITEM, Direction.UP);
                    // Five cobblestone go into the remote barrel, which the router pulls into
                    // CHEST. The wait below expects 6 there: 1 from fillButOne plus these 5.
                    handler(helper, REMOTE_CHEST).insertItem(0, new ItemStack(Items.COBBLESTONE, 5), false);
                })
                .thenWaitUntil(() -> helper.assertTrue(
                        countOf(helper, CHEST, Items.COBBLESTONE) == 6,
                        "a remota não entregou na presa"))
                .thenExecute(() -> helper.assertValueEqual(
                        NetworkManager.get().sourceWakeAt(feeder, null, ResourceType.ITEM, Direction.UP),
                        feederWake[0],
                        "a entrega da remota na presa acordou o barril; o tick do despertar"))
                .thenSucceed();
    }

    /**
     * Uma entrega da presa na remota não acorda o barril que espera destino;
     * o tick do despertar do barril não pode mudar.
     */
    @GameTest(template = "empty", timeoutTicks = 500)
    public static void deliveryIntoRemoteDoesNotWakeFeeders(GameTestHelper helper) {
        // Same setup as the previous test, with the directions reversed. Here the delivery goes
        // from CHEST into the remote, and the remote is the container that only cobblestone can
        // enter.
        RouterBlockEntity router = rangeRouter(helper);
        RouterBlockEntity feeder = waitingFeeder(helper, new BlockPos(0, 1, 0),
                router.networkId(ResourceType.ITEM));
        helper.setBlock(REMOTE_CHEST, Blocks.BARREL);
        // Enche o destino remoto; só a pilha de pedra ainda tem espaço.
        fillButOne(helper, REMOTE_CHEST);
        // Holds the feeder's recorded wake tick for the final equality check.
        long[] feederWake = {0};

        helper.startSequence()
                .thenWaitUntil(() -> {
                    waitLoaded(helper, router);
                    waitLoaded(helper, feeder);
                })
                .thenExecute(() -> {
                    router.setRangeUpgrade(rangeUpgrade());
                    // The router's own port extracts from CHEST and the remote is profiled to
                    // insert, so cobblestone put into CHEST moves to the remote.
                    router.setMode(ResourceType.ITEM, Direction.UP, PortMode.EXTRACT);
                    linkInNetwork(helper, router, REMOTE_CHEST);
                    profile(helper, router, REMOTE_CHEST, Direction.UP, PortMode.INSERT);
                })
                .thenWaitUntil(() -> helper.assertTrue(remotePort(helper, router,
                        REMOTE_CHEST, Direction.UP), "porta da remota"))
                .thenWaitUntil(() -> helper.assertTrue(NetworkManager.get()
                        .waitsDestination(feeder, null, ResourceType.ITEM, Direction.UP),
                        "o barril não espera destino"))
                .thenExecute(() -> {
                    helper.assertTrue(sleep(helper, feeder, null), "a porta do barril sumiu");
                    feederWake[0] = NetworkManager.get().sourceWakeAt(
                            feeder, null, ResourceType.ITEM, Direction.UP);
                    // Five cobblestone into CHEST should reach the remote's slot 0, giving 1 plus
                    // 5, which is the count of 6 waited for below.
                    handler(helper, CHEST).insertItem(0, new ItemStack(Items.COBBLESTONE, 5), false);
                })
                .thenWaitUntil(() -> helper.assertTrue(
                        countOf(helper, REMOTE_CHEST, Items.COBBLESTONE) == 6,
                        "a presa não entregou na remota"))
                .thenExecute(() -> helper.assertValueEqual(
                        NetworkManager.get().sourceWakeAt(feeder, null, ResourceType.ITEM, Direction.UP),
                        feederWake[0],
                        "a entrega da presa na remota acordou o barril; o tick do despertar"))
                .thenSucceed();
    }

    /**
     * A carga do chunk da remota acorda a porta que dormia.
     */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void chunkLoadWakesRemote(GameTestHelper helper) {
        RouterBlockEntity router = rangeRouter(helper);
        // A vanilla chest is used here; this test only checks port wake state, so no items are
        // moved.
        helper.setBlock(REMOTE_CHEST, Blocks.CHEST);

        helper.startSequence()
                .thenWaitUntil(() -> waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setRangeUpgrade(rangeUpgrade());
                    router.setMode(ResourceType.ITEM, Direction.UP, PortMode.INSERT);
                    linkInNetwork(helper, router, REMOTE_CHEST);
                    profile(helper, router, REMOTE_CHEST, Direction.UP, PortMode.EXTRACT);
                })
                .thenWaitUntil(() -> helper.assertTrue(remotePort(helper, router,
                        REMOTE_CHEST, Direction.UP), "porta da remota"))
                .thenExecute(() -> {
                    BlockPos remote = helper.absolutePos(REMOTE_CHEST);
                    // The server tick is taken once and reused for both sourceAwake checks. The
                    // wake must show at this same tick, so it has to take effect during the
                    // chunkLoaded call rather than on a later tick.
                    long now = helper.getLevel().getServer().getTickCount();
                    helper.assertTrue(sleep(helper, router, REMOTE_CHEST), "a porta da remota sumiu");
                    helper.assertFalse(NetworkManager.get()
                                    .sourceAwake(router, remote, ResourceType.ITEM, Direction.UP, now),
                            "a porta não dormiu");
                    // Calls the index's chunk-load handler directly with the remote's chunk
                    // instead of unloading and reloading the world chunk.
                    RemoteIndex.get().chunkLoaded(helper.getLevel(), helper.getLevel().getChunk(remote));
                    helper.assertTrue(NetworkManager.get()
                                    .sourceAwake(router, remote, ResourceType.ITEM, Direction.UP, now),
                            "a carga do chunk não acordou a porta");
                })
                .thenSucceed();
    }

    /**
     * A carga do chunk manda reler a frente da máquina remota, não só acordar a
     * porta.
     */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void chunkLoadRereadsFront(GameTestHelper helper) {
        RouterBlockEntity router = rangeRouter(helper);
        // Machine position for the front re-read test. TestMachines.BACK_SLOT is placed facing
        // east.
        BlockPos machine = new BlockPos(0, 1, 0);

        helper.setBlock(machine,
                TestMachines.BACK_SLOT.defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, Direction.EAST));
        // Resets TestMachines' tracking for this absolute position at the start; the end of the
        // test resets it again.
        TestMachines.reset(helper.absolutePos(machine));

        helper.startSequence()
                .thenWaitUntil(() -> waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setRangeUpgrade(rangeUpgrade());
                    router.setMode(ResourceType.ITEM, Direction.UP, PortMode.INSERT);
                    linkInNetwork(helper, router, machine);
                    // The profile is given the south side, yet the test waits for the port on the
                    // west side, opposite the east front. After the turn it waits on north,
                    // opposite the south front.
                    profile(helper, router, machine, Direction.SOUTH, PortMode.EXTRACT);
                })
                .thenWaitUntil(() -> helper.assertTrue(
                        remotePort(helper, router, machine, Direction.WEST), "Trás da frente Leste"))
                .thenExecute(() -> {
                    // Turning the machine to face south changes only the block; the router hears
                    // of it only through the chunkLoaded call below.
                    helper.setBlock(machine,
                            TestMachines.BACK_SLOT.defaultBlockState()
                                    .setValue(HorizontalDirectionalBlock.FACING, Direction.SOUTH));
                    BlockPos absolute = helper.absolutePos(machine);
                    // Simula a recarga do chunk da máquina.
                    RemoteIndex.get().chunkLoaded(
                            helper.getLevel(), helper.getLevel().getChunk(absolute));
                    RemoteMachines remotes = router.remoteMachines();
                    // front() is compared to a Direction ordinal, so the stored front is an int.
                    // It must already read SOUTH in the same step as chunkLoaded, with no tick in
                    // between.
                    helper.assertValueEqual(remotes.machine(remotes.index(absolute)).front(),
                            Direction.SOUTH.ordinal(), "frente relida");
                })
                .thenWaitUntil(() -> helper.assertTrue(
                        remotePort(helper, router, machine, Direction.NORTH), "Trás da frente Sul"))
                .thenExecute(() -> {
                    // The port on the old back side must be gone once the port on the new back
                    // side exists, so the re-read moves the port rather than adding one.
                    helper.assertFalse(remotePort(helper, router, machine, Direction.WEST),
                            "porta no lado velho");
                    TestMachines.reset(helper.absolutePos(machine));
                })
                .thenSucceed();
    }

    /**
     * Mudar um modo do roteador remonta o índice e relê a frente da máquina
     * remota.
     */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void rebuildRereadsFront(GameTestHelper helper) {
        // Same machine and profile setup as the chunk-load test, but here a mode change to the
        // router triggers the re-read.
        RouterBlockEntity router = rangeRouter(helper);
        BlockPos machine = new BlockPos(0, 1, 0);

        helper.setBlock(machine,
                TestMachines.BACK_SLOT.defaultBlockState()
                        .setValue(HorizontalDirectionalBlock.FACING, Direction.EAST));
        TestMachines.reset(helper.absolutePos(machine));

        helper.startSequence()
                .thenWaitUntil(() -> waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setRangeUpgrade(rangeUpgrade());
                    router.setMode(ResourceType.ITEM, Direction.UP, PortMode.INSERT);
                    linkInNetwork(helper, router, machine);
                    profile(helper, router, machine, Direction.SOUTH, PortMode.EXTRACT);
                })
                .thenWaitUntil(() -> helper.assertTrue(
                        remotePort(helper, router, machine, Direction.WEST), "Trás da frente Leste"))
                .thenExecute(() -> {
                    BlockPos absolute = helper.absolutePos(machine);
                    // A máquina troca o giro sem avisar o roteador.
                    helper.setBlock(machine,
                            TestMachines.BACK_SLOT.defaultBlockState()
                                    .setValue(HorizontalDirectionalBlock.FACING, Direction.SOUTH));
                    RemoteMachines remotes = router.remoteMachines();
                    // Checks that replacing the block alone leaves the stored front at EAST.
                    // Without this, the later SOUTH reading could come from the block change
                    // rather than from the rebuild.
                    helper.assertValueEqual(remotes.machine(remotes.index(absolute)).front(),
                            Direction.EAST.ordinal(), "a frente mudou sem aviso nem remontagem");
                    // Changing the mode of a different side (north) is used only to make the
                    // router rebuild its index. The front re-read is expected as a side effect of
                    // that rebuild.
                    router.setMode(ResourceType.ITEM, Direction.NORTH, PortMode.INSERT);
                })
                .thenWaitUntil(() -> helper.assertTrue(
                        remotePort(helper, router, machine, Direction.NORTH), "Trás da frente Sul"))
                .thenExecute(() -> {
                    BlockPos absolute = helper.absolutePos(machine);
                    RemoteMachines remotes = router.remoteMachines();
                    // After the rebuild, the stored front is SOUTH and the port has moved from
                    // west to north.
                    helper.assertValueEqual(remotes.machine(remotes.index(absolute)).front(),
                            Direction.SOUTH.ordinal(), "frente relida");
                    helper.assertFalse(remotePort(helper, router, machine, Direction.WEST),
                            "porta no lado velho");
                    TestMachines.reset(helper.absolutePos(machine));
                })
                .thenSucceed();
    }

    /**
     * Mover um item pelo handler exposto chama o {@code setChanged} da máquina,
     * que relê a frente da máquina remota.
     */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void setChangedRereadsFront(GameTestHelper helper) {
        RouterBlockEntity router = rangeRouter(helper);
        // A vanilla furnace is the remote machine here, facing east at first.
        BlockPos furnace = new BlockPos(0, 1, 0);

        helper.setBlock(furnace,
                net.minecraft.world.level.block.Blocks.FURNACE.defaultBlockState()
                        .setValue(net.minecraft.world.level.block.AbstractFurnaceBlock.FACING, Direction.EAST));

        helper.startSequence()
                .thenWaitUntil(() -> waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setRangeUpgrade(rangeUpgrade());
                    // The router extracts from its own target and the furnace is profiled to
                    // insert on its top side, where the wait below finds the port.
                    router.setMode(ResourceType.ITEM, Direction.UP, PortMode.EXTRACT);
                    linkInNetwork(helper, router, furnace);
                    profile(helper, router, furnace, Direction.UP, PortMode.INSERT);
                })
                .thenWaitUntil(() -> helper.assertTrue(
                        remotePort(helper, router, furnace, Direction.UP), "porta da fornalha"))
                .thenExecute(() -> {
                    BlockPos absolute = helper.absolutePos(furnace);
                    // The remotes reference is fetched before the change and read both before and
                    // after it, so the new front must become visible through this same object.
                    RemoteMachines remotes = router.remoteMachines();
                    // Troca o giro sem avisar o roteador...
                    helper.setBlock(furnace,
                            net.minecraft.world.level.block.Blocks.FURNACE.defaultBlockState()
                                    .setValue(net.minecraft.world.level.block.AbstractFurnaceBlock.FACING, Direction.SOUTH));
                    // ...que ainda vê a frente velha.
                    helper.assertValueEqual(remotes.machine(remotes.index(absolute)).front(),
                            Direction.EAST.ordinal(), "frente antes do setChanged");
                    // Move um item no handler exposto, o que chama o setChanged.
                    handler(helper, furnace).insertItem(0,
                            new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.IRON_ORE, 1), false);
                    helper.assertValueEqual(remotes.machine(remotes.index(absolute)).front(),
                            Direction.SOUTH.ordinal(), "frente depois do setChanged");
                })
                .thenSucceed();
    }

    /**
     * Só as máquinas dentro do raio entram no índice, até o limite do tier; ao
     * desvincular uma, a seguinte entra.
     */
    @GameTest(template = "empty")
    public static void onlyActiveMachinesIndexed(GameTestHelper helper) {
        RouterBlockEntity router = rangeRouter(helper);
        // The radius and machine limit come from the config for the ADVANCED tier. The test's
        // layout depends on their values, which the first step asserts.
        int radius = Config.machineRadius(RouterTier.ADVANCED);
        int max = Config.maxMachines(RouterTier.ADVANCED);

        // This barrel is placed radius blocks above the y=3 layer and must stay out of the index.
        BlockPos outside = new BlockPos(1, 3 + radius, 1);
        helper.setBlock(outside, Blocks.BARREL);
        BlockPos[] inside = new BlockPos[max + 1];
        int n = 0;
        // camadas de 2x2 barris, até caber o limite mais um
        for (int y = 3; y <= 5 && n < inside.length; y++) {
            for (int x = 0; x <= 2 && n < inside.length; x += 2) {
                for (int z = 0; z <= 2 && n < inside.length; z += 2) {
                    inside[n] = new BlockPos(x, y, z);
                    helper.setBlock(inside[n++], Blocks.BARREL);
                }
            }
        }

        // Copied into a final local so the lambda can capture the number of barrels actually
        // placed.
        int placed = n;
        helper.startSequence()
                .thenWaitUntil(() -> waitLoaded(helper, router))
                .thenExecute(() -> {
                    // Fails with the config values if the loop could not place max+1 barrels or
                    // the radius is below 3. Otherwise the index checks below would be testing a
                    // different layout.
                    helper.assertTrue(placed == max + 1 && radius >= 3,
                            "a config padrão mudou: limite " + max + ", raio " + radius);
                    router.setRangeUpgrade(rangeUpgrade());
                    // Links go in order: the outside barrel first, then the inside array in order.
                    // The checks expect the first max inside barrels indexed and inside[max] left
                    // out.
                    link(helper, router, outside);
                    for (BlockPos pos : inside) {
                        link(helper, router, pos);
                    }
                    RemoteIndex index = RemoteIndex.get();
                    helper.assertFalse(index.isIndexed(router, helper.absolutePos(outside)),
                            "fora do raio no índice");
                    for (int i = 0; i < max; i++) {
                        helper.assertTrue(index.isIndexed(router, helper.absolutePos(inside[i])),
                                "ativa fora do índice: " + i);
                    }
                    BlockPos extra = helper.absolutePos(inside[max]);
                    helper.assertFalse(index.isIndexed(router, extra), "além do limite no índice");

                    // Desvincular uma abre a vaga e a seguinte entra
                    router.unlinkMachine(helper.absolutePos(inside[0]));
                    helper.assertTrue(index.isIndexed(router, extra),
                            "a seguinte não entrou ao abrir a vaga");
                })
                .thenSucceed();
    }

    /**
     * Só um roteador com o upgrade de alcance indexa as máquinas vinculadas.
     */
    @GameTest(template = "empty")
    public static void indexFollowsUpgrade(GameTestHelper helper) {
        RouterBlockEntity router = rangeRouter(helper);
        helper.setBlock(REMOTE_CHEST, Blocks.CHEST);
        helper.startSequence()
                .thenWaitUntil(() -> waitLoaded(helper, router))
                .thenExecute(() -> {
                    BlockPos remote = helper.absolutePos(REMOTE_CHEST);
                    // Linking happens before any upgrade is set, so the first check shows that
                    // linking alone does not add the machine to the index.
                    link(helper, router, REMOTE_CHEST);
                    helper.assertFalse(RemoteIndex.get().isIndexed(router, remote),
                            "no índice sem o upgrade");

                    // Each change of upgrade or link below updates the index at once; every check
                    // runs in the same step with no ticks between.
                    router.setRangeUpgrade(rangeUpgrade());
                    helper.assertTrue(RemoteIndex.get().isIndexed(router, remote),
                            "fora do índice com o upgrade");

                    router.removeRangeUpgrade();
                    helper.assertFalse(RemoteIndex.get().isIndexed(router, remote),
                            "no índice depois de tirar o upgrade");

                    // The upgrade is added back before unlinking, so the final check isolates
                    // unlinking as the cause of removal.
                    router.setRangeUpgrade(rangeUpgrade());
                    router.unlinkMachine(remote);
                    helper.assertFalse(RemoteIndex.get().isIndexed(router, remote),
                            "no índice depois de desvincular");
                })
                .thenSucceed();
    }

    /**
     * Quebrar o roteador o tira do índice.
     */
    @GameTest(template = "empty")
    public static void breakingRouterRemovesFromIndex(GameTestHelper helper) {
        RouterBlockEntity router = rangeRouter(helper);
        helper.setBlock(REMOTE_CHEST, Blocks.CHEST);
        helper.startSequence()
                .thenWaitUntil(() -> waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setRangeUpgrade(rangeUpgrade());
                    link(helper, router, REMOTE_CHEST);
                    helper.assertTrue(RemoteIndex.get().isIndexed(router, helper.absolutePos(REMOTE_CHEST)),
                            "fora do índice");

                    // Destroying the router block must remove its entries from the index. The
                    // lookup still uses the old block entity reference held in router.
                    helper.destroyBlock(ROUTER);
                    helper.assertBlockNotPresent(ModBlocks.ROUTER.get(), ROUTER);
                    helper.assertFalse(RemoteIndex.get().isIndexed(router, helper.absolutePos(REMOTE_CHEST)),
                            "o roteador quebrado ficou no índice");
                })
                .thenSucceed();
    }

}
