/*
 * Builds the dock item's tooltip from the stack alone: the tier from StorageBlockItem.tierOf picks
 * both the tier label and the Config values for reach, and the pending line depends only on
 * whether a data component is present.
 */
package io.github.sylelor.wirelessautomate.dock;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.item.TierCoreItem;
import io.github.sylelor.wirelessautomate.registry.ModDataComponents;
import io.github.sylelor.wirelessautomate.storage.StorageBlockItem;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * The pattern dock's item; its tooltip shows the tier, the reach and whether it carries
 * pending contents.
 */
public class PatternDockItem extends BlockItem {
    public PatternDockItem(PatternDockBlock block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        RouterTier tier = StorageBlockItem.tierOf(stack);
        tooltip.add(Component.translatable(tier.translationKey()).withStyle(ChatFormatting.GRAY));
        // The arguments fill the translation in order, radius first and then the machine cap, each
        // formatted by TierCoreItem.grouped.
        tooltip.add(Component.translatable("block.wirelessautomate.pattern_dock.reach",
                TierCoreItem.grouped(Config.dockRadius(tier)),
                TierCoreItem.grouped(Config.dockMaxMachines(tier))).withStyle(ChatFormatting.DARK_AQUA));
        // Only the component's presence is checked, not its contents; the dock block entity sets
        // it when it writes non-empty pending contents into the dropped item.
        if (stack.has(ModDataComponents.PATTERN_DOCK_PENDING.get())) {
            tooltip.add(Component.translatable("block.wirelessautomate.pattern_dock.pending")
                    .withStyle(ChatFormatting.GOLD));
        }
    }
}
