/*
 * Exercises item filters end to end: the filter card editor opened from the hand, from a router
 * face and from a storage chest screen, plus filters, stock limits, rules and card slots acting on
 * transfers between routers on one network. For each transfer test, a chest gets an Advanced
 * router on top facing up, the router joins a network and the item mode of its UP face is set; the
 * test then ticks 200 times and counts what arrived where. Editor actions go as client payloads
 * through send, which ticks once so the server handles them before the next assertion. Screen work
 * runs inside near, which moves both the server player and the client player beside the block,
 * then restores them and closes the screen.
 */
package io.github.sylelor.wirelessautomate.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.client.filter.FilterScreen;
import io.github.sylelor.wirelessautomate.client.router.RouterScreen;
import io.github.sylelor.wirelessautomate.client.storage.StorageListScreen;
import io.github.sylelor.wirelessautomate.gametest.FilterTagReloadGameTests;
import io.github.sylelor.wirelessautomate.item.FilterCardItem;
import io.github.sylelor.wirelessautomate.menu.FilterMenu;
import io.github.sylelor.wirelessautomate.menu.RouterMenu;
import io.github.sylelor.wirelessautomate.menu.RouterSnapshot;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.packet.EditFilterPayload;
import io.github.sylelor.wirelessautomate.packet.EditFilterPayload.Op;
import io.github.sylelor.wirelessautomate.packet.OpenFilterPayload;
import io.github.sylelor.wirelessautomate.packet.StorageActionPayload;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.storage.StorageChestBlockEntity;
import io.github.sylelor.wirelessautomate.storage.StorageKind;

import java.util.List;
import java.util.UUID;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

import standin.host.Host;

/** Jobs J19–J20: the filter card editor and filters applied to transfers. */
class FilterJobsTest {
    /**
     * Booted once; the static block below forces the chunks of the test areas.
     */
    private static final Host HOST = Host.boot("io.github.sylelor.wirelessautomate");

    static {
        // The test areas stay loaded, as with /forceload: far from the player, chunks unload.
        for (int x = 512 >> 4; x <= 540 >> 4; x++) HOST.level().setChunkForced(x, 400 >> 4, true);
        // The loop covers chunk z 25 (block z 400 to 415) for chunk x 32 and 33 (block x 512 to
        // 543); chunk 32, 26 holds the areas at z 420 and 425.
        HOST.level().setChunkForced(520 >> 4, 420 >> 4, true);
    }

    private static void send(CustomPacketPayload payload) {
        // One tick after sending gives the server its turn to handle the payload, so the next line
        // can check the result.
        PacketDistributor.sendToServer(payload);
        HOST.tick();
    }

