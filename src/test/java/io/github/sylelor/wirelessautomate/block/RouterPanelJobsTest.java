/*
 * Checks router panel jobs against one shared host, each test on its own spot of the row z = 600
 * so tests do not share blocks. chestRouter sets a chest and has the player place a router on it;
 * withPanel moves the player beside the router, opens its panel, hands the open menu to the test
 * and closes it again; send posts a payload and ticks. Tests read the router's faces, name and
 * chunk state directly afterwards, and many jobs also run named game tests through passes, which
 * fails with the game test's error.
 */
package io.github.sylelor.wirelessautomate.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.sylelor.wirelessautomate.chunk.ChunkLoadState;
import io.github.sylelor.wirelessautomate.chunk.RouterChunkLoader;
import io.github.sylelor.wirelessautomate.client.highlight.HighlightRenderer;
import io.github.sylelor.wirelessautomate.client.highlight.MachineHighlights;
import io.github.sylelor.wirelessautomate.client.router.RouterScreen;
import io.github.sylelor.wirelessautomate.gametest.AttachedGroupGameTests;
import io.github.sylelor.wirelessautomate.gametest.AttachedGuardGameTests;
import io.github.sylelor.wirelessautomate.gametest.FaceNetworkGameTests;
import io.github.sylelor.wirelessautomate.gametest.MachineCopyPasteGameTests;
import io.github.sylelor.wirelessautomate.gametest.MachineLabelGameTests;
import io.github.sylelor.wirelessautomate.gametest.RangeEngineGameTests;
import io.github.sylelor.wirelessautomate.gametest.RangeFixGameTests;
import io.github.sylelor.wirelessautomate.gametest.RangeGoneGameTests;
import io.github.sylelor.wirelessautomate.gametest.RangeGroupUnlinkGameTests;
import io.github.sylelor.wirelessautomate.gametest.RangeReplaceGameTests;
import io.github.sylelor.wirelessautomate.gametest.RangeScreenGameTests;
import io.github.sylelor.wirelessautomate.gametest.RangeUpgradeGameTests;
import io.github.sylelor.wirelessautomate.gametest.RangeWakeGameTests;
import io.github.sylelor.wirelessautomate.gametest.RouterEditHostGameTests;
import io.github.sylelor.wirelessautomate.menu.RouterMenu;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.RedstoneMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.packet.FaceActionPayload;
import io.github.sylelor.wirelessautomate.packet.RenameRouterPayload;
import io.github.sylelor.wirelessautomate.packet.SetFacePayload;
import io.github.sylelor.wirelessautomate.packet.SetNetworkPayload;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModItems;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

import standin.host.Host;

/** Jobs J02–J05 (router panel, face actions, rename, chunk loader) and J07–J11 (range upgrade, linked machines, highlight). */
class RouterPanelJobsTest {
    /**
     * One host for the whole class: networks, faces and highlights made by one test are still
     * there for the next, hence the random suffix on network names.
     */
    private static final Host HOST = Host.boot("io.github.sylelor.wirelessautomate");

    static {
        // The test area stays loaded, as with /forceload: far from the player, chunks unload.
        HOST.level().setChunkForced(700 >> 4, 600 >> 4, true);
        // 700 >> 4 = 43 and 712 >> 4 = 44, with 600 >> 4 = 37: blocks x 688–719 stay loaded,
        // covering the routers at 700, 704, 708 and 712. x 720 lies in chunk 45, outside these
        // two, and j11 places no blocks there.
        HOST.level().setChunkForced(712 >> 4, 600 >> 4, true);
    }

    /** A chest at {@code chest} and a router the player places on it. */
    private static RouterBlockEntity chestRouter(BlockPos chest) {
        HOST.setBlock(chest, Blocks.CHEST.defaultBlockState());
        // The chest is set directly, while the router goes through the player's placement, so the
        // router is placed on the chest below it as in play.
        HOST.place(chest.above(), ModBlocks.ROUTER.get());
        HOST.tick();
        return (RouterBlockEntity) HOST.level().getBlockEntity(chest.above());
    }

