/*
 * Checks the routing engine in a live level. Routers placed on chests or tanks move resources from
 * EXTRACT faces to INSERT faces on the same network: higher priority first, in turns when
 * priorities are equal, at the tier's rate, and subject to a face's redstone rule. Flow sampling,
 * sleeping and waking destinations, saving networks and pasting presets are checked partly here
 * and partly through the mod's game tests. Each test creates its own network through
 * network(String) and its own blocks between x 600 and 620 and z 600 and 645, an area the static
 * block keeps loaded, so the tests do not feed one another.
 */
package io.github.sylelor.wirelessautomate.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.gametest.FlowGameTests;
import io.github.sylelor.wirelessautomate.gametest.FlowSkipGameTests;
import io.github.sylelor.wirelessautomate.gametest.HeldGameTests;
import io.github.sylelor.wirelessautomate.gametest.MachineCopyPasteGameTests;
import io.github.sylelor.wirelessautomate.gametest.NetworkAccessGameTests;
import io.github.sylelor.wirelessautomate.gametest.RangeWakeGameTests;
import io.github.sylelor.wirelessautomate.gametest.SelectiveDestinationGameTests;
import io.github.sylelor.wirelessautomate.gametest.TabletProfileGameTests;
import io.github.sylelor.wirelessautomate.preset.PresetPaste;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.storage.StorageKind;
import io.github.sylelor.wirelessautomate.storage.StorageTankBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;

import org.junit.jupiter.api.Test;

import standin.host.Host;

/** Jobs J01 and J06: routers move resources over their network; flows are sampled. Plus the engine's rules. */
class RouterEngineJobsTest {
    /**
     * One static host is shared by every test. The static block below then works on its level
     * before any test runs.
     */
    private static final Host HOST = Host.boot("io.github.sylelor.wirelessautomate");

    static {
        // The test area stays loaded, as with /forceload: far from the player, chunks unload.
        for (int z = 600 >> 4; z <= 645 >> 4; z++) HOST.level().setChunkForced(600 >> 4, z, true);
        // The loop forces chunk column 37 (blocks 592 to 607) for chunk z 37 to 40. x 620 lies in
        // chunk 38, so only the chunk holding the refill test's far tank at (620, 645) is added
        // here.
        HOST.level().setChunkForced(620 >> 4, 645 >> 4, true);
    }

    private static UUID network(String name) {
        // A random UUID is appended to the name, so repeated calls with the same name still create
        // networks with different names.
        return NetworkSavedData.get(HOST.server()).create(HOST.player().getUUID(), name + " " + UUID.randomUUID()).id();
    }

    /** A chest at {@code chest} and a router the player places on it, its item face UP in the network and mode. */
    private static RouterBlockEntity chestRouter(BlockPos chest, UUID network, PortMode mode, int priority) {
        HOST.setBlock(chest, Blocks.CHEST.defaultBlockState());
        // The chest is set directly, but the router goes through HOST.place, the way a player
        // places it.
        HOST.place(chest.above(), ModBlocks.ROUTER.get());
        RouterBlockEntity router = (RouterBlockEntity) HOST.level().getBlockEntity(chest.above());
        // Only the item face UP is configured: its network, mode and priority.
        router.setFaceNetwork(ResourceType.ITEM, Direction.UP, network);
        router.setMode(ResourceType.ITEM, Direction.UP, mode);
        router.setPriority(ResourceType.ITEM, Direction.UP, priority);
        return router;
    }

    private static ChestBlockEntity chest(BlockPos pos) {
        return (ChestBlockEntity) HOST.level().getBlockEntity(pos);
    }

    private static int diamonds(BlockPos pos) {
        return chest(pos).countItem(Items.DIAMOND);
    }

    @Test
    void j01_routersOnChestsMoveItemsOnlyWithinTheirNetwork() {
        UUID net = network("j01"), other = network("j01 other");
        BlockPos a = new BlockPos(600, 1, 600), b = new BlockPos(603, 1, 600), c = new BlockPos(606, 1, 600);
        // The three chests stand 3 blocks apart on x. b shares net with a, while c is on another
        // network.
        chestRouter(a, net, PortMode.EXTRACT, 0);
        chestRouter(b, net, PortMode.INSERT, 0);
        chestRouter(c, other, PortMode.INSERT, 0);
        chest(a).setItem(0, new ItemStack(Items.DIAMOND, 10));
        HOST.tick(40);
        assertEquals(0, diamonds(a), "the source is emptied");
        // After 40 ticks all 10 diamonds must be in b, none left in a and none in c.
        assertEquals(10, diamonds(b), "the destination on the same network got everything");
        assertEquals(0, diamonds(c), "a router on another network gets nothing");
        // The same through the mod's own game test, with the counters of both sides.
        assertTrue(HOST.gameTest(FlowGameTests.class, "itemsExtractToInsertCountBothSides").hasSucceeded());
    }

