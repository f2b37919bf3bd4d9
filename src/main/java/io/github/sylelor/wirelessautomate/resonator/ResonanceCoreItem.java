package io.github.sylelor.wirelessautomate.resonator;

import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.item.RouterBlockItem;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.ItemLike;

/**
 * O item do Núcleo Ressonante. O tier vai no componente {@code BLOCK_STATE}, como no roteador; o eco
 * guardado volta ao bloco pelos componentes do block entity.
 */
public class ResonanceCoreItem extends BlockItem {

    public ResonanceCoreItem(ResonanceCoreBlock block, Item.Properties properties) {
        super(block, properties);
    }

    /** O tier gravado na pilha; Básico quando não há. */
    public static RouterTier tierOf(ItemStack stack) {
        return RouterBlockItem.tierOf(stack);
    }

    /** Um Núcleo de {@code item} no tier dado. */
    public static ItemStack withTier(ItemLike item, RouterTier tier) {
        return RouterBlockItem.withTier(item, tier);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        tooltip.add(Component.translatable(tierOf(stack).translationKey()).withStyle(ChatFormatting.GRAY));
    }
}
