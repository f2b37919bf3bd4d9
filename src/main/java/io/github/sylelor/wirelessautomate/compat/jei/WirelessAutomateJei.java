/*
 * Hooks the mod into JEI: the annotation lets JEI find the plugin, and JEI then calls its methods
 * in turn. Categories are registered before the recipes and catalysts that belong to them,
 * followed by the transfer and ghost-ingredient handlers. Once the runtime exists, hooks into the
 * guide keys are installed, and they are removed again when it goes away.
 */
package io.github.sylelor.wirelessautomate.compat.jei;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.client.guide.GuideKeys;
import io.github.sylelor.wirelessautomate.client.recipe.RecipeEditorScreen;
import io.github.sylelor.wirelessautomate.client.tablet.TabletScreen;
import io.github.sylelor.wirelessautomate.client.tv.TvScreen;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.IRecipeTransferRegistration;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** The mod's JEI plugin: resonator and repairer pages, dock info, chest crafting, ghost drags. */
@JeiPlugin
public final class WirelessAutomateJei implements IModPlugin {

    private static final ResourceLocation UID = WirelessAutomate.id("jei");

    @Override
    public ResourceLocation getPluginUid() {
        return UID;
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        // Categories are registered first, since the recipes registered later name these
        // categories.
        ResonatorJei.registerCategories(registration);
        CrystalRepairerCategory.registerCategory(registration);
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        ResonatorJei.registerRecipes(registration);
        CrystalRepairerCategory.registerRecipes(registration);
        DockInfo.register(registration);
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        ResonatorJei.registerCatalysts(registration);
        CrystalRepairerCategory.registerCatalysts(registration);
    }

    @Override
    public void registerRecipeTransferHandlers(IRecipeTransferRegistration registration) {
        // Transfers apply only to vanilla crafting recipes, through ChestCraftTransfer using JEI's
        // transfer helper.
        registration.addRecipeTransferHandler(new ChestCraftTransfer(registration.getTransferHelper()),
                RecipeTypes.CRAFTING);
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        // Each screen gets its own ghost handler, so items dragged from JEI's list can be dropped
        // onto that screen.
        registration.addGhostIngredientHandler(TabletScreen.class, new TabletGhostHandler());
        registration.addGhostIngredientHandler(TvScreen.class, new TvGhostHandler());
        registration.addGhostIngredientHandler(RecipeEditorScreen.class, new RecipeEditorGhostHandler());
    }

    @Override
    public void onRuntimeAvailable(IJeiRuntime runtime) {
        // Hiding runs here because it needs the ingredient manager, which exists only once the
        // runtime is available.
        UnloadedTiers.hide(runtime.getIngredientManager());
        // The G key opens the guide on the item under the cursor in JEI's list, unless JEI's
        // search field is taking the keys.
        GuideKeys.jeiHovered = () -> {
            ItemStack stack = runtime.getIngredientListOverlay().getIngredientUnderMouse(VanillaTypes.ITEM_STACK);
            // JEI returns no stack when nothing is hovered; the guide hook gets EMPTY instead of
            // null.
            return stack == null ? ItemStack.EMPTY : stack;
        };
        GuideKeys.jeiTyping = () -> runtime.getIngredientListOverlay().hasKeyboardFocus();
    }

    @Override
    public void onRuntimeUnavailable() {
        // Clears the hooks so the guide keys stop calling into a runtime that is gone.
        GuideKeys.clearJei();
    }
}
