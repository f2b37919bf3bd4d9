/*
 * Checks the mod against other mods loaded into the host: JEI pages and hidden items, Mekanism
 * chemicals, Ars Nouveau Source, and the GUI theme toggle. The world tests build machines at fixed
 * positions and put a router directly above each one. They bind router faces to networks created
 * for the test, then tick the server and read the stores. The Source tests share one layout built
 * by sourceChain: a jar, then a first tank fed over one network, then a second tank fed from the
 * first over another. Each test uses its own coordinates, so their blocks do not overlap.
 */
package io.github.sylelor.wirelessautomate.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.sylelor.wirelessautomate.ClientConfig;
import io.github.sylelor.wirelessautomate.GuiTheme;
import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiThemes;
import io.github.sylelor.wirelessautomate.client.guide.GuideKeys;
import io.github.sylelor.wirelessautomate.client.router.RouterScreen;
import io.github.sylelor.wirelessautomate.network.FlowSampler;
import io.github.sylelor.wirelessautomate.network.LoadedTypes;
import io.github.sylelor.wirelessautomate.network.NetworkManager;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.storage.StorageKind;
import io.github.sylelor.wirelessautomate.storage.StorageSourceTankBlockEntity;
import io.github.sylelor.wirelessautomate.storage.StorageTankBlockEntity;

import java.util.List;
import java.util.UUID;

import com.hollingsworth.arsnouveau.api.source.ISourceCap;
import com.hollingsworth.arsnouveau.setup.registry.CapabilityRegistry;

import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.standin.JeiStandin;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.host.Host;

class CompatTest {
    /**
     * Booted once before all tests; every test uses the same server and level.
     */
    private static Host host;

    @BeforeAll
    static void boot() {
        host = Host.boot("io.github.sylelor.wirelessautomate");
    }

    /** J65: the plugin registers the resonator and repairer pages, dock panes, transfer, and hides unloaded tiers. */
    @Test
    void jeiPluginRegistersPagesAndHidesUnloadedTiers() {
        // Starts JEI against the host's classes; the finally stops it even when an assertion
        // fails.
        JeiStandin jei = JeiStandin.start(host.classes());
        assertNotNull(jei);
        try {
            // Compares category ids by path only, so their namespace does not matter here.
            List<String> ids = jei.categories().stream().map(IRecipeCategory::getRecipeType)
                    .map(t -> t.getUid().getPath()).toList();
            assertTrue(ids.containsAll(List.of("resonator_recharge", "crystal_repairer")), ids.toString());
            // Exactly four categories: the two named ones plus two more that the plugin registers.
            assertEquals(4, ids.size(), ids.toString());
            for (IRecipeCategory<?> c : jei.categories()) {
                assertFalse(jei.recipes(c.getRecipeType()).isEmpty(), "no recipes in " + c.getRecipeType().getUid());
            }
            // One pattern dock info pane per tier that reports loaded, so unloaded tiers get none.
            long loaded = java.util.Arrays.stream(RouterTier.values()).filter(RouterTier::loaded).count();
            long dockPanes = jei.infos().stream().filter(i -> i.stack().is(ModItems.PATTERN_DOCK.get())).count();
            assertEquals(loaded, dockPanes);
            // In this host, VIBRANIUM's tier core is hidden from JEI while ELITE's is shown.
            assertFalse(jei.shows(new ItemStack(ModItems.TIER_CORES.get(RouterTier.VIBRANIUM).get())));
            assertTrue(jei.shows(new ItemStack(ModItems.TIER_CORES.get(RouterTier.ELITE).get())));
            // The guide key reads JEI's hovered entry.
            ItemStack router = new ItemStack(ModBlocks.ROUTER.get());
            // Hovering an entry in JEI must reach GuideKeys.jeiHovered, which the guide key reads.
            jei.hover(router);
            assertTrue(GuideKeys.jeiHovered.get().is(router.getItem()));
        } finally {
            JeiStandin.stop();
        }
        // Checked after stop: the hovered hook must be empty once JEI has shut down.
        assertTrue(GuideKeys.jeiHovered.get().isEmpty(), "the hook is cleared when JEI goes away");
    }

