// Stand-in for Minecraft's ItemEnchantments: enchantment -> level map held as a component.
package net.minecraft.world.item.component;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.world.item.enchantment.Enchantment;

public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());
    private final Map<Holder<Enchantment>, Integer> levels;

    private ItemEnchantments(Map<Holder<Enchantment>, Integer> levels) { this.levels = Map.copyOf(levels); }
    public ItemEnchantments with(Holder<Enchantment> e, int level) {
        Map<Holder<Enchantment>, Integer> m = new LinkedHashMap<>(levels);
        // No upper cap is applied here, whereas Minecraft limits enchantment levels to 255.
        if (level <= 0) m.remove(e); else m.put(e, level);
        return new ItemEnchantments(m);
    }
    public int getLevel(Holder<Enchantment> e) { return levels.getOrDefault(e, 0); }
    public Set<Holder<Enchantment>> keySet() { return levels.keySet(); }
    public Set<Map.Entry<Holder<Enchantment>, Integer>> entrySet() { return levels.entrySet(); }
    public int size() { return levels.size(); }
    public boolean isEmpty() { return levels.isEmpty(); }
    @Override public boolean equals(Object o) { return o instanceof ItemEnchantments i && i.levels.equals(levels); }
    @Override public int hashCode() { return levels.hashCode(); }
}
