// Stand-in for Minecraft's ShapelessRecipe: a crafting recipe whose ingredients may be anywhere in the grid.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ShapelessRecipe implements CraftingRecipe {
    final String group;
    final CraftingBookCategory category;
    final ItemStack result;
    final NonNullList<Ingredient> ingredients;

    public ShapelessRecipe(String group, CraftingBookCategory category, ItemStack result, NonNullList<Ingredient> ingredients) {
        this.group = group; this.category = category; this.result = result; this.ingredients = ingredients;
    }

    @Override public RecipeSerializer<?> getSerializer() { return RecipeSerializer.SHAPELESS_RECIPE; }
    @Override public String getGroup() { return group; }
    @Override public CraftingBookCategory category() { return category; }
    @Override public ItemStack getResultItem(HolderLookup.Provider registries) { return result; }
    @Override public NonNullList<Ingredient> getIngredients() { return ingredients; }
    @Override public boolean canCraftInDimensions(int w, int h) { return w * h >= ingredients.size(); }
    @Override public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) { return result.copy(); }
    @Override public boolean matches(CraftingInput input, Level level) {
        if (input.ingredientCount() != ingredients.size()) return false;
        List<ItemStack> stacks = new ArrayList<>();
        for (ItemStack s : input.items()) if (!s.isEmpty()) stacks.add(s);
        return assign(0, stacks, new boolean[stacks.size()]);
    }
    private boolean assign(int i, List<ItemStack> stacks, boolean[] used) {
        if (i == ingredients.size()) return true;
        for (int j = 0; j < stacks.size(); j++) {
            if (!used[j] && ingredients.get(i).test(stacks.get(j))) {
                used[j] = true;
                if (assign(i + 1, stacks, used)) return true;
                used[j] = false;
            }
        }
        return false;
    }

    public static class Serializer implements RecipeSerializer<ShapelessRecipe> {
        /**
         * This codec accepts an ingredient list of any length. The game's codec rejects an empty
         * list and rejects more than nine ingredients.
         */
        private static final MapCodec<ShapelessRecipe> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.optionalFieldOf("group", "").forGetter(r -> r.group),
                CraftingBookCategory.CODEC.fieldOf("category").orElse(CraftingBookCategory.MISC).forGetter(r -> r.category),
                ItemStack.STRICT_CODEC.fieldOf("result").forGetter(r -> r.result),
                Ingredient.CODEC_NONEMPTY.listOf().fieldOf("ingredients").xmap(l -> {
                    NonNullList<Ingredient> n = NonNullList.create(); n.addAll(l); return n; }, l -> (List<Ingredient>) l).forGetter(r -> r.ingredients)
        ).apply(i, ShapelessRecipe::new));
        public static final StreamCodec<RegistryFriendlyByteBuf, ShapelessRecipe> STREAM_CODEC = new StreamCodec<>() {
            @Override public ShapelessRecipe decode(RegistryFriendlyByteBuf buf) {
                String g = buf.readUtf();
                CraftingBookCategory c = CraftingBookCategory.STREAM_CODEC.decode(buf);
                int n = buf.readVarInt();
                NonNullList<Ingredient> l = NonNullList.withSize(n, Ingredient.EMPTY);
                for (int i = 0; i < n; i++) l.set(i, Ingredient.CONTENTS_STREAM_CODEC.decode(buf));
                return new ShapelessRecipe(g, c, ItemStack.STREAM_CODEC.decode(buf), l);
            }
            @Override public void encode(RegistryFriendlyByteBuf buf, ShapelessRecipe r) {
                buf.writeUtf(r.group);
                CraftingBookCategory.STREAM_CODEC.encode(buf, r.category);
                buf.writeVarInt(r.ingredients.size());
                for (Ingredient i : r.ingredients) Ingredient.CONTENTS_STREAM_CODEC.encode(buf, i);
                ItemStack.STREAM_CODEC.encode(buf, r.result);
            }
        };
        @Override public MapCodec<ShapelessRecipe> codec() { return CODEC; }
        @Override public StreamCodec<RegistryFriendlyByteBuf, ShapelessRecipe> streamCodec() { return STREAM_CODEC; }
    }
}
