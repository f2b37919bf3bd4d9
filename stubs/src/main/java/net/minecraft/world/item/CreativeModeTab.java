// Stand-in for Minecraft's CreativeModeTab: a named tab listing items.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

public class CreativeModeTab {
    private final Component displayName;
    private final Type type;
    private final Supplier<ItemStack> iconGenerator;
    private final DisplayItemsGenerator generator;
    private Collection<ItemStack> displayItems = List.of();

    public enum Type { CATEGORY, INVENTORY, HOTBAR, SEARCH }

    CreativeModeTab(Component name, Type type, Supplier<ItemStack> icon, DisplayItemsGenerator gen) {
        this.displayName = name; this.type = type; this.iconGenerator = icon; this.generator = gen;
    }
    public static Builder builder() { return new Builder(); }
    public Component getDisplayName() { return displayName; }
    public ItemStack getIconItem() { return iconGenerator.get(); }
    public Type getType() { return type; }
    public Collection<ItemStack> getDisplayItems() { return displayItems; }
    /**
     * Returns the same list as the tab itself, unlike Minecraft, which keeps a separate search
     * set.
     */
    public Collection<ItemStack> getSearchTabDisplayItems() { return displayItems; }
    public boolean contains(ItemStack s) { for (ItemStack d : displayItems) if (ItemStack.isSameItemSameComponents(d, s)) return true; return false; }
    public void buildContents(ItemDisplayParameters params) {
        List<ItemStack> out = new ArrayList<>();
        // Visibility is ignored and duplicates are kept; Minecraft sorts each stack into tab and
        // search lists by visibility and throws on a repeated stack.
        generator.accept(params, new Output() { @Override public void accept(ItemStack s, TabVisibility v) { out.add(s); } });
        displayItems = out;
    }

    public record ItemDisplayParameters(net.minecraft.world.flag.FeatureFlagSet enabledFeatures, boolean hasPermissions, net.minecraft.core.HolderLookup.Provider holders) {}
    public enum TabVisibility { PARENT_AND_SEARCH_TABS, PARENT_TAB_ONLY, SEARCH_TAB_ONLY }
    @FunctionalInterface public interface DisplayItemsGenerator { void accept(ItemDisplayParameters params, Output output); }
    public interface Output {
        void accept(ItemStack stack, TabVisibility visibility);
        default void accept(ItemStack stack) { accept(stack, TabVisibility.PARENT_AND_SEARCH_TABS); }
        default void accept(ItemLike item) { accept(new ItemStack(item)); }
        default void accept(ItemLike item, TabVisibility v) { accept(new ItemStack(item), v); }
        default void acceptAll(Collection<ItemStack> stacks) { stacks.forEach(this::accept); }
    }
    public static class Builder {
        private Component name = Component.empty();
        private Supplier<ItemStack> icon = () -> ItemStack.EMPTY;
        private DisplayItemsGenerator gen = (p, o) -> {};
        private Type type = Type.CATEGORY;
        public Builder title(Component c) { name = c; return this; }
        public Builder icon(Supplier<ItemStack> s) { icon = s; return this; }
        public Builder displayItems(DisplayItemsGenerator g) { gen = g; return this; }
        /**
         * Ordering keys are ignored here and in the next method.
         */
        public Builder withTabsBefore(Object... keys) { return this; }
        public Builder withTabsAfter(Object... keys) { return this; }
        public Builder type(Type t) { type = t; return this; }
        public CreativeModeTab build() { return new CreativeModeTab(name, type, icon, gen); }
    }
}
