/*
 * Drives the Linker item through the host the way a player would. Using it on a router chooses
 * that router, right-clicks toggle machines, Ctrl-use flood-links a touching group, two sneaking
 * clicks mark an area that LinkerScreen then links, and OPEN mode opens the panel of a router that
 * sees a machine. The chosen router, mode and area live on the held stack, and LinkerItem reads
 * them back from the player's main hand after each action. The static router(BlockPos) builder is
 * shared with ConfiguratorJobsTest. Rules about limits, ownership and touching are left to the
 * mod's game tests, which are collected through gameTestsPass.
 */
package io.github.sylelor.wirelessautomate.linker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.client.linker.LinkerOpenScreen;
import io.github.sylelor.wirelessautomate.client.linker.LinkerScreen;
import io.github.sylelor.wirelessautomate.client.router.RouterScreen;
import io.github.sylelor.wirelessautomate.gametest.LinkerOpenGameTests;
import io.github.sylelor.wirelessautomate.gametest.RouterReachGameTests;
import io.github.sylelor.wirelessautomate.gametest.SameBlockLinkGameTests;
import io.github.sylelor.wirelessautomate.item.LinkerItem;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModItems;


import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import standin.host.Host;

/** Jobs J12–J16: the Linker (click link, flood link, area screen, OPEN mode, reach display). */
class LinkerJobsTest {
    /**
     * One static host is shared by every test in the class, so each test builds at its own x
     * coordinate in the same level.
     */
    private static final Host HOST = Host.boot("io.github.sylelor.wirelessautomate");

    /** An Advanced router on a chest at {@code chest}, in a network of its own, with a range upgrade. */
    static RouterBlockEntity router(BlockPos chest) {
        // The chest is set at the given position and the router goes on the block directly above
        // it.
        HOST.setBlock(chest, Blocks.CHEST.defaultBlockState());
        HOST.setBlock(chest.above(), ModBlocks.ROUTER.get().defaultBlockState()
                .setValue(RouterBlock.FACING, Direction.UP).setValue(RouterBlock.TIER, RouterTier.ADVANCED));
        // The block entity is read back from the level and cast. This relies on the ROUTER block
        // creating a RouterBlockEntity.
        RouterBlockEntity router = (RouterBlockEntity) HOST.level().getBlockEntity(chest.above());
        // Each call creates a new network owned by the test player and named after the chest
        // position, and the router joins it.
        router.setNetworkId(NetworkSavedData.get(HOST.server()).create(HOST.player().getUUID(), "linker " + chest).id());
        router.setRangeUpgrade(new ItemStack(ModItems.RANGE_UPGRADE.get()));
        // Two ticks pass before the router is returned, so callers start from a router that has
        // already ticked in the level.
        HOST.tick(2);
        return router;
    }

    /** The player held stack after the last action (the server's copy). */
    private static ItemStack held() {
        // The stack comes from the server player's main hand, so what LinkerItem reads is the
        // state after the server has handled each action.
        return HOST.player().getMainHandItem();
    }

    @Test
    void j12_linkerChoosesRouterThenTogglesMachineAndShiftWheelCyclesMode() {
        RouterBlockEntity router = router(new BlockPos(400, 1, 400));
        BlockPos furnace = new BlockPos(403, 1, 400);
        HOST.setBlock(furnace, Blocks.FURNACE.defaultBlockState());

        // Using a fresh linker on the router stores that router's dimension and position on the
        // stack. The assertion builds the same GlobalPos to compare with it.
        HOST.useItemOn(new ItemStack(ModItems.LINKER.get()), router.getBlockPos(), Direction.UP);
        assertEquals(GlobalPos.of(HOST.level().dimension(), router.getBlockPos()), LinkerItem.router(held()));
        // The same right-click both links and unlinks: the first click on an unlinked furnace adds
        // it, and the second click removes it.
        HOST.rightClick(furnace, Direction.UP);
        assertTrue(router.remoteMachines().contains(furnace), "first click links");
        HOST.rightClick(furnace, Direction.UP);
        assertFalse(router.remoteMachines().contains(furnace), "second click unlinks");

        // Shift is held only around the scroll and is released in finally, so a failing scroll
        // cannot leave the key down for later tests on the shared host.
        HOST.minecraft().options.keyShift.setDown(true);
        try {
            // One wheel notch up (delta -1) steps the mode back from LINK and wraps to OPEN.
            HOST.scroll(0, 0, -1);
        } finally {
            HOST.minecraft().options.keyShift.setDown(false);
        }
        // One tick passes before the held stack is read for the new mode.
        HOST.tick();
        assertEquals(LinkerMode.OPEN, LinkerItem.mode(held()), "Shift + wheel steps LINK -> OPEN");
    }

