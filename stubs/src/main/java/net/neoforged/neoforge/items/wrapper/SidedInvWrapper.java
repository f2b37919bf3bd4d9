// Stand-in for NeoForge's SidedInvWrapper: an item handler view of one face of a WorldlyContainer (furnace...).
package net.neoforged.neoforge.items.wrapper;

import net.minecraft.core.Direction;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

public class SidedInvWrapper implements IItemHandlerModifiable {
    private final WorldlyContainer inv;
    private final Direction side;
    private final InvWrapper plain;

    public SidedInvWrapper(WorldlyContainer inv, Direction side) {
        this.inv = inv;
        this.side = side;
        this.plain = new InvWrapper(inv);
    }

    /**
     * An index past the face's slots throws here, whereas NeoForge's SidedInvWrapper maps it to no
     * slot, so there an insert gives the stack back, an extract gives an empty stack and a lookup
     * gives an empty stack.
     */
    private int slot(int index) {
        return side == null ? index : inv.getSlotsForFace(side)[index];
    }

    @Override
    public int getSlots() {
        return side == null ? inv.getContainerSize() : inv.getSlotsForFace(side).length;
    }

    @Override
    public ItemStack getStackInSlot(int index) {
        return inv.getItem(slot(index));
    }

    @Override
    public ItemStack insertItem(int index, ItemStack stack, boolean simulate) {
        int s = slot(index);
        if (stack.isEmpty() || (side != null && !inv.canPlaceItemThroughFace(s, stack, side))) {
            return stack;
        }
        return plain.insertItem(s, stack, simulate);
    }

    @Override
    public ItemStack extractItem(int index, int amount, boolean simulate) {
        int s = slot(index);
        ItemStack existing = inv.getItem(s);
        if (existing.isEmpty() || (side != null && !inv.canTakeItemThroughFace(s, existing, side))) {
            return ItemStack.EMPTY;
        }
        return plain.extractItem(s, amount, simulate);
    }

    @Override
    public int getSlotLimit(int index) {
        return inv.getMaxStackSize();
    }

    @Override
    public boolean isItemValid(int index, ItemStack stack) {
        int s = slot(index);
        return side == null ? inv.canPlaceItem(s, stack) : inv.canPlaceItemThroughFace(s, stack, side);
    }

    @Override
    public void setStackInSlot(int index, ItemStack stack) {
        inv.setItem(slot(index), stack);
    }
}
