/*
 * Defines an item bound to one router tier. find scans every player inventory slot for a heart of
 * exactly that tier. The tooltip shows a craft line or an upgrade line depending on whether the
 * tier has a previous tier.
 */
package io.github.sylelor.wirelessautomate.resonator;

import io.github.sylelor.wirelessautomate.block.RouterTier;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import org.jetbrains.annotations.Nullable;

/**
 * The resonator heart of one router tier.
 */
public class ResonatorHeartItem extends Item {

    private final RouterTier tier;

    /**
     * This is a prefix for tooltip translation keys, and appendHoverText appends "craft" or
     * "upgrade" to it.
     */
    private static final String KEY = "item.wirelessautomate.resonator_heart.tooltip.";

    public ResonatorHeartItem(RouterTier tier, Item.Properties properties) {
        super(properties);
        this.tier = tier;
    }

    public RouterTier tier() {
        return tier;
    }

    /** The heart of exactly this tier anywhere in the inventory, or null. */
    @Nullable
    static ItemStack find(Player player, RouterTier tier) {
        Inventory inventory = player.getInventory();
        // Slots are walked by index and the first match is returned. A heart of any other tier is
        // skipped, and the returned stack is the one held in the inventory.
        for (int i = 0, n = inventory.getContainerSize(); i < n; i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.getItem() instanceof ResonatorHeartItem heart && heart.tier == tier) {
                return stack;
            }
        }
        return null;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> lines, TooltipFlag flag) {
        Component name = Component.translatable(tier.translationKey());
        // A tier with no previous tier gets the craft line and every other tier gets the upgrade
        // line. The tier's translated name is passed as the argument.
        lines.add(Component.translatable(tier.previous() == null ? KEY + "craft" : KEY + "upgrade", name)
                .withStyle(ChatFormatting.GRAY));
    }
}
