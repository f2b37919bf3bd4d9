/*
 * Lets JEI fill the chest's crafting grid from a crafting recipe. JEI calls transferRecipe for any
 * StorageListMenu. It refuses with a tooltip unless the menu has upgrade slots with crafting
 * active. On an actual transfer it sends a ChestCraftFillPayload to the server carrying the menu
 * id, the 3x3 grid of accepted item alternatives built by gridAlternatives, and the max-transfer
 * flag. The code shown here moves no items itself; it only describes the recipe to the server.
 */
package io.github.sylelor.wirelessautomate.compat.jei;

import io.github.sylelor.wirelessautomate.menu.ChestUpgradeSlots;
import io.github.sylelor.wirelessautomate.menu.StorageListMenu;
import io.github.sylelor.wirelessautomate.packet.ChestCraftFillPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/** Transfere receitas de crafting do JEI para a grade de craft do baú. */
final class ChestCraftTransfer implements IRecipeTransferHandler<StorageListMenu<?>, RecipeHolder<CraftingRecipe>> {

    private final IRecipeTransferHandlerHelper helper;

    ChestCraftTransfer(final IRecipeTransferHandlerHelper helper) {
        this.helper = helper;
    }

    @Override
    public Class<? extends StorageListMenu<?>> getContainerClass() {
        // StorageListMenu.class is a raw Class, so it is cast through Class<?> to reach the
        // wildcard-parameterized type JEI expects.
        return (Class<? extends StorageListMenu<?>>) (Class<?>) StorageListMenu.class;
    }

    /** Vazio: vale para qualquer {@link StorageListMenu}. */
    @Override
    public Optional<MenuType<StorageListMenu<?>>> getMenuType() {
        return Optional.empty();
    }

    @Override
    public RecipeType<RecipeHolder<CraftingRecipe>> getRecipeType() {
        return RecipeTypes.CRAFTING;
    }

    @Override
    public @Nullable IRecipeTransferError transferRecipe(final StorageListMenu<?> baseMenu,
                                                         final RecipeHolder<CraftingRecipe> recipe,
                                                         final IRecipeSlotsView slots,
                                                         final Player player, final boolean maxTransfer,
                                                         final boolean doTransfer) {
        final ChestUpgradeSlots upgrades = baseMenu.upgradeSlots();
        // The check runs both for JEI's preview, where doTransfer is false, and for the real
        // click. This way the missing-upgrade error shows on the transfer button before the player
        // clicks.
        if (upgrades == null || !upgrades.craftingActive()) {
            return helper.createUserErrorWithTooltip(Component.translatable(
                    "jei.wirelessautomate.chest_craft.needs_upgrade"));
        }
        if (doTransfer) {
            PacketDistributor.sendToServer(new ChestCraftFillPayload(baseMenu.containerId,
                    gridAlternatives(recipe, slots), maxTransfer));
        }
        // Returning null tells JEI the transfer is allowed.
        return null;
    }

    /** Alternativas de cada casa da grade 3x3; casas sem insumo ficam vazias. */
    static List<List<ItemStack>> gridAlternatives(final RecipeHolder<CraftingRecipe> recipe,
                                                  final IRecipeSlotsView slots) {
        final var inputs = slots.getSlotViews(RecipeIngredientRole.INPUT);
        // Any recipe that is not a ShapedRecipe gets width 0, so its inputs keep their list order
        // in slots 0, 1, 2 and onward.
        final int width = recipe.value() instanceof ShapedRecipe shaped ? shaped.getWidth() : 0;
        final int cells = 3 * 3;
        final var grid = new ArrayList<List<ItemStack>>(cells);
        for (int i = 0; i < cells; i++) grid.add(List.of());
        // Com a grade cheia os insumos já vêm na posição certa; senão, receitas
        // shaped são remapeadas pela largura.
        final boolean direct = inputs.size() >= cells;
        for (int i = 0; i < inputs.size(); i++) {
            // For a 2-wide shaped recipe with 4 inputs: i=0 goes to slot 0, 1 to 1, 2 to
            // (2/2)*3+0=3, and 3 to 4. The recipe therefore lands in the top-left 2x2 of the 3x3
            // grid.
            final int slot = direct || width <= 0 ? i : (i / width) * 3 + (i % width);
            // Indices that map past slot 8 are dropped, so the payload always holds exactly 9
            // cells.
            if (slot < cells) grid.set(slot, alternatives(inputs.get(i)));
        }
        return grid;
    }

    private static List<ItemStack> alternatives(final IRecipeSlotView view) {
        final var out = new ArrayList<ItemStack>();
        // Tags podem expandir em muitos itens: limita as alternativas enviadas.
        view.getItemStacks().limit(ChestCraftFillPayload.MAX_ALTERNATIVES).forEach(s -> {
            // The limit is applied before this filter, so empty stacks still count against
            // MAX_ALTERNATIVES. Each kept alternative is a one-item copy, so only the item and its
            // data are sent, not the count.
            if (!s.isEmpty()) out.add(s.copyWithCount(1));
        });
        return out;
    }
}