    @Test
    void higherPriorityDestinationIsServedFirst() {
        UUID net = network("priority");
        BlockPos src = new BlockPos(600, 1, 610), low = new BlockPos(603, 1, 610), high = new BlockPos(606, 1, 610);
        chestRouter(src, net, PortMode.EXTRACT, 0);
        chestRouter(low, net, PortMode.INSERT, 0);
        // high has priority 5 against 0 for low, so all 10 diamonds must go to high and none to
        // low.
        chestRouter(high, net, PortMode.INSERT, 5);
        chest(src).setItem(0, new ItemStack(Items.DIAMOND, 10));
        HOST.tick(40);
        assertEquals(10, diamonds(high));
        assertEquals(0, diamonds(low));
    }

    @Test
    void equalDestinationsShareRoundRobin() {
        UUID net = network("round robin");
        BlockPos src = new BlockPos(600, 1, 620), d1 = new BlockPos(603, 1, 620), d2 = new BlockPos(606, 1, 620);
        chestRouter(src, net, PortMode.EXTRACT, 0);
        chestRouter(d1, net, PortMode.INSERT, 0);
        chestRouter(d2, net, PortMode.INSERT, 0);
        chest(src).setItem(0, new ItemStack(Items.DIAMOND, 20));
        HOST.tick(40);
        assertEquals(20, diamonds(d1) + diamonds(d2));
        // The 20 diamonds must all arrive, with the two counts differing by at most 2: for example
        // 10 and 10, or 11 and 9.
        assertTrue(Math.abs(diamonds(d1) - diamonds(d2)) <= 2, "equal priorities take turns");
    }

    @Test
    void basicTierMovesItsRatePerSecond() {
        UUID net = network("rate");
        BlockPos src = new BlockPos(600, 1, 630), dst = new BlockPos(603, 1, 630);
        chestRouter(src, net, PortMode.EXTRACT, 0);
        chestRouter(dst, net, PortMode.INSERT, 0);
        chest(src).setItem(0, new ItemStack(Items.DIAMOND, 64));
        // The wait for the first delivery is capped at 40 ticks, so a router that never moves
        // anything reaches the assertion instead of looping forever.
        int guard = 40;
        while (diamonds(dst) == 0 && guard-- > 0) HOST.tick();
        int first = diamonds(dst);
        // 19 more ticks after the first arrival make 20 ticks, one second at 20 ticks per second.
        // The count, including that first delivery, must equal ResourceType.ITEM.defaultRate(0).
        HOST.tick(19);
        assertEquals(ResourceType.ITEM.defaultRate(0), diamonds(dst), "one second moves the Basic item rate");
    }

    @Test
    void refusingOrFullDestinationsSleepAndWake() {
        // Each game test has its own assertTrue, so a failure stops at the first one without that
        // game test's error text.
        assertTrue(HOST.gameTest(SelectiveDestinationGameTests.class, "manyRefusedTypesPutTheDestinationToSleep").hasSucceeded());
        assertTrue(HOST.gameTest(SelectiveDestinationGameTests.class, "refusalIsForgottenWhenTheMachineChanges").hasSucceeded());
        assertTrue(HOST.gameTest(SelectiveDestinationGameTests.class, "fullIsClearedByADelivery").hasSucceeded());
        assertTrue(HOST.gameTest(RangeWakeGameTests.class, "remoteSourceWakesOnSetChanged").hasSucceeded());
        assertTrue(HOST.gameTest(RangeWakeGameTests.class, "fullRemoteDestinationWakesWhenEmptied").hasSucceeded());
    }

    @Test
    void j06_samplerTotalsFlowsAndHeldAmountsAreReadOnRequest() {
        assertTrue(HOST.gameTest(FlowGameTests.class, "samplerTotalsExtractToInsert").hasSucceeded());
        assertTrue(HOST.gameTest(FlowGameTests.class, "samplerCountsFullDestination").hasSucceeded());
        assertTrue(HOST.gameTest(FlowSkipGameTests.class, "skippedNodesKeepTheSameFlows").hasSucceeded());
        assertTrue(HOST.gameTest(HeldGameTests.class, "aTelaPedeEOsNumerosChegam").hasSucceeded());
        assertTrue(HOST.gameTest(HeldGameTests.class, "semPedidoNadaELido").hasSucceeded());
        assertTrue(HOST.gameTest(HeldGameTests.class, "tanqueDeQuimicoSemLimiteNaoFicaNegativo").hasSucceeded());
    }

