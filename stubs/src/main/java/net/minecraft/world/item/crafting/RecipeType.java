// Stand-in for Minecraft's RecipeType: a registered kind of recipe.
package net.minecraft.world.item.crafting;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public interface RecipeType<T extends Recipe<?>> {
    RecipeType<CraftingRecipe> CRAFTING = register("crafting");
    RecipeType<SmeltingRecipe> SMELTING = register("smelting");
    RecipeType<BlastingRecipe> BLASTING = register("blasting");
    RecipeType<SmokingRecipe> SMOKING = register("smoking");
    /**
     * These three are typed as Recipe<?> here; Minecraft types them with CampfireCookingRecipe,
     * StonecutterRecipe and SmithingRecipe.
     */
    RecipeType<Recipe<?>> CAMPFIRE_COOKING = register("campfire_cooking");
    RecipeType<Recipe<?>> STONECUTTING = register("stonecutting");
    RecipeType<Recipe<?>> SMITHING = register("smithing");

    static <T extends Recipe<?>> RecipeType<T> register(String name) {
        return Registry.register(BuiltInRegistries.RECIPE_TYPE, ResourceLocation.withDefaultNamespace(name), simple(ResourceLocation.withDefaultNamespace(name)));
    }
    static <T extends Recipe<?>> RecipeType<T> simple(ResourceLocation id) {
        return new RecipeType<>() { @Override public String toString() { return id.toString(); } };
    }
    static void bootstrap() {}
}
