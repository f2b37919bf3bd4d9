// Stand-in for NeoForge's IItemHandler: the slot-based item capability.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

public interface IItemHandler {
    int getSlots();

    /** The stack in the slot; callers must not modify it. */
    ItemStack getStackInSlot(int slot);

    /** Inserts into the slot; returns the remainder. Simulated inserts change nothing. */
    ItemStack insertItem(int slot, ItemStack stack, boolean simulate);

    /** Extracts up to {@code amount} from the slot; returns what was (or would be) taken. */
    ItemStack extractItem(int slot, int amount, boolean simulate);

    int getSlotLimit(int slot);

    boolean isItemValid(int slot, ItemStack stack);
}
