package io.github.sylelor.wirelessautomate.tablet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.client.tablet.TabletScreen;
import io.github.sylelor.wirelessautomate.gametest.TabletClickGameTests;
import io.github.sylelor.wirelessautomate.gametest.TabletFlowsGameTests;
import io.github.sylelor.wirelessautomate.gametest.TabletMachinesGameTests;
import io.github.sylelor.wirelessautomate.gametest.TabletMapGameTests;
import io.github.sylelor.wirelessautomate.gametest.TabletMarkedGameTests;
import io.github.sylelor.wirelessautomate.gametest.TabletPanelGameTests;
import io.github.sylelor.wirelessautomate.gametest.TabletProfileGameTests;
import io.github.sylelor.wirelessautomate.gametest.TabletTreeGameTests;
import io.github.sylelor.wirelessautomate.gametest.TabletTreeRememberGameTests;
import io.github.sylelor.wirelessautomate.menu.TabletMenu;
import io.github.sylelor.wirelessautomate.menu.TabletSnapshot;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.WaNetwork;
import io.github.sylelor.wirelessautomate.packet.TabletActionPayload;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestInfo;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.host.Host;

class TabletTest {
    private static Host host;

    @BeforeAll
    static void boot() {
        host = Host.boot("io.github.sylelor.wirelessautomate");
    }

    @AfterEach
    void close() {
        host.closeScreen();
    }

    /** Runs the mod's own game tests and fails with every one that did not pass. */
    private static void pass(Class<?> holder, String... methods) {
        List<String> failed = new ArrayList<>();
        for (String m : methods) {
            GameTestInfo info = host.gameTest(holder, m);
            if (!info.hasSucceeded()) {
                failed.add(m + ": " + info.getError());
            }
        }
        assertTrue(failed.isEmpty(), failed.toString());
    }

    private static TabletScreen openTablet() {
        host.useItem(new ItemStack(ModItems.NETWORK_TABLET.get()));
        host.tick(2);
        return assertInstanceOf(TabletScreen.class, host.screen());
    }

    /**
     * J48: the tablet opens in the air with the cursor in the search; on a machine it opens at its router;
     * a foreign node or an unlinked block opens nothing.
     */
    @Test
    void tabletOpensInAirAndOnAMachine() {
        TabletScreen tablet = openTablet();
        assertTrue(tablet.searchBox().isFocused());
        pass(TabletClickGameTests.class, "tabletOnAttachedOpensItsNode", "tabletOnRemoteOpensItsNode",
                "tabletWithoutAccessOpensNothing");
    }

    /** J49: typing a router's name finds it; tree rows open, collapse and refuse invisible nodes. */
    @Test
    void searchFindsTheRouterAndTreeActionsWork() {
        BlockPos chest = new BlockPos(360, 1, 300);
        host.setBlock(chest, Blocks.CHEST.defaultBlockState());
        host.place(chest.above(), ModBlocks.ROUTER.get());
        ((RouterBlockEntity) host.level().getBlockEntity(chest.above())).setName("Roteador J49 xyz");
        TabletScreen tablet = openTablet();
        host.type("J49 xyz").tick(10);
        TabletSnapshot snapshot = tablet.getMenu().snapshot();
        assertEquals(1, snapshot.matchingNodes());
        assertEquals("Roteador J49 xyz", snapshot.nodes().get(0).name());
        assertEquals(chest.above(), snapshot.nodes().get(0).key().pos());
        pass(TabletTreeGameTests.class, "openCollapseAndShowAllChangeOnlyThatPage", "invisibleNodeAndUnknownGroupRefused");
        pass(TabletTreeRememberGameTests.class, "reopenKeepsTree");
    }

    /** J50: choosing a node sends its panel and face edits apply; out of reach it is read-only. */
    @Test
    void chosenNodePanelEditsRemotely() {
        pass(TabletPanelGameTests.class, "choosingSendsPanelAndFaceEditsWork", "outOfReachIsReadOnly",
                "invisibleNodeCannotBeChosen");
    }

    /** J51: the machines view groups by block, opens blocks and follows moving machines. */
    @Test
    void machinesView() {
        pass(TabletMachinesGameTests.class, "actionsOrderAndLimitsChangeOnlyThatPage", "movingMachineLiveInMachineView",
                "brokenAttachedWithMemberCountsInBothViews");
    }

    /** J52: the map carries every visible node, only with the Map tab and only on change. */
    @Test
    void mapTab() {
        pass(TabletMapGameTests.class, "theMapSendsEveryVisibleNodeWhateverTheListQueryIs",
                "theMapOnlyComesWithTheMapTabAndOnlyWhenItChanges");
    }

    /** J53: flows only for visible networks and only while the Flows tab is open. */
    @Test
    void flowsTab() {
        pass(TabletFlowsGameTests.class, "flowsShowOnlyVisibleNetworks", "flowsPayloadOnlyOnFlowsTab");
    }

    /** J54: the Networks tab's actions create, rename and remove a network; a taken name is refused. */
    @Test
    void networksTabCreatesRenamesAndRemoves() {
        TabletScreen tablet = openTablet();
        int id = tablet.getMenu().containerId;
        UUID me = host.player().getUUID();
        NetworkSavedData data = NetworkSavedData.get(host.server());
        PacketDistributor.sendToServer(new TabletActionPayload(id, TabletMenu.Action.NETWORK_CREATE,
                Optional.empty(), Optional.empty(), "J54 rede", 0));
        host.tick(2);
        WaNetwork created = data.byName(me, "J54 rede");
        assertNotNull(created);
        assertTrue(tablet.getMenu().snapshot().networks().stream().anyMatch(n -> n.id().equals(created.id())));
        int before = data.version();
        PacketDistributor.sendToServer(new TabletActionPayload(id, TabletMenu.Action.NETWORK_CREATE,
                Optional.empty(), Optional.empty(), "J54 rede", 0));
        host.tick(2);
        assertEquals(before, data.version(), "a second network by the same name is refused");
        PacketDistributor.sendToServer(new TabletActionPayload(id, TabletMenu.Action.NETWORK_RENAME,
                Optional.of(created.id()), Optional.empty(), "J54 outra", 0));
        host.tick(2);
        assertEquals("J54 outra", data.network(created.id()).name());
        PacketDistributor.sendToServer(new TabletActionPayload(id, TabletMenu.Action.NETWORK_REMOVE, created.id()));
        host.tick(2);
        assertNull(data.network(created.id()));
    }

    /** J55: profiles copy and paste with undo; marked nodes move and paste without counting twice. */
    @Test
    void profilesAndMarkedSelection() {
        pass(TabletProfileGameTests.class, "copyStoresProfileInTheTablet", "pasteOneAppliesAndKeepsTheOrigin",
                "undoRestoresModeFilterAndNetworksIncludingNone");
        pass(TabletMarkedGameTests.class, "moveMachinesGroupsAndRoutersWithoutCountingTwice",
                "pasteOnRouterAndAttachedGroupUndoesEverything");
    }
}
