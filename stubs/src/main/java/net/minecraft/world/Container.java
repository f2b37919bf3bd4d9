// Stand-in for Minecraft's Container: an indexed item inventory.
package net.minecraft.world;

import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface Container extends Clearable {
    int DEFAULT_DISTANCE_BUFFER = 4;

    int getContainerSize();
    boolean isEmpty();
    ItemStack getItem(int slot);
    ItemStack removeItem(int slot, int amount);
    ItemStack removeItemNoUpdate(int slot);
    void setItem(int slot, ItemStack stack);
    void setChanged();
    boolean stillValid(Player player);

    default int getMaxStackSize() { return 99; }
    default int getMaxStackSize(ItemStack stack) { return Math.min(getMaxStackSize(), stack.getMaxStackSize()); }
    default void startOpen(Player player) {}
    default void stopOpen(Player player) {}
    default boolean canPlaceItem(int slot, ItemStack stack) { return true; }
    default boolean canTakeItem(Container target, int slot, ItemStack stack) { return true; }

    default int countItem(Item item) {
        int n = 0;
        for (int i = 0; i < getContainerSize(); i++) { ItemStack s = getItem(i); if (s.is(item)) n += s.getCount(); }
        return n;
    }
    default boolean hasAnyOf(Set<Item> items) { return hasAnyMatching(s -> !s.isEmpty() && items.contains(s.getItem())); }
    default boolean hasAnyMatching(Predicate<ItemStack> p) {
        for (int i = 0; i < getContainerSize(); i++) if (p.test(getItem(i))) return true;
        return false;
    }

    static boolean stillValidBlockEntity(BlockEntity be, Player player) { return stillValidBlockEntity(be, player, DEFAULT_DISTANCE_BUFFER); }
    static boolean stillValidBlockEntity(BlockEntity be, Player player, int buffer) {
        var level = be.getLevel();
        var pos = be.getBlockPos();
        if (level == null || level.getBlockEntity(pos) != be) return false;
        return player.canInteractWithBlock(pos, buffer);
    }
}
