/*
 * Item handler over the Repairer's own item list, laid out by RepairerSlots as inputs 0 to 7, feed
 * 8 and outputs 9 to 16. An input takes a single cracked crystal, and only into an empty slot. The
 * feed slot stacks matching full, uncracked crystals up to 64. Only output slots give items back
 * out. Each non-simulated change edits the list in place and then calls itemsChanged on the
 * Repairer.
 */
package io.github.sylelor.wirelessautomate.repairer;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

/** Inputs accept only cracked crystals, one at a time; outputs accept nothing from outside. */
public final class RepairerItems implements IItemHandler {
    private final RepairerBlockEntity repairer;

    RepairerItems(RepairerBlockEntity repairer) {
        this.repairer = repairer;
    }

    @Override
    public int getSlots() {
        return RepairerSlots.TOTAL;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return this.repairer.items().get(slot);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        // isItemValid is false for every output slot, so this check alone stops any insertion into
        // outputs.
        if (stack.isEmpty() || !this.isItemValid(slot, stack)) {
            return stack;
        }

        ItemStack current = this.repairer.items().get(slot);
        if (RepairerSlots.isInput(slot)) {
            // An occupied input slot rejects the whole stack, even a matching one.
            if (!current.isEmpty()) {
                return stack;
            }
            if (!simulate) {
                // Only a one-item copy is stored, never the caller's stack. For example, inserting
                // 3 stores 1 and returns a remainder of 2.
                this.repairer.items().set(slot, stack.copyWithCount(1));
                this.repairer.itemsChanged();
            }
            return stack.copyWithCount(stack.getCount() - 1);
        }

        // The feed slot stacks only the same item with identical components.
        if (!current.isEmpty() && !ItemStack.isSameItemSameComponents(current, stack)) {
            return stack;
        }
        // Example: with 60 in the feed slot, inserting 10 moves 4 and hands back 6.
        int moved = Math.min(this.getSlotLimit(slot) - current.getCount(), stack.getCount());
        if (moved <= 0) {
            return stack;
        }
        if (!simulate) {
            if (current.isEmpty()) {
                this.repairer.items().set(slot, stack.copyWithCount(moved));
            } else {
                // Grows the stored stack in place, so the list entry keeps its identity.
                current.grow(moved);
            }
            this.repairer.itemsChanged();
        }
        return stack.copyWithCount(stack.getCount() - moved);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        // The feed and input slots are never extractable. Zero or negative amounts return EMPTY
        // without reading the slot.
        if (!RepairerSlots.isOutput(slot) || amount <= 0) {
            return ItemStack.EMPTY;
        }
        ItemStack current = this.repairer.items().get(slot);
        if (current.isEmpty()) {
            return ItemStack.EMPTY;
        }
        // Example: a request for 64 from a slot holding 5 returns 5. shrink then empties the slot.
        int taken = Math.min(amount, current.getCount());
        ItemStack out = current.copyWithCount(taken);
        if (!simulate) {
            current.shrink(taken);
            this.repairer.itemsChanged();
        }
        return out;
    }

    @Override
    public int getSlotLimit(int slot) {
        // Inputs hold one item. The feed and output slots both allow 64.
        return RepairerSlots.isInput(slot) ? 1 : 64;
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        if (RepairerSlots.isInput(slot)) {
            return RepairerSlots.acceptsCracked(stack);
        }
        return slot == RepairerSlots.FEED && RepairerSlots.acceptsFeed(stack);
    }

}