    @Test
    void j13_ctrlUseFloodLinksTheTouchingGroup() {
        RouterBlockEntity router = router(new BlockPos(420, 1, 400));
        BlockPos a = new BlockPos(424, 1, 400);
        // Three barrels at a, a.east(1) and a.east(2) touch face to face. The fourth, at
        // a.east(5), has two empty blocks (east 3 and 4) between it and the group, so the flood
        // must stop at the third barrel.
        for (int i = 0; i < 3; i++) HOST.setBlock(a.east(i), Blocks.BARREL.defaultBlockState());
        BlockPos apart = a.east(5);
        HOST.setBlock(apart, Blocks.BARREL.defaultBlockState());
        ItemStack linker = new ItemStack(ModItems.LINKER.get());
        // The router is written onto the stack directly instead of being chosen with a click.
        LinkerItem.setRouter(linker, GlobalPos.of(HOST.level().dimension(), router.getBlockPos()));

        // Left Control is set through InputConstants, stays down during the use and the two ticks
        // after it, and is cleared in finally even if the use throws.
        InputConstants.setKeyDown(InputConstants.KEY_LCONTROL, true);
        try {
            HOST.useItemOn(linker, a, Direction.UP);
            HOST.tick(2);
        } finally {
            InputConstants.setKeyDown(InputConstants.KEY_LCONTROL, false);
        }
        for (int i = 0; i < 3; i++) assertTrue(router.remoteMachines().contains(a.east(i)), "barrel " + i);
        assertFalse(router.remoteMachines().contains(apart), "a barrel that does not touch stays out");
    }

    @Test
    void j14_areaScreenLinksEveryMachineOfTheMarkedArea() throws Exception {
        RouterBlockEntity router = router(new BlockPos(440, 1, 400));
        BlockPos f1 = new BlockPos(443, 1, 402), f2 = new BlockPos(445, 1, 403);
        HOST.setBlock(f1, Blocks.FURNACE.defaultBlockState());
        HOST.setBlock(f2, Blocks.FURNACE.defaultBlockState());

        HOST.useItemOn(new ItemStack(ModItems.LINKER.get()), router.getBlockPos(), Direction.UP);
        // Two sneaking clicks mark opposite corners, (442,0,401) and (446,2,404). Both furnaces,
        // at y 1 with x 443 and 445 and z 402 and 403, lie inside that box.
        HOST.sneaking(() -> HOST.rightClick(new BlockPos(442, 0, 401), Direction.UP));
        HOST.sneaking(() -> HOST.rightClick(new BlockPos(446, 2, 404), Direction.UP));
        assertTrue(LinkerItem.area(held()).complete());
        // Using the linker in the air once the area is complete opens LinkerScreen after the next
        // tick.
        HOST.useItem(held());
        HOST.tick();
        LinkerScreen screen = assertInstanceOf(LinkerScreen.class, HOST.screen());
        // linkButton is private, so it is read by reflection. Renaming that field makes this line
        // throw NoSuchFieldException.
        var field = LinkerScreen.class.getDeclaredField("linkButton");
        field.setAccessible(true);
        AbstractWidget link = (AbstractWidget) field.get(screen);
        assertTrue(link.active, "Link is offered for a complete area");
        // The click lands on the button's centre: its left x plus half its width, and its top y
        // plus half its height.
        HOST.click(link.getX() + link.getWidth() / 2.0, link.getY() + link.getHeight() / 2.0);
        HOST.tick();
        assertTrue(router.remoteMachines().contains(f1) && router.remoteMachines().contains(f2));
        HOST.closeScreen();
    }

