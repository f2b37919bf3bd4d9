/*
 * A shapeless crafting recipe for tuning signal crystals, with two checks added to the base
 * ingredient match. matches first lets ShapelessRecipe check the ingredients, then rejects any
 * grid holding a crystal that is not full or is cracked. assemble builds the base result and
 * copies the lowest crystal integrity found in the grid onto it. The map codec and stream codec
 * read and write the category, ingredients and result. The nested Serializer hands both codecs to
 * the recipe registry.
 */
package io.github.sylelor.wirelessautomate.resonator;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.registry.ModDataComponents;
import io.github.sylelor.wirelessautomate.registry.ModRecipes;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.level.Level;

/**
 * Receita shapeless de ajuste do cristal: só aceita cristais plenos e não trincados, e o resultado
 * herda a pior integridade da grade.
 */
public class TuneCrystalRecipe extends ShapelessRecipe {

    /** Teto de ingredientes: a grade 3x3 da mesa. */
    private static final int MAX_INGREDIENTS = 9;

    /**
     * Holds the result so both codecs can write it back out when encoding.
     */
    private final ItemStack resultado;

    public TuneCrystalRecipe(CraftingBookCategory category, ItemStack result, NonNullList<Ingredient> ingredients) {
        // Sem grupo.
        super("", category, result, ingredients);
        this.resultado = result;
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        // The base shapeless match runs first, so the crystal checks below only see grids that
        // already have the right ingredients.
        if (!super.matches(input, level)) {
            return false;
        }

        // Todo cristal da grade precisa estar pleno e não trincado.
        for (int i = 0; i < input.size(); i++) {
            ItemStack stack = input.getItem(i);
            // Non-crystal items are skipped. A single crystal that is partly charged or cracked
            // rejects the whole grid.
            if (stack.getItem() instanceof SignalCrystalItem
                    && (!SignalCrystalItem.isFull(stack) || SignalCrystalItem.isCracked(stack))) {
                return false;
            }
        }

        return true;
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        ItemStack out = super.assemble(input, registries);

        // Integridade herdada: o resultado fica com a do cristal mais desgastado da grade.
        if (out.getItem() instanceof SignalCrystalItem) {
            // With no crystal in the grid, worst stays at MAX_VALUE and the check below writes
            // nothing.
            int worst = Integer.MAX_VALUE;
            for (int i = 0; i < input.size(); i++) {
                ItemStack stack = input.getItem(i);
                if (stack.getItem() instanceof SignalCrystalItem) {
                    worst = Math.min(worst, SignalCrystalItem.integrity(stack));
                }
            }

            // Two crystals at 40 and 25, with a maximum of 100, give a result at 25. At the
            // maximum the component is left off, matching setIntegrity, where an absent component
            // means full integrity.
            if (worst < Config.crystalIntegrity()) {
                out.set(ModDataComponents.CRYSTAL_INTEGRITY.get(), worst);
            }
        }

        return out;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return ModRecipes.TUNE_CRYSTAL.get();
    }

    // ------------------------------------------------------------------ codecs

    private static DataResult<NonNullList<Ingredient>> toList(List<Ingredient> list) {
        // These checks run only on decode. The encode direction passes the list through unchanged.
        if (list.isEmpty()) {
            return DataResult.error(() -> "receita tune_crystal sem ingredientes");
        }

        if (list.size() > MAX_INGREDIENTS) {
            return DataResult.error(() -> "receita tune_crystal com mais de " + MAX_INGREDIENTS + " ingredientes");
        }

        return DataResult.success(NonNullList.of(Ingredient.EMPTY, list.toArray(Ingredient[]::new)));
    }

    /**
     * A missing category falls back to MISC.
     */
    public static final MapCodec<TuneCrystalRecipe> MAP_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            CraftingBookCategory.CODEC.fieldOf("category").orElse(CraftingBookCategory.MISC).forGetter(ShapelessRecipe::category),
            ItemStack.STRICT_CODEC.fieldOf("result").forGetter(recipe -> recipe.resultado),
            Ingredient.CODEC_NONEMPTY.listOf().fieldOf("ingredients")
                    .flatXmap(TuneCrystalRecipe::toList, DataResult::success).forGetter(ShapelessRecipe::getIngredients)
    ).apply(instance, TuneCrystalRecipe::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, TuneCrystalRecipe> STREAM_CODEC =
            StreamCodec.of(TuneCrystalRecipe::toNetwork, TuneCrystalRecipe::fromNetwork);

    private static void toNetwork(RegistryFriendlyByteBuf buf, TuneCrystalRecipe recipe) {
        CraftingBookCategory.STREAM_CODEC.encode(buf, recipe.category());

        // The count goes before the ingredients so fromNetwork can size its list. The order
        // category, count, ingredients, result must match fromNetwork exactly.
        buf.writeVarInt(recipe.getIngredients().size());
        for (Ingredient ingredient : recipe.getIngredients()) {
            Ingredient.CONTENTS_STREAM_CODEC.encode(buf, ingredient);
        }

        ItemStack.STREAM_CODEC.encode(buf, recipe.resultado);
    }

    private static TuneCrystalRecipe fromNetwork(RegistryFriendlyByteBuf buf) {
        CraftingBookCategory category = CraftingBookCategory.STREAM_CODEC.decode(buf);

        int size = buf.readVarInt();
        NonNullList<Ingredient> ingredients = NonNullList.withSize(size, Ingredient.EMPTY);
        // replaceAll decodes one ingredient per slot, in the order they were written.
        ingredients.replaceAll(ingredient -> Ingredient.CONTENTS_STREAM_CODEC.decode(buf));

        return new TuneCrystalRecipe(category, ItemStack.STREAM_CODEC.decode(buf), ingredients);
    }

    public static final class Serializer implements RecipeSerializer<TuneCrystalRecipe> {
        @Override
        public MapCodec<TuneCrystalRecipe> codec() {
            return MAP_CODEC;
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, TuneCrystalRecipe> streamCodec() {
            return STREAM_CODEC;
        }
    }
}
