package io.github.sylelor.wirelessautomate.recipe;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.dock.PatternDockItem;
import io.github.sylelor.wirelessautomate.item.RouterBlockItem;
import io.github.sylelor.wirelessautomate.item.TierCoreItem;
import io.github.sylelor.wirelessautomate.registry.ModRecipes;
import io.github.sylelor.wirelessautomate.storage.StorageBlockItem;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

/**
 * Upgrade na bancada: um bloco com tier (roteador, armazenamento ou doca) e um Cartão de Upgrade,
 * em qualquer lugar da grade, dão o mesmo bloco no tier do cartão, com todos os componentes.
 */
public class RouterUpgradeRecipe extends CustomRecipe {
    public RouterUpgradeRecipe(CraftingBookCategory category) {
        super(category);
    }

    /** Uma cópia de {@code block}, uma unidade, com o tier trocado; o original não muda. */
    public static ItemStack withTier(ItemStack block, RouterTier tier) {
        ItemStack out = block.copyWithCount(1);
        BlockItemStateProperties state = out.getOrDefault(DataComponents.BLOCK_STATE, BlockItemStateProperties.EMPTY);
        out.set(DataComponents.BLOCK_STATE, state.with(RouterBlock.TIER, tier));
        return out;
    }

    /** O resultado da grade, ou vazio se ela não é exatamente um bloco e um cartão aceito. */
    public static ItemStack upgraded(CraftingInput input) {
        ItemStack block = ItemStack.EMPTY;
        ItemStack card = ItemStack.EMPTY;
        for (ItemStack stack : input.items()) {
            if (stack.isEmpty()) continue;
            if (stack.getItem() instanceof TierCoreItem) {
                if (!card.isEmpty()) return ItemStack.EMPTY;
                card = stack;
            } else if (stack.getItem() instanceof RouterBlockItem || stack.getItem() instanceof StorageBlockItem
                    || stack.getItem() instanceof PatternDockItem) {
                if (!block.isEmpty()) return ItemStack.EMPTY;
                block = stack;
            } else {
                return ItemStack.EMPTY;
            }
        }
        if (block.isEmpty() || card.isEmpty()) {
            return ItemStack.EMPTY;
        }
        RouterTier target = ((TierCoreItem) card.getItem()).tier();
        return RouterBlockItem.tierOf(block).acceptsCard(TierCoreItem.origin(card), target)
                ? withTier(block, target)
                : ItemStack.EMPTY;
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        return !upgraded(input).isEmpty();
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        return upgraded(input);
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return width * height >= 2;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return ModRecipes.ROUTER_UPGRADE.get();
    }
}
