/*
 * Drives the tablet's server side with real packets on one booted host and checks NetworkSavedData
 * and the open TabletMenu after each step. Every action goes through send, which ticks twice so
 * the server handles the payload before the test asserts. One test opens the tablet by packet. One
 * builds four chest and router pairs on two networks and pauses a group that holds one network.
 * One sets the per-player network and group limits to 1 and then 0. HOST, its player and its saved
 * data carry over between tests, so names get random suffixes and the close hook resets the screen
 * and inventory.
 */
package io.github.sylelor.wirelessautomate.tablet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.client.tablet.TabletScreen;
import io.github.sylelor.wirelessautomate.menu.TabletMenu;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.network.WaGroup;
import io.github.sylelor.wirelessautomate.packet.OpenTabletPayload;
import io.github.sylelor.wirelessautomate.packet.TabletActionPayload;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModItems;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.host.Host;

/** J48 (the tablet opened by packet) and J54 (network groups: create, add networks, pause). */
class TabletGroupsTest {
    /**
     * Static, so every test shares one world, one player and one NetworkSavedData; state left by
     * one test is visible to the next.
     */
    private static final Host HOST = Host.boot("io.github.sylelor.wirelessautomate");

    @AfterEach
    void close() {
        // Closing the screen drops any open tablet menu, so the next test opens its own instead of
        // finding one still up.
        HOST.closeScreen();
        // Emptying the inventory removes tablets left behind, which would otherwise let the open
        // packet succeed in a test that expects nothing to open.
        HOST.player().getInventory().clearContent();
    }

    /**
     * Every payload goes from client to server, then two ticks pass so it is handled and the reply
     * has time to reach the client menu before the caller asserts.
     */
    private static void send(net.minecraft.network.protocol.common.custom.CustomPacketPayload payload) {
        PacketDistributor.sendToServer(payload);
        HOST.tick(2);
    }

