package io.github.sylelor.wirelessautomate.recipe.edit;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * The editable form of a crafting recipe: its shape, the 3×3 grid (9 slots, row-major), the
 * result count and whether the recipe is switched off. A RING is a tier upgrade: the grid is the
 * ring around the centre, whose slot 4 stays empty and locked.
 */
public record RecipeDraft(Shape shape, List<RecipeSlot> slots, int count, boolean disabled) {

    public enum Shape { SHAPED, SHAPELESS, RING }

    /** Row-major index of the grid's middle slot. */
    public static final int CENTER = 4;
    public static final int MAX_COUNT = 64;

    public static final StreamCodec<ByteBuf, RecipeDraft> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT.map(i -> Shape.values()[i], Shape::ordinal), RecipeDraft::shape,
            RecipeSlot.STREAM_CODEC.apply(ByteBufCodecs.list(9)), RecipeDraft::slots,
            ByteBufCodecs.VAR_INT, RecipeDraft::count,
            ByteBufCodecs.BOOL, RecipeDraft::disabled,
            RecipeDraft::new);

    public RecipeDraft {
        List<RecipeSlot> nine = new ArrayList<>(slots);
        while (nine.size() < 9) nine.add(RecipeSlot.EMPTY);
        if (nine.size() > 9) nine = nine.subList(0, 9);
        if (shape == Shape.RING) nine.set(CENTER, RecipeSlot.EMPTY);
        slots = List.copyOf(nine);
        count = Math.clamp(count, 1, MAX_COUNT);
    }

    /** The ring centre cannot be edited: the upgraded item goes there. */
    public boolean locked(int slot) {
        return shape == Shape.RING && slot == CENTER;
    }

    public RecipeDraft withSlot(int slot, RecipeSlot value) {
        if (slot < 0 || slot >= 9 || locked(slot)) return this;
        List<RecipeSlot> copy = new ArrayList<>(slots);
        copy.set(slot, value);
        return new RecipeDraft(shape, copy, count, disabled);
    }

    public RecipeDraft withCount(int value) {
        return new RecipeDraft(shape, slots, value, disabled);
    }

    public RecipeDraft withDisabled(boolean value) {
        return new RecipeDraft(shape, slots, count, value);
    }

    /** Whether every grid slot is empty: such a recipe cannot be saved. */
    public boolean blank() {
        return slots.stream().allMatch(RecipeSlot::isEmpty);
    }

    // ---- JSON ----

    /**
     * Reads a shaped, shapeless or tier upgrade recipe file; null for any other type. A pattern
     * smaller than 3×3 sits in the top-left corner.
     */
    static RecipeDraft fromJson(JsonObject json) {
        String type = json.has("type") ? json.get("type").getAsString() : "";
        Shape shape = switch (type) {
            case "minecraft:crafting_shaped", "crafting_shaped" -> Shape.SHAPED;
            case "minecraft:crafting_shapeless", "crafting_shapeless" -> Shape.SHAPELESS;
            case "wirelessautomate:tier_upgrade" -> Shape.RING;
            default -> null;
        };
        if (shape == null) return null;
        List<RecipeSlot> slots = new ArrayList<>();
        for (int i = 0; i < 9; i++) slots.add(RecipeSlot.EMPTY);
        if (shape == Shape.SHAPELESS) {
            JsonArray ing = json.has("ingredients") ? json.getAsJsonArray("ingredients") : new JsonArray();
            for (int i = 0; i < Math.min(9, ing.size()); i++) slots.set(i, RecipeSlot.fromJson(ing.get(i)));
        } else {
            JsonArray pattern = json.has("pattern") ? json.getAsJsonArray("pattern") : new JsonArray();
            JsonObject key = json.has("key") ? json.getAsJsonObject("key") : new JsonObject();
            for (int r = 0; r < Math.min(3, pattern.size()); r++) {
                String row = pattern.get(r).getAsString();
                for (int c = 0; c < Math.min(3, row.length()); c++) {
                    JsonElement k = key.get(String.valueOf(row.charAt(c)));
                    if (row.charAt(c) != ' ' && k != null) slots.set(r * 3 + c, RecipeSlot.fromJson(k));
                }
            }
        }
        int count = 1;
        if (json.has("result") && json.get("result").isJsonObject() && json.getAsJsonObject("result").has("count")) {
            count = json.getAsJsonObject("result").get("count").getAsInt();
        }
        return new RecipeDraft(shape, slots, count, json.has(RecipeOverridePack.CONDITIONS));
    }

    /**
     * The recipe file for this draft: a copy of {@code base} (the mod's own file, so type, group,
     * category, tier and step are kept) with the grid, the count and the switch replaced.
     */
    JsonObject toJson(JsonObject base) {
        JsonObject out = base.deepCopy();
        out.remove(RecipeOverridePack.CONDITIONS);
        if (shape == Shape.SHAPELESS) {
            JsonArray ing = new JsonArray();
            for (RecipeSlot s : slots) if (!s.isEmpty()) ing.add(s.toJson());
            out.add("ingredients", ing);
        } else {
            // One key letter per distinct ingredient, in grid order; the ring centre is a space.
            Map<RecipeSlot, Character> letters = new LinkedHashMap<>();
            JsonArray pattern = new JsonArray();
            for (int r = 0; r < 3; r++) {
                StringBuilder row = new StringBuilder();
                for (int c = 0; c < 3; c++) {
                    RecipeSlot s = slots.get(r * 3 + c);
                    row.append(s.isEmpty() ? ' ' : letters.computeIfAbsent(s, k -> (char) ('A' + letters.size())));
                }
                pattern.add(row.toString());
            }
            JsonObject key = new JsonObject();
            letters.forEach((s, ch) -> key.add(String.valueOf(ch), s.toJson()));
            out.add("pattern", pattern);
            out.add("key", key);
        }
        if (shape != Shape.RING && out.has("result") && out.get("result").isJsonObject()) {
            out.getAsJsonObject("result").addProperty("count", count);
        }
        if (disabled) out.add(RecipeOverridePack.CONDITIONS, RecipeOverridePack.disabledCondition());
        return out;
    }
}
