/*
 * Drives the pattern dock end to end inside one booted host: placing docks, linking machines with
 * the linker, opening the dock panel and reading its synced state, and running the mod's own game
 * tests by class and method name. Game tests that belong to optional integrations run through
 * flagged, which turns a system property on for the length of one run. Chemical cases first make
 * sure the chemical test tanks are registered with the capability event. All tests share the host
 * and its world, so blocks placed by one test remain in place for later ones.
 */
package io.github.sylelor.wirelessautomate.dock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.client.dock.DockScreen;
import io.github.sylelor.wirelessautomate.client.router.RouterScreen;
import io.github.sylelor.wirelessautomate.gametest.Ae2DockGameTests;
import io.github.sylelor.wirelessautomate.gametest.ChemicalTestTanks;
import io.github.sylelor.wirelessautomate.gametest.DockBreakGameTests;
import io.github.sylelor.wirelessautomate.gametest.DockChemicalGameTests;
import io.github.sylelor.wirelessautomate.gametest.DockDeliveryGameTests;
import io.github.sylelor.wirelessautomate.gametest.DockLinkGameTests;
import io.github.sylelor.wirelessautomate.gametest.DockMekanismGameTests;
import io.github.sylelor.wirelessautomate.gametest.DockMenuGameTests;
import io.github.sylelor.wirelessautomate.gametest.DockReturnGameTests;
import io.github.sylelor.wirelessautomate.gametest.Rs2DockGameTests;
import io.github.sylelor.wirelessautomate.gametest.TestMachines;
import io.github.sylelor.wirelessautomate.item.LinkerItem;
import io.github.sylelor.wirelessautomate.item.RouterBlockItem;
import io.github.sylelor.wirelessautomate.menu.RangeView;
import io.github.sylelor.wirelessautomate.packet.DockStatePayload;
import io.github.sylelor.wirelessautomate.network.Chemicals;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.range.RemoteSide;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModItems;

import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.fluids.FluidStack;

import org.junit.jupiter.api.Test;

import standin.host.Host;

/** Jobs J26–J31: the Pattern Dock (linking, AE2, RS2, chemicals and Mekanism, delivery/return and its rates, screen). */
class DockJobsTest {
    /**
     * Booted once for the class; every test here acts on the same level, server and player.
     */
    private static final Host HOST = Host.boot("io.github.sylelor.wirelessautomate");

    /** Runs the mod's game test with its run flag on, as the mod's own flagged game-test runs do. */
    private static boolean flagged(String flag, Class<?> holder, String method) {
        // The property is set before the run and cleared in finally, so a failing or throwing game
        // test does not leave the flag on for later tests.
        System.setProperty(flag, "true");
        try {
            // Only the pass or fail result comes back; the game test's error text is dropped here.
            return HOST.gameTest(holder, method).hasSucceeded();
        } finally {
            System.clearProperty(flag);
        }
    }

    @Test
    void j26_placedDockChoosesASideWithTheLinkerAndLinksAMachineToIt() {
        // The furnace is three blocks south along z from the dock; ticking twice before the linker
        // is used lets the world process both new blocks first.
        BlockPos dockPos = new BlockPos(600, 1, 400);
        HOST.place(dockPos, ModItems.PATTERN_DOCK.get());
        PatternDockBlockEntity dock = assertInstanceOf(PatternDockBlockEntity.class, HOST.level().getBlockEntity(dockPos));
        BlockPos furnace = new BlockPos(600, 1, 403);
        HOST.setBlock(furnace, Blocks.FURNACE.defaultBlockState());
        HOST.tick(2);

        // Using the linker on the dock's north face stores that dock on the held linker; the
        // right-click on the furnace that follows links it to that chosen side.
        HOST.useItemOn(new ItemStack(ModItems.LINKER.get()), dockPos, Direction.NORTH);
        assertNotNull(LinkerItem.dock(HOST.player().getMainHandItem()), "the clicked side is chosen");
        HOST.rightClick(furnace, Direction.UP);
        assertNotNull(dock.machineAt(furnace), "the furnace joined the dock");
        // Sides are looked up by Direction ordinal; exactly one machine on the north side shows
        // the link went to the clicked face and nowhere else.
        assertEquals(1, dock.side(Direction.NORTH.ordinal()).machines().size());
        assertTrue(HOST.gameTest(DockLinkGameTests.class, "refusesOtherBlockAndOtherSide").hasSucceeded());
    }