    @Test
    void j06_refilledSourceCountsWhatItGaveInTheSecondItGaveIt() {
        UUID net = network("refill");
        // 20 blocks apart on x: both routers are read on the same tick of each second.
        BlockPos from = new BlockPos(600, 1, 645), to = new BlockPos(620, 1, 645);
        // Both tanks start empty, and 40 ticks let the routers run against the empty source.
        StorageTankBlockEntity source = tankRouter(from, net, PortMode.EXTRACT);
        tankRouter(to, net, PortMode.INSERT);
        HOST.tick(40);
        // The empty source sleeps long, so its idle reading stays good past the refill.
        RouterBlockEntity router = (RouterBlockEntity) HOST.level().getBlockEntity(from.above());
        // The source router's fluid face UP is put to sleep for 200 ticks counted from the
        // server's current tick.
        NetworkManager.get().sleepForTests(router, null, ResourceType.FLUID, Direction.UP, HOST.server().getTickCount(), 200);
        // These 60 ticks stay inside the 200-tick sleep, so the refill below happens while the
        // source sleeps.
        HOST.tick(60);
        // 6000 units of water go into the source's storage, with the false argument making the
        // insert real.
        source.storage().insert(new FluidStack(Fluids.WATER, 1), 6_000L, false);
        FlowStats stats = null;
        // The loop polls for up to 60 ticks until the network's fluid report shows something
        // consumed. If no report ever exists, stats stays null and the next assertion fails.
        for (int i = 0; i < 60 && (stats == null || stats.consumed() == 0L); i++) {
            HOST.tick();
            stats = NetworkManager.get().flows().report().get(net, ResourceType.FLUID);
        }
        assertTrue(stats != null && stats.consumed() > 0L, "the destination's second is sampled");
        // Equal consumed and produced mean the amount the refilled source gave is counted in the
        // same second the destination took it.
        assertEquals(stats.consumed(), stats.produced(), "the same second counts what the source gave");
    }

    /** A Wireless Tank the player places at {@code pos} and a router on it, its fluid face UP in the network and mode. */
    private static StorageTankBlockEntity tankRouter(BlockPos pos, UUID network, PortMode mode) {
        // The tank and the router are both placed as the player places them. The tank's block
        // entity is returned, and the router is reached through the level.
        HOST.place(pos, ModItems.STORAGE.get(StorageKind.TANK).get());
        HOST.place(pos.above(), ModBlocks.ROUTER.get());
        RouterBlockEntity router = (RouterBlockEntity) HOST.level().getBlockEntity(pos.above());
        router.setFaceNetwork(ResourceType.FLUID, Direction.UP, network);
        router.setMode(ResourceType.FLUID, Direction.UP, mode);
        return (StorageTankBlockEntity) HOST.level().getBlockEntity(pos);
    }

    /** The mod's own game tests that must all pass; names the ones that do not. */
    private static void gameTestsPass(Class<?> holder, String... methods) {
        // Every named game test runs, even after a failure, and each failure is recorded as "name:
        // error".
        List<String> failed = new ArrayList<>();
        for (String m : methods) {
            var info = HOST.gameTest(holder, m);
            if (!info.hasSucceeded()) failed.add(m + ": " + info.getError());
        }
        // Comparing with an empty list makes the assertion message list all failures at once.
        assertEquals(List.of(), failed);
    }

    @Test
    void j01_fluidsAndEnergyMoveBetweenMachinesLikeItems() {
        gameTestsPass(FlowGameTests.class, "fluidsCountBothSides", "energySplitCountsEachDestination");
    }

    @Test
    void redstoneRuleOnAFaceStopsAndStartsIt() {
        UUID net = network("redstone");
        BlockPos src = new BlockPos(600, 1, 635), dst = new BlockPos(603, 1, 635);
        RouterBlockEntity source = chestRouter(src, net, PortMode.EXTRACT, 0);
        chestRouter(dst, net, PortMode.INSERT, 0);
        // HIGH makes the face wait until a signal arrives, which the redstone block placed west of
        // the router provides later.
        source.setRedstone(ResourceType.ITEM, Direction.UP, RedstoneMode.HIGH);
        chest(src).setItem(0, new ItemStack(Items.DIAMOND, 10));
        HOST.tick(40);
        assertEquals(0, diamonds(dst), "HIGH without a signal: the face waits");
        HOST.setBlock(source.getBlockPos().west(), Blocks.REDSTONE_BLOCK.defaultBlockState());
        HOST.tick(40);
        assertEquals(10, diamonds(dst), "powered, the face moves");
        // The redstone block is still in place when the rule switches to LOW, so the face stops
        // and the 10 refilled diamonds must stay in the source.
        source.setRedstone(ResourceType.ITEM, Direction.UP, RedstoneMode.LOW);
        chest(src).setItem(0, new ItemStack(Items.DIAMOND, 10));
        HOST.tick(40);
        assertEquals(10, diamonds(src), "LOW while powered: stopped again");
    }

