/*
 * Defines an item bound at construction to one RouterTier. The item exposes that tier and names it
 * in a gray tooltip line.
 */
package io.github.sylelor.wirelessautomate.resonator;

import io.github.sylelor.wirelessautomate.block.RouterTier;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** Resonance dust charged for one router tier. */
public class ChargedDustItem extends Item {
    private final RouterTier tier;

    public ChargedDustItem(RouterTier tier, Properties properties) {
        super(properties);
        this.tier = tier;
    }

    public RouterTier tier() {
        return tier;
    }

    @Override
    public void appendHoverText(
            ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // The tier's translation key is passed as an argument to the tooltip translation, so the
        // localized tier name appears inside it. The line depends only on the item's tier, not on
        // the stack.
        tooltip.add(Component.translatable(
                        "item.wirelessautomate.charged_dust.tooltip", Component.translatable(tier.translationKey()))
                .withStyle(ChatFormatting.GRAY));
    }
}