    @Test
    void j15_openModeOpensThePanelOfTheRouterThatSeesTheMachine() {
        RouterBlockEntity router = router(new BlockPos(460, 1, 400));
        BlockPos furnace = new BlockPos(463, 1, 400);
        HOST.setBlock(furnace, Blocks.FURNACE.defaultBlockState());
        HOST.useItemOn(new ItemStack(ModItems.LINKER.get()), router.getBlockPos(), Direction.UP);
        HOST.rightClick(furnace, Direction.UP);
        assertTrue(router.remoteMachines().contains(furnace));

        // A copy of the held stack keeps the chosen router. Only its mode is changed to OPEN
        // before it is used on the furnace.
        ItemStack linker = held().copy();
        LinkerItem.setMode(linker, LinkerMode.OPEN);
        HOST.useItemOn(linker, furnace, Direction.UP);
        HOST.tick();
        assertInstanceOf(RouterScreen.class, HOST.screen(), "the remote router's panel opens");
        HOST.closeScreen();
        // After the screen is closed, the game test checks the same flow with the pick
        // revalidated.
        assertTrue(HOST.gameTest(LinkerOpenGameTests.class, "pickIsRevalidated").hasSucceeded());
    }

    @Test
    void j15_openModeChooserPickLeavesThePickedRoutersScreenOpen() {
        RouterBlockEntity remote = router(new BlockPos(480, 1, 400));
        BlockPos furnace = new BlockPos(483, 1, 400);
        HOST.setBlock(furnace, Blocks.FURNACE.defaultBlockState());
        HOST.useItemOn(new ItemStack(ModItems.LINKER.get()), remote.getBlockPos(), Direction.UP);
        HOST.rightClick(furnace, Direction.UP);
        // A second router is placed directly on the furnace, so two routers see it and OPEN mode
        // shows the chooser instead of a single panel.
        HOST.setBlock(furnace.above(), ModBlocks.ROUTER.get().defaultBlockState().setValue(RouterBlock.FACING, Direction.UP));
        ItemStack linker = held().copy();
        LinkerItem.setMode(linker, LinkerMode.OPEN);
        HOST.useItemOn(linker, furnace, Direction.UP);
        HOST.tick();
        LinkerOpenScreen chooser = assertInstanceOf(LinkerOpenScreen.class, HOST.screen(), "two routers: the chooser");
        int[] row = chooser.rowCenter(1); // the remote router, after the attached one
        // row holds the x and the y of the chosen row's centre.
        HOST.click(row[0], row[1]);
        HOST.tick();
        assertInstanceOf(RouterScreen.class, HOST.screen(), "the picked router's panel stays open");
        HOST.closeScreen();
    }

    @Test
    void j16_reachPayloadCarriesTheCubeOfTheChosenRouter() {
        assertTrue(HOST.gameTest(RouterReachGameTests.class, "payloadWithUpgrade").hasSucceeded());
        assertTrue(HOST.gameTest(RouterReachGameTests.class, "requestOnlyWithChosenRouter").hasSucceeded());
    }

    @Test
    void linkRules_tierLimitOneOwnerAndTouchingScan() {
        // Each group runs through gameTestsPass. The first group with a failure ends the test, so
        // later groups do not run.
        gameTestsPass(io.github.sylelor.wirelessautomate.gametest.RangeLinkerGameTests.class, "linkerClickRefusesOverLimit");
        gameTestsPass(io.github.sylelor.wirelessautomate.gametest.OneOwnerLinkGameTests.class,
                "linkedToAnotherRouterIsRefused", "attachedToAnotherRouterIsRefused", "ctrlClickLeavesOutTheOnesOfAnotherRouter");
        gameTestsPass(SameBlockLinkGameTests.class, "sameBlockRefusals", "sameBlockSkipsLinkedAndAttached");
        gameTestsPass(io.github.sylelor.wirelessautomate.gametest.TouchingLinkGameTests.class, "touchingByFaceEdgeAndCorner");
        gameTestsPass(LinkerOpenGameTests.class, "claimedRouterIsNotACandidate", "routerOutOfReachIsNotACandidate");
    }

    /** The mod's own game tests that must all pass; names the ones that do not. */
    private static void gameTestsPass(Class<?> holder, String... methods) {
        // Every named game test runs, even after a failure, and each failure is recorded as "name:
        // error".
        java.util.List<String> failed = new java.util.ArrayList<>();
        for (String m : methods) {
            var info = HOST.gameTest(holder, m);
            if (!info.hasSucceeded()) failed.add(m + ": " + info.getError());
        }
        // Comparing with an empty list makes the assertion message list all failures. With no
        // names given, the check passes.
        org.junit.jupiter.api.Assertions.assertEquals(java.util.List.of(), failed);
    }
}
