package io.github.sylelor.wirelessautomate.resonator;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.registry.ModDataComponents;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.registry.ModRecipes;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * A refundição: um cristal rachado junto de exatamente {@code Config.recastCrystals()} cristais de sinal
 * cheios devolve o cristal rachado sem os componentes de carga e integridade.
 */
public class RecastCrystalRecipe extends CustomRecipe {

    public RecastCrystalRecipe(CraftingBookCategory category) {
        super(category);
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        // matches and assemble share the same scan, so they agree on every grid.
        return cracked(input) != null;
    }

    /** O cristal rachado do grid, se houver um só e o resto forem exatamente os cristais cheios exigidos. */
    @Nullable
    private static ItemStack cracked(CraftingInput input) {
        ItemStack cracked = null;
        int cheios = 0;
        for (int i = 0; i < input.size(); i++) {
            ItemStack stack = input.getItem(i);
            if (stack.isEmpty()) {
                continue;
            }
            // The cracked check runs first, so a cracked crystal is never counted as full.
            if (SignalCrystalItem.isCracked(stack)) {
                if (cracked != null) {
                    return null; // só um cristal rachado por vez
                }
                cracked = stack;
            } else if (stack.is(ModItems.SIGNAL_CRYSTAL.get()) && SignalCrystalItem.isFull(stack)) {
                cheios++;
            } else {
                return null; // qualquer outro item invalida a receita
            }
        }
        // The full count must be exact. A grid with the right count but no cracked crystal still
        // fails.
        return cheios == Config.recastCrystals() ? cracked : null;
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        ItemStack cracked = cracked(input);
        if (cracked == null) {
            return ItemStack.EMPTY;
        }
        // Only one item is produced. The components are removed from the copy, not from the input
        // stack.
        ItemStack recast = cracked.copyWithCount(1);
        recast.remove(ModDataComponents.CRYSTAL_CHARGE.get());
        recast.remove(ModDataComponents.CRYSTAL_INTEGRITY.get());
        return recast;
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        // cabe o cristal rachado mais os cristais cheios
        return width * height > Config.recastCrystals();
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return ModRecipes.RECAST_CRYSTAL.get();
    }
}
