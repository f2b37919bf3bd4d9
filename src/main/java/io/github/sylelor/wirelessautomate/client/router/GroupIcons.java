/*
 * Builds the icon for a range group as an item stack of the block whose id the group stores,
 * keeping one stack per block id. The cache is tied to a single RangeView: passing a different
 * view instance to of clears it, and logging out resets both the view and the cache.
 */
package io.github.sylelor.wirelessautomate.client.router;

import io.github.sylelor.wirelessautomate.menu.RangeView;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/**
 * Ícone de grupo: o item do bloco daquele grupo, tirado do id gravado no grupo. Cacheado por view.
 */
@EventBusSubscriber(modid = "wirelessautomate", value = Dist.CLIENT)
public final class GroupIcons {
    private static RangeView view = RangeView.EMPTY;
    private static final Map<ResourceLocation, ItemStack> ICONS = new HashMap<>();

    private GroupIcons() {
    }

    static ItemStack of(RangeView range, RangeView.GroupView group) {
        // Compared by identity, so a new view instance clears the cache even if its contents are
        // equal.
        if (range != view) {
            view = range;
            ICONS.clear();
        }
        return ICONS.computeIfAbsent(group.block(), GroupIcons::create);
    }

    private static ItemStack create(ResourceLocation id) {
        return new ItemStack(BuiltInRegistries.BLOCK.get(id).asItem());
    }

    /** Limpa o cache ao sair do servidor. */
    @SubscribeEvent
    static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        view = RangeView.EMPTY;
        ICONS.clear();
    }

}