    /** The player stands by the router, opens its panel and acts with the open menu; then closes it and goes back. */
    private static void withPanel(RouterBlockEntity router, Consumer<RouterMenu> action) {
        // Saved before moving so the finally block can put the player back even when the action
        // fails.
        Vec3 home = HOST.player().position();
        BlockPos at = router.getBlockPos().east(2);
        // The server player and the client player are moved separately so both sides agree the
        // player stands two blocks east of the router, within reach of its panel.
        HOST.player().teleportTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        HOST.minecraft().player.setPos(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        try {
            HOST.openMenu(router.getBlockPos());
            HOST.tick();
            assertInstanceOf(RouterScreen.class, HOST.screen(), "using the router opens its panel");
            // The action gets the menu the server player has open; its containerId is what each
            // payload carries to address this panel.
            action.accept(assertInstanceOf(RouterMenu.class, HOST.player().containerMenu));
            HOST.closeScreen();
        } finally {
            HOST.player().teleportTo(home.x, home.y, home.z);
            HOST.minecraft().player.setPos(home.x, home.y, home.z);
        }
    }

    private static void send(net.minecraft.network.protocol.common.custom.CustomPacketPayload payload) {
        // One tick after sending gives the host a chance to deliver the payload before the caller
        // reads the router.
        PacketDistributor.sendToServer(payload);
        HOST.tick();
    }

    private static boolean passes(Class<?> holder, String method) {
        // Runs the named game test on the host; the return value is always true when this returns,
        // since a failure throws.
        var info = HOST.gameTest(holder, method);
        assertTrue(info.hasSucceeded(), method + ": " + info.getError());
        return true;
    }

    @Test
    void j02_panelSetsModePriorityRedstoneAndNetworkOfOneFace() {
        RouterBlockEntity router = chestRouter(new BlockPos(700, 1, 600));
        // The network is created straight in the saved data, owned by the test player, so
        // SetNetworkPayload has an existing id to assign.
        UUID net = NetworkSavedData.get(HOST.server()).create(HOST.player().getUUID(), "j02 " + UUID.randomUUID()).id();
        withPanel(router, menu -> {
            send(new SetFacePayload(menu.containerId, ResourceType.ITEM, Direction.UP, PortMode.EXTRACT, 3, RedstoneMode.HIGH));
            send(new SetNetworkPayload(menu.containerId, ResourceType.ITEM, Direction.UP, Optional.of(net)));
        });
        var face = router.face(ResourceType.ITEM, Direction.UP);
        assertEquals(PortMode.EXTRACT, face.mode());
        assertEquals(3, face.priority());
        assertEquals(RedstoneMode.HIGH, face.redstone());
        assertEquals(net, face.network());
        // Setting the ITEM network on UP left the FLUID type and the DOWN face without one.
        assertNull(router.faceNetwork(ResourceType.FLUID, Direction.UP), "networks are per type");
        assertNull(router.faceNetwork(ResourceType.ITEM, Direction.DOWN), "and per face");
        passes(FaceNetworkGameTests.class, "legacySingleNetworkMigrates");
    }

    @Test
    void j03_faceActionsClearAndPasteFacesAndIdleNetworksComeBackOnUndo() {
        RouterBlockEntity router = chestRouter(new BlockPos(704, 1, 600));
        withPanel(router, menu -> {
            send(new SetFacePayload(menu.containerId, ResourceType.ITEM, Direction.UP, PortMode.INSERT, 2, RedstoneMode.IGNORE));
            send(FaceActionPayload.paste(menu.containerId, ResourceType.ITEM, Direction.UP, Direction.NORTH));
            assertEquals(PortMode.INSERT, router.face(ResourceType.ITEM, Direction.NORTH).mode(), "paste copies the face");
            send(FaceActionPayload.clear(menu.containerId, ResourceType.ITEM, false));
        });
        // Read after the panel closed: both the face set on UP and its copy on NORTH are back to
        // NONE.
        assertEquals(PortMode.NONE, router.face(ResourceType.ITEM, Direction.UP).mode(), "clear resets the type's faces");
        assertEquals(PortMode.NONE, router.face(ResourceType.ITEM, Direction.NORTH).mode());
        passes(RouterEditHostGameTests.class, "faceActionClearsOneTypeOrAllTypes");
        passes(RangeFixGameTests.class, "idleUndoRestoresWithoutOverwriting");
        passes(RangeFixGameTests.class, "idleUndoAfterClosingDoesNothing");
    }

    @Test
    void j04_renameCleansTheNameAndLabelsFollowTheirTargets() {
        RouterBlockEntity router = chestRouter(new BlockPos(708, 1, 600));
        // The expected "Ore line" shows the cleaning: the "§c" code is dropped, the runs of spaces
        // become one and the ends are trimmed.
        withPanel(router, menu -> send(new RenameRouterPayload(menu.containerId, "  Ore\u00a7c   line ")));
        assertEquals("Ore line", router.name());
        passes(MachineLabelGameTests.class, "renameByPayload");
        passes(MachineLabelGameTests.class, "renameDoesNotDirtyRoutes");
    }

    @Test
    void j05_chunkLoaderUpgradeHoldsATicketWhileInTheSlot() {
        RouterBlockEntity router = chestRouter(new BlockPos(712, 1, 600));
        // The packed chunk key of the router's own chunk, the one whose ticket is checked.
        long chunk = ChunkPos.asLong(router.getBlockPos());
        withPanel(router, menu -> {
            // The upgrade goes into inventory slot 0 and a tick passes before the shift-click
            // moves it into the panel.
            HOST.player().getInventory().setItem(0, new ItemStack(ModItems.CHUNK_LOADER_UPGRADE.get()));
            HOST.tick();
            // Shift-click on the menu's first hotbar slot moves the upgrade into the router, which
            // should then hold its chunk ticket; the shift-click on the upgrade slot takes it out
            // again.
            shiftClick(menu, RouterMenu.HOTBAR_START);
            assertEquals(ChunkLoadState.ACTIVE, router.chunkLoadState());
            assertTrue(RouterChunkLoader.hasTicket(HOST.level(), router.getBlockPos(), chunk));
            shiftClick(menu, RouterMenu.UPGRADE_SLOT);
        });
        assertEquals(ChunkLoadState.NONE, router.chunkLoadState());
        assertFalse(RouterChunkLoader.hasTicket(HOST.level(), router.getBlockPos(), chunk), "taken out, the ticket goes");
        // Empties the inventory so nothing from this test is left in the shared player's hands.
        HOST.player().getInventory().clearContent();
    }

    private static void shiftClick(RouterMenu menu, int slot) {
        // Button 0 with QUICK_MOVE is a shift-click sent through the client's game mode, the path
        // a real click takes; the tick lets the server apply it.
        HOST.minecraft().gameMode.handleInventoryMouseClick(menu.containerId, slot, 0, ClickType.QUICK_MOVE, HOST.minecraft().player);
        HOST.tick();
    }

    @Test
    void j07_rangeUpgradeDrivesRemoteMachinesGroupedByBlockType() {
        passes(RangeUpgradeGameTests.class, "slotAcceptsOnAdvanced");
        passes(RangeUpgradeGameTests.class, "slotRefusesOnBasic");
        passes(RangeEngineGameTests.class, "attachedToRemoteChest");
        passes(RangeEngineGameTests.class, "machineBeyondLimitDoesNotMove");
        passes(AttachedGroupGameTests.class, "attachedJoinsBlockGroupAndRemoteFollows");
        passes(AttachedGuardGameTests.class, "rangeWallGetsNoMemberFromLegacyDraft");
    }

    @Test
    void j08_linkedMachinesTabSelectsUpdatesRevertsAndUnlinks() {
        passes(RangeScreenGameTests.class, "screenMachineTargetCreatesException");
        passes(RangeScreenGameTests.class, "screenRevertsTheAttached");
        passes(RangeReplaceGameTests.class, "updateFromRemoteRouterMenu");
        passes(RangeGroupUnlinkGameTests.class, "unlinkGroupKeepsAttached");
    }

    @Test
    void j09_copyPasteOfAProfileWithUndoInTheSamePanel() {
        passes(MachineCopyPasteGameTests.class, "pasteMachineOnMachine");
        passes(MachineCopyPasteGameTests.class, "pasteUndoAndRefusedWhenChanged");
        passes(MachineCopyPasteGameTests.class, "pasteUndoRefusedOnAnotherRouter");
    }

    @Test
    void j10_goneMachinesLeaveAndChunkLoadsRereadTheirBlocks() {
        passes(RangeGoneGameTests.class, "brokenRemoteFreesSlot");
        passes(RangeGoneGameTests.class, "replacedRemoteUnlinks");
        passes(RangeGoneGameTests.class, "unloadedChunkKeepsRemote");
        passes(RangeGoneGameTests.class, "goneRemoteLeavesOnRouterLoad");
        passes(RangeWakeGameTests.class, "breakingRouterRemovesFromIndex");
        passes(RangeWakeGameTests.class, "chunkLoadWakesRemote");
        passes(RangeWakeGameTests.class, "chunkLoadRereadsFront");
    }

    @Test
    void j11_eyeLightsMachinesUpToTheLimitOldestOffFirst() {
        var dim = HOST.level().dimension();
        // Highlight state sits in HighlightRenderer's static calls and outlives a test, so it is
        // cleared first and again at the end.
        HighlightRenderer.clear();
        BlockPos router = new BlockPos(720, 2, 600);
        assertEquals(MachineHighlights.Result.LIT, HighlightRenderer.toggle(dim, router.east(1), router));
        assertTrue(HighlightRenderer.isLit(dim, router.east(1)));
        HOST.renderFrame();
        // With machine east 1 already lit, this lights LIMIT − 1 more, reaching exactly LIMIT.
        for (int i = 2; i <= MachineHighlights.LIMIT; i++) HighlightRenderer.toggle(dim, router.east(i), router);
        assertEquals(MachineHighlights.LIMIT, HighlightRenderer.count());
        // One machine past the limit still lights, and the first one lit is the one switched off.
        assertEquals(MachineHighlights.Result.LIT_OLDEST_OFF,
                HighlightRenderer.toggle(dim, router.east(MachineHighlights.LIMIT + 1), router));
        assertFalse(HighlightRenderer.isLit(dim, router.east(1)), "the oldest went off");
        assertFalse(HighlightRenderer.isLit(Level.NETHER, router.east(2)), "lit per dimension");
        // Toggling a lit machine switches it off rather than lighting it again.
        assertEquals(MachineHighlights.Result.OFF, HighlightRenderer.toggle(dim, router.east(2), router));
        HOST.renderFrame();
        HighlightRenderer.clear();
        assertEquals(0, HighlightRenderer.count());
    }
}
