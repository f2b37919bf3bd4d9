/*
 * Registers the serializers for the mod's crafting recipes. Some recipes supply their own nested
 * Serializer class. Others use SimpleCraftingRecipeSerializer, which builds the recipe from its
 * crafting category alone, so all their matching and output logic lives in the recipe class.
 */
package io.github.sylelor.wirelessautomate.registry;

import io.github.sylelor.wirelessautomate.recipe.RouterUpgradeRecipe;
import io.github.sylelor.wirelessautomate.recipe.TierUpgradeRecipe;
import io.github.sylelor.wirelessautomate.resonator.CutCrystalRecipe;
import io.github.sylelor.wirelessautomate.resonator.RecastCrystalRecipe;
import io.github.sylelor.wirelessautomate.resonator.TuneCrystalRecipe;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Serializers of the mod's crafting recipes (all of them are crafting-table recipes). */
public final class ModRecipes {

    /**
     * Recipe files refer to these serializers as wirelessautomate:name, so renaming a key here
     * breaks every file that uses it.
     */
    public static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, "wirelessautomate");

    /**
     * Uses TierUpgradeRecipe's own nested Serializer.
     */
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<TierUpgradeRecipe>> TIER_UPGRADE =
            SERIALIZERS.register("tier_upgrade", TierUpgradeRecipe.Serializer::new);
    /**
     * RouterUpgradeRecipe::new must accept a CraftingBookCategory, since that is the only value
     * SimpleCraftingRecipeSerializer passes to it.
     */
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<RouterUpgradeRecipe>> ROUTER_UPGRADE =
            SERIALIZERS.register("router_upgrade", () -> new SimpleCraftingRecipeSerializer<>(RouterUpgradeRecipe::new));
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<CutCrystalRecipe>> CUT_CRYSTAL =
            SERIALIZERS.register("cut_crystal", CutCrystalRecipe.Serializer::new);
    /**
     * Recast uses the simple serializer, so its constructor also takes only the category.
     */
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<RecastCrystalRecipe>> RECAST_CRYSTAL =
            SERIALIZERS.register("recast_crystal", () -> new SimpleCraftingRecipeSerializer<>(RecastCrystalRecipe::new));
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<TuneCrystalRecipe>> TUNE_CRYSTAL =
            SERIALIZERS.register("tune_crystal", TuneCrystalRecipe.Serializer::new);

    /**
     * Static holders only; never instantiated.
     */
    private ModRecipes() {
    }
}
