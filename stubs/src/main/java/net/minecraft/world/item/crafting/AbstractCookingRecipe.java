// Stand-in for Minecraft's AbstractCookingRecipe: one ingredient cooked into a result over some ticks.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class AbstractCookingRecipe implements Recipe<SingleRecipeInput> {
    protected final RecipeType<?> type;
    protected final CookingBookCategory category;
    protected final String group;
    protected final Ingredient ingredient;
    protected final ItemStack result;
    protected final float experience;
    protected final int cookingTime;

    public AbstractCookingRecipe(RecipeType<?> type, String group, CookingBookCategory category, Ingredient ingredient, ItemStack result, float experience, int cookingTime) {
        this.type = type; this.group = group; this.category = category; this.ingredient = ingredient; this.result = result; this.experience = experience; this.cookingTime = cookingTime;
    }

    @Override public boolean matches(SingleRecipeInput input, Level level) { return ingredient.test(input.item()); }
    @Override public ItemStack assemble(SingleRecipeInput input, HolderLookup.Provider registries) { return result.copy(); }
    @Override public boolean canCraftInDimensions(int w, int h) { return true; }
    @Override public NonNullList<Ingredient> getIngredients() { NonNullList<Ingredient> l = NonNullList.create(); l.add(ingredient); return l; }
    @Override public ItemStack getResultItem(HolderLookup.Provider registries) { return result; }
    @Override public String getGroup() { return group; }
    @Override public RecipeType<?> getType() { return type; }
    public float getExperience() { return experience; }
    public int getCookingTime() { return cookingTime; }
    public CookingBookCategory category() { return category; }

    @FunctionalInterface public interface Factory<T extends AbstractCookingRecipe> {
        T create(String group, CookingBookCategory category, Ingredient ingredient, ItemStack result, float experience, int cookingTime);
    }

    public static class Serializer<T extends AbstractCookingRecipe> implements RecipeSerializer<T> {
        private final MapCodec<T> codec;
        private final StreamCodec<RegistryFriendlyByteBuf, T> streamCodec;

        public Serializer(Factory<T> factory, int defaultTime) {
            this.codec = RecordCodecBuilder.mapCodec(i -> i.group(
                    Codec.STRING.optionalFieldOf("group", "").forGetter(r -> r.group),
                    CookingBookCategory.CODEC.fieldOf("category").orElse(CookingBookCategory.MISC).forGetter(r -> r.category),
                    Ingredient.CODEC_NONEMPTY.fieldOf("ingredient").forGetter(r -> r.ingredient),
                    ItemStack.STRICT_CODEC.fieldOf("result").forGetter(r -> r.result),
                    Codec.FLOAT.fieldOf("experience").orElse(0.0F).forGetter(r -> r.experience),
                    Codec.INT.fieldOf("cookingtime").orElse(defaultTime).forGetter(r -> r.cookingTime)
            ).apply(i, factory::create));
            this.streamCodec = new StreamCodec<>() {
                @Override public T decode(RegistryFriendlyByteBuf buf) {
                    String g = buf.readUtf();
                    CookingBookCategory c = CookingBookCategory.STREAM_CODEC.decode(buf);
                    Ingredient in = Ingredient.CONTENTS_STREAM_CODEC.decode(buf);
                    ItemStack r = ItemStack.STREAM_CODEC.decode(buf);
                    return factory.create(g, c, in, r, buf.readFloat(), buf.readVarInt());
                }
                @Override public void encode(RegistryFriendlyByteBuf buf, T r) {
                    buf.writeUtf(r.group);
                    CookingBookCategory.STREAM_CODEC.encode(buf, r.category);
                    Ingredient.CONTENTS_STREAM_CODEC.encode(buf, r.ingredient);
                    ItemStack.STREAM_CODEC.encode(buf, r.result);
                    buf.writeFloat(r.experience);
                    buf.writeVarInt(r.cookingTime);
                }
            };
        }
        @Override public MapCodec<T> codec() { return codec; }
        @Override public StreamCodec<RegistryFriendlyByteBuf, T> streamCodec() { return streamCodec; }
    }
}
