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
import io.github.sylelor.wirelessautomate.network.LoadedTypes;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.storage.StorageKind;
import io.github.sylelor.wirelessautomate.storage.StorageTankBlockEntity;

import java.util.List;
import java.util.UUID;

import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.standin.JeiStandin;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.host.Host;

class CompatTest {
    private static Host host;

    @BeforeAll
    static void boot() {
        host = Host.boot("io.github.sylelor.wirelessautomate");
    }

    /** J65: the plugin registers the resonator and repairer pages, dock panes, transfer, and hides unloaded tiers. */
    @Test
    void jeiPluginRegistersPagesAndHidesUnloadedTiers() {
        JeiStandin jei = JeiStandin.start(host.classes());
        assertNotNull(jei);
        try {
            List<String> ids = jei.categories().stream().map(IRecipeCategory::getRecipeType)
                    .map(t -> t.getUid().getPath()).toList();
            assertTrue(ids.containsAll(List.of("resonator_recharge", "crystal_repairer")), ids.toString());
            assertEquals(4, ids.size(), ids.toString());
            for (IRecipeCategory<?> c : jei.categories()) {
                assertFalse(jei.recipes(c.getRecipeType()).isEmpty(), "no recipes in " + c.getRecipeType().getUid());
            }
            long loaded = java.util.Arrays.stream(RouterTier.values()).filter(RouterTier::loaded).count();
            long dockPanes = jei.infos().stream().filter(i -> i.stack().is(ModItems.PATTERN_DOCK.get())).count();
            assertEquals(loaded, dockPanes);
            assertFalse(jei.shows(new ItemStack(ModItems.TIER_CORES.get(RouterTier.VIBRANIUM).get())));
            assertTrue(jei.shows(new ItemStack(ModItems.TIER_CORES.get(RouterTier.ELITE).get())));
            // The guide key reads JEI's hovered entry.
            ItemStack router = new ItemStack(ModBlocks.ROUTER.get());
            jei.hover(router);
            assertTrue(GuideKeys.jeiHovered.get().is(router.getItem()));
        } finally {
            JeiStandin.stop();
        }
        assertTrue(GuideKeys.jeiHovered.get().isEmpty(), "the hook is cleared when JEI goes away");
    }

    /** J66: routers move a Mekanism chemical between two chemical tanks; Source without Ars Nouveau is not loaded. */
    @Test
    void chemicalsMoveBetweenTanksAndSourceNeedsItsMod() {
        assertTrue(LoadedTypes.contains(ResourceType.CHEMICAL));
        assertFalse(LoadedTypes.contains(ResourceType.SOURCE));
        assertFalse(StorageKind.SOURCE_TANK.loaded());

        UUID network = NetworkSavedData.get(host.server()).create(host.player().getUUID(), "compat-chem").id();
        BlockPos from = new BlockPos(300, 1, 300);
        BlockPos to = new BlockPos(306, 1, 300);
        StorageTankBlockEntity source = tank(from, network, PortMode.EXTRACT);
        StorageTankBlockEntity target = tank(to, network, PortMode.INSERT);
        ResourceLocation hydrogen = ResourceLocation.fromNamespaceAndPath("mekanism", "hydrogen");
        assertEquals(5_000L, source.chemicals().insert(hydrogen, 5_000L, false));

        host.tick(100);
        assertEquals(5_000L, target.chemicals().count(hydrogen));
        assertEquals(0L, source.chemicals().count(hydrogen));
    }

    private static StorageTankBlockEntity tank(BlockPos pos, UUID network, PortMode mode) {
        host.setBlock(pos, ModBlocks.STORAGE.get(StorageKind.CHEMICAL_TANK).get().defaultBlockState());
        host.setBlock(pos.above(), ModBlocks.ROUTER.get().defaultBlockState()
                .setValue(RouterBlock.FACING, Direction.UP).setValue(RouterBlock.TIER, RouterTier.ELITE));
        RouterBlockEntity router = (RouterBlockEntity) host.level().getBlockEntity(pos.above());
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
        RouterScreen screen = assertInstanceOf(RouterScreen.class, host.openMenu(chest.above()));
        GuiTheme before = GuiThemes.current();
        int panel = GuiPaint.PANEL;
        try {
            host.click(screen.themeX() + 5, screen.themeY() + 5);
            assertEquals(before.other(), GuiThemes.current());
            assertEquals(before.other(), ClientConfig.THEME.get());
            assertNotEquals(panel, GuiPaint.PANEL);

            ClientConfig.THEME.set(before);
            host.reloadConfigs().tick();
            assertEquals(before, GuiThemes.current());
            assertEquals(panel, GuiPaint.PANEL);
        } finally {
            GuiThemes.set(before);
            host.closeScreen();
        }
    }
}
