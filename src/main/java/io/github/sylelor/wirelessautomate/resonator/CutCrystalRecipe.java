/*
 * A shaped crafting recipe that first runs the normal shaped match and then rejects the grid if
 * any signal crystal in it is not at full charge. The pattern and result are kept in their own
 * fields so that the map codec (data files) and the stream codec (network) can read them back.
 * Both codecs rebuild the recipe through the three-argument constructor. The nested Serializer
 * hands those codecs to the recipe system, which reaches it through the registered entry returned
 * by getSerializer.
 */
package io.github.sylelor.wirelessautomate.resonator;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.sylelor.wirelessautomate.registry.ModRecipes;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapedRecipePattern;
import net.minecraft.world.level.Level;

/**
 * Receita com forma que s&oacute; casa quando todo cristal de sinal no grid est&aacute; com carga cheia.
 */
public class CutCrystalRecipe extends ShapedRecipe {

    private final ShapedRecipePattern grade;
    private final ItemStack resultado;

    /**
     * Passes an empty group string to the parent; neither codec carries a group field, so every
     * decoded recipe ends up with that empty group.
     */
    public CutCrystalRecipe(CraftingBookCategory category, ShapedRecipePattern grade, ItemStack resultado) {
        super("", category, grade, resultado);
        this.grade = grade;
        this.resultado = resultado;
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        if (!super.matches(input, level)) {
            return false;
        }
        // Checks every slot of the input, not only the pattern cells. Empty stacks and non-crystal
        // items pass; a single crystal that is not full fails the whole match. For example, a grid
        // that fits the shape but holds one crystal at half charge returns false.
        for (int i = 0; i < input.size(); i++) {
            ItemStack stack = input.getItem(i);
            if (stack.getItem() instanceof SignalCrystalItem && !SignalCrystalItem.isFull(stack)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return ModRecipes.CUT_CRYSTAL.get();
    }

    /**
     * Category falls back to MISC when the field is absent. The pattern's fields sit inline at the
     * top level of the recipe object, and the result is decoded strictly under "result".
     */
    public static final MapCodec<CutCrystalRecipe> MAP_CODEC = RecordCodecBuilder.mapCodec(
        instance -> instance.group(
            CraftingBookCategory.CODEC.fieldOf("category").orElse(CraftingBookCategory.MISC)
                .forGetter(ShapedRecipe::category),
            ShapedRecipePattern.MAP_CODEC.forGetter(recipe -> recipe.grade),
            ItemStack.STRICT_CODEC.fieldOf("result").forGetter(recipe -> recipe.resultado)
        ).apply(instance, CutCrystalRecipe::new)
    );

    /**
     * The getter order here must match the constructor's parameters: category, pattern, then
     * result.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CutCrystalRecipe> STREAM_CODEC = StreamCodec.composite(
        CraftingBookCategory.STREAM_CODEC,
        ShapedRecipe::category,
        ShapedRecipePattern.STREAM_CODEC,
        recipe -> recipe.grade,
        ItemStack.STREAM_CODEC,
        recipe -> recipe.resultado,
        CutCrystalRecipe::new
    );

    public static final class Serializer implements RecipeSerializer<CutCrystalRecipe> {

        @Override
        public MapCodec<CutCrystalRecipe> codec() {
            return MAP_CODEC;
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, CutCrystalRecipe> streamCodec() {
            return STREAM_CODEC;
        }
    }
}