    @Test
    void j48_openTabletPayloadOpensATabletCarriedAnywhereOnlyOnce() {
        // The first open packet must find no tablet anywhere, so nothing opens.
        HOST.player().getInventory().clearContent();
        send(OpenTabletPayload.INSTANCE);
        assertNull(HOST.screen(), "without a tablet nothing opens");
        assertFalse(HOST.player().containerMenu instanceof TabletMenu);

        // Stone in the main hand and the tablet in slot 20 show the packet searches the inventory,
        // not only the held item.
        HOST.player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STONE));
        HOST.player().getInventory().setItem(20, new ItemStack(ModItems.NETWORK_TABLET.get()));
        send(OpenTabletPayload.INSTANCE);
        TabletMenu menu = assertInstanceOf(TabletMenu.class, HOST.player().containerMenu, "a tablet in the backpack opens");
        TabletScreen screen = assertInstanceOf(TabletScreen.class, HOST.screen());
        // The client screen must be bound to the same container id as the server menu.
        assertEquals(menu.containerId, screen.getMenu().containerId);
        assertTrue(screen.getMenu().snapshot() != null, "the first page arrived");
        // An unchanged containerId after a second packet shows the open menu was not replaced.
        send(OpenTabletPayload.INSTANCE);
        assertEquals(menu.containerId, HOST.player().containerMenu.containerId, "a second packet does not reopen it");
    }

    @Test
    void j54_aPausedGroupHoldsItsNetworksUntilResumed() {
        // 760 >> 4 is 47 and 772 >> 4 is 48, so chunks x 47 and 48 at z 37 (600 >> 4) are forced;
        // they span block x 752 to 783, covering all four chests, so the routers keep ticking
        // without the player nearby.
        for (int x = 760 >> 4; x <= 772 >> 4; x++) HOST.level().setChunkForced(x, 600 >> 4, true);
        NetworkSavedData data = NetworkSavedData.get(HOST.server());
        UUID me = HOST.player().getUUID();
        // Random suffixes keep the names unique in the shared saved data; "grouped" goes into the
        // group and "free" stays out as the control.
        UUID grouped = data.create(me, "j54 grupo " + UUID.randomUUID()).id();
        UUID free = data.create(me, "j54 livre " + UUID.randomUUID()).id();
        // Four chests three blocks apart along x; a and b share the grouped network, c and d the
        // free one.
        BlockPos a = new BlockPos(760, 1, 600), b = new BlockPos(763, 1, 600), c = new BlockPos(766, 1, 600), d = new BlockPos(769, 1, 600);
        chestRouter(a, grouped, PortMode.EXTRACT);
        chestRouter(b, grouped, PortMode.INSERT);
        chestRouter(c, free, PortMode.EXTRACT);
        chestRouter(d, free, PortMode.INSERT);

        HOST.useItem(new ItemStack(ModItems.NETWORK_TABLET.get()));
        HOST.tick(2);
        int id = assertInstanceOf(TabletScreen.class, HOST.screen()).getMenu().containerId;
        String name = "J54 grupo " + UUID.randomUUID().toString().substring(0, 6);
        // For GROUP_CREATE only the text is used, as the group's name; the group is then found by
        // that name in data.groups().
        send(new TabletActionPayload(id, TabletMenu.Action.GROUP_CREATE, Optional.empty(), Optional.empty(), name, 0));
        WaGroup group = data.groups().stream().filter(g -> g.name().equals(name)).findFirst().orElseThrow();
        assertEquals(me, group.owner());
        send(new TabletActionPayload(id, TabletMenu.Action.GROUP_ADD_NETWORK, Optional.of(group.id()), Optional.of(grouped), "", 0));
        assertEquals(java.util.List.of(grouped), data.group(group.id()).networks());
        // The final int is the pause value: 1 pauses, 0 resumes, and later steps show 2 is
        // refused.
        send(new TabletActionPayload(id, TabletMenu.Action.GROUP_PAUSE, Optional.of(group.id()), Optional.empty(), "", 1));
        assertTrue(data.group(group.id()).paused());
        // Pausing the group pauses the networks it holds and no others.
        assertTrue(data.isPaused(grouped) && !data.isPaused(free));

        // Each extracting chest gets eight diamonds; after 40 ticks the paused pair still has 8 in
        // a and 0 in b, while d holds all 8 from c.
        chest(a).setItem(0, new ItemStack(Items.DIAMOND, 8));
        chest(c).setItem(0, new ItemStack(Items.DIAMOND, 8));
        HOST.tick(40);
        assertEquals(8, chest(a).countItem(Items.DIAMOND), "the paused group's network does not move");
        assertEquals(0, chest(b).countItem(Items.DIAMOND));
        assertEquals(8, chest(d).countItem(Items.DIAMOND), "a network out of the group keeps moving");

        send(new TabletActionPayload(id, TabletMenu.Action.GROUP_PAUSE, Optional.of(group.id()), Optional.empty(), "", 0));
        HOST.tick(40);
        assertEquals(8, chest(b).countItem(Items.DIAMOND), "resumed, it moves again");

        // With grouped taken out of the group, pausing the group again with 1 leaves grouped
        // running.
        send(new TabletActionPayload(id, TabletMenu.Action.GROUP_REMOVE_NETWORK, Optional.of(group.id()), Optional.of(grouped), "", 0));
        send(new TabletActionPayload(id, TabletMenu.Action.GROUP_PAUSE, Optional.of(group.id()), Optional.empty(), "", 1));
        assertFalse(data.isPaused(grouped), "a network taken out of a paused group is free");
        // The group is still paused from the previous call, so paused() staying true shows that
        // the value 2 changed nothing.
        send(new TabletActionPayload(id, TabletMenu.Action.GROUP_PAUSE, Optional.of(group.id()), Optional.empty(), "", 2));
        assertTrue(data.group(group.id()).paused(), "a pause value other than 0 or 1 is refused");
        // This shorter payload form carries only the group id, which is all GROUP_REMOVE needs.
        send(new TabletActionPayload(id, TabletMenu.Action.GROUP_REMOVE, group.id()));
        assertNull(data.group(group.id()));
    }

    /** J54: with a limit of 1 a player's second network and second group are refused for the limit; 0 is no limit. */
    @Test
    void j54_networkAndGroupLimitsRefuseTheSecond() {
        NetworkSavedData data = NetworkSavedData.get(HOST.server());
        UUID me = HOST.player().getUUID();
        // The player starts owning nothing, whatever the other tests left.
        data.networks().stream().filter(n -> n.owner().equals(me)).map(n -> n.id()).toList().forEach(data::remove);
        // Ids are collected with toList before any removal, so the removals don't run while the
        // stream is still reading the collection.
        data.groups().stream().filter(g -> g.owner().equals(me)).map(g -> g.id()).toList().forEach(data::removeGroup);
        HOST.useItem(new ItemStack(ModItems.NETWORK_TABLET.get()));
        HOST.tick(2);
        TabletMenu menu = assertInstanceOf(TabletScreen.class, HOST.screen()).getMenu();
        // With a limit of 1 the first create must pass and the second must fail; the finally block
        // puts both limits back to 0 so later tests on the shared host are not limited.
        Config.MAX_NETWORKS_PER_PLAYER.set(1);
        Config.MAX_GROUPS_PER_PLAYER.set(1);
        try {
            for (TabletMenu.Action create : new TabletMenu.Action[] {TabletMenu.Action.NETWORK_CREATE, TabletMenu.Action.GROUP_CREATE}) {
                send(new TabletActionPayload(menu.containerId, create, Optional.empty(), Optional.empty(), "limit one", 0));
                // The version is read after the first create, so only the second create is
                // measured; an unchanged version means nothing was saved.
                int version = data.version();
                send(new TabletActionPayload(menu.containerId, create, Optional.empty(), Optional.empty(), "limit two", 0));
                assertEquals(version, data.version(), create + ": the second is refused");
                // The refusal notice is read from the client menu's snapshot, which arrives within
                // send's two ticks.
                assertEquals("gui.wirelessautomate.tablet.notice.refused.limit",
                        ((TranslatableContents) menu.snapshot().notice().getContents()).getKey());
            }
            Config.MAX_NETWORKS_PER_PLAYER.set(0);
            Config.MAX_GROUPS_PER_PLAYER.set(0);
            send(new TabletActionPayload(menu.containerId, TabletMenu.Action.NETWORK_CREATE, Optional.empty(), Optional.empty(), "limit two", 0));
            send(new TabletActionPayload(menu.containerId, TabletMenu.Action.GROUP_CREATE, Optional.empty(), Optional.empty(), "limit two", 0));
            // Two owned networks means the earlier "limit one" network plus this "limit two"; the
            // same count holds for groups.
            assertEquals(2, data.networks().stream().filter(n -> n.owner().equals(me)).count(), "with 0 the second network is made");
            assertEquals(2, data.groups().stream().filter(g -> g.owner().equals(me)).count(), "with 0 the second group is made");
        } finally {
            Config.MAX_NETWORKS_PER_PLAYER.set(0);
            Config.MAX_GROUPS_PER_PLAYER.set(0);
        }
    }

    /**
     * Places a chest and a router directly above it, then sets the router's item setting on its UP
     * face to the given network and port mode.
     */
    private static void chestRouter(BlockPos chest, UUID network, PortMode mode) {
        HOST.setBlock(chest, Blocks.CHEST.defaultBlockState());
        HOST.place(chest.above(), ModBlocks.ROUTER.get());
        RouterBlockEntity router = (RouterBlockEntity) HOST.level().getBlockEntity(chest.above());
        router.setFaceNetwork(ResourceType.ITEM, Direction.UP, network);
        router.setMode(ResourceType.ITEM, Direction.UP, mode);
    }

    private static ChestBlockEntity chest(BlockPos pos) {
        return (ChestBlockEntity) HOST.level().getBlockEntity(pos);
    }
}
