/*
 * Game tests for a router's range upgrade, which lets a router move items between the container
 * attached to it and linked machines elsewhere in its network. Most tests build blocks in the
 * "empty" template and wait until the router is loaded. In one step they then install the upgrade,
 * set the router's own port mode, link remote machines and set a side profile on one of them.
 * Finally they check item counts and whether the router exposes a remote port on the expected
 * side. The two config tests run in their own batch and put the changed global value back in a
 * finally block.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.menu.RouterSnapshot;
import io.github.sylelor.wirelessautomate.network.NetworkManager;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.range.MachineCaches;
import io.github.sylelor.wirelessautomate.range.RangeLinks;
import io.github.sylelor.wirelessautomate.registry.ModItems;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With the template prefix turned off, "empty" names the structure directly instead of being
 * prefixed with the class name.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class RangeEngineGameTests {
    /**
     * Baseline case: with the upgrade, the router's UP side extracts from the chest it is attached
     * to and pushes into a linked remote barrel whose UP side is profiled to insert, so all 16
     * cobblestone should move and the attached chest should empty.
     */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void attachedToRemoteChest(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.rangeRouter(helper);
        // REMOTE_CHEST holds a barrel here; only its container matters for the counts.
        helper.setBlock(RangeTestSupport.REMOTE_CHEST, Blocks.BARREL);
        RangeTestSupport.container(helper, RangeTestSupport.CHEST)
                .setItem(0, new ItemStack(Items.COBBLESTONE, 16));

        // thenWaitUntil reruns its check each tick until it stops throwing, so the configuring
        // step runs only once the loaded check passes; the later wait likewise ends only when all
        // 16 items have arrived within the 200-tick timeout.
        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    // The upgrade goes in before linking and profiling, the same order every
                    // upgraded test here uses.
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    // EXTRACT on the router's own UP item side is what pulls from the attached
                    // chest; the remote side set to INSERT below is the receiver.
                    router.setMode(ResourceType.ITEM, Direction.UP, PortMode.EXTRACT);
                    RangeTestSupport.linkInNetwork(helper, router, RangeTestSupport.REMOTE_CHEST);
                    RangeTestSupport.profile(helper, router, RangeTestSupport.REMOTE_CHEST,
                            Direction.UP, PortMode.INSERT);
                })
                .thenWaitUntil(() -> helper.assertTrue(
                        RangeTestSupport.count(helper, RangeTestSupport.REMOTE_CHEST) == 16,
                        "os itens não chegaram ao baú remoto"))
                .thenExecute(() -> helper.assertTrue(
                        RangeTestSupport.count(helper, RangeTestSupport.CHEST) == 0,
                        "o baú preso não esvaziou"))
                .thenSucceed();
    }

    /**
     * Reverse direction: two linked furnaces feed the attached chest. Slot 2 is the vanilla
     * furnace result slot, so 5 iron plus 7 gold must add up to 12 items in CHEST.
     */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void remoteFurnaceOutput(GameTestHelper helper) {
        // No furnace is placed in this test; container() at FURNACE_A and FURNACE_B relies on
        // routerWithMachines having put containers at those positions.
        RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
        RangeTestSupport.container(helper, RangeTestSupport.FURNACE_A)
                .setItem(2, new ItemStack(Items.IRON_INGOT, 5));
        RangeTestSupport.container(helper, RangeTestSupport.FURNACE_B)
                .setItem(2, new ItemStack(Items.GOLD_INGOT, 7));

        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    // The router's side is INSERT here because items now flow into the attached
                    // chest.
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    router.setMode(ResourceType.ITEM, Direction.UP, PortMode.INSERT);
                    RangeTestSupport.linkInNetwork(helper, router, RangeTestSupport.FURNACE_A);
                    RangeTestSupport.linkInNetwork(helper, router, RangeTestSupport.FURNACE_B);
                    // Only FURNACE_A gets a profile, yet the assertions expect FURNACE_B to be
                    // emptied and to get a DOWN port too, so the profile is expected to reach the
                    // second furnace of the same kind.
                    RangeTestSupport.profile(helper, router, RangeTestSupport.FURNACE_A,
                            Direction.DOWN, PortMode.EXTRACT);
                })
                .thenWaitUntil(() -> helper.assertTrue(
                        RangeTestSupport.count(helper, RangeTestSupport.CHEST) == 12,
                        "o resultado das fornalhas não chegou"))
                .thenExecute(() -> {
                    // Both result slots must be empty, so nothing was left behind in either
                    // furnace.
                    helper.assertTrue(RangeTestSupport.container(helper, RangeTestSupport.FURNACE_A)
                            .getItem(2).isEmpty()
                            && RangeTestSupport.container(helper, RangeTestSupport.FURNACE_B)
                            .getItem(2).isEmpty(), "sobrou resultado numa fornalha");
                    // remotePort reports whether the router exposes a port for that machine and
                    // side; both furnaces need the DOWN one.
                    helper.assertTrue(RangeTestSupport.remotePort(helper, router,
                            RangeTestSupport.FURNACE_A, Direction.DOWN)
                            && RangeTestSupport.remotePort(helper, router,
                            RangeTestSupport.FURNACE_B, Direction.DOWN),
                            "porta de baixo ausente");
                })
                .thenSucceed();
    }

    /**
     * Checks that a profiled side follows each machine's facing. The profile names SOUTH, the back
     * of a block facing north; the assertions expect the port on the back of each actual facing,
     * so an east-facing machine gets WEST and a south-facing one gets NORTH, and the front gets
     * none.
     */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void backFollowsFront(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.rangeRouter(helper);
        BlockPos east = new BlockPos(0, 1, 0);
        BlockPos south = new BlockPos(2, 1, 2);
        // The two BACK_SLOT blocks differ only in FACING, which decides where the rotated port
        // lands.
        helper.setBlock(east, TestMachines.BACK_SLOT.defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, Direction.EAST));
        helper.setBlock(south, TestMachines.BACK_SLOT.defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, Direction.SOUTH));
        // TestMachines state is looked up by absolute position, so it is reset before use and
        // again after the checks, keeping it from carrying into later tests that use the same
        // spot.
        TestMachines.reset(helper.absolutePos(east));
        TestMachines.reset(helper.absolutePos(south));
        // 10 cobblestone plus 10 dirt gives the 20 items the wait expects in CHEST.
        TestMachines.bigSlot(helper.absolutePos(east)).set(Items.COBBLESTONE, 10);
        TestMachines.bigSlot(helper.absolutePos(south)).set(Items.DIRT, 10);

        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    router.setMode(ResourceType.ITEM, Direction.UP, PortMode.INSERT);
                    RangeTestSupport.linkInNetwork(helper, router, east);
                    RangeTestSupport.linkInNetwork(helper, router, south);
                    // Only the east machine is profiled; the south machine is expected to follow
                    // it with its own rotation.
                    RangeTestSupport.profile(helper, router, east, Direction.SOUTH, PortMode.EXTRACT);
                })
                .thenWaitUntil(() -> helper.assertTrue(
                        RangeTestSupport.count(helper, RangeTestSupport.CHEST) == 20,
                        "o lado de trás não deu os itens"))
                .thenExecute(() -> {
                    helper.assertTrue(RangeTestSupport.remotePort(helper, router, east, Direction.WEST),
                            "Trás da frente Leste não é Oeste");
                    helper.assertTrue(RangeTestSupport.remotePort(helper, router, south, Direction.NORTH),
                            "Trás da frente Sul não é Norte");
                    // EAST is the front of this machine, where no port may appear.
                    helper.assertFalse(RangeTestSupport.remotePort(helper, router, east, Direction.EAST),
                            "porta na frente");
                    TestMachines.reset(helper.absolutePos(east));
                    TestMachines.reset(helper.absolutePos(south));
                })
                .thenSucceed();
    }

    /**
     * Checks the radius boundary with two barrels one block apart, only the lower one inside.
     */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void outOfRadiusDoesNotMove(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.rangeRouter(helper);
        // The radius comes from config for the ADVANCED tier, so the positions move with the
        // configured value.
        int radius = Config.machineRadius(RouterTier.ADVANCED);
        // inside sits at height 2 + radius and outside one block higher; with a radius of 8 they
        // are at y 10 and y 11.
        BlockPos inside = new BlockPos(1, 2 + radius, 1);
        BlockPos outside = new BlockPos(1, 3 + radius, 1);
        helper.setBlock(inside, Blocks.BARREL);
        helper.setBlock(outside, Blocks.BARREL);
        RangeTestSupport.container(helper, RangeTestSupport.CHEST)
                .setItem(0, new ItemStack(Items.COBBLESTONE, 64));

        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    router.setMode(ResourceType.ITEM, Direction.UP, PortMode.EXTRACT);
                    // The outside barrel is linked first, so being linked earlier does not let it
                    // receive.
                    RangeTestSupport.linkInNetwork(helper, router, outside);
                    RangeTestSupport.linkInNetwork(helper, router, inside);
                    // Only the inside barrel is profiled; all 64 cobblestone must reach it while
                    // the outside barrel stays at 0 and gets no port.
                    RangeTestSupport.profile(helper, router, inside, Direction.UP, PortMode.INSERT);
                })
                .thenWaitUntil(() -> helper.assertTrue(
                        RangeTestSupport.count(helper, inside) == 64,
                        "o barril no raio não recebeu tudo"))
                .thenExecute(() -> {
                    helper.assertTrue(RangeTestSupport.count(helper, outside) == 0,
                            "o barril fora do raio recebeu");
                    helper.assertFalse(RangeTestSupport.remotePort(helper, router, outside, Direction.UP),
                            "porta fora do raio");
                })
                .thenSucceed();
    }

    /**
     * Links one machine more than the tier's limit and expects only the first max, in link order,
     * to receive.
     */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void machineBeyondLimitDoesNotMove(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.rangeRouter(helper);
        int max = Config.maxMachines(RouterTier.ADVANCED);
        // The grid below has 18 spots, so max + 1 barrels must fit in it.
        helper.assertTrue(max >= 1 && max + 1 <= 18,
                "teste pensado para até 17 máquinas, config com " + max);
        BlockPos[] barrels = new BlockPos[max + 1];
        for (int i = 0; i < barrels.length; i++) {
            // Nine spots per layer in a 3 by 3 grid, with layers at y 4 and 5; for i = 10, x = 10
            // % 3 = 1, y = 4 + 10 / 9 = 5, z = (10 / 3) % 3 = 0.
            barrels[i] = new BlockPos(i % 3, 4 + i / 9, (i / 3) % 3);
            helper.setBlock(barrels[i], Blocks.BARREL);
        }
        // Every chest slot gets a full stack so there are enough items for every barrel within the
        // limit.
        Container chest = RangeTestSupport.container(helper, RangeTestSupport.CHEST);
        for (int i = 0; i < chest.getContainerSize(); i++)
            chest.setItem(i, new ItemStack(Items.COBBLESTONE, 64));

        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    router.setMode(ResourceType.ITEM, Direction.UP, PortMode.EXTRACT);
                    // Links go in array order, so barrels[max] is the one past the limit.
                    for (BlockPos barrel : barrels)
                        RangeTestSupport.linkInNetwork(helper, router, barrel);
                    RangeTestSupport.profile(helper, router, barrels[0], Direction.UP, PortMode.INSERT);
                })
                .thenWaitUntil(() -> {
                    // Each of the first max barrels must have received something; the counts need
                    // not be equal.
                    for (int i = 0; i < max; i++)
                        helper.assertTrue(RangeTestSupport.count(helper, barrels[i]) > 0,
                                "a máquina " + (i + 1) + " não recebeu");
                })
                .thenExecute(() -> {
                    helper.assertTrue(RangeTestSupport.count(helper, barrels[max]) == 0,
                            "a máquina além do limite recebeu");
                    // barrels[max - 1], the last one inside the limit, must have a port while
                    // barrels[max] gets none.
                    helper.assertTrue(RangeTestSupport.remotePort(helper, router, barrels[max - 1], Direction.UP),
                            "a última no limite sem porta");
                    helper.assertFalse(RangeTestSupport.remotePort(helper, router, barrels[max], Direction.UP),
                            "porta além do limite");
                })
                .thenSucceed();
    }

    /**
     * Without setRangeUpgrade the same setup must move nothing.
     */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void withoutUpgradeRemotesDoNotMove(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.rangeRouter(helper);
        // A real chest is used at REMOTE_CHEST here instead of a barrel.
        helper.setBlock(RangeTestSupport.REMOTE_CHEST, Blocks.CHEST);
        RangeTestSupport.container(helper, RangeTestSupport.CHEST)
                .setItem(0, new ItemStack(Items.COBBLESTONE, 16));

        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setMode(ResourceType.ITEM, Direction.UP, PortMode.EXTRACT);
                    RangeTestSupport.linkInNetwork(helper, router, RangeTestSupport.REMOTE_CHEST);
                    RangeTestSupport.profile(helper, router, RangeTestSupport.REMOTE_CHEST,
                            Direction.UP, PortMode.INSERT);
                })
                .thenExecuteAfter(40, () -> {
                    // Absence cannot be waited for, so the checks run once after a fixed 40 ticks:
                    // nothing at the remote, all 16 still in CHEST, no remote port.
                    helper.assertTrue(RangeTestSupport.count(helper, RangeTestSupport.REMOTE_CHEST) == 0,
                            "a remota recebeu sem o upgrade");
                    helper.assertTrue(RangeTestSupport.count(helper, RangeTestSupport.CHEST) == 16,
                            "o baú preso perdeu itens");
                    helper.assertFalse(RangeTestSupport.remotePort(helper, router,
                            RangeTestSupport.REMOTE_CHEST, Direction.UP), "porta remota sem o upgrade");
                })
                .thenSucceed();
    }

    /**
     * Removing the upgrade must stop remote transfer. One cobblestone first proves the link works;
     * after removal the chest is refilled with 16 and none may leave.
     */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void removingUpgradeStopsRemotes(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.rangeRouter(helper);
        helper.setBlock(RangeTestSupport.REMOTE_CHEST, Blocks.BARREL);
        RangeTestSupport.container(helper, RangeTestSupport.CHEST)
                .setItem(0, new ItemStack(Items.COBBLESTONE, 1));
        // A one-element array lets the lambdas below write and read the count, since captured
        // locals must be effectively final.
        int[] before = new int[1];

        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    router.setMode(ResourceType.ITEM, Direction.UP, PortMode.EXTRACT);
                    RangeTestSupport.linkInNetwork(helper, router, RangeTestSupport.REMOTE_CHEST);
                    RangeTestSupport.profile(helper, router, RangeTestSupport.REMOTE_CHEST,
                            Direction.UP, PortMode.INSERT);
                })
                .thenWaitUntil(() -> helper.assertTrue(
                        RangeTestSupport.count(helper, RangeTestSupport.REMOTE_CHEST) == 1,
                        "a remota não recebeu com o upgrade"))
                .thenExecute(() -> {
                    // removeRangeUpgrade hands back the removed stack, which must be the range
                    // upgrade item.
                    helper.assertTrue(router.removeRangeUpgrade().is(ModItems.RANGE_UPGRADE.get()),
                            "o upgrade não saiu");
                    RangeTestSupport.container(helper, RangeTestSupport.CHEST)
                            .setItem(0, new ItemStack(Items.COBBLESTONE, 16));
                    // Taken in the same step as the removal and refill, before any later tick, as
                    // the baseline for the check 40 ticks on.
                    before[0] = RangeTestSupport.count(helper, RangeTestSupport.REMOTE_CHEST);
                })
                .thenExecuteAfter(40, () -> {
                    // The remote count must still equal that baseline and all 16 must remain in
                    // CHEST.
                    helper.assertTrue(RangeTestSupport.count(helper, RangeTestSupport.REMOTE_CHEST)
                            == before[0], "a remota recebeu depois de tirar o upgrade");
                    helper.assertTrue(RangeTestSupport.count(helper, RangeTestSupport.CHEST) == 16,
                            "o baú preso perdeu itens");
                    helper.assertFalse(RangeTestSupport.remotePort(helper, router,
                            RangeTestSupport.REMOTE_CHEST, Direction.UP), "porta remota sem o upgrade");
                })
                .thenSucceed();
    }

    /**
     * Checks that a linked machine out of range does not use up one of the limited slots: it is
     * linked first, then exactly max barrels inside the radius, and all max must still receive.
     */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void outOfRangeDoesNotTakeASlot(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.rangeRouter(helper);
        int radius = Config.machineRadius(RouterTier.ADVANCED);
        int max = Config.maxMachines(RouterTier.ADVANCED);
        // Only max barrels go in the 18-spot grid here, so the bound is max <= 18 rather than max
        // + 1 <= 18.
        helper.assertTrue(max >= 1 && max <= 18,
                "teste pensado para até 18 máquinas, config com " + max);
        // Same out-of-radius height as in outOfRadiusDoesNotMove, one block above the radius edge.
        BlockPos outside = new BlockPos(1, 3 + radius, 1);
        helper.setBlock(outside, Blocks.BARREL);
        BlockPos[] barrels = new BlockPos[max];
        for (int i = 0; i < barrels.length; i++) {
            barrels[i] = new BlockPos(i % 3, 4 + i / 9, (i / 3) % 3);
            helper.setBlock(barrels[i], Blocks.BARREL);
        }
        Container chest = RangeTestSupport.container(helper, RangeTestSupport.CHEST);
        for (int i = 0; i < chest.getContainerSize(); i++)
            chest.setItem(i, new ItemStack(Items.COBBLESTONE, 64));

        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    router.setMode(ResourceType.ITEM, Direction.UP, PortMode.EXTRACT);
                    RangeTestSupport.linkInNetwork(helper, router, outside);
                    for (BlockPos barrel : barrels)
                        RangeTestSupport.linkInNetwork(helper, router, barrel);
                    // The profile is set on the out-of-range barrel, yet the in-radius barrels are
                    // expected to receive, so the test depends on that profile reaching the other
                    // barrels.
                    RangeTestSupport.profile(helper, router, outside, Direction.UP, PortMode.INSERT);
                })
                .thenWaitUntil(() -> {
                    for (int i = 0; i < max; i++)
                        helper.assertTrue(RangeTestSupport.count(helper, barrels[i]) > 0,
                                "a máquina " + (i + 1) + " no raio não recebeu");
                })
                .thenExecute(() -> {
                    helper.assertTrue(RangeTestSupport.count(helper, outside) == 0,
                            "a máquina fora do raio recebeu");
                    // The last in-radius barrel, linked last, must still have a port even though
                    // one more machine was linked before it.
                    helper.assertTrue(RangeTestSupport.remotePort(helper, router, barrels[max - 1], Direction.UP),
                            "a última no raio sem porta");
                    helper.assertFalse(RangeTestSupport.remotePort(helper, router, outside, Direction.UP),
                            "porta fora do raio");
                })
                .thenSucceed();
    }

    /**
     * Unlinking must drop the machine's remote ports and stop transfers to it.
     */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void unlinkRemovesPorts(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.rangeRouter(helper);
        helper.setBlock(RangeTestSupport.REMOTE_CHEST, Blocks.BARREL);
        RangeTestSupport.container(helper, RangeTestSupport.CHEST)
                .setItem(0, new ItemStack(Items.COBBLESTONE, 1));

        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    router.setMode(ResourceType.ITEM, Direction.UP, PortMode.EXTRACT);
                    RangeTestSupport.linkInNetwork(helper, router, RangeTestSupport.REMOTE_CHEST);
                    RangeTestSupport.profile(helper, router, RangeTestSupport.REMOTE_CHEST,
                            Direction.UP, PortMode.INSERT);
                })
                .thenWaitUntil(() -> helper.assertTrue(
                        RangeTestSupport.count(helper, RangeTestSupport.REMOTE_CHEST) == 1,
                        "a remota não recebeu"))
                .thenExecute(() -> {
                    // unlinkMachine takes the absolute position and must return true for a linked
                    // machine.
                    helper.assertTrue(router.unlinkMachine(helper.absolutePos(RangeTestSupport.REMOTE_CHEST)),
                            "não desvinculou");
                    RangeTestSupport.container(helper, RangeTestSupport.CHEST)
                            .setItem(0, new ItemStack(Items.COBBLESTONE, 16));
                })
                .thenExecuteAfter(40, () -> {
                    // The single item moved before unlinking stays, and the 16 refilled items must
                    // remain in CHEST.
                    helper.assertTrue(RangeTestSupport.count(helper, RangeTestSupport.REMOTE_CHEST) == 1,
                            "a máquina desvinculada recebeu");
                    helper.assertTrue(RangeTestSupport.count(helper, RangeTestSupport.CHEST) == 16,
                            "o baú preso perdeu itens");
                    helper.assertFalse(RangeTestSupport.remotePort(helper, router,
                            RangeTestSupport.REMOTE_CHEST, Direction.UP), "porta da desvinculada");
                })
                .thenSucceed();
    }

    /**
     * Lowering the ELITE radius in config while running must drop an existing remote port; it runs
     * in the config batch alongside the other config test.
     */
    @GameTest(template = "empty", timeoutTicks = 300, batch = "wirelessautomate_config")
    public static void configRadiusRereadsPorts(GameTestHelper helper) {
        // Unlike rangeRouter, this helper takes a tier, and the router is given a freshly created
        // network by hand.
        RouterBlockEntity router = RangeTestSupport.chestWithRouter(helper, RouterTier.ELITE);
        MinecraftServer server = helper.getLevel().getServer();
        // create is given a random UUID and a name, and the router joins the id of the resulting
        // network.
        router.setNetworkId(NetworkSavedData.get(server).create(UUID.randomUUID(), "raio").id());
        helper.setBlock(RangeTestSupport.REMOTE_CHEST, Blocks.BARREL);
        RangeTestSupport.container(helper, RangeTestSupport.CHEST)
                .setItem(0, new ItemStack(Items.COBBLESTONE, 1));
        // The IntValue is the live config entry, so set() changes it for every ELITE router.
        ModConfigSpec.IntValue radius = Config.TIERS.get(RouterTier.ELITE).machineRadius();
        // Holds the original radius across the lambdas so finally can restore it.
        int[] original = new int[1];

        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    router.setMode(ResourceType.ITEM, Direction.UP, PortMode.EXTRACT);
                    RangeTestSupport.linkInNetwork(helper, router, RangeTestSupport.REMOTE_CHEST);
                    RangeTestSupport.profile(helper, router, RangeTestSupport.REMOTE_CHEST,
                            Direction.UP, PortMode.INSERT);
                })
                .thenWaitUntil(() -> helper.assertTrue(
                        RangeTestSupport.count(helper, RangeTestSupport.REMOTE_CHEST) == 1,
                        "a remota não recebeu"))
                .thenExecute(() -> {
                    original[0] = radius.get();
                    // The first transfer already showed the remote is reachable; this guards that
                    // the starting radius was at least 4.
                    helper.assertTrue(original[0] >= 4,
                            "o raio do Elite já não alcança a remota: " + original[0]);
                    RangeTestSupport.container(helper, RangeTestSupport.CHEST)
                            .setItem(0, new ItemStack(Items.COBBLESTONE, 16));
                    try {
                        // With the radius at 2 the remote barrel is expected to fall out of range.
                        radius.set(2);
                        // configChanged comes before ticking; the five manual ticks apply the new
                        // value within this same step, so the checks below need no wait.
                        NetworkManager.configChanged();
                        for (int tick = 0; tick < 5; tick++)
                            NetworkManager.get().tick(server);

                        // All three checks run while the radius is still 2: no port, the remote
                        // still at 1, and 16 left in CHEST.
                        helper.assertFalse(RangeTestSupport.remotePort(helper, router,
                                RangeTestSupport.REMOTE_CHEST, Direction.UP), "porta fora do raio novo");
                        helper.assertTrue(RangeTestSupport.count(helper, RangeTestSupport.REMOTE_CHEST) == 1,
                                "a remota recebeu fora do raio novo");
                        helper.assertTrue(RangeTestSupport.count(helper, RangeTestSupport.CHEST) == 16,
                                "o baú preso perdeu itens");
                    } finally {
                        // The finally restores the radius and signals the change again even if an
                        // assertion threw, so later tests see the original config.
                        radius.set(original[0]);
                        NetworkManager.configChanged();
                    }
                })
                .thenSucceed();
    }

    /**
     * Lowering the ELITE machine limit must remove ports past the new limit, clear that machine's
     * cache, and keep the count shown on screen equal to the one RangeLinks reports.
     */
    @GameTest(template = "empty", timeoutTicks = 300, batch = "wirelessautomate_config")
    public static void configLimitCountsAndPrunes(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.chestWithRouter(helper, RouterTier.ELITE);
        MinecraftServer server = helper.getLevel().getServer();
        router.setNetworkId(NetworkSavedData.get(server).create(UUID.randomUUID(), "limite").id());
        // Furnaces are placed here, unlike remoteFurnaceOutput, which gets them from its helper.
        helper.setBlock(RangeTestSupport.FURNACE_A, Blocks.FURNACE);
        helper.setBlock(RangeTestSupport.FURNACE_B, Blocks.FURNACE);
        ModConfigSpec.IntValue max = Config.TIERS.get(RouterTier.ELITE).maxMachines();
        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    // No item mode is set; this test looks only at ports, caches and counts, not
                    // item movement.
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    RangeTestSupport.linkInNetwork(helper, router, RangeTestSupport.FURNACE_A);
                    RangeTestSupport.linkInNetwork(helper, router, RangeTestSupport.FURNACE_B);
                    // Profiling FURNACE_A is expected to give both furnaces a DOWN port, as the
                    // wait below requires.
                    RangeTestSupport.profile(helper, router, RangeTestSupport.FURNACE_A,
                            Direction.DOWN, PortMode.EXTRACT);
                })
                .thenWaitUntil(() -> helper.assertTrue(
                        RangeTestSupport.remotePort(helper, router, RangeTestSupport.FURNACE_A, Direction.DOWN)
                                && RangeTestSupport.remotePort(helper, router, RangeTestSupport.FURNACE_B, Direction.DOWN),
                        "sem as portas"))
                .thenExecute(() -> {
                    // The cache object for FURNACE_B is kept so the same instance can be checked
                    // after pruning.
                    MachineCaches second = router.remoteCaches(helper.absolutePos(RangeTestSupport.FURNACE_B));
                    // Asking for its DOWN items fills the cache, which the next line confirms with
                    // a nonzero count.
                    second.items(Direction.DOWN);
                    helper.assertTrue(second.capabilityArraysForTests() > 0, "a B sem cache");
                    int original = max.get();
                    // A player in the level is needed to capture the router snapshot; it is
                    // removed in finally.
                    ServerPlayer player = TestPlayers.inLevel(helper);
                    try {
                        // With a limit of 1 only FURNACE_A, linked first, should keep its place;
                        // three manual ticks apply the change.
                        max.set(1);
                        NetworkManager.configChanged();
                        for (int tick = 0; tick < 3; tick++)
                            NetworkManager.get().tick(server);

                        helper.assertFalse(RangeTestSupport.remotePort(helper, router,
                                RangeTestSupport.FURNACE_B, Direction.DOWN), "porta além do limite");
                        // The snapshot's range count must match RangeLinks.used and be exactly 1
                        // after pruning.
                        int screen = RouterSnapshot.capture(router, player).range().used();
                        helper.assertValueEqual(RangeLinks.used(router), screen, "Vinculador × tela");
                        helper.assertValueEqual(screen, 1, "vagas usadas");
                        // The instance read before must now report zero arrays, so pruning clears
                        // the cache and not only the port.
                        helper.assertValueEqual(second.capabilityArraysForTests(), 0, "o cache da B ficou");
                    } finally {
                        // Limit and player are restored in finally so a failed assertion leaves no
                        // changed config or extra player behind.
                        max.set(original);
                        NetworkManager.configChanged();
                        RangeTestSupport.removePlayer(helper, player);
                    }
                })
                .thenSucceed();
    }
}
