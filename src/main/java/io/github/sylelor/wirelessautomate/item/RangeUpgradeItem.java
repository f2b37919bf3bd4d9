package io.github.sylelor.wirelessautomate.item;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.block.RouterTier;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Upgrade de ALCANCE. O tooltip lista, para cada tier carregado, o raio e o máximo de máquinas;
 * tiers cujo {@code machineRadius} seja 0 são omitidos.
 */
public class RangeUpgradeItem extends Item {
    public RangeUpgradeItem(Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        // Lê o raio efetivo da configuração.
        for (var tier : RouterTier.values()) {
            // Radius and machine count are read from config each time the tooltip is built, so
            // config changes show up right away.
            int radius = Config.machineRadius(tier);
            // Tiers that are not loaded, or whose radius is zero or negative, get no line.
            if (!tier.loaded() || radius <= 0) continue;
            tooltip.add(Component.translatable("item.wirelessautomate.range_upgrade.tooltip.tier",
                            Component.translatable(tier.translationKey()), radius, Config.maxMachines(tier))
                    .withStyle(ChatFormatting.GRAY));
        }
        // This line is always added, even when every tier was skipped.
        tooltip.add(Component.translatable("item.wirelessautomate.range_upgrade.tooltip.link")
                .withStyle(ChatFormatting.DARK_GRAY));
    }

}
