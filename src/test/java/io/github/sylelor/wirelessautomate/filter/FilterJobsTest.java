package io.github.sylelor.wirelessautomate.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.client.filter.FilterScreen;
import io.github.sylelor.wirelessautomate.gametest.FilterTagReloadGameTests;
import io.github.sylelor.wirelessautomate.item.FilterCardItem;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModItems;

import java.util.List;
import java.util.UUID;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import standin.host.Host;

/** Jobs J19–J20: the filter card editor and filters applied to transfers. */
class FilterJobsTest {
    private static final Host HOST = Host.boot("io.github.sylelor.wirelessautomate");

    @Test
    void j19_cardInHandOpensTheEditorAndShiftClickAddsTheItem() {
        HOST.player().getInventory().setItem(9, new ItemStack(Items.IRON_INGOT, 5));
        HOST.useItem(new ItemStack(ModItems.FILTER_CARD.get()));
        HOST.tick();
        FilterScreen screen = assertInstanceOf(FilterScreen.class, HOST.screen());
        Slot iron = screen.getMenu().slots.stream()
                .filter(s -> s.container == HOST.minecraft().player.getInventory() && s.getContainerSlot() == 9)
                .findFirst().orElseThrow();
        InputConstants.setKeyDown(InputConstants.KEY_LSHIFT, true);
        try {
            HOST.click(screen.getGuiLeft() + iron.x + 8, screen.getGuiTop() + iron.y + 8);
        } finally {
            InputConstants.setKeyDown(InputConstants.KEY_LSHIFT, false);
        }
        HOST.tick();
        HOST.closeScreen();
        Filter filter = FilterCardItem.contents(HOST.player().getMainHandItem()).filter();
        assertEquals(1, filter.entries().size(), "the clicked item became an entry");
        assertTrue(filter.testItem(new ItemStack(Items.IRON_INGOT)) && !filter.testItem(new ItemStack(Items.COBBLESTONE)));
        assertEquals(5, HOST.player().getInventory().getItem(9).getCount(), "nothing moved out of the inventory");
        HOST.player().getInventory().setItem(9, ItemStack.EMPTY);
    }

    private static RouterBlockEntity router(BlockPos chest, UUID network, PortMode mode) {
        HOST.setBlock(chest, Blocks.CHEST.defaultBlockState());
        HOST.setBlock(chest.above(), ModBlocks.ROUTER.get().defaultBlockState()
                .setValue(RouterBlock.FACING, Direction.UP).setValue(RouterBlock.TIER, RouterTier.ADVANCED));
        RouterBlockEntity router = (RouterBlockEntity) HOST.level().getBlockEntity(chest.above());
        router.setNetworkId(network);
        router.setNetworkId(ResourceType.ITEM, network);
        router.setMode(ResourceType.ITEM, Direction.UP, mode);
        return router;
    }

    @Test
    void j20_insertFaceFilterLetsOnlyMatchingItemsThrough() {
        UUID network = NetworkSavedData.get(HOST.server()).create(HOST.player().getUUID(), "filter").id();
        BlockPos a = new BlockPos(520, 1, 400), b = new BlockPos(524, 1, 400);
        router(a, network, PortMode.EXTRACT);
        RouterBlockEntity to = router(b, network, PortMode.INSERT);
        to.setFilter(ResourceType.ITEM, Direction.UP, new Filter(Filter.ListMode.WHITELIST, false,
                List.of(new FilterEntry.ItemEntry(new ItemStack(Items.IRON_INGOT), 0, 0))));
        Container from = (Container) HOST.level().getBlockEntity(a);
        from.setItem(0, new ItemStack(Items.IRON_INGOT, 16));
        from.setItem(1, new ItemStack(Items.COBBLESTONE, 16));
        HOST.tick(200);
        Container into = (Container) HOST.level().getBlockEntity(b);
        assertEquals(16, into.countItem(Items.IRON_INGOT), "iron passes the whitelist");
        assertEquals(0, into.countItem(Items.COBBLESTONE), "cobblestone is held back");
        assertEquals(16, from.countItem(Items.COBBLESTONE));

        assertTrue(HOST.gameTest(FilterTagReloadGameTests.class, "filtersFollowTagReload").hasSucceeded());
    }
}