    /** J66: routers move a Mekanism chemical between two chemical tanks. */
    @Test
    void chemicalsMoveBetweenTanks() {
        // Chemical must be among the loaded types before any chemical face is set.
        assertTrue(LoadedTypes.contains(ResourceType.CHEMICAL));

        UUID network = NetworkSavedData.get(host.server()).create(host.player().getUUID(), "compat-chem").id();
        BlockPos from = new BlockPos(300, 1, 300);
        BlockPos to = new BlockPos(306, 1, 300);
        // The source tank extracts and the target tank inserts on the same network, six blocks
        // apart.
        StorageTankBlockEntity source = tank(from, network, PortMode.EXTRACT);
        StorageTankBlockEntity target = tank(to, network, PortMode.INSERT);
        ResourceLocation hydrogen = ResourceLocation.fromNamespaceAndPath("mekanism", "hydrogen");
        // The returned 5,000 is the amount the tank took.
        assertEquals(5_000L, source.chemicals().insert(hydrogen, 5_000L, false));

        // 100 ticks are enough for all 5,000 to move, after which the source is empty and the
        // target holds it all.
        host.tick(100);
        assertEquals(5_000L, target.chemicals().count(hydrogen));
        assertEquals(0L, source.chemicals().count(hydrogen));
    }

    /** J66: with Ars Nouveau, routers move Source from a source jar into a Wireless Source Tank at the tier's rate, and on. */
    @Test
    void sourceMovesFromAJarIntoASourceTankAndOn() {
        SourceChain chain = sourceChain(310, PortMode.EXTRACT);
        // The Basic tier's per-tick Source rate, which the first tick that changes the jar must
        // remove exactly.
        long rate = ResourceType.SOURCE.defaultRate(RouterTier.BASIC.ordinal());
        while (chain.jar().getSource() == 5_000) host.tick();
        // The loop above waits for the first tick with movement, so the drop measured is one
        // tick's worth: 5,000 − rate.
        assertEquals(5_000 - rate, chain.jar().getSource(), "a Basic router moves its Source rate a tick");
        // Ticks up to 400 times, stopping early once the second tank holds everything.
        for (int i = 0; i < 400 && chain.second().store().stored() < 5_000; i++) host.tick();
        assertEquals(0, chain.jar().getSource());
        // The first tank ends empty because its own router passes the Source on.
        assertEquals(0L, chain.first().store().stored());
        assertEquals(5_000L, chain.second().store().stored(), "the Source went on into the second tank");
    }

    /** J66: a full Source tank takes nothing from the jar; the flows count it full, the held amounts read the jar. */
    @Test
    void fullSourceTankTakesNothing() {
        // BOTH lets the jar's face give or take, yet with both tanks full it must give nothing.
        SourceChain chain = sourceChain(320, PortMode.BOTH);
        chain.first().store().set(chain.first().store().capacity());
        chain.second().store().set(chain.second().store().capacity());
        UUID network = chain.firstNetwork();
        for (int i = 0; i < 100; i++) {
            // Held amounts are requested before every tick, so a fresh sample exists when it is
            // read after the loop.
            NetworkManager.get().flows().requestHeld(network, ResourceType.SOURCE, host.server().getTickCount());
            host.tick();
        }
        assertEquals(5_000, chain.jar().getSource(), "the jar keeps its Source");
        assertEquals(chain.first().store().capacity(), chain.first().store().stored());
        FlowSampler flows = NetworkManager.get().flows();
        // Exactly one destination on the jar's network is counted full, and the filled first tank
        // is the insert face there.
        assertEquals(1, flows.report().get(network, ResourceType.SOURCE).states().destinationsFull());
        FlowSampler.Held held = flows.held(network, ResourceType.SOURCE);
        assertNotNull(held, "the jar's network shows what it holds");
        // Held reports the jar's 5,000 and the jar's capacity.
        assertEquals(new FlowSampler.Held(5_000L, chain.jar().getSourceCapacity()), held);
    }

    /**
     * firstNetwork is the network joining the jar to the first tank; the network between the two
     * tanks is not kept.
     */
    private record SourceChain(ISourceCap jar, StorageSourceTankBlockEntity first, StorageSourceTankBlockEntity second,
            UUID firstNetwork) {}

