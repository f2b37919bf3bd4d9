package io.github.sylelor.wirelessautomate.storage;

import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.item.RouterBlockItem;
import io.github.sylelor.wirelessautomate.registry.ModDataComponents;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/**
 * The item of a storage block. The tier rides in {@code BLOCK_STATE} (the helpers read any
 * block item with a {@code tier} property, the pattern dock's too); the contents of a broken
 * block in {@link StorageContents}, whose stash entry is renewed while the item is carried.
 */
public class StorageBlockItem extends BlockItem {
    public StorageBlockItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    /** The tier written on the stack; Basic when none is. */
    public static RouterTier tierOf(ItemStack stack) {
        return RouterBlockItem.tierOf(stack);
    }

    /** An item of {@code item} at the given tier. */
    public static ItemStack withTier(ItemLike item, RouterTier tier) {
        return RouterBlockItem.withTier(item, tier);
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        super.inventoryTick(stack, level, entity, slot, selected);
        StorageContents contents = stack.get(ModDataComponents.STORAGE_CONTENTS.get());
        if (contents != null && level instanceof ServerLevel server && level.getGameTime() % 1200 == 0) {
            StorageSavedData.get(server.getServer()).touch(contents.id(), server.getServer().overworld().getGameTime());
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        tooltip.add(Component.translatable(tierOf(stack).translationKey()).withStyle(ChatFormatting.GRAY));
        StorageContents contents = stack.get(ModDataComponents.STORAGE_CONTENTS.get());
        if (contents != null) {
            tooltip.add(Component.translatable("item.wirelessautomate.storage.contents", contents.count(), contents.total())
                    .withStyle(ChatFormatting.GRAY));
        }
    }
}
