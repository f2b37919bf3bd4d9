// Stand-in for Minecraft's CrafterBlockEntity: a vanilla container block entity with 9 slots.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike Minecraft's crafter, no slot can be disabled and nothing is crafted; the menu is a plain
 * ChestMenu, not a CrafterMenu.
 */
public class CrafterBlockEntity extends RandomizableContainerBlockEntity {
    private NonNullList<ItemStack> items = NonNullList.withSize(9, ItemStack.EMPTY);

    public CrafterBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.CRAFTER, pos, state); }
    protected CrafterBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    @Override public int getContainerSize() { return 9; }
    @Override protected NonNullList<ItemStack> getItems() { return items; }
    @Override protected void setItems(NonNullList<ItemStack> items) { this.items = items; }
    @Override protected Component getDefaultName() { return Component.translatable("container.crafter"); }
    @Override protected AbstractContainerMenu createMenu(int id, Inventory inventory) { return new ChestMenu(net.minecraft.world.inventory.MenuType.GENERIC_3x3, id, inventory, this, 3, 3); }
}
