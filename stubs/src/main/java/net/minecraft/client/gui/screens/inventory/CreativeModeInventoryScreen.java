// Stand-in for Minecraft's CreativeModeInventoryScreen: the creative screen with its item picker menu (the player's inventory rows) and a search box; tabs are not modelled.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Unlike the game, there are no tabs, scrolling or item list: the picker menu holds only the
 * player's first nine inventory slots, the search box stays hidden and both flag arguments go
 * unused.
 */
public class CreativeModeInventoryScreen extends AbstractContainerScreen<CreativeModeInventoryScreen.ItemPickerMenu> {
    private EditBox searchBox;

    public CreativeModeInventoryScreen(Player player, FeatureFlagSet enabledFeatures, boolean displayOperatorCreativeTab) {
        super(new ItemPickerMenu(player), player.getInventory(), Component.empty());
        this.imageHeight = 136;
        this.imageWidth = 195;
    }

    @Override
    protected void init() {
        super.init();
        searchBox = new EditBox(font, leftPos + 82, topPos + 6, 80, 9, Component.translatable("itemGroup.search"));
        searchBox.setMaxLength(50);
        searchBox.setBordered(false);
        searchBox.setVisible(false);
        addWidget(searchBox);
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {}

    public static class ItemPickerMenu extends AbstractContainerMenu {
        public ItemPickerMenu(Player player) {
            super(null, 0);
            Inventory inventory = player.getInventory();
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(inventory, col, 9 + col * 18, 112));
            }
        }

        @Override
        public ItemStack quickMoveStack(Player player, int index) {
            return ItemStack.EMPTY;
        }

        @Override
        public boolean stillValid(Player player) {
            return true;
        }
    }
}
