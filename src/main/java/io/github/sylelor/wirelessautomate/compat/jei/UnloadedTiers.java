/*
 * Removes from JEI every item tied to a router tier whose loaded() is false. Tier-keyed items from
 * four maps are gathered into a set, then every registered item stack is checked against it, and
 * pattern docks are also hidden when the tier read from the stack itself is not loaded.
 */
package io.github.sylelor.wirelessautomate.compat.jei;

import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.storage.StorageBlockItem;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.runtime.IIngredientManager;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * Esconde do JEI os itens de tiers não carregados, incluindo as docas de padrão desses tiers.
 */
final class UnloadedTiers {

    private UnloadedTiers() { }

    static void hide(IIngredientManager ingredients) {
        // A set keeps the check for each stack a single lookup.
        Set<Item> unloaded = new HashSet<>();
        for (Map<RouterTier, ? extends DeferredItem<?>> universal :
                List.of(ModItems.TUNED_CRYSTALS, ModItems.CHARGED_DUSTS,
                        ModItems.RESONATOR_HEARTS, ModItems.TIER_CORES))
            universal.forEach((tier, item) -> { if (!tier.loaded()) unloaded.add(item.get()); });
        Item dock = ModItems.PATTERN_DOCK.get();
        // && binds tighter than ||, so the tier check on the stack applies only to dock stacks.
        List<ItemStack> toHide = ingredients.getAllItemStacks().stream()
                .filter(stack -> unloaded.contains(stack.getItem())
                        || stack.is(dock) && !StorageBlockItem.tierOf(stack).loaded())
                .toList();
        // The removal call is skipped when every tier is loaded and nothing matched.
        if (!toHide.isEmpty())
            ingredients.removeIngredientsAtRuntime(VanillaTypes.ITEM_STACK, toHide);
    }
}
