// Stand-in for AE2's InternalInventory: a slotted item inventory of a block.
package appeng.api.inventories;

import net.minecraft.world.item.ItemStack;

/**
 * A slotted item inventory whose addItems shrinks only a copy and caps each slot at its limit or
 * the stack size, whichever is smaller.
 */
public interface InternalInventory {
    int size();

    ItemStack getStackInSlot(int slotIndex);

    void setItemDirect(int slotIndex, ItemStack stack);

    default int getSlotLimit(int slot) {
        return 64;
    }

    default boolean isItemValid(int slot, ItemStack stack) {
        return true;
    }

    /** Adds the stack to matching then empty slots; returns what did not fit. */
    default ItemStack addItems(ItemStack toBeAdded) {
        ItemStack left = toBeAdded.copy();
        for (int pass = 0; pass < 2 && !left.isEmpty(); pass++) {
            for (int i = 0; i < size() && !left.isEmpty(); i++) {
                ItemStack in = getStackInSlot(i);
                if (!isItemValid(i, left) || (pass == 0) == in.isEmpty()) continue;
                if (!in.isEmpty() && !ItemStack.isSameItemSameComponents(in, left)) continue;
                int limit = Math.min(getSlotLimit(i), left.getMaxStackSize());
                int move = Math.min(limit - in.getCount(), left.getCount());
                if (move <= 0) continue;
                setItemDirect(i, left.copyWithCount(in.getCount() + move));
                left.shrink(move);
            }
        }
        return left.isEmpty() ? ItemStack.EMPTY : left;
    }
}
