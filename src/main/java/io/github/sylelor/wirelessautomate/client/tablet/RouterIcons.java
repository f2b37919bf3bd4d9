/*
 * Lazily builds and caches one router item stack per RouterTier, indexed by the tier's ordinal.
 */
package io.github.sylelor.wirelessautomate.client.tablet;

import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.item.RouterBlockItem;
import io.github.sylelor.wirelessautomate.registry.ModItems;

import net.minecraft.world.item.ItemStack;

final class RouterIcons {
    static final RouterTier[] TIERS = RouterTier.values();
    private static ItemStack[] stacks;

    private RouterIcons() {
    }

    static ItemStack of(RouterTier tier) {
        // Filled in a local array and assigned to stacks only once complete; every later call
        // returns the same shared stack instances.
        if (stacks == null) {
            ItemStack[] built = new ItemStack[TIERS.length];
            for (RouterTier t : TIERS) {
                built[t.ordinal()] = RouterBlockItem.withTier(ModItems.ROUTER.get(), t);
            }
            stacks = built;
        }
        return stacks[tier.ordinal()];
    }
}