    @Test
    void j27_ae2PatternPushedIntoTheDockReachesTheLinkedMachine() {
        // Each AE2 game test is run with this property on, through flagged.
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
        // Makes sure the chemical tanks are registered, then hands back the property the chemical
        // game tests run under.
        String flag = registerChemicalTanks();
        assertTrue(flagged(flag, DockChemicalGameTests.class, "itemAndChemicalEachToItsFace"));
        assertTrue(flagged(flag, DockChemicalGameTests.class, "chemicalReturnsToTank"));
    }

    @Test
    void j29_mekanismFactoryOutputReturnsThroughTheDock() throws Exception {
        assertTrue(flagged(registerChemicalTanks(), DockMekanismGameTests.class, "factoryOutputReturns"));
    }

    @Test
    void j30_returnMovesFluidsAndChemicalsAtTheTierRatePerTick() throws Exception {
        assertTrue(flagged(registerChemicalTanks(), DockChemicalGameTests.class, "chemicalReturnRespectsRate"));

        // A basic-tier dock with a many-tanks block directly north of it as the return target, and
        // a second many-tanks block two blocks east as the linked machine.
        BlockPos dockPos = new BlockPos(620, 1, 400);
        BlockPos machine = dockPos.east(2);
        HOST.setBlock(dockPos, ModBlocks.PATTERN_DOCK.get().defaultBlockState().setValue(RouterBlock.TIER, RouterTier.BASIC));
        HOST.setBlock(dockPos.north(), TestMachines.MANY_TANKS.defaultBlockState());
        HOST.setBlock(machine, TestMachines.MANY_TANKS.defaultBlockState());
        long rate = Config.TIERS.get(RouterTier.BASIC).rate(ResourceType.FLUID);
        // The machine holds exactly twenty ticks' worth of the basic fluid rate; for example, a
        // rate of 100 gives 2000 units. The cast is needed because FluidStack takes an int amount.
        TestMachines.manyTanks(machine).set(0, new FluidStack(Fluids.WATER, (int) (20 * rate)));
        HOST.tick(2);
        PatternDockBlockEntity dock = (PatternDockBlockEntity) HOST.level().getBlockEntity(dockPos);
        int north = Direction.NORTH.ordinal();
        // link must return true for the machine to count as joined to the north side.
        assertTrue(dock.link(north, machine, BuiltInRegistries.BLOCK.getKey(TestMachines.MANY_TANKS), -1));
        // Setting the machine profile's fluid face on the bottom side to EXTRACT makes the dock
        // draw fluid back from the machine; reachChanged is called after the change and before any
        // tick runs.
        dock.side(north).profile().face(ResourceType.FLUID, RemoteSide.BOTTOM).setMode(PortMode.EXTRACT);
        dock.reachChanged();
        // ticks is shared by both loops, so the whole wait is capped near 40 ticks: up to 20 for
        // the first return, then the rest for the full amount.
        int ticks = 0;
        while (dock.side(north).returnedFluid() == 0 && ticks++ < 20) HOST.tick(1);
        // The first visit may move at most the rate plus a tenth; with a rate of 1000, the first
        // amount must be 1100 or less.
        assertTrue(dock.side(north).returnedFluid() <= rate + rate / 10, "first visit: " + dock.side(north).returnedFluid());
        while (dock.side(north).returnedFluid() < 20 * rate && ticks++ < 40) HOST.tick(1);
        // All 20 × rate units must end up in slot 0 of the tank north of the dock; the message
        // reports how many ticks the loops used.
        assertEquals(20 * rate, TestMachines.manyTanks(dockPos.north()).getFluidInTank(0).getAmount(), "back after " + ticks + " ticks");
    }