    /** The player stands next to {@code pos} while acting (menus check the distance), then goes back. */
    private static void near(BlockPos pos, Runnable action) {
        // Stands two blocks east of pos; the server and client player are both moved so the two
        // sides agree on the position.
        Vec3 home = HOST.player().position();
        BlockPos at = pos.east(2);
        HOST.player().teleportTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        HOST.minecraft().player.setPos(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        try {
            action.run();
        } finally {
            // Closes the screen and restores the saved position even when the action throws, so
            // later tests start from the same spot.
            HOST.closeScreen();
            HOST.player().teleportTo(home.x, home.y, home.z);
            HOST.minecraft().player.setPos(home.x, home.y, home.z);
        }
    }

    private static UUID network(String name) {
        // A random UUID in the name keeps each network name distinct across tests that share the
        // server.
        return NetworkSavedData.get(HOST.server()).create(HOST.player().getUUID(), name + " " + UUID.randomUUID()).id();
    }

    private static ItemStack damaged(int damage) {
        // A diamond sword with the given damage; damage 0 leaves it undamaged.
        ItemStack sword = new ItemStack(Items.DIAMOND_SWORD);
        sword.setDamageValue(damage);
        return sword;
    }

    @Test
    void j19_cardInHandOpensTheEditorAndShiftClickAddsTheItem() {
        // Slot 9 is the first main-inventory slot above the hotbar.
        HOST.player().getInventory().setItem(9, new ItemStack(Items.IRON_INGOT, 5));
        HOST.useItem(new ItemStack(ModItems.FILTER_CARD.get()));
        HOST.tick();
        FilterScreen screen = assertInstanceOf(FilterScreen.class, HOST.screen());
        // Finds the menu slot that mirrors player inventory slot 9, so the click lands on the
        // iron.
        Slot iron = screen.getMenu().slots.stream()
                .filter(s -> s.container == HOST.minecraft().player.getInventory() && s.getContainerSlot() == 9)
                .findFirst().orElseThrow();
        // Shift is held only for the click and released in finally; the slot's corner plus 8
        // pixels puts the click in the middle of the 16-pixel slot.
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
        // The shift-click only records the item in the filter; the five ingots stay in slot 9,
        // which is then emptied for later tests.
        assertEquals(5, HOST.player().getInventory().getItem(9).getCount(), "nothing moved out of the inventory");
        HOST.player().getInventory().setItem(9, ItemStack.EMPTY);
    }

    /**
     * Places a chest with an Advanced router above it facing up, puts both the router and its item
     * channel on the network, and sets the item mode of the router's UP face.
     */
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
        // Only the receiving UP face is filtered, with a whitelist holding iron.
        to.setFilter(ResourceType.ITEM, Direction.UP, new Filter(Filter.ListMode.WHITELIST, false,
                List.of(new FilterEntry.ItemEntry(new ItemStack(Items.IRON_INGOT), 0, 0))));
        Container from = (Container) HOST.level().getBlockEntity(a);
        from.setItem(0, new ItemStack(Items.IRON_INGOT, 16));
        from.setItem(1, new ItemStack(Items.COBBLESTONE, 16));
        // After 200 ticks, all 16 iron must have arrived; cobblestone still in the source shows
        // the whitelist held it back rather than losing it.
        HOST.tick(200);
        Container into = (Container) HOST.level().getBlockEntity(b);
        assertEquals(16, into.countItem(Items.IRON_INGOT), "iron passes the whitelist");
        assertEquals(0, into.countItem(Items.COBBLESTONE), "cobblestone is held back");
        assertEquals(16, from.countItem(Items.COBBLESTONE));

        assertTrue(HOST.gameTest(FilterTagReloadGameTests.class, "filtersFollowTagReload").hasSucceeded());
    }

    @Test
    void j19_faceEditOpensThatFacesFilterAndTheScreensEditsLandOnIt() {
        BlockPos chest = new BlockPos(530, 1, 400);
        HOST.setBlock(chest, Blocks.CHEST.defaultBlockState());
        HOST.place(chest.above(), ModBlocks.ROUTER.get());
        HOST.tick();
        RouterBlockEntity router = (RouterBlockEntity) HOST.level().getBlockEntity(chest.above());
        ResourceLocation ingots = ResourceLocation.fromNamespaceAndPath("c", "ingots");
        near(router.getBlockPos(), () -> {
            HOST.openMenu(router.getBlockPos());
            HOST.tick();
            RouterMenu panel = assertInstanceOf(RouterMenu.class, HOST.player().containerMenu);
            send(new OpenFilterPayload(panel.containerId, ResourceType.ITEM, Direction.UP));
            FilterScreen screen = assertInstanceOf(FilterScreen.class, HOST.screen(), "Edit opens the filter editor");
            int id = screen.getMenu().containerId;
            // The first ENTRIES edit stores iron and the c:ingots tag. The second holds only a
            // water entry and leaves the item face's entries as they were.
            send(new EditFilterPayload(id, Op.ENTRIES, -1, 0, "", List.of(
                    new FilterEntry.ItemEntry(new ItemStack(Items.IRON_INGOT), 0), new FilterEntry.TagEntry(ingots, 0))));
            send(new EditFilterPayload(id, Op.ENTRIES, -1, 0, "", List.of(
                    new FilterEntry.FluidEntry(new FluidStack(Fluids.WATER, 1000), 0))));
            // SET_STOCK with index 0 gives the iron entry a stock of 12; index 5 is past the two
            // entries and changes nothing.
            send(new EditFilterPayload(id, Op.SET_STOCK, 0, 12, ""));
            send(new EditFilterPayload(id, Op.SET_STOCK, 5, 12, ""));
            // The list mode travels as its ordinal in the number field.
            send(new EditFilterPayload(id, Op.SET_LIST_MODE, -1, Filter.ListMode.BLACKLIST.ordinal(), ""));
            Filter filter = router.face(ResourceType.ITEM, Direction.UP).filter();
            assertEquals(Filter.ListMode.BLACKLIST, filter.listMode());
            assertEquals(List.of(new FilterEntry.ItemEntry(new ItemStack(Items.IRON_INGOT), 12, 0),
                    new FilterEntry.TagEntry(ingots, 0)), filter.entries(), "a fluid entry and a bad index change nothing");
            assertTrue(router.face(ResourceType.ITEM, Direction.DOWN).filter().isEmpty(), "only the edited face");
            // The screen's menu view must equal the face's saved filter, so what the editor shows
            // matches what the router stored.
            assertEquals(filter, ((FilterMenu) screen.getMenu()).view().filter(), "the screen shows the saved filter");
            send(new EditFilterPayload(id, Op.BACK, -1, 0, ""));
            assertInstanceOf(RouterScreen.class, HOST.screen(), "Back returns to the router panel");
        });
    }

