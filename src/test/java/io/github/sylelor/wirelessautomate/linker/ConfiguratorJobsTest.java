/*
 * Checks the Configurator in play through a booted host: a sneaking right-click copies one
 * router's setup onto the held stack, and a plain right-click pastes it onto a second router. It
 * also checks that a router linked before its first tick still puts its machine in the remote
 * index, and it leaves the tuner's proposal, apply and refusal rules to the mod's own game tests.
 * Routers come from LinkerJobsTest.router, and every test uses its own block positions because all
 * of them share one level. Failing game tests are gathered by name so that one assertion reports
 * all of them.
 */
package io.github.sylelor.wirelessautomate.linker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.gametest.ConfiguratorTunerGameTests;
import io.github.sylelor.wirelessautomate.item.ConfiguratorItem;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.range.RemoteIndex;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import standin.host.Host;

/** Jobs J17–J18: the Configurator (copy/paste a router's setup, the machine tuner). */
class ConfiguratorJobsTest {
    /**
     * A static host is booted once when the class loads and is shared by every test, so each test
     * places its blocks at its own coordinates.
     */
    private static final Host HOST = Host.boot("io.github.sylelor.wirelessautomate");

    @Test
    void j17_shiftUseCopiesARouterAndUsePastesItOnAnother() {
        RouterBlockEntity a = LinkerJobsTest.router(new BlockPos(480, 1, 400));
        RouterBlockEntity b = LinkerJobsTest.router(new BlockPos(484, 1, 400));
        a.setMode(ResourceType.ITEM, Direction.UP, PortMode.EXTRACT);
        // This is a precondition. If B already extracted on this face, the last assertion would
        // pass even without a paste.
        assertTrue(b.face(ResourceType.ITEM, Direction.UP).mode() != PortMode.EXTRACT);

        HOST.player().setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, new ItemStack(ModItems.CONFIGURATOR.get()));
        HOST.sneaking(() -> HOST.rightClick(a.getBlockPos(), Direction.UP));
        // The stack is read back from the player's main hand and not from the ItemStack put there,
        // so the assertion sees what the sneaking click stored.
        ItemStack held = HOST.player().getMainHandItem();
        assertNotNull(ConfiguratorItem.machine(held), "the copied router's machine is kept on the stack");
        HOST.tick(); // the use key is released between the two clicks
        // This click is not sneaking, so it pastes the stored setup onto B instead of copying B
        // over it.
        HOST.rightClick(b.getBlockPos(), Direction.UP);
        assertEquals(PortMode.EXTRACT, b.face(ResourceType.ITEM, Direction.UP).mode(), "B got A's item face");
    }

    /** J18: a router linked in the tick it is placed, before it joins the level, still reaches the machine for the tuner. */
    @Test
    void j18_routerLinkedBeforeJoiningTheLevelIndexesItsMachine() {
        BlockPos routerPos = new BlockPos(500, 1, 400), furnace = new BlockPos(503, 1, 400);
        HOST.setBlock(furnace, Blocks.FURNACE.defaultBlockState());
        HOST.setBlock(routerPos, ModBlocks.ROUTER.get().defaultBlockState().setValue(RouterBlock.TIER, RouterTier.ADVANCED));
        RouterBlockEntity router = (RouterBlockEntity) HOST.level().getBlockEntity(routerPos);
        // The range upgrade is fitted before the link is made, in the same order
        // LinkerJobsTest.router uses.
        router.setRangeUpgrade(new ItemStack(ModItems.RANGE_UPGRADE.get()));
        // The link is made directly on the block entity, with no tick in between, so the router
        // has not yet ticked in the level when it gets its machine.
        router.linkMachine(furnace);
        // After one tick the index must list exactly this one router for the furnace's position,
        // as the single-element list in the assertion requires.
        HOST.tick();
        assertEquals(java.util.List.of(router), RemoteIndex.get().routersAt(HOST.level(), furnace));
    }

    @Test
    void j18_tunerProposesThenASecondClickApplies() {
        // Each game test is checked with its own assertTrue, so a failure stops at the first one
        // and does not show the game test's error text.
        assertTrue(HOST.gameTest(ConfiguratorTunerGameTests.class, "furnaceProposalThenSecondClickApplies").hasSucceeded());
        assertTrue(HOST.gameTest(ConfiguratorTunerGameTests.class, "quickSecondClickDoesNotApply").hasSucceeded());
    }

    @Test
    void tunerRefusals_noRouterProtectedExpiredAndBurst() {
        // These five cases go through gameTestsPass, so one run names every failing case together
        // with its error.
        gameTestsPass(ConfiguratorTunerGameTests.class, "machineWithoutRouterIsRefused", "protectedRouterOrPlayerIsRefused",
                "expiredProposalDoesNotApply", "throwingMachineIsRefused", "shiftAppliesToTheWholeGroup");
    }

    /** The mod's own game tests that must all pass; names the ones that do not. */
    private static void gameTestsPass(Class<?> holder, String... methods) {
        // Every named game test runs, even after one has failed, and each failure is recorded as
        // "name: error".
        java.util.List<String> failed = new java.util.ArrayList<>();
        for (String m : methods) {
            var info = HOST.gameTest(holder, m);
            if (!info.hasSucceeded()) failed.add(m + ": " + info.getError());
        }
        // Comparing with an empty list makes the assertion message show all collected failures at
        // once. With no names given, the check passes.
        org.junit.jupiter.api.Assertions.assertEquals(java.util.List.of(), failed);
    }
}
