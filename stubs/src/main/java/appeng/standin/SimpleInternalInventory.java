// Stand-in for AE2's plain internal inventory: a fixed number of item slots in memory.
package appeng.standin;

import appeng.api.inventories.InternalInventory;

import net.minecraft.world.item.ItemStack;

public class SimpleInternalInventory implements InternalInventory {
    private final ItemStack[] slots;

    public SimpleInternalInventory(int size) {
        slots = new ItemStack[size];
        java.util.Arrays.fill(slots, ItemStack.EMPTY);
    }

    @Override
    public int size() {
        return slots.length;
    }

    @Override
    public ItemStack getStackInSlot(int slotIndex) {
        return slots[slotIndex];
    }

    @Override
    public void setItemDirect(int slotIndex, ItemStack stack) {
        slots[slotIndex] = stack.isEmpty() ? ItemStack.EMPTY : stack;
    }
}
