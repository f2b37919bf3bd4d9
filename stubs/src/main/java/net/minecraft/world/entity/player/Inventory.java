// Stand-in for Minecraft's Inventory: a player's 36 main, 4 armour and 1 offhand slots.
package net.minecraft.world.entity.player;

import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.NonNullList;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.Nameable;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;

public class Inventory implements Container, Nameable {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;
    public static final int NOT_FOUND_INDEX = -1;
    public final NonNullList<ItemStack> items = NonNullList.withSize(36, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    public int selected;
    public final Player player;
    private int timesChanged;

    public Inventory(@Nullable Player player) { this.player = player; }

    public static int getSelectionSize() { return 9; }
    public static boolean isHotbarSlot(int i) { return i >= 0 && i < 9; }
    public ItemStack getSelected() { return isHotbarSlot(selected) ? items.get(selected) : ItemStack.EMPTY; }
    public int getFreeSlot() { for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i; return -1; }
    public int findSlotMatchingItem(ItemStack s) {
        for (int i = 0; i < items.size(); i++) if (!items.get(i).isEmpty() && ItemStack.isSameItemSameComponents(s, items.get(i))) return i;
        return -1;
    }
    public int getSlotWithRemainingSpace(ItemStack s) {
        if (hasRemainingSpaceForItem(getItem(selected), s)) return selected;
        if (hasRemainingSpaceForItem(getItem(SLOT_OFFHAND), s)) return SLOT_OFFHAND;
        for (int i = 0; i < items.size(); i++) if (hasRemainingSpaceForItem(items.get(i), s)) return i;
        return -1;
    }
    private boolean hasRemainingSpaceForItem(ItemStack dest, ItemStack s) {
        return !dest.isEmpty() && ItemStack.isSameItemSameComponents(dest, s) && dest.isStackable() && dest.getCount() < getMaxStackSize(dest);
    }

    public boolean add(ItemStack stack) { return add(-1, stack); }
    /**
     * When no slot takes the stack and the player has infinite materials, Minecraft empties the
     * stack and reports success; this stub returns false or leaves the count. It also sets no pop
     * time on a placed unstackable stack.
     */
    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (stack.isDamaged() || !stack.isStackable()) {
            if (slot == -1) slot = getFreeSlot();
            if (slot < 0) return false;
            items.set(slot, stack.copyAndClear());
            return true;
        }
        int before;
        do { before = stack.getCount(); stack.setCount(addResource(slot, stack)); }
        while (!stack.isEmpty() && stack.getCount() < before);
        return stack.getCount() < before || stack.isEmpty();
    }
    private int addResource(int slot, ItemStack stack) {
        if (slot == -1) slot = getSlotWithRemainingSpace(stack);
        if (slot == -1) slot = getFreeSlot();
        if (slot == -1) return stack.getCount();
        ItemStack cur = getItem(slot);
        if (cur.isEmpty()) { cur = stack.copyWithCount(0); setItem(slot, cur); }
        int room = getMaxStackSize(cur) - cur.getCount();
        int move = Math.min(stack.getCount(), room);
        if (move == 0) return stack.getCount();
        cur.grow(move);
        return stack.getCount() - move;
    }
    public void placeItemBackInInventory(ItemStack stack) { placeItemBackInInventory(stack, true); }
    /**
     * sendPacket is ignored here; in Minecraft it decides whether each filled slot is sent to a
     * server player's client.
     */
    public void placeItemBackInInventory(ItemStack stack, boolean sendPacket) {
        while (!stack.isEmpty()) {
            int slot = getSlotWithRemainingSpace(stack);
            if (slot == -1) slot = getFreeSlot();
            if (slot == -1) { if (player != null) player.drop(stack, false); return; }
            int move = Math.min(stack.getCount(), getMaxStackSize(stack) - getItem(slot).getCount());
            if (add(slot, stack.split(move))) continue;
        }
    }
    public void removeItem(ItemStack stack) {
        for (NonNullList<ItemStack> l : compartments) for (int i = 0; i < l.size(); i++) if (l.get(i) == stack) { l.set(i, ItemStack.EMPTY); return; }
    }

    private NonNullList<ItemStack> listFor(int slot) { return slot < 36 ? items : slot < 40 ? armor : offhand; }
    private int indexFor(int slot) { return slot < 36 ? slot : slot < 40 ? slot - 36 : slot - 40; }
    @Override public int getContainerSize() { return 41; }
    @Override public boolean isEmpty() { for (var l : compartments) for (ItemStack s : l) if (!s.isEmpty()) return false; return true; }
    @Override public ItemStack getItem(int slot) { return slot < 0 || slot >= 41 ? ItemStack.EMPTY : listFor(slot).get(indexFor(slot)); }
    @Override public ItemStack removeItem(int slot, int amount) {
        if (slot < 0 || slot >= 41) return ItemStack.EMPTY;
        var l = listFor(slot); int i = indexFor(slot);
        return l.get(i).isEmpty() ? ItemStack.EMPTY : net.minecraft.world.ContainerHelper.removeItem(l, i, amount);
    }
    @Override public ItemStack removeItemNoUpdate(int slot) {
        if (slot < 0 || slot >= 41) return ItemStack.EMPTY;
        var l = listFor(slot); int i = indexFor(slot);
        ItemStack s = l.get(i); l.set(i, ItemStack.EMPTY); return s;
    }
    @Override public void setItem(int slot, ItemStack stack) { if (slot >= 0 && slot < 41) listFor(slot).set(indexFor(slot), stack); }
    @Override public void setChanged() { timesChanged++; }
    public int getTimesChanged() { return timesChanged; }
    @Override public boolean stillValid(Player p) { return player == null || player.isAlive(); }
    @Override public void clearContent() { for (var l : compartments) l.clear(); }
    @Override public int countItem(Item item) { return Container.super.countItem(item); }
    public boolean contains(ItemStack stack) {
        for (var l : compartments) for (ItemStack s : l) if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack)) return true;
        return false;
    }
    public boolean contains(TagKey<Item> tag) { for (var l : compartments) for (ItemStack s : l) if (!s.isEmpty() && s.is(tag)) return true; return false; }
    public boolean contains(Predicate<ItemStack> p) { for (var l : compartments) for (ItemStack s : l) if (p.test(s)) return true; return false; }
    public int clearOrCountMatchingItems(Predicate<ItemStack> p, int max, Container craftSlots) {
        int n = 0;
        boolean count = max == 0;
        n += net.minecraft.world.ContainerHelper.clearOrCountMatchingItems(this, p, max - n, count);
        n += net.minecraft.world.ContainerHelper.clearOrCountMatchingItems(craftSlots, p, max - n, count);
        if (player != null) {
            ItemStack carried = player.containerMenu.getCarried();
            n += net.minecraft.world.ContainerHelper.clearOrCountMatchingItems(carried, p, max - n, count);
            if (carried.isEmpty()) player.containerMenu.setCarried(ItemStack.EMPTY);
        }
        return n;
    }
    public void replaceWith(Inventory other) { for (int i = 0; i < getContainerSize(); i++) setItem(i, other.getItem(i)); selected = other.selected; }
    public void dropAll() { for (var l : compartments) for (int i = 0; i < l.size(); i++) { ItemStack s = l.get(i); if (!s.isEmpty() && player != null) { player.drop(s, true); l.set(i, ItemStack.EMPTY); } } }
    @Override public Component getName() { return Component.translatable("container.inventory"); }
}
