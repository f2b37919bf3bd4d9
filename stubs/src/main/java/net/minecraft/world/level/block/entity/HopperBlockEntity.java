// Stand-in for Minecraft's HopperBlockEntity: a vanilla container block entity with 5 slots that, every 8 ticks, pushes one item to the block it faces and pulls one from the block above (through the item handler capability).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;
import net.neoforged.neoforge.items.wrapper.InvWrapper;

/**
 * Unlike Minecraft's hopper, this one never picks up item entities above it, does not save its
 * cooldown with its data, and gives a hopper it feeds no fresh cooldown.
 */
public class HopperBlockEntity extends RandomizableContainerBlockEntity {
    private NonNullList<ItemStack> items = NonNullList.withSize(5, ItemStack.EMPTY);

    public HopperBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.HOPPER, pos, state); }
    protected HopperBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    @Override public int getContainerSize() { return 5; }
    @Override protected NonNullList<ItemStack> getItems() { return items; }
    @Override protected void setItems(NonNullList<ItemStack> items) { this.items = items; }
    @Override protected Component getDefaultName() { return Component.translatable("container.hopper"); }
    @Override protected AbstractContainerMenu createMenu(int id, Inventory inventory) { return new ChestMenu(net.minecraft.world.inventory.MenuType.HOPPER, id, inventory, this, 1, 5); }

    private int cooldownTime;

    /** Server ticker: when the cooldown is over and the hopper is enabled, push then pull; a move restarts the 8-tick cooldown. */
    public static void pushItemsTick(Level level, BlockPos pos, BlockState state, HopperBlockEntity hopper) {
        if (--hopper.cooldownTime > 0) return;
        hopper.cooldownTime = 0;
        if (state.hasProperty(HopperBlock.ENABLED) && !state.getValue(HopperBlock.ENABLED)) return;
        boolean moved = !hopper.isEmpty() && hopper.eject(level, pos, state);
        // Pulls even when full, where Minecraft skips the pull for a full hopper; here the
        // simulated insert just finds no room.
        moved |= hopper.suck(level, pos);
        if (moved) { hopper.cooldownTime = 8; hopper.setChanged(); }
    }
    private boolean eject(Level level, BlockPos pos, BlockState state) {
        Direction facing = state.hasProperty(HopperBlock.FACING) ? state.getValue(HopperBlock.FACING) : Direction.DOWN;
        IItemHandler to = level.getCapability(Capabilities.ItemHandler.BLOCK, pos.relative(facing), facing.getOpposite());
        if (to == null) return false;
        for (ItemStack stack : items) {
            if (stack.isEmpty() || !ItemHandlerHelper.insertItem(to, stack.copyWithCount(1), false).isEmpty()) continue;
            stack.shrink(1);
            return true;
        }
        return false;
    }
    private boolean suck(Level level, BlockPos pos) {
        IItemHandler from = level.getCapability(Capabilities.ItemHandler.BLOCK, pos.above(), Direction.DOWN);
        if (from == null) return false;
        IItemHandler self = new InvWrapper(this);
        for (int slot = 0; slot < from.getSlots(); slot++) {
            ItemStack one = from.extractItem(slot, 1, true);
            if (one.isEmpty() || !ItemHandlerHelper.insertItem(self, one, true).isEmpty()) continue;
            ItemHandlerHelper.insertItem(self, from.extractItem(slot, 1, false), false);
            return true;
        }
        return false;
    }
}
