// Stand-in for Minecraft's SimpleContainer: a plain list-backed Container.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final int size;
    public final NonNullList<ItemStack> items;
    private final List<ContainerListener> listeners = new ArrayList<>();

    public interface ContainerListener { void containerChanged(Container container); }

    public SimpleContainer(int size) { this.size = size; this.items = NonNullList.withSize(size, ItemStack.EMPTY); }
    public SimpleContainer(ItemStack... stacks) { this.size = stacks.length; this.items = NonNullList.of(ItemStack.EMPTY, stacks); }

    public void addListener(ContainerListener l) { listeners.add(l); }
    public void removeListener(ContainerListener l) { listeners.remove(l); }
    public NonNullList<ItemStack> getItems() { return items; }
    @Override public int getContainerSize() { return size; }
    @Override public boolean isEmpty() { for (ItemStack s : items) if (!s.isEmpty()) return false; return true; }
    @Override public ItemStack getItem(int slot) { return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY; }
    @Override public ItemStack removeItem(int slot, int amount) {
        ItemStack r = ContainerHelper.removeItem(items, slot, amount);
        if (!r.isEmpty()) setChanged();
        return r;
    }
    @Override public ItemStack removeItemNoUpdate(int slot) {
        ItemStack s = items.get(slot);
        if (s.isEmpty()) return ItemStack.EMPTY;
        items.set(slot, ItemStack.EMPTY);
        return s;
    }
    @Override public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        stack.limitSize(getMaxStackSize(stack));
        setChanged();
    }
    public ItemStack addItem(ItemStack stack) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        ItemStack rest = stack.copy();
        for (int i = 0; i < size && !rest.isEmpty(); i++) {
            ItemStack s = items.get(i);
            if (ItemStack.isSameItemSameComponents(s, rest)) {
                int move = Math.min(rest.getCount(), getMaxStackSize(s) - s.getCount());
                if (move > 0) { s.grow(move); rest.shrink(move); }
            }
        }
        for (int i = 0; i < size && !rest.isEmpty(); i++) {
            // The leftover is stored with items.set, not through setItem as in Minecraft, so it is
            // not cut down to the slot's maximum stack size.
            if (items.get(i).isEmpty()) { items.set(i, rest.copyAndClear()); }
        }
        setChanged();
        return rest.isEmpty() ? ItemStack.EMPTY : rest;
    }
    public boolean canAddItem(ItemStack stack) {
        for (ItemStack s : items) if (s.isEmpty() || (ItemStack.isSameItemSameComponents(s, stack) && s.getCount() < getMaxStackSize(s))) return true;
        return false;
    }
    @Override public void setChanged() { for (ContainerListener l : List.copyOf(listeners)) l.containerChanged(this); }
    @Override public boolean stillValid(Player player) { return true; }
    @Override public void clearContent() { items.clear(); setChanged(); }
}