    @Test
    void j20_blacklistRuleAndStockLimitDecideWhatMoves() {
        UUID network = network("filter rules");
        // Along z 405: the source at x 530 extracts; stock at 534 and rule at 538 insert with
        // priority 5; rest at 526 inserts with no filter and no priority set.
        BlockPos a = new BlockPos(530, 1, 405), b = new BlockPos(534, 1, 405), c = new BlockPos(538, 1, 405);
        RouterBlockEntity from = router(a, network, PortMode.EXTRACT);
        RouterBlockEntity stock = router(b, network, PortMode.INSERT);
        RouterBlockEntity rule = router(c, network, PortMode.INSERT);
        // An unfiltered destination served last takes whatever the filtered ones leave.
        BlockPos rest = new BlockPos(526, 1, 405);
        router(rest, network, PortMode.INSERT);
        stock.setPriority(ResourceType.ITEM, Direction.UP, 5);
        rule.setPriority(ResourceType.ITEM, Direction.UP, 5);
        // The source face blacklists cobblestone, so extraction itself skips it.
        from.setFilter(ResourceType.ITEM, Direction.UP, new Filter(Filter.ListMode.BLACKLIST, false,
                List.of(new FilterEntry.ItemEntry(new ItemStack(Items.COBBLESTONE), 0))));
        // The 5 in the iron entry is the stock limit the stock router fills up to.
        stock.setFilter(ResourceType.ITEM, Direction.UP, new Filter(Filter.ListMode.WHITELIST, false,
                List.of(new FilterEntry.ItemEntry(new ItemStack(Items.IRON_INGOT), 5))));
        rule.setFilter(ResourceType.ITEM, Direction.UP, new Filter(Filter.ListMode.WHITELIST, false,
                List.of(new FilterEntry.RuleEntry(ItemRule.EMPTY.withFlag(ItemRule.Property.DAMAGED, true), 0))));
        Container source = (Container) HOST.level().getBlockEntity(a);
        source.setItem(0, new ItemStack(Items.IRON_INGOT, 16));
        source.setItem(1, new ItemStack(Items.COBBLESTONE, 16));
        // Damage 40 makes one sword damaged; the other is new.
        source.setItem(2, damaged(40));
        source.setItem(3, new ItemStack(Items.DIAMOND_SWORD));
        HOST.tick(200);
        Container stocked = (Container) HOST.level().getBlockEntity(b), ruled = (Container) HOST.level().getBlockEntity(c);
        assertEquals(5, stocked.countItem(Items.IRON_INGOT), "insert fills up to the stock limit");
        assertEquals(1, ruled.countItem(Items.DIAMOND_SWORD), "the rule takes one sword ...");
        assertTrue(ruled.getItem(0).isDamaged(), "... the damaged one");
        Container others = (Container) HOST.level().getBlockEntity(rest);
        // 16 iron minus the 5 held at the stock limit leaves 11 for the unfiltered router, and the
        // new sword the rule refused also lands there.
        assertEquals(11, others.countItem(Items.IRON_INGOT));
        assertEquals(1, others.countItem(Items.DIAMOND_SWORD));
        assertEquals(16, source.countItem(Items.COBBLESTONE), "the blacklisted item is never extracted");
        assertEquals(0, others.countItem(Items.COBBLESTONE));
    }

