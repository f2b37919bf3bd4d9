// Stand-in for Minecraft's ContainerHelper: item list helpers and NBT save/load of item lists.
package net.minecraft.world;

import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public final class ContainerHelper {
    private ContainerHelper() {}

    public static ItemStack removeItem(List<ItemStack> items, int slot, int amount) {
        return slot >= 0 && slot < items.size() && !items.get(slot).isEmpty() && amount > 0 ? items.get(slot).split(amount) : ItemStack.EMPTY;
    }
    public static ItemStack takeItem(List<ItemStack> items, int slot) {
        return slot >= 0 && slot < items.size() ? items.set(slot, ItemStack.EMPTY) : ItemStack.EMPTY;
    }
    public static CompoundTag saveAllItems(CompoundTag tag, NonNullList<ItemStack> items, HolderLookup.Provider registries) {
        return saveAllItems(tag, items, true, registries);
    }
    public static CompoundTag saveAllItems(CompoundTag tag, NonNullList<ItemStack> items, boolean alwaysPutTag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (int i = 0; i < items.size(); i++) {
            ItemStack s = items.get(i);
            if (!s.isEmpty()) {
                CompoundTag e = new CompoundTag();
                e.putByte("Slot", (byte) i);
                list.add(s.save(registries, e));
            }
        }
        if (!list.isEmpty() || alwaysPutTag) tag.put("Items", list);
        return tag;
    }
    public static void loadAllItems(CompoundTag tag, NonNullList<ItemStack> items, HolderLookup.Provider registries) {
        ListTag list = tag.getList("Items", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.getCompound(i);
            int slot = e.getByte("Slot") & 255;
            // In this stub, a stack that fails to parse sets the slot to ItemStack.EMPTY.
            // Minecraft's loadAllItems sets the slot only when parsing succeeds, so there a bad
            // entry leaves the slot's earlier stack in place.
            if (slot < items.size()) items.set(slot, ItemStack.parse(registries, e).orElse(ItemStack.EMPTY));
        }
    }

    public static int clearOrCountMatchingItems(Container c, java.util.function.Predicate<ItemStack> p, int max, boolean count) {
        int n = 0;
        for (int i = 0; i < c.getContainerSize(); i++) {
            ItemStack s = c.getItem(i);
            int m = clearOrCountMatchingItems(s, p, max - n, count);
            if (m > 0 && !count && s.isEmpty()) c.setItem(i, ItemStack.EMPTY);
            n += m;
        }
        return n;
    }
    public static int clearOrCountMatchingItems(ItemStack s, java.util.function.Predicate<ItemStack> p, int max, boolean count) {
        if (s.isEmpty() || !p.test(s)) return 0;
        if (count) return s.getCount();
        int m = max < 0 ? s.getCount() : Math.min(max, s.getCount());
        s.shrink(m);
        return m;
    }
}
