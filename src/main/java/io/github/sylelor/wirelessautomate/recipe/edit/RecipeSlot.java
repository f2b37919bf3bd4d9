package io.github.sylelor.wirelessautomate.recipe.edit;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * One grid slot of a recipe draft: nothing, an item id, or an item tag id (written without the
 * {@code #}).
 */
public record RecipeSlot(Kind kind, String id) {

    public enum Kind { EMPTY, ITEM, TAG }

    public static final RecipeSlot EMPTY = new RecipeSlot(Kind.EMPTY, "");

    public static final StreamCodec<ByteBuf, RecipeSlot> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT.map(i -> Kind.values()[i], Kind::ordinal), RecipeSlot::kind,
            ByteBufCodecs.STRING_UTF8, RecipeSlot::id,
            RecipeSlot::new);

    public RecipeSlot {
        // An empty slot has no id, so two empty slots are always equal.
        if (kind == Kind.EMPTY) id = "";
    }

    public static RecipeSlot item(String id) {
        return new RecipeSlot(Kind.ITEM, id);
    }

    public static RecipeSlot tag(String id) {
        return new RecipeSlot(Kind.TAG, id.startsWith("#") ? id.substring(1) : id);
    }

    public boolean isEmpty() {
        return kind == Kind.EMPTY;
    }

    /** The ingredient as recipe JSON: {@code {"item": id}} or {@code {"tag": id}}; never called for EMPTY. */
    JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty(kind == Kind.TAG ? "tag" : "item", id);
        return o;
    }

    /**
     * Reads a recipe JSON ingredient. A list of alternatives keeps only its first entry; anything
     * unreadable is empty.
     */
    static RecipeSlot fromJson(JsonElement e) {
        if (e == null || e.isJsonNull()) return EMPTY;
        if (e.isJsonArray()) return e.getAsJsonArray().isEmpty() ? EMPTY : fromJson(e.getAsJsonArray().get(0));
        if (e.isJsonPrimitive()) return item(e.getAsString());
        JsonObject o = e.getAsJsonObject();
        if (o.has("item")) return item(o.get("item").getAsString());
        if (o.has("tag")) return tag(o.get("tag").getAsString());
        return EMPTY;
    }
}