    @Test
    void networksAreSavedAndReloadedWithOwnerMembersTeamsAndGroups() {
        gameTestsPass(NetworkAccessGameTests.class, "accessSurvivesTheNbtRoundTrip", "loadIgnoresBrokenAndRepeatedEntries");
        NetworkSavedData data = NetworkSavedData.get(HOST.server());
        UUID owner = UUID.randomUUID(), guest = UUID.randomUUID(), team = UUID.randomUUID();
        // The network gets a member, a team and the public flag, and the group pauses it, so the
        // round trip covers each kind of saved entry.
        WaNetwork network = data.create(owner, "saved " + owner).withMember(guest).withTeam(team).withPublic(true);
        data.update(network);
        WaGroup group = data.createGroup(owner, "group " + owner).withNetwork(network.id()).withPaused(true);
        data.updateGroup(group);
        data.setActiveNetwork(owner, network.id());
        try {
            // The data is saved into a new CompoundTag and loaded back as a separate
            // NetworkSavedData, so every value is read back from NBT.
            NetworkSavedData loaded = NetworkSavedData.load(data.save(new CompoundTag(), HOST.registryAccess()), HOST.registryAccess());
            WaNetwork back = loaded.network(network.id());
            assertEquals(network, back);
            assertEquals(owner, back.owner());
            assertEquals(List.of(guest), back.members());
            assertEquals(List.of(team), back.teams());
            assertEquals(group, loaded.group(group.id()));
            // The pause is checked through the network, so the group's link to the network must
            // survive loading, not just the group record.
            assertTrue(loaded.isPaused(network.id()), "the paused group still pauses the network");
            assertEquals(network.id(), loaded.activeNetwork(owner));
        } finally {
            // The active network, group and network are removed in finally so the server's shared
            // saved data does not keep them for other tests.
            data.setActiveNetwork(owner, null);
            data.removeGroup(group.id());
            data.remove(network.id());
        }
    }

    @Test
    void pastedPresetKeepsFacesOnNetworksThePlayerMayNotLeave() {
        NetworkSavedData data = NetworkSavedData.get(HOST.server());
        UUID mine = network("preset mine");
        // The foreign network's owner is a random UUID and not the test player.
        UUID foreign = data.create(UUID.randomUUID(), "preset foreign " + UUID.randomUUID()).id();
        RouterBlockEntity source = chestRouter(new BlockPos(600, 1, 605), mine, PortMode.EXTRACT, 2);
        // The source's face NORTH is also put on mine, while the target's NORTH face is left
        // without a network, so the paste also covers a face that joins.
        source.setFaceNetwork(ResourceType.ITEM, Direction.NORTH, mine);
        RouterBlockEntity target = chestRouter(new BlockPos(603, 1, 605), foreign, PortMode.NONE, 0);
        var profile = HOST.player().getGameProfile();
        // The player is de-opped around the copy and the paste, so both run without operator
        // status. The player is opped again in finally even if either call throws.
        HOST.server().getPlayerList().deop(profile);
        try {
            RouterPreset preset = PresetPaste.copy(HOST.player(), source);
            PresetPaste.paste(HOST.player(), target, preset, null);
        } finally {
            HOST.server().getPlayerList().op(profile);
        }
        assertEquals(PortMode.EXTRACT, target.face(ResourceType.ITEM, Direction.UP).mode(), "the settings are pasted");
        assertEquals(2, target.face(ResourceType.ITEM, Direction.UP).priority());
        // The target's face UP keeps the foreign network while the mode and priority are still
        // taken from the source.
        assertEquals(foreign, target.faceNetwork(ResourceType.ITEM, Direction.UP), "another player's network is not left");
        assertEquals(mine, target.faceNetwork(ResourceType.ITEM, Direction.NORTH), "a face without a network joins");
        gameTestsPass(MachineCopyPasteGameTests.class, "pasteDoesNotLeaveForeignNetwork");
        gameTestsPass(TabletProfileGameTests.class, "networkTheViewerCannotUseStaysAsItWas");
        gameTestsPass(NetworkAccessGameTests.class, "canLeaveNeedsEditNotJustUse");
    }
}
