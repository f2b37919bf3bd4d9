// Stand-in for Minecraft's RecipeManager: recipes by id and type, loaded from data files or added by code.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;
import org.jetbrains.annotations.Nullable;

public class RecipeManager {
    private final Map<ResourceLocation, RecipeHolder<?>> byName = new LinkedHashMap<>();
    private final HolderLookup.Provider registries;

    public RecipeManager(HolderLookup.Provider registries) { this.registries = registries; }

    /** Parses recipe JSON files (id -> json) with the serializers' codecs; returns the ids that failed. */
    public List<ResourceLocation> loadFromJson(Map<ResourceLocation, JsonElement> files) {
        List<ResourceLocation> failed = new ArrayList<>();
        for (var e : files.entrySet()) {
            if (!conditionsHold(e.getValue())) continue;
            var r = Recipe.CODEC.parse(registries.createSerializationContext(JsonOps.INSTANCE), e.getValue());
            if (r.result().isPresent()) byName.put(e.getKey(), new RecipeHolder<>(e.getKey(), r.result().get()));
            else failed.add(e.getKey());
        }
        return failed;
    }
    /** NeoForge's recipe conditions ("neoforge:conditions"): a recipe whose conditions fail is left out. */
    private static boolean conditionsHold(JsonElement json) {
        if (!json.isJsonObject() || !json.getAsJsonObject().has("neoforge:conditions")) return true;
        for (JsonElement c : json.getAsJsonObject().getAsJsonArray("neoforge:conditions")) if (!condition(c.getAsJsonObject())) return false;
        return true;
    }
    private static boolean condition(JsonObject c) {
        // Only these five condition types are known here; NeoForge has more, such as
        // neoforge:item_exists and neoforge:tag_empty, which this stub treats as false.
        return switch (c.get("type").getAsString()) {
            case "neoforge:true" -> true;
            case "neoforge:not" -> !condition(c.getAsJsonObject("value"));
            case "neoforge:and" -> { for (JsonElement v : c.getAsJsonArray("values")) if (!condition(v.getAsJsonObject())) yield false; yield true; }
            case "neoforge:or" -> { for (JsonElement v : c.getAsJsonArray("values")) if (condition(v.getAsJsonObject())) yield true; yield false; }
            case "neoforge:mod_loaded" -> ModList.get().isLoaded(c.get("modid").getAsString());
            default -> false; // neoforge:false and unknown types
        };
    }
    public void replaceRecipes(Iterable<RecipeHolder<?>> recipes) { byName.clear(); for (RecipeHolder<?> h : recipes) byName.put(h.id(), h); }
    public void addRecipe(RecipeHolder<?> holder) { byName.put(holder.id(), holder); }

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) {
        List<RecipeHolder<T>> l = new ArrayList<>();
        for (RecipeHolder<?> h : byName.values()) if (h.value().getType() == type) l.add((RecipeHolder<T>) h);
        return l;
    }
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        return getRecipeFor(type, input, level, (RecipeHolder<T>) null);
    }
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level, @Nullable ResourceLocation last) {
        if (last != null && byName.get(last) != null && byName.get(last).value().getType() == type) {
            @SuppressWarnings("unchecked") RecipeHolder<T> h = (RecipeHolder<T>) byName.get(last);
            return getRecipeFor(type, input, level, h);
        }
        return getRecipeFor(type, input, level, (RecipeHolder<T>) null);
    }
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level, @Nullable RecipeHolder<T> last) {
        if (input.isEmpty()) return Optional.empty();
        if (last != null && last.value().matches(input, level)) return Optional.of(last);
        for (RecipeHolder<T> h : getAllRecipesFor(type)) if (h.value().matches(input, level)) return Optional.of(h);
        return Optional.empty();
    }
    public <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> getRecipesFor(RecipeType<T> type, I input, Level level) {
        // Matches keep insertion order here; Minecraft sorts them by the description id of each
        // recipe's result item.
        List<RecipeHolder<T>> l = new ArrayList<>();
        for (RecipeHolder<T> h : getAllRecipesFor(type)) if (h.value().matches(input, level)) l.add(h);
        return l;
    }
    public <I extends RecipeInput, T extends Recipe<I>> NonNullList<ItemStack> getRemainingItemsFor(RecipeType<T> type, I input, Level level) {
        Optional<RecipeHolder<T>> r = getRecipeFor(type, input, level);
        if (r.isPresent()) return r.get().value().getRemainingItems(input);
        NonNullList<ItemStack> l = NonNullList.withSize(input.size(), ItemStack.EMPTY);
        for (int i = 0; i < l.size(); i++) l.set(i, input.getItem(i));
        return l;
    }
    public Optional<RecipeHolder<?>> byKey(ResourceLocation id) { return Optional.ofNullable(byName.get(id)); }
    public Collection<RecipeHolder<?>> getRecipes() { return byName.values(); }
    public java.util.stream.Stream<ResourceLocation> getRecipeIds() { return byName.keySet().stream(); }
}
