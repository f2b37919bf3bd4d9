/*
 * Game tests for the router's range upgrade: which tier's menu slot takes it, how it is written to
 * and read back from the block entity's tag, and that breaking the router drops it. Every test
 * places a chest with a router on top through RangeTestSupport, then runs its checks one tick
 * later inside startSequence, ending with thenSucceed. The menu tests open a RouterMenu for a test
 * player, probe slots with mayPlace, move stacks with QUICK_MOVE clicks, and compare the router's
 * upgrade state before and after.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.menu.RouterMenu;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Upgrade de alcance: o slot do menu em cada tier, o salvamento e o drop ao
 * quebrar o roteador.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class RangeUpgradeGameTests {
    /** O Avançado aceita o upgrade de alcance, e só no slot dele. */
    @GameTest(template = "empty")
    public static void slotAcceptsOnAdvanced(GameTestHelper helper) {
        // The router sits at relative (1, 2, 1), on the chest at (1, 1, 1), in the Advanced tier.
        RouterBlockEntity router = RangeTestSupport.chestWithRouter(helper, RouterTier.ADVANCED);

        helper.startSequence().thenExecuteAfter(1, () -> {
            // openMenu returns the menu, so the player it creates comes back through this
            // one-element array.
            ServerPlayer[] who = new ServerPlayer[1];
            RouterMenu menu = RangeTestSupport.openMenu(helper, router, who);
            ServerPlayer player = who[0];

            // Slot 39 is the range slot and slot 38 the chunk-loading slot, as the failure
            // messages here state.
            helper.assertTrue(
                    menu.getSlot(39).mayPlace(RangeTestSupport.rangeUpgrade()),
                    "slot de alcance recusou o upgrade no Avançado");
            helper.assertFalse(
                    menu.getSlot(39).mayPlace(new ItemStack(Items.DIAMOND)),
                    "slot de alcance aceitou diamante");
            // Os dois slots de upgrade não aceitam o do outro.
            helper.assertFalse(
                    menu.getSlot(39)
                            .mayPlace(new ItemStack(ModItems.CHUNK_LOADER_UPGRADE.get())),
                    "slot de alcance aceitou o de chunk loading");
            helper.assertFalse(
                    menu.getSlot(38).mayPlace(RangeTestSupport.rangeUpgrade()),
                    "slot de chunk loading aceitou o de alcance");

            // O clique-rápido leva o upgrade pro seu slot. O 29 é o slot do
            // menu da hotbar 0.
            player.getInventory().setItem(0, RangeTestSupport.rangeUpgrade());
            // Hotbar slot 0 of the player inventory shows up as menu slot 29.
            int hotbar0 = 29;
            // A QUICK_MOVE click with button 0 is a shift-click; the checks below require it to
            // land in the range slot, not the chunk-loading one, and to empty the hotbar slot.
            menu.clicked(hotbar0, 0, ClickType.QUICK_MOVE, player);
            helper.assertTrue(router.rangeUpgrade().is(ModItems.RANGE_UPGRADE.get()), "o upgrade de alcance não foi para o roteador");
            helper.assertTrue(router.rangeActive(), "o upgrade de alcance não vale no Avançado");
            helper.assertTrue(menu.getSlot(hotbar0).getItem().isEmpty(), "o upgrade ficou no inventário");
            helper.assertFalse(router.hasChunkUpgrade(), "o upgrade de alcance foi para o slot de chunk loading");

            // E volta pelo clique-rápido no slot de alcance.
            menu.clicked(39, 0, ClickType.QUICK_MOVE, player);
            // Removing the stack must also turn rangeActive off, so the effect follows the slot's
            // contents.
            helper.assertTrue(router.rangeUpgrade().isEmpty(), "o upgrade de alcance ficou no roteador");
            helper.assertFalse(router.rangeActive(), "alcance ativo sem o upgrade");
            // A fresh stack is passed here, so the check matches on the item, not on the exact
            // instance that went in.
            helper.assertTrue(player.getInventory().contains(RangeTestSupport.rangeUpgrade()), "o upgrade não voltou ao inventário");

            // Fecha o menu do jogador.
            player.containerMenu = player.inventoryMenu;
        }).thenSucceed();
    }

    /** No Básico o slot de alcance não aceita o upgrade. */
    @GameTest(template = "empty")
    public static void slotRefusesOnBasic(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.chestWithRouter(helper, RouterTier.BASIC);

        helper.startSequence().thenExecuteAfter(1, () -> {
            ServerPlayer[] who = new ServerPlayer[1];
            RouterMenu menu = RangeTestSupport.openMenu(helper, router, who);
            ServerPlayer player = who[0];

            // The refusal is checked twice: on the block entity rule and on the menu slot that
            // relies on it for the Basic tier.
            helper.assertFalse(router.acceptsRangeUpgradeHere(RangeTestSupport.rangeUpgrade()), "o Básico aceitou o upgrade");
            helper.assertFalse(
                    menu.getSlot(39).mayPlace(RangeTestSupport.rangeUpgrade()),
                    "slot de alcance aceitou o upgrade no Básico");

            player.getInventory().setItem(0, RangeTestSupport.rangeUpgrade());
            int hotbar0 = 29;
            // On Basic the shift-click must neither place the upgrade in the router nor lose it,
            // so it stays in the player's inventory.
            menu.clicked(hotbar0, 0, ClickType.QUICK_MOVE, player);
            helper.assertTrue(router.rangeUpgrade().isEmpty(), "o upgrade de alcance entrou no Básico");
            helper.assertTrue(player.getInventory().contains(RangeTestSupport.rangeUpgrade()), "o upgrade sumiu do inventário");
            // Pointing containerMenu back at the inventory menu detaches the test menu from the
            // player.
            player.containerMenu = player.inventoryMenu;
        }).thenSucceed();
    }

    /**
     * O upgrade de alcance é salvo e lido na chave dele, e não na do outro
     * upgrade.
     */
    @GameTest(template = "empty")
    public static void rangeUpgradeSavedAndReloaded(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.chestWithRouter(helper, RouterTier.ADVANCED);

        helper.startSequence().thenExecuteAfter(1, () -> {
            router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
            // saveWithFullMetadata writes the block entity's full tag, which the loading step
            // below reads back.
            CompoundTag tag = router.saveWithFullMetadata(helper.getLevel().registryAccess());

            helper.assertTrue(tag.contains("range_upgrade"), "range_upgrade não foi salvo");
            // The key "upgrade" belongs to the other upgrade slot, so the range upgrade must not
            // end up stored there.
            helper.assertFalse(tag.contains("upgrade"), "o upgrade de alcance foi salvo na chave do outro");

            // A separate block entity with the same position and state, never placed in the level,
            // shows that the tag alone restores the slot.
            RouterBlockEntity copy = new RouterBlockEntity(router.getBlockPos(), router.getBlockState());
            copy.loadWithComponents(tag, helper.getLevel().registryAccess());
            helper.assertTrue(copy.rangeUpgrade().is(ModItems.RANGE_UPGRADE.get()), "range_upgrade não foi lido");
            helper.assertTrue(
                    copy.upgrade().isEmpty(),
                    "o upgrade de alcance foi lido no slot do outro");
        }).thenSucceed();
    }

    /** Quebrar o roteador solta o upgrade de alcance. */
    @GameTest(template = "empty")
    public static void breakDropsRangeUpgrade(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.chestWithRouter(helper, RouterTier.ADVANCED);
        // This is the router's position from chestWithRouter, directly above the chest.
        BlockPos routerPos = new BlockPos(1, 2, 1);

        helper.startSequence().thenExecuteAfter(1, () -> {
            router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
            helper.destroyBlock(routerPos);
            helper.assertBlockNotPresent(ModBlocks.ROUTER.get(), routerPos);
            // The dropped upgrade must be found as an item entity within 2.0 blocks of where the
            // router stood.
            helper.assertItemEntityPresent(ModItems.RANGE_UPGRADE.get(), routerPos, 2.0);
        }).thenSucceed();
    }
}
