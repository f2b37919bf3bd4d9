// Stand-in for Minecraft's StackedContents: counts of items for recipe-book matching (named only).
package net.minecraft.world.entity.player;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class StackedContents {
    public final Map<Item, Integer> contents = new HashMap<>();
    public void accountStack(ItemStack s) { if (!s.isEmpty()) contents.merge(s.getItem(), s.getCount(), Integer::sum); }
    public void clear() { contents.clear(); }
}
