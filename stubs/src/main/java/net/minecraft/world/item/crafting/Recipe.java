// Stand-in for Minecraft's Recipe: matches an input and assembles a result.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public interface Recipe<T extends RecipeInput> {
    Codec<Recipe<?>> CODEC = BuiltInRegistries.RECIPE_SERIALIZER.byNameCodec().dispatch(Recipe::getSerializer, RecipeSerializer::codec);
    StreamCodec<RegistryFriendlyByteBuf, Recipe<?>> STREAM_CODEC = new StreamCodec<>() {
        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override public Recipe<?> decode(RegistryFriendlyByteBuf buf) {
            // Reads the serializer as a resource location; Minecraft's recipe stream codec sends
            // the serializer's numeric registry id instead.
            RecipeSerializer<?> s = BuiltInRegistries.RECIPE_SERIALIZER.get(buf.readResourceLocation());
            return (Recipe<?>) ((StreamCodec) s.streamCodec()).decode(buf);
        }
        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override public void encode(RegistryFriendlyByteBuf buf, Recipe<?> r) {
            buf.writeResourceLocation(BuiltInRegistries.RECIPE_SERIALIZER.getKey(r.getSerializer()));
            ((StreamCodec) r.getSerializer().streamCodec()).encode(buf, r);
        }
    };

    boolean matches(T input, Level level);
    ItemStack assemble(T input, HolderLookup.Provider registries);
    boolean canCraftInDimensions(int width, int height);
    ItemStack getResultItem(HolderLookup.Provider registries);
    RecipeSerializer<?> getSerializer();
    RecipeType<?> getType();

    default NonNullList<ItemStack> getRemainingItems(T input) {
        NonNullList<ItemStack> l = NonNullList.withSize(input.size(), ItemStack.EMPTY);
        for (int i = 0; i < l.size(); i++) {
            ItemStack s = input.getItem(i);
            if (s.getItem().hasCraftingRemainingItem()) l.set(i, s.getItem().getCraftingRemainingItem(s));
        }
        return l;
    }
    default NonNullList<Ingredient> getIngredients() { return NonNullList.create(); }
    default boolean isSpecial() { return false; }
    default boolean showNotification() { return true; }
    default String getGroup() { return ""; }
    default ItemStack getToastSymbol() { return new ItemStack(Items.CRAFTING_TABLE); }
    /**
     * A recipe with no ingredients counts as complete here, since anyMatch on an empty stream is
     * false; Minecraft also calls it incomplete when the ingredient list is empty.
     */
    default boolean isIncomplete() { return getIngredients().stream().anyMatch(Ingredient::hasNoItems); }
}
