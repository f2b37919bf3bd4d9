/*
 * Runs the storage jobs against one shared Host. Tests place storage chests, tanks and batteries
 * as a player and move resources into them through block capabilities or through routers joined to
 * a player network. They then check the screens the player opens on these blocks. The helpers
 * place routers and storage, and openNear moves both the server and the client player beside a
 * block for one screen action and then puts them back. The remaining tests run the mod's own game
 * tests by name, and gameTestsPass gathers every failure so that one assertion lists them all.
 * Test positions lie between x 560 and 594, so the tests do not overlap in the shared level.
 */
package io.github.sylelor.wirelessautomate.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.client.storage.StorageListScreen;
import io.github.sylelor.wirelessautomate.client.storage.StorageScalarScreen;
import io.github.sylelor.wirelessautomate.gametest.ChestCompactingGameTests;
import io.github.sylelor.wirelessautomate.gametest.ChestCraftingGameTests;
import io.github.sylelor.wirelessautomate.gametest.ChestUpgradeGameTests;
import io.github.sylelor.wirelessautomate.gametest.StorageEfficiencyGameTests;
import io.github.sylelor.wirelessautomate.gametest.TierUpgradeGameTests;
import io.github.sylelor.wirelessautomate.item.TierCoreItem;
import io.github.sylelor.wirelessautomate.menu.StorageListMenu;
import io.github.sylelor.wirelessautomate.menu.StorageScalarMenu;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.packet.StorageActionPayload;
import io.github.sylelor.wirelessautomate.packet.StorageActionPayload.Action;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModDataComponents;
import io.github.sylelor.wirelessautomate.registry.ModItems;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

import standin.host.Host;

/** Jobs J21–J25: storage blocks, storage screens, chest upgrades, tier upgrades. */
class StorageJobsTest {
    /**
     * The host is booted once when the class loads and is shared by every test. The static block
     * below comes after this field in the source, so it runs after the host exists.
     */
    private static final Host HOST = Host.boot("io.github.sylelor.wirelessautomate");

    static {
        // The router test area stays loaded, as with /forceload: far from the player, chunks unload.
        for (int x = 576 >> 4; x <= 590 >> 4; x++) HOST.level().setChunkForced(x, 410 >> 4, true);
    }

    /** A router the player places on the block at {@code machine}, its face UP in the network for one type. */
    private static void router(BlockPos machine, UUID network, ResourceType type, PortMode mode) {
        // The router goes on the block above machine, and both setFaceNetwork and setMode are
        // keyed by resource type and the UP face.
        HOST.place(machine.above(), ModBlocks.ROUTER.get());
        RouterBlockEntity router = (RouterBlockEntity) HOST.level().getBlockEntity(machine.above());
        router.setFaceNetwork(type, Direction.UP, network);
        router.setMode(type, Direction.UP, mode);
    }

    private static <T extends StorageBlockEntity> T placeStorage(BlockPos pos, StorageKind kind, Class<T> type) {
        HOST.place(pos, ModItems.STORAGE.get(kind).get());
        // assertInstanceOf fails the test if the placed block entity is of another class, and
        // otherwise returns it typed as T.
        return assertInstanceOf(type, HOST.level().getBlockEntity(pos));
    }