    /** A jar holding 5,000 Source, a router taking it to a first source tank, whose router passes it on to a second. */
    private static SourceChain sourceChain(int z, PortMode jarMode) {
        // Two networks whose names include z, so each chain's names differ: "in" joins the jar and
        // the first tank, and "on" joins the two tanks.
        UUID in = NetworkSavedData.get(host.server()).create(host.player().getUUID(), "compat-source-in " + z).id();
        UUID on = NetworkSavedData.get(host.server()).create(host.player().getUUID(), "compat-source-on " + z).id();
        // Three blocks apart on one row at the given z.
        BlockPos jarPos = new BlockPos(300, 1, z), firstPos = new BlockPos(303, 1, z), secondPos = new BlockPos(306, 1, z);
        host.setBlock(jarPos, BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("ars_nouveau", "source_jar"))
                .defaultBlockState());
        ISourceCap jar = host.level().getCapability(CapabilityRegistry.SOURCE_CAPABILITY, jarPos, Direction.UP);
        // Fills the jar; the returned 5,000 confirms that all of it was taken.
        assertEquals(5_000, jar.receiveSource(5_000, false));
        sourceFace(jarPos, Direction.UP, in, jarMode);
        host.place(firstPos, ModItems.STORAGE.get(StorageKind.SOURCE_TANK).get());
        // The first tank's router gets two faces on different networks: UP inserts from the jar's
        // network, and NORTH extracts onto the second network.
        sourceFace(firstPos, Direction.UP, in, PortMode.INSERT);
        sourceFace(firstPos, Direction.NORTH, on, PortMode.EXTRACT);
        host.place(secondPos, ModItems.STORAGE.get(StorageKind.SOURCE_TANK).get());
        sourceFace(secondPos, Direction.UP, on, PortMode.INSERT);
        return new SourceChain(jar, (StorageSourceTankBlockEntity) host.level().getBlockEntity(firstPos),
                (StorageSourceTankBlockEntity) host.level().getBlockEntity(secondPos), in);
    }

    /** One Source face of the router the player places on the machine (placing it first if needed). */
    private static void sourceFace(BlockPos machine, Direction face, UUID network, PortMode mode) {
        // Places a router only when none is there, so a second call on the same machine reuses it
        // and keeps its first face.
        if (!(host.level().getBlockEntity(machine.above()) instanceof RouterBlockEntity)) {
            host.place(machine.above(), ModBlocks.ROUTER.get());
        }
        RouterBlockEntity router = (RouterBlockEntity) host.level().getBlockEntity(machine.above());
        // Sets the face's network, then its mode, for the Source type only.
        router.setFaceNetwork(ResourceType.SOURCE, face, network);
        router.setMode(ResourceType.SOURCE, face, mode);
    }

    private static StorageTankBlockEntity tank(BlockPos pos, UUID network, PortMode mode) {
        // Sets blocks directly instead of placing them, so the router is built facing UP at the
        // ELITE tier.
        host.setBlock(pos, ModBlocks.STORAGE.get(StorageKind.CHEMICAL_TANK).get().defaultBlockState());
        host.setBlock(pos.above(), ModBlocks.ROUTER.get().defaultBlockState()
                .setValue(RouterBlock.FACING, Direction.UP).setValue(RouterBlock.TIER, RouterTier.ELITE));
        RouterBlockEntity router = (RouterBlockEntity) host.level().getBlockEntity(pos.above());
        // The chemical network is set for the router as a whole with setNetworkId, and only the UP
        // face gets a mode.
        router.setNetworkId(ResourceType.CHEMICAL, network);
        router.setMode(ResourceType.CHEMICAL, Direction.UP, mode);
        return (StorageTankBlockEntity) host.level().getBlockEntity(pos);
    }

    /** J67: the header toggle flips the palette and saves it; a config reload re-applies the saved theme. */
    @Test
    void themeToggleSwitchesPaletteAndConfigReloadReappliesIt() {
        BlockPos chest = new BlockPos(320, 1, 300);
        host.setBlock(chest, Blocks.CHEST.defaultBlockState());
        host.place(chest.above(), ModBlocks.ROUTER.get());
        // Opening the router's menu must give a RouterScreen, whose theme button position the
        // click below uses.
        RouterScreen screen = assertInstanceOf(RouterScreen.class, host.openMenu(chest.above()));
        // Saved before the click so the finally can put the theme back for later tests.
        GuiTheme before = GuiThemes.current();
        int panel = GuiPaint.PANEL;
        try {
            // Clicks 5 pixels inside the header's theme toggle.
            host.click(screen.themeX() + 5, screen.themeY() + 5);
            assertEquals(before.other(), GuiThemes.current());
            assertEquals(before.other(), ClientConfig.THEME.get());
            // The PANEL palette value changes along with the theme.
            assertNotEquals(panel, GuiPaint.PANEL);

            // Writing the old theme to the config and reloading must bring back both the theme and
            // the palette.
            ClientConfig.THEME.set(before);
            host.reloadConfigs().tick();
            assertEquals(before, GuiThemes.current());
            assertEquals(panel, GuiPaint.PANEL);
        } finally {
            // Resets the theme and closes the screen even on failure, so other tests see the
            // starting state.
            GuiThemes.set(before);
            host.closeScreen();
        }
    }
}
