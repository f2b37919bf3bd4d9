// Stand-in helper for Minecraft's data pack reload: reads recipes, block loot tables and item/block/fluid tags from a "data" ResourceManager.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;

public final class ServerResources {
    private ServerResources() {}

    /** Loads tags (tags/item, tags/block, tags/fluid) into the built-in registries and the recipes into the server; returns recipe ids that failed to parse. */
    public static List<ResourceLocation> reload(MinecraftServer server, ResourceManager data) {
        loadTags(data, BuiltInRegistries.ITEM, "tags/item");
        loadTags(data, BuiltInRegistries.BLOCK, "tags/block");
        loadTags(data, BuiltInRegistries.FLUID, "tags/fluid");
        Map<ResourceLocation, JsonElement> recipes = new LinkedHashMap<>();
        for (var e : data.listResources("recipe", id -> id.getPath().endsWith(".json")).entrySet()) {
            String p = e.getKey().getPath();
            recipes.put(ResourceLocation.fromNamespaceAndPath(e.getKey().getNamespace(), p.substring("recipe/".length(), p.length() - 5)), read(e.getValue()));
        }
        Map<ResourceLocation, JsonElement> loot = new LinkedHashMap<>();
        for (var e : data.listResources("loot_table", id -> id.getPath().endsWith(".json")).entrySet()) {
            String p = e.getKey().getPath();
            loot.put(ResourceLocation.fromNamespaceAndPath(e.getKey().getNamespace(), p.substring("loot_table/".length(), p.length() - 5)), read(e.getValue()));
        }
        net.minecraft.world.level.storage.loot.LootTable.load(loot);
        VanillaData.loadWorldgen(data);
        return server.getRecipeManager().loadFromJson(recipes);
    }

    private static JsonElement read(Resource r) {
        try (Reader reader = r.openAsReader()) { return JsonParser.parseReader(reader); }
        catch (Exception e) { throw new RuntimeException(e); }
    }

    static <T> void loadTags(ResourceManager data, Registry<T> registry, String dir) {
        Map<ResourceLocation, List<String>> raw = new HashMap<>();
        for (var e : data.listResourceStacks(dir, id -> id.getPath().endsWith(".json")).entrySet()) {
            String p = e.getKey().getPath();
            ResourceLocation tagId = ResourceLocation.fromNamespaceAndPath(e.getKey().getNamespace(), p.substring(dir.length() + 1, p.length() - 5));
            List<String> values = new ArrayList<>();
            for (Resource r : e.getValue()) {
                var json = read(r).getAsJsonObject();
                if (json.has("replace") && json.get("replace").getAsBoolean()) values.clear();
                // Object entries give only their id and "required" is ignored, while Minecraft
                // honours "required": false and fails the tag when a required entry is missing.
                for (JsonElement v : json.getAsJsonArray("values")) values.add(v.isJsonObject() ? v.getAsJsonObject().get("id").getAsString() : v.getAsString());
            }
            raw.put(tagId, values);
        }
        Map<TagKey<T>, List<Holder<T>>> resolved = new HashMap<>();
        for (ResourceLocation id : raw.keySet()) resolved.put(TagKey.create(registry.key(), id), resolve(registry, raw, id, new java.util.HashSet<>()));
        registry.bindTags(resolved);
    }
    private static <T> List<Holder<T>> resolve(Registry<T> registry, Map<ResourceLocation, List<String>> raw, ResourceLocation id, Set<ResourceLocation> seen) {
        List<Holder<T>> out = new ArrayList<>();
        // A tag already visited gives nothing here, so a cycle is cut silently, while Minecraft
        // reports such tags as unresolvable and skips them.
        if (!seen.add(id)) return out;
        for (String v : raw.getOrDefault(id, List.of())) {
            if (v.startsWith("#")) { for (Holder<T> h : resolve(registry, raw, ResourceLocation.parse(v.substring(1)), seen)) if (!out.contains(h)) out.add(h); }
            else registry.getHolder(ResourceLocation.parse(v)).ifPresent(h -> { if (!out.contains(h)) out.add(h); });
        }
        return out;
    }
}