    /** The test tanks register with the capabilities only when the flag is on at start; returns the flag. */
    private static String registerChemicalTanks() throws Exception {
        // The property is on while the registration is checked, matching the start-up condition
        // the tanks register under.
        String flag = "wirelessautomate.dockChemicalTests";
        System.setProperty(flag, "true");
        try {
            // The register method is invoked by reflection with a fresh event only when the tank
            // block is not yet registered for the chemical capability, so repeated calls from
            // several tests do not register it twice.
            if (!new RegisterCapabilitiesEvent().isBlockRegistered(Chemicals.capability(), ChemicalTestTanks.BLOCK)) {
                Method register = ChemicalTestTanks.class.getDeclaredMethod("register", RegisterCapabilitiesEvent.class);
                register.setAccessible(true);
                register.invoke(null, new RegisterCapabilitiesEvent());
            }
        } finally {
            // Clearing in finally turns the property off even when the reflective lookup or call
            // throws.
            System.clearProperty(flag);
        }
        return flag;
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
        // The dock is placed, opened as its client screen, ticked and rendered once, so the panel
        // draws its side rows before it is closed.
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

    /** J07, J26: an Ultimate router and an Ultimate dock show their own reach; an Emerald dock the next tier's router's. */
    @Test
    void ultimateRouterAndDocksShowTheirOwnReach() {
        BlockPos chest = new BlockPos(620, 1, 400);
        HOST.setBlock(chest, Blocks.CHEST.defaultBlockState());
        // Sneaking makes the use place the Ultimate router on top of the chest instead of opening
        // the chest.
        HOST.sneaking(() -> HOST.useItemOn(RouterBlockItem.withTier(ModItems.ROUTER.get(), RouterTier.ULTIMATE), chest, Direction.UP));
        ((RouterBlockEntity) HOST.level().getBlockEntity(chest.above())).setRangeUpgrade(new ItemStack(ModItems.RANGE_UPGRADE.get()));
        RangeView router = assertInstanceOf(RouterScreen.class, HOST.openMenu(chest.above())).getMenu().snapshot().range();
        HOST.closeScreen();
        assertEquals(List.of(64, 128), List.of(router.radius(), router.max()));
        // An Ultimate dock shows radius 96 and max 256; an Emerald dock shows whatever Config
        // gives for the ALLTHEMODIUM tier.
        assertEquals(List.of(96, 256), dockReach(new BlockPos(624, 1, 400), RouterTier.ULTIMATE));
        assertEquals(List.of(Config.machineRadius(RouterTier.ALLTHEMODIUM), Config.maxMachines(RouterTier.ALLTHEMODIUM)),
                dockReach(new BlockPos(628, 1, 400), RouterTier.EMERALD));
    }

    /** Radius and machine cap the panel of a dock of {@code tier} placed at {@code pos} shows. */
    private static List<Integer> dockReach(BlockPos pos, RouterTier tier) {
        // Stone under pos gives the tier-tagged dock item a top face to be used on, so the placed
        // dock lands exactly at pos.
        HOST.setBlock(pos.below(), Blocks.STONE.defaultBlockState());
        HOST.sneaking(() -> HOST.useItemOn(RouterBlockItem.withTier(ModItems.PATTERN_DOCK.get(), tier), pos.below(), Direction.UP));
        DockScreen screen = assertInstanceOf(DockScreen.class, HOST.openMenu(pos));
        // Two ticks pass after opening, before radius and max are read from the menu's state.
        HOST.tick(2);
        DockStatePayload state = screen.getMenu().state();
        HOST.closeScreen();
        return List.of(state.radius(), state.max());
    }

    @Test
    void dockRules_refusalsWithoutLossReachAndTierLimit() {
        // Each group of names goes to gameTestsPass, so one failing game test does not hide the
        // others in the same group.
        gameTestsPass(DockDeliveryGameTests.class, "allFullRefusesWithoutLoss", "unknownResourceRefused",
                "outOfReachMachineSkipped", "noBudgetRefuses");
        gameTestsPass(DockLinkGameTests.class, "refusesOutsideCube", "ctrlClickLinksUpToTierLimit");
        gameTestsPass(DockBreakGameTests.class, "survivalBreakKeepsPendingFluid");
    }

    /** The mod's own game tests that must all pass; names the ones that do not. */
    private static void gameTestsPass(Class<?> holder, String... methods) {
        // Failures are collected rather than asserted one at a time, so every named test runs. The
        // final comparison against an empty list prints each failing name with its error.
        java.util.List<String> failed = new java.util.ArrayList<>();
        for (String m : methods) {
            var info = HOST.gameTest(holder, m);
            if (!info.hasSucceeded()) failed.add(m + ": " + info.getError());
        }
        org.junit.jupiter.api.Assertions.assertEquals(java.util.List.of(), failed);
    }
}
