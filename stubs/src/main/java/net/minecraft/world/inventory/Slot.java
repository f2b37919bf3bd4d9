// Stand-in for Minecraft's Slot: a menu slot over one index of a container.
package net.minecraft.world.inventory;

import java.util.Optional;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class Slot {
    private final int slot;
    public final Container container;
    public int index;
    /** Not final: NeoForge's access transformer opens them so screens can move slots. */
    public int x;
    public int y;

    public Slot(Container container, int slot, int x, int y) { this.container = container; this.slot = slot; this.x = x; this.y = y; }

    public void onQuickCraft(ItemStack oldStack, ItemStack newStack) {
        int n = newStack.getCount() - oldStack.getCount();
        if (n > 0) onQuickCraft(newStack, n);
    }
    protected void onQuickCraft(ItemStack stack, int amount) {}
    protected void onSwapCraft(int amount) {}
    protected void checkTakeAchievements(ItemStack stack) {}
    public void onTake(Player player, ItemStack stack) { setChanged(); }
    public boolean mayPlace(ItemStack stack) { return true; }
    public ItemStack getItem() { return container.getItem(slot); }
    public boolean hasItem() { return !getItem().isEmpty(); }
    public void setByPlayer(ItemStack stack) { setByPlayer(stack, getItem()); }
    public void setByPlayer(ItemStack newStack, ItemStack oldStack) { set(newStack); }
    public void set(ItemStack stack) { container.setItem(slot, stack); setChanged(); }
    public void setChanged() { container.setChanged(); }
    public int getMaxStackSize() { return container.getMaxStackSize(); }
    public int getMaxStackSize(ItemStack stack) { return Math.min(getMaxStackSize(), stack.getMaxStackSize()); }
    public ItemStack remove(int amount) { return container.removeItem(slot, amount); }
    public boolean mayPickup(Player player) { return true; }
    public boolean isActive() { return true; }
    public boolean isHighlightable() { return true; }
    public boolean isFake() { return false; }
    public int getContainerSlot() { return slot; }
    public boolean isSameInventory(Slot other) { return other.container == container; }
    public Optional<ItemStack> tryRemove(int count, int decrement, Player player) {
        if (!mayPickup(player)) return Optional.empty();
        if (!allowModification(player) && decrement < getItem().getCount()) return Optional.empty();
        count = Math.min(count, decrement);
        ItemStack r = remove(count);
        if (r.isEmpty()) return Optional.empty();
        if (getItem().isEmpty()) setByPlayer(ItemStack.EMPTY, r);
        return Optional.of(r);
    }
    public ItemStack safeTake(int count, int decrement, Player player) {
        Optional<ItemStack> r = tryRemove(count, decrement, player);
        r.ifPresent(s -> onTake(player, s));
        return r.orElse(ItemStack.EMPTY);
    }
    public ItemStack safeInsert(ItemStack stack) { return safeInsert(stack, stack.getCount()); }
    public ItemStack safeInsert(ItemStack stack, int max) {
        if (!stack.isEmpty() && mayPlace(stack)) {
            ItemStack cur = getItem();
            int n = Math.min(Math.min(max, stack.getCount()), getMaxStackSize(stack) - cur.getCount());
            if (n <= 0) return stack;
            if (cur.isEmpty()) setByPlayer(stack.split(n));
            else if (ItemStack.isSameItemSameComponents(cur, stack)) { stack.shrink(n); cur.grow(n); setByPlayer(cur); }
        }
        return stack;
    }
    public boolean allowModification(Player player) { return mayPickup(player) && mayPlace(getItem()); }
}
