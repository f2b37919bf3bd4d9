package io.github.sylelor.wirelessautomate.storage;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * The chest as slots for hoppers and pipes: one slot per slice, plus an empty slot at the end
 * for new types. The stack shown in a slot is the same instance until its count changes (or
 * someone altered it), so callers polling the slots do not allocate.
 */
public final class ItemStorageHandler implements IItemHandler {
    private final ItemStorage storage;
    private final List<ItemStack> views = new ArrayList<>();
    private long[] viewCounts = new long[8];

    public ItemStorageHandler(ItemStorage storage) {
        this.storage = storage;
    }

    @Override
    public int getSlots() {
        return storage.slots() + 1;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        long count = storage.count(slot);
        if (count <= 0) return ItemStack.EMPTY;
        ItemStack key = storage.key(slot);
        while (views.size() <= slot) views.add(ItemStack.EMPTY);
        if (viewCounts.length <= slot) viewCounts = java.util.Arrays.copyOf(viewCounts, Math.max(slot + 1, viewCounts.length * 2));
        ItemStack view = views.get(slot);
        int shown = (int) Math.min(count, Integer.MAX_VALUE);
        if (view.isEmpty() || viewCounts[slot] != count || view.getCount() != shown
                || !ItemStack.isSameItemSameComponents(view, key)) {
            view = key.copyWithCount(shown);
            views.set(slot, view);
            viewCounts[slot] = count;
        }
        return view;
    }

    /** Any slot takes any accepted item: the storage keys by variant, not by slot. */
    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        long accepted = storage.insert(stack, stack.getCount(), simulate);
        if (accepted <= 0) return stack;
        return accepted >= stack.getCount() ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - (int) accepted);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        if (amount <= 0 || storage.count(slot) <= 0) return ItemStack.EMPTY;
        ItemStack key = storage.key(slot);
        int want = Math.min(amount, key.getMaxStackSize());
        long taken = storage.extract(key, want, simulate);
        return taken <= 0 ? ItemStack.EMPTY : key.copyWithCount((int) taken);
    }

    @Override
    public int getSlotLimit(int slot) {
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return !stack.isEmpty() && storage.insert(stack, 1, true) > 0;
    }
}
