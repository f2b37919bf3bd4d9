// Stand-in for Minecraft's ItemContainerContents: the item list a container item carries as a component.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

public final class ItemContainerContents {
    public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());
    /**
     * Encodes a bare list of optional stacks, whereas Minecraft encodes slot-indexed entries
     * capped at 256.
     */
    public static final Codec<ItemContainerContents> CODEC = ItemStack.OPTIONAL_CODEC.listOf().xmap(ItemContainerContents::new, c -> c.items);
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemContainerContents> STREAM_CODEC =
            ItemStack.OPTIONAL_LIST_STREAM_CODEC.map(ItemContainerContents::new, c -> c.items);
    private final List<ItemStack> items;

    /**
     * No 256-slot limit is checked here, whereas Minecraft throws for more than 256 items.
     */
    private ItemContainerContents(List<ItemStack> items) {
        List<ItemStack> copy = new ArrayList<>(items.size());
        for (ItemStack s : items) copy.add(s.copy());
        int last = copy.size();
        while (last > 0 && copy.get(last - 1).isEmpty()) last--;
        this.items = List.copyOf(copy.subList(0, last));
    }
    public static ItemContainerContents fromItems(List<ItemStack> items) { return new ItemContainerContents(items); }
    public void copyInto(NonNullList<ItemStack> list) {
        for (int i = 0; i < list.size(); i++) list.set(i, i < items.size() ? items.get(i).copy() : ItemStack.EMPTY);
    }
    public ItemStack copyOne() { return items.isEmpty() ? ItemStack.EMPTY : items.get(0).copy(); }
    public Stream<ItemStack> stream() { return items.stream().map(ItemStack::copy); }
    public Stream<ItemStack> nonEmptyStream() { return items.stream().filter(s -> !s.isEmpty()).map(ItemStack::copy); }
    public Iterable<ItemStack> nonEmptyItems() { return items.stream().filter(s -> !s.isEmpty()).toList(); }
    public Iterable<ItemStack> nonEmptyItemsCopy() { return nonEmptyStream().toList(); }
    @Override public boolean equals(Object o) {
        return o instanceof ItemContainerContents c && ItemStack.listMatches(items, c.items);
    }
    @Override public int hashCode() { return ItemStack.hashStackList(items); }
}
