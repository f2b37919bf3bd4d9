/*
 * Registers JEI info pages for the Pattern Dock, one for each loaded router tier. Each page shows
 * a general description and a line with the tier name, the configured dock radius and the maximum
 * machine count from Config. The info is attached to a dock stack tagged with that tier through
 * StorageBlockItem.withTier, so each tiered stack shows its own values.
 */
package io.github.sylelor.wirelessautomate.compat.jei;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.item.TierCoreItem;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.storage.StorageBlockItem;

import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.network.chat.Component;

/** Informações do Pattern Dock no JEI: uma entrada por tier carregado, com
 *  alcance e limite de máquinas. */
final class DockInfo {

    private static final String KEY = "jei.wirelessautomate.pattern_dock.info";

    private DockInfo() {}

    static void register(final IRecipeRegistration registration) {
        for (final var tier : RouterTier.values()) {
            // Tiers that are not loaded get no info page and no dock stack in JEI's info.
            if (!tier.loaded()) continue;
            registration.addItemStackInfo(StorageBlockItem.withTier(ModItems.PATTERN_DOCK.get(), tier),
                    Component.translatable(KEY),
                    Component.translatable(KEY + ".reach", Component.translatable(tier.translationKey()),
                            TierCoreItem.grouped(Config.dockRadius(tier)),
                            TierCoreItem.grouped(Config.dockMaxMachines(tier))));
        }
    }
}
