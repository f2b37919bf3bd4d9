package io.github.sylelor.wirelessautomate.resonator;

import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.registry.ModItems;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The catalyst side of a core: redstone, resonance dust or a charged dust,
 * one kind at a time and never mixed.
 * <p>
 * The acceptance rule itself is {@link CatalystRule}.
 */
public final class CoreCatalyst {
    /**
     * Upper bound on the stored count, whatever the catalyst kind.
     */
    public static final int MAX = 64;

    /**
     * The item is kept after the count reaches 0, so an empty catalyst still saves an id.
     */
    private Item item = Items.REDSTONE;
    private int count;

    /** Only plain stacks, without component changes, are accepted. */
    public static boolean accepts(RouterTier coreTier, ItemStack stack) {
        // Stacks whose components differ from the item's defaults are refused.
        return !stack.isEmpty()
                && stack.getComponentsPatch().isEmpty()
                && accepts(coreTier, stack.getItem());
    }

    /**
     * Maps the item to its kind; charged dust passes its own tier, and any other item is refused.
     */
    static boolean accepts(RouterTier coreTier, Item item) {
        if (item == Items.REDSTONE) {
            return CatalystRule.accepts(coreTier.ordinal(), CatalystRule.Kind.REDSTONE, -1);
        }
        if (item == ModItems.RESONANCE_DUST.get()) {
            return CatalystRule.accepts(coreTier.ordinal(), CatalystRule.Kind.DUST, -1);
        }
        return item instanceof ChargedDustItem charged
                && CatalystRule.accepts(coreTier.ordinal(), CatalystRule.Kind.CHARGED, charged.tier().ordinal());
    }

    /** Any item that can become the catalyst, whatever the core tier. */
    public static boolean isCatalyst(Item item) {
        return item == Items.REDSTONE || item == ModItems.RESONANCE_DUST.get() || item instanceof ChargedDustItem;
    }

    /** The message shown when a core at {@code coreTier} refuses a catalyst. */
    public static Component refusal(RouterTier coreTier) {
        // Cores that need charged dust name the dust for their own tier.
        return CatalystRule.needsCharged(coreTier.ordinal())
                ? Component.translatable(
                        "block.wirelessautomate.resonance_core.needs_charged_dust",
                        ModItems.CHARGED_DUSTS.get(coreTier).get().getDescription())
                : Component.translatable("block.wirelessautomate.resonance_core.needs_dust");
    }

    public int count() {
        return count;
    }

    public Item item() {
        return item;
    }

    public ItemStack stack() {
        return count > 0 ? new ItemStack(item, count) : ItemStack.EMPTY;
    }

    /**
     * An empty catalyst takes any acceptable stack; a loaded one takes only
     * its own item.
     */
    public boolean canAdd(RouterTier coreTier, ItemStack stack) {
        return accepts(coreTier, stack) && (count == 0 || stack.is(item));
    }

    /** Adds up to {@code offered}; returns how many were taken. */
    int add(Item added, int offered) {
        // A loaded catalyst refuses other items; an empty one takes any.
        if (count > 0 && added != item) {
            return 0;
        }
        // With 60 stored and 10 offered, 4 are taken; a negative offer takes 0.
        int taken = Math.max(0, Math.min(offered, MAX - count));
        // The item switches only when something is taken, so a zero offer never changes the kind.
        if (taken > 0) {
            item = added;
            count += taken;
        }
        return taken;
    }

    /** Replaces the stack wholesale, clamping the count to {@code 0..MAX}. */
    void set(Item catalyst, int count) {
        this.item = catalyst;
        this.count = Math.max(0, Math.min(MAX, count));
    }

    /** Uses up one catalyst item. */
    void spend() {
        // Spending from an empty catalyst leaves it at 0.
        count = Math.max(0, count - 1);
    }

    void save(CompoundTag tag) {
        // The count is saved under this key for every kind, not only for redstone.
        tag.putInt("redstone", count);
        tag.putString("catalyst", BuiltInRegistries.ITEM.getKey(item).toString());
    }

    void load(CompoundTag tag) {
        // A missing, unknown or non-catalyst id falls back to redstone.
        count = Math.max(0, Math.min(MAX, tag.getInt("redstone")));
        // Reset first so that a failed parse leaves redstone, not the previous item.
        item = Items.REDSTONE;
        if (tag.contains("catalyst")) {
            var id = ResourceLocation.tryParse(tag.getString("catalyst"));
            var loaded = id == null ? null : BuiltInRegistries.ITEM.getOptional(id).orElse(null);
            if (loaded != null && isCatalyst(loaded)) item = loaded;
        }
    }
}
