// Stand-in for the item handler a Mekanism factory shows on a configured side: a run of its slots,
// inputs (insert only) or outputs (extract only).
package mekanism.standin;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * Maps slot n onto slot first + n of the shared handler; input views only insert, output views
 * only extract and accept no item.
 */
public class FactorySlots implements IItemHandler {
    private final ItemStackHandler items;
    private final int first;
    private final int count;
    private final boolean input;

    public FactorySlots(ItemStackHandler items, int first, int count, boolean input) {
        this.items = items;
        this.first = first;
        this.count = count;
        this.input = input;
    }

    @Override
    public int getSlots() {
        return count;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return items.getStackInSlot(first + slot);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        return input ? items.insertItem(first + slot, stack, simulate) : stack;
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        return input ? ItemStack.EMPTY : items.extractItem(first + slot, amount, simulate);
    }

    @Override
    public int getSlotLimit(int slot) {
        return items.getSlotLimit(first + slot);
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return input && items.isItemValid(first + slot, stack);
    }
}
