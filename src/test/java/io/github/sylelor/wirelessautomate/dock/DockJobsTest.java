package io.github.sylelor.wirelessautomate.dock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.sylelor.wirelessautomate.client.dock.DockScreen;
import io.github.sylelor.wirelessautomate.gametest.Ae2DockGameTests;
import io.github.sylelor.wirelessautomate.gametest.ChemicalTestTanks;
import io.github.sylelor.wirelessautomate.gametest.DockBreakGameTests;
import io.github.sylelor.wirelessautomate.gametest.DockChemicalGameTests;
import io.github.sylelor.wirelessautomate.gametest.DockDeliveryGameTests;
import io.github.sylelor.wirelessautomate.gametest.DockLinkGameTests;
import io.github.sylelor.wirelessautomate.gametest.DockMenuGameTests;
import io.github.sylelor.wirelessautomate.gametest.DockReturnGameTests;
import io.github.sylelor.wirelessautomate.gametest.Rs2DockGameTests;
import io.github.sylelor.wirelessautomate.item.LinkerItem;
import io.github.sylelor.wirelessautomate.network.Chemicals;
import io.github.sylelor.wirelessautomate.registry.ModItems;

import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

import org.junit.jupiter.api.Test;

import standin.host.Host;

/** Jobs J26–J31: the Pattern Dock (linking, AE2, RS2, chemicals, delivery/return, screen). */
class DockJobsTest {
    private static final Host HOST = Host.boot("io.github.sylelor.wirelessautomate");

    /** Runs the mod's game test with its run flag on, as the mod's own flagged game-test runs do. */
    private static boolean flagged(String flag, Class<?> holder, String method) {
        System.setProperty(flag, "true");
        try {
            return HOST.gameTest(holder, method).hasSucceeded();
        } finally {
            System.clearProperty(flag);
        }
    }

    @Test
    void j26_placedDockChoosesASideWithTheLinkerAndLinksAMachineToIt() {
        BlockPos dockPos = new BlockPos(600, 1, 400);
        HOST.place(dockPos, ModItems.PATTERN_DOCK.get());
        PatternDockBlockEntity dock = assertInstanceOf(PatternDockBlockEntity.class, HOST.level().getBlockEntity(dockPos));
        BlockPos furnace = new BlockPos(600, 1, 403);
        HOST.setBlock(furnace, Blocks.FURNACE.defaultBlockState());
        HOST.tick(2);

        HOST.useItemOn(new ItemStack(ModItems.LINKER.get()), dockPos, Direction.NORTH);
        assertNotNull(LinkerItem.dock(HOST.player().getMainHandItem()), "the clicked side is chosen");
        HOST.rightClick(furnace, Direction.UP);
        assertNotNull(dock.machineAt(furnace), "the furnace joined the dock");
        assertEquals(1, dock.side(Direction.NORTH.ordinal()).machines().size());
        assertTrue(HOST.gameTest(DockLinkGameTests.class, "refusesOtherBlockAndOtherSide").hasSucceeded());
    }

    @Test
    void j27_ae2PatternPushedIntoTheDockReachesTheLinkedMachine() {
        String flag = "wirelessautomate.ae2Tests";
        assertTrue(flagged(flag, Ae2DockGameTests.class, "capabilityOnSixFaces"));
        assertTrue(flagged(flag, Ae2DockGameTests.class, "itemAndFluidPatternReachesTheMachine"));
        assertTrue(flagged(flag, Ae2DockGameTests.class, "allFullHoldsWithoutLoss"));
    }

    @Test
    void j28_rs2OrderSentToTheDockReachesTheSameMachineItSimulated() {
        String flag = "wirelessautomate.refinedTests";
        assertTrue(flagged(flag, Rs2DockGameTests.class, "simulateThenExecuteSameFurnace"));
        assertTrue(flagged(flag, Rs2DockGameTests.class, "itemAndFluidOrderReachesTheMachine"));
    }

    @Test
    void j29_chemicalInputsGoToTheChemicalFaceAndReturnToTheTank() throws Exception {
        String flag = "wirelessautomate.dockChemicalTests";
        System.setProperty(flag, "true");
        try {
            // The test tanks register with the capabilities only when the flag is on at start.
            if (!new RegisterCapabilitiesEvent().isBlockRegistered(Chemicals.capability(), ChemicalTestTanks.BLOCK)) {
                Method register = ChemicalTestTanks.class.getDeclaredMethod("register", RegisterCapabilitiesEvent.class);
                register.setAccessible(true);
                register.invoke(null, new RegisterCapabilitiesEvent());
            }
        } finally {
            System.clearProperty(flag);
        }
        assertTrue(flagged(flag, DockChemicalGameTests.class, "itemAndChemicalEachToItsFace"));
        assertTrue(flagged(flag, DockChemicalGameTests.class, "chemicalReturnsToTank"));
    }

    @Test
    void j30_deliveryPendingReturnAndBreakKeepsPending() {
        assertTrue(HOST.gameTest(DockDeliveryGameTests.class, "oreToInputCoalToFuel").hasSucceeded());
        assertTrue(HOST.gameTest(DockDeliveryGameTests.class, "pendingHoldsOnlyItsMachine").hasSucceeded());
        assertTrue(HOST.gameTest(DockReturnGameTests.class, "ingotReturnsToChest").hasSucceeded());
        assertTrue(HOST.gameTest(DockBreakGameTests.class, "pendingGoesInItemAndComesBack").hasSucceeded());
    }

    @Test
    void j31_usingTheDockOpensItsPanelWithTheSideRows() {
        BlockPos dockPos = new BlockPos(610, 1, 400);
        HOST.place(dockPos, ModItems.PATTERN_DOCK.get());
        HOST.tick(2);
        DockScreen screen = assertInstanceOf(DockScreen.class, HOST.openMenu(dockPos));
        HOST.tick(2);
        HOST.renderFrame();
        HOST.closeScreen();
        assertNotNull(screen);
        assertTrue(HOST.gameTest(DockMenuGameTests.class, "estadoNaAberturaEDepoisSoComMudanca").hasSucceeded());
    }

    @Test
    void dockRules_refusalsWithoutLossReachAndTierLimit() {
        gameTestsPass(DockDeliveryGameTests.class, "allFullRefusesWithoutLoss", "unknownResourceRefused",
                "outOfReachMachineSkipped", "noBudgetRefuses");
        gameTestsPass(DockLinkGameTests.class, "refusesOutsideCube", "ctrlClickLinksUpToTierLimit");
        gameTestsPass(DockBreakGameTests.class, "survivalBreakKeepsPendingFluid");
    }

    /** The mod's own game tests that must all pass; names the ones that do not. */
    private static void gameTestsPass(Class<?> holder, String... methods) {
        java.util.List<String> failed = new java.util.ArrayList<>();
        for (String m : methods) {
            var info = HOST.gameTest(holder, m);
            if (!info.hasSucceeded()) failed.add(m + ": " + info.getError());
        }
        org.junit.jupiter.api.Assertions.assertEquals(java.util.List.of(), failed);
    }
}