    /** The player stands next to {@code pos}, right-clicks it and acts on the screen, then closes it and goes back. */
    private static void openNear(BlockPos pos, java.util.function.Consumer<net.minecraft.client.gui.screens.Screen> action) {
        Vec3 home = HOST.player().position();
        // The player stands two blocks south of the block, close enough to open it.
        BlockPos at = pos.south(2);
        HOST.player().teleportTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        // The client player is moved along with the server player, so both sides agree on the
        // position.
        HOST.minecraft().player.setPos(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        try {
            HOST.openMenu(pos);
            HOST.tick();
            action.accept(HOST.screen());
        } finally {
            HOST.closeScreen();
            HOST.player().teleportTo(home.x, home.y, home.z);
            HOST.minecraft().player.setPos(home.x, home.y, home.z);
        }
    }

    private static StorageChestBlockEntity placeChest(BlockPos pos) {
        HOST.place(pos, ModItems.STORAGE_CHEST.get());
        return assertInstanceOf(StorageChestBlockEntity.class, HOST.level().getBlockEntity(pos));
    }

    @Test
    void j21_placedChestTakesItemsThroughAFaceAndSurvivalBreakKeepsThem() {
        BlockPos pos = new BlockPos(560, 1, 400);
        StorageChestBlockEntity chest = placeChest(pos);
        IItemHandler side = HOST.level().getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.NORTH);
        assertNotNull(side, "an item handler on the side, as a hopper sees it");
        // The loop tries slots in order and stops at the first one that takes the whole stack of
        // 64.
        for (int i = 0; i < side.getSlots(); i++) {
            if (side.insertItem(i, new ItemStack(Items.DIAMOND, 64), false).isEmpty()) break;
        }
        HOST.tick(2);
        assertEquals(64, chest.storage().total());
        assertTrue(HOST.level().getBlockState(pos).getAnalogOutputSignal(HOST.level(), pos) > 0, "comparator sees the fill");

        HOST.player().setGameMode(GameType.SURVIVAL);
        HOST.player().setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_PICKAXE));
        // Survival mode and a diamond pickaxe make this break drop the chest as an item.
        assertTrue(HOST.breakBlock(pos));
        // The drop search covers a box grown by 1.5 around pos and keeps only storage chest items.
        List<ItemEntity> drops = HOST.level().getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1.5),
                e -> e.getItem().is(ModItems.STORAGE_CHEST.get()));
        assertEquals(1, drops.size(), "one chest item drops");
        ItemStack dropped = drops.get(0).getItem().copy();
        // The copy is taken first, then the entities are discarded so they cannot be picked up
        // later.
        drops.forEach(ItemEntity::discard);
        assertNotNull(dropped.get(ModDataComponents.STORAGE_CONTENTS.get()), "the drop points at the parked contents");

        // When the block below is air, the chest's own now-empty position is clicked; otherwise
        // the top of the block below is clicked. Either way the new chest lands at pos.
        BlockPos clicked = HOST.level().getBlockState(pos.below()).isAir() ? pos : pos.below();
        // Sneaking makes the click place the item instead of using the clicked block.
        HOST.sneaking(() -> HOST.useItemOn(dropped, clicked, Direction.UP));
        StorageChestBlockEntity again = assertInstanceOf(StorageChestBlockEntity.class, HOST.level().getBlockEntity(pos));
        assertEquals(64, again.storage().count(new ItemStack(Items.DIAMOND)), "placing it back restores the contents");
    }

    @Test
    void j22_chestScreenListsTheContentsAndShiftClickDeposits() {
        BlockPos pos = new BlockPos(566, 1, 400);
        StorageChestBlockEntity chest = placeChest(pos);
        // Inventory slot 9 is the first main-inventory slot above the hotbar.
        HOST.player().getInventory().setItem(9, new ItemStack(Items.IRON_INGOT, 20));
        StorageListScreen screen = assertInstanceOf(StorageListScreen.class, HOST.openMenu(pos));
        StorageListMenu<?> menu = screen.getMenu();
        // This finds the menu slot that shows the client player's inventory slot 9.
        Slot iron = menu.slots.stream()
                .filter(s -> s.container == HOST.minecraft().player.getInventory() && s.getContainerSlot() == 9)
                .findFirst().orElseThrow();
        // Shift is held through InputConstants, so the click below is a shift-click. It is
        // released in finally, so later clicks in the shared client are not shifted.
        InputConstants.setKeyDown(InputConstants.KEY_LSHIFT, true);
        try {
            // Adding 8 aims at the middle of the 16-pixel slot.
            HOST.click(screen.getGuiLeft() + iron.x + 8, screen.getGuiTop() + iron.y + 8);
        } finally {
            InputConstants.setKeyDown(InputConstants.KEY_LSHIFT, false);
        }
        HOST.tick(2);
        assertEquals(20, chest.storage().total(), "the stack went into the chest");
        assertEquals(1, menu.view().entries().size(), "the screen lists the stored type");
        assertEquals(20, menu.view().entries().get(0).count());
        HOST.closeScreen();
    }

    @Test
    void j21_tankAndBatteryFilledThroughRoutersShowTheirAmounts() {
        // Each run gets a fresh network whose name carries a random UUID, so runs do not collide.
        UUID network = NetworkSavedData.get(HOST.server()).create(HOST.player().getUUID(), "storage " + UUID.randomUUID()).id();
        BlockPos cauldron = new BlockPos(576, 1, 410), tankPos = new BlockPos(579, 1, 410);
        BlockPos fromPos = new BlockPos(582, 1, 410), toPos = new BlockPos(585, 1, 410);
        // Level 3 makes the cauldron full, one bucket of water for the extracting router.
        HOST.setBlock(cauldron, Blocks.WATER_CAULDRON.defaultBlockState().setValue(LayeredCauldronBlock.LEVEL, 3));
        router(cauldron, network, ResourceType.FLUID, PortMode.EXTRACT);
        StorageTankBlockEntity tank = placeStorage(tankPos, StorageKind.TANK, StorageTankBlockEntity.class);
        router(tankPos, network, ResourceType.FLUID, PortMode.INSERT);
        StorageBatteryBlockEntity from = placeStorage(fromPos, StorageKind.BATTERY, StorageBatteryBlockEntity.class);
        from.store().insert(50_000, false);
        router(fromPos, network, ResourceType.ENERGY, PortMode.EXTRACT);
        StorageBatteryBlockEntity to = placeStorage(toPos, StorageKind.BATTERY, StorageBatteryBlockEntity.class);
        router(toPos, network, ResourceType.ENERGY, PortMode.INSERT);
        // The loop ticks until the source battery is empty and the tank holds 1000. It stops after
        // 600 ticks, so a stuck transfer fails in the assertions instead of hanging.
        for (int i = 0; i < 600 && (from.total() > 0 || tank.total() < 1000); i++) HOST.tick();
        assertEquals(1000, tank.storage().count(new FluidStack(Fluids.WATER, 1)), "the cauldron's bucket went into the tank");
        assertEquals(50_000, to.total(), "the energy went into the other battery");

        openNear(tankPos, screen -> {
            StorageListScreen list = assertInstanceOf(StorageListScreen.class, screen, "a tank lists its fluids");
            assertEquals(1, list.shownCount());
            assertEquals(1000, list.shownAmount(list.shownKey(0)));
        });
        openNear(toPos, screen -> {
            StorageScalarScreen scalar = assertInstanceOf(StorageScalarScreen.class, screen, "a battery shows one amount");
            StorageScalarMenu menu = scalar.getMenu();
            assertTrue(menu.received());
            assertEquals(50_000, menu.stored());
            assertEquals(to.capacity(), menu.capacity());
            // Taking 20_000 out of 50_000 leaves 30_000, and one tick lets the screen's menu catch
            // up.
            to.store().extract(20_000, false);
            HOST.tick();
            assertEquals(30_000, menu.stored(), "the screen follows the battery");
            HOST.renderFrame();
        });
    }

    @Test
    void j22_chestListTakesItemsOutAsTheScreenAsks() {
        BlockPos pos = new BlockPos(588, 1, 410);
        StorageChestBlockEntity chest = placeChest(pos);
        ItemStack diamond = new ItemStack(Items.DIAMOND);
        // The chest holds 100 diamonds before the screen opens.
        chest.storage().insert(diamond, 100, false);
        HOST.player().getInventory().clearContent();
        openNear(pos, screen -> {
            StorageListMenu<?> menu = assertInstanceOf(StorageListScreen.class, screen).getMenu();
            java.util.function.Consumer<Action> send = action -> {
                // Each action goes to the server as a payload for this menu and diamond, and one
                // tick lets the server handle it.
                PacketDistributor.sendToServer(new StorageActionPayload(menu.containerId, StorageKind.CHEST, action,
                        Optional.of(diamond), -1));
                HOST.tick();
            };
            // TAKE_TO_INVENTORY moves one stack of 64, leaving 100 - 64 = 36.
            send.accept(Action.TAKE_TO_INVENTORY);
            assertEquals(64, HOST.player().getInventory().countItem(Items.DIAMOND), "a stack to the inventory");
            assertEquals(36, chest.storage().count(diamond));
            // TAKE_HALF puts half of the 36 that are left onto the cursor: 18 on the cursor and 18
            // in the chest.
            send.accept(Action.TAKE_HALF);
            assertEquals(18, HOST.player().containerMenu.getCarried().getCount(), "half of what is left onto the cursor");
            send.accept(Action.TAKE_STACK);
            assertEquals(18, chest.storage().count(diamond), "nothing is taken while the cursor holds something");
            // One diamond goes back from the cursor: the chest goes from 18 to 19 and the cursor
            // from 18 to 17.
            send.accept(Action.INSERT_CARRIED_ONE);
            assertEquals(19, chest.storage().count(diamond));
            assertEquals(17, HOST.player().containerMenu.getCarried().getCount());
            assertEquals(19, menu.view().entries().get(0).count(), "the list shows what is left");
            // The cursor is emptied, so no carried stack is left over when the screen closes.
            HOST.player().containerMenu.setCarried(ItemStack.EMPTY);
        });
        HOST.player().getInventory().clearContent();
    }

    @Test
    void j23_craftingUpgradeGridReturnsToTheChest() {
        assertTrue(HOST.gameTest(ChestUpgradeGameTests.class, "acceptsOneOfEachKind").hasSucceeded());
        assertTrue(HOST.gameTest(ChestCraftingGameTests.class, "resultadoRepoeAGradePeloBau").hasSucceeded());
        assertTrue(HOST.gameTest(ChestCraftingGameTests.class, "devolverPoeAGradeNoBau").hasSucceeded());
        assertTrue(HOST.gameTest(ChestCraftingGameTests.class, "jeiRecusaPedidoForaDaForma").hasSucceeded());
    }

    @Test
    void j23_craftingGridShowsTheVanillaRecipeResult() {
        BlockPos pos = new BlockPos(594, 1, 400);
        StorageChestBlockEntity chest = placeChest(pos);
        chest.upgrades().setUpgrade(0, new ItemStack(ModItems.CRAFTING_UPGRADE.get()));
        // In the row-major 3×3 grid, slots 0–2 take the top row of ingots and slots 4 and 7 take a
        // middle column of sticks, which is the iron pickaxe pattern.
        for (int i = 0; i < 3; i++) chest.upgrades().grid().set(i, new ItemStack(Items.IRON_INGOT));
        chest.upgrades().grid().set(4, new ItemStack(Items.STICK));
        chest.upgrades().grid().set(7, new ItemStack(Items.STICK));
        // changed() is called after editing the grid directly, before the screen is opened.
        chest.upgrades().changed();
        // The test expects menu slot 47 to hold the crafting result.
        openNear(pos, screen -> assertTrue(assertInstanceOf(StorageListScreen.class, screen).getMenu()
                .slots.get(47).getItem().is(Items.IRON_PICKAXE), "the grid shows the iron pickaxe"));
    }

    @Test
    void j24_compactingUpgradeTurnsIngotsIntoBlocksOnInsert() {
        assertTrue(HOST.gameTest(ChestCompactingGameTests.class, "indiceAchaPepitaLingoteBloco").hasSucceeded());
        assertTrue(HOST.gameTest(ChestCompactingGameTests.class, "compactaNaEntradaPeloHandler").hasSucceeded());
    }

    @Test
    void j25_tierCardOnARouterRaisesItsTierOneStep() {
        BlockPos chest = new BlockPos(572, 1, 400);
        // A vanilla chest gets a router on top that faces UP and sits at BASIC tier, set directly
        // without placement.
        HOST.setBlock(chest, net.minecraft.world.level.block.Blocks.CHEST.defaultBlockState());
        HOST.setBlock(chest.above(), ModBlocks.ROUTER.get().defaultBlockState()
                .setValue(RouterBlock.FACING, Direction.UP).setValue(RouterBlock.TIER, RouterTier.BASIC));
        HOST.player().setGameMode(GameType.SURVIVAL);
        // The card goes from BASIC to ADVANCED and is used in survival mode, so using it consumes
        // it.
        HOST.useItemOn(TierCoreItem.card(RouterTier.ADVANCED, RouterTier.BASIC), chest.above(), Direction.UP);
        assertEquals(RouterTier.ADVANCED, HOST.level().getBlockState(chest.above()).getValue(RouterBlock.TIER));
        // Both the block state property and the block entity's tier must show ADVANCED.
        assertEquals(RouterTier.ADVANCED, ((RouterBlockEntity) HOST.level().getBlockEntity(chest.above())).tier());
        assertTrue(HOST.player().getMainHandItem().isEmpty(), "the card is used up");

        assertTrue(HOST.gameTest(TierUpgradeGameTests.class, "directRecipeKeepsStorageContents").hasSucceeded());
        assertTrue(HOST.gameTest(TierUpgradeGameTests.class, "cardWithOriginRefusesOtherTier").hasSucceeded());
    }

    @Test
    void j21_batchedNoticeWakesTheAttachedRouter() {
        assertTrue(HOST.gameTest(StorageEfficiencyGameTests.class, "batchedNoticeWakesTheAttachedRouter").hasSucceeded());
    }

    @Test
    void storageRules_slotsStashUpgradesCraftingAndCompacting() {
        gameTestsPass(io.github.sylelor.wirelessautomate.gametest.StorageSlotGameTests.class, "exhaustedSlotDoesNotTakeTheNextType");
        gameTestsPass(StorageEfficiencyGameTests.class, "stashExpiresAfterTheDeadline", "chestNbtRoundTripsAndReusesTheKeys");
        gameTestsPass(ChestUpgradeGameTests.class, "upgradesAndGridTravelInTheDrop", "removalWithoutDropSpillsUpgrades");
        gameTestsPass(ChestCraftingGameTests.class, "doisJogadoresNaoDuplicam", "shiftNoResultadoNaoGuardaSemConsumir");
        gameTestsPass(ChestCompactingGameTests.class, "alvoEspecificoVenceOGlobal", "descompactarParaNaCapacidade",
                "itemComComponenteNaoCompacta", "payloadInvalidoEIgnorado", "listaAcimaDoTetoAindaEncolhe");
        gameTestsPass(TierUpgradeGameTests.class, "ringLeavesNothing", "noCardWithoutOrigin");
    }

    /** The mod's own game tests that must all pass; names the ones that do not. */
    private static void gameTestsPass(Class<?> holder, String... methods) {
        // Failures are collected instead of stopping at the first one, and the comparison with an
        // empty list then prints every failing name with its error.
        java.util.List<String> failed = new java.util.ArrayList<>();
        for (String m : methods) {
            var info = HOST.gameTest(holder, m);
            if (!info.hasSucceeded()) failed.add(m + ": " + info.getError());
        }
        org.junit.jupiter.api.Assertions.assertEquals(java.util.List.of(), failed);
    }
}