    @Test
    void j20_cardInTheGroupCardSlotFiltersTheFace() {
        UUID network = network("card slot");
        BlockPos a = new BlockPos(520, 1, 420), b = new BlockPos(524, 1, 420);
        router(a, network, PortMode.EXTRACT);
        RouterBlockEntity to = router(b, network, PortMode.INSERT);
        ItemStack card = new ItemStack(ModItems.FILTER_CARD.get());
        FilterCardItem.setContents(card, new FilterCardItem.Contents(ResourceType.ITEM, new Filter(Filter.ListMode.WHITELIST,
                false, List.of(new FilterEntry.ItemEntry(new ItemStack(Items.IRON_INGOT), 0)))));
        near(to.getBlockPos(), () -> {
            HOST.openMenu(to.getBlockPos());
            HOST.tick();
            RouterMenu menu = assertInstanceOf(RouterMenu.class, HOST.player().containerMenu);
            // Selects the item UP face as a menu button, by the index RouterSnapshot gives it, so
            // the quick move that follows targets that face's card slot.
            HOST.minecraft().gameMode.handleInventoryButtonClick(menu.containerId, RouterSnapshot.index(ResourceType.ITEM, Direction.UP));
            HOST.player().getInventory().setItem(0, card);
            HOST.tick();
            // Quick-moves the hotbar's first slot, where the card was put, with mouse button 0.
            HOST.minecraft().gameMode.handleInventoryMouseClick(menu.containerId, RouterMenu.HOTBAR_START, 0,
                    ClickType.QUICK_MOVE, HOST.minecraft().player);
            HOST.tick();
        });
        assertEquals(1, to.cardCount(ResourceType.ITEM, Direction.UP), "shift-click put the card on the selected face");
        assertTrue(HOST.player().getInventory().getItem(0).isEmpty());
        Container from = (Container) HOST.level().getBlockEntity(a);
        from.setItem(0, new ItemStack(Items.IRON_INGOT, 8));
        from.setItem(1, new ItemStack(Items.COBBLESTONE, 8));
        HOST.tick(200);
        Container into = (Container) HOST.level().getBlockEntity(b);
        assertEquals(8, into.countItem(Items.IRON_INGOT));
        assertEquals(0, into.countItem(Items.COBBLESTONE), "the card's whitelist holds cobblestone back");
    }

    @Test
    void j20_storageChestFilterEditedFromItsScreenGatesInserts() {
        BlockPos pos = new BlockPos(520, 1, 425);
        HOST.place(pos, ModItems.STORAGE_CHEST.get());
        StorageChestBlockEntity chest = assertInstanceOf(StorageChestBlockEntity.class, HOST.level().getBlockEntity(pos));
        near(pos, () -> {
            StorageListScreen list = assertInstanceOf(StorageListScreen.class, HOST.openMenu(pos));
            send(new StorageActionPayload(list.getMenu().containerId, StorageKind.CHEST, StorageActionPayload.Action.OPEN_FILTER));
            FilterScreen screen = assertInstanceOf(FilterScreen.class, HOST.screen(), "the chest's filter opens");
            send(new EditFilterPayload(screen.getMenu().containerId, Op.ENTRIES, -1, 0, "",
                    List.of(new FilterEntry.ItemEntry(new ItemStack(Items.IRON_INGOT), 5))));
            send(new EditFilterPayload(screen.getMenu().containerId, Op.BACK, -1, 0, ""));
            assertInstanceOf(StorageListScreen.class, HOST.screen(), "Back returns to the list");
        });
        assertEquals(1, chest.filter().entries().size());
        // The capability is queried on the chest's north side, as a hopper beside it would.
        IItemHandler side = HOST.level().getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.NORTH);
        // Offering 8 iron against a limit of 5 returns 3; then 8 cobblestone, which the filter
        // does not limit, all go in, so the chest holds 5 + 8 = 13.
        assertEquals(3, ItemHandlerHelper.insertItem(side, new ItemStack(Items.IRON_INGOT, 8), false).getCount(),
                "a hopper fills the iron up to its limit of 5");
        assertTrue(ItemHandlerHelper.insertItem(side, new ItemStack(Items.COBBLESTONE, 8), false).isEmpty(),
                "a type the filter does not limit goes in");
        assertEquals(13, chest.storage().total());
    }
}
