/*
 * Checks for the Dock's two crafting recipes: which one the recipe manager has loaded, and whether
 * the 3x3 Dock grid resolves to the expected recipe and yields one Dock. loaded looks a recipe up
 * by its id, assertOnly requires exactly the expected one of the two, and assertCrafts builds the
 * grid from mod items plus two items named by id.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;

/**
 * Conferências das receitas da Doca: qual delas está carregada e o que a grade entrega.
 */
final class DockRecipes {

    static final String AE2 = "pattern_dock";
    static final String RS2 = "pattern_dock_rs2";

    private DockRecipes() {
    }

    static boolean loaded(GameTestHelper helper, String path) {
        return helper.getLevel().getRecipeManager()
            .byKey(WirelessAutomate.id(path)).isPresent();
    }

    /** Só a receita esperada está carregada. */
    static void assertOnly(GameTestHelper helper, String expected) {
        // For each path, being loaded must match being the expected one; an expected path outside
        // this pair therefore requires both to be absent.
        for (String path : new String[] {AE2, RS2}) {
            helper.assertTrue(loaded(helper, path) == path.equals(expected),
                "receita " + path + (loaded(helper, path) ? " carregada" : " não carregada"));
        }
    }

    /** A grade da Doca casa com a receita dada e entrega uma Doca. */
    static void assertCrafts(GameTestHelper helper, String path, String processor, String provider) {
        Item casing = ModItems.RESONATOR_CASING.get();
        Item processorItem = item(helper, processor);
        Item alloy = ModItems.SIGNAL_ALLOY_INGOT.get();
        Item providerItem = item(helper, provider);
        Item router = ModItems.ROUTER.get();

        // Row-major 3x3 grid: casings in the corners, the processor at top centre, alloy at the
        // sides, the provider in the middle and the router at bottom centre.
        List<ItemStack> grid = new ArrayList<>(9);
        for (Item item : new Item[] {
            casing, processorItem, casing,
            alloy, providerItem, alloy,
            casing, router, casing}) {
            grid.add(new ItemStack(item));
        }
        CraftingInput input = CraftingInput.of(3, 3, grid);
        // Takes the first matching crafting recipe and fails the test when none matches.
        RecipeHolder<CraftingRecipe> holder = helper.getLevel().getRecipeManager()
            .getRecipeFor(RecipeType.CRAFTING, input, helper.getLevel())
            .orElseThrow(() -> new GameTestAssertException("a grade da Doca não casa com nenhuma receita"));
        // The id check catches the grid matching a different recipe than the one named.
        helper.assertTrue(holder.id().equals(WirelessAutomate.id(path)),
            "receita da grade: " + holder.id());
        ItemStack out = holder.value().assemble(input, helper.getLevel().registryAccess());
        // The result must be the Dock item with a count of exactly one.
        helper.assertTrue(out.is(ModItems.PATTERN_DOCK.get()) && out.getCount() == 1, "resultado: " + out);
    }

    private static Item item(GameTestHelper helper, String id) {
        // Expects a full "namespace:path" id; an id that resolves to air is treated as missing and
        // fails the test.
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
        helper.assertTrue(item != Items.AIR, id + " não existe no registro");
        return item;
    }
}
