// Stand-in helper for Minecraft's data-driven vanilla registries the mod looks up (enchantments, biomes, placed features), added to the registry of registries;
// placed features and NeoForge add_features biome modifiers are read from data (no world generation runs).
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistrationInfo;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public final class VanillaData {
    public static final MappedRegistry<Enchantment> ENCHANTMENT = new MappedRegistry<>(Registries.ENCHANTMENT);
    public static final MappedRegistry<Biome> BIOME = new MappedRegistry<>(Registries.BIOME);
    public static final MappedRegistry<PlacedFeature> PLACED_FEATURE = new MappedRegistry<>(Registries.PLACED_FEATURE);
    private VanillaData() {}

    /** Placed features from data (worldgen/placed_feature) and the add_features biome modifiers (neoforge/biome_modifier) applied to the biomes' feature lists. */
    static void loadWorldgen(ResourceManager data) {
        // This stub reads worldgen data on every data reload, while Minecraft loads worldgen
        // registries once, when the world loads, and /reload leaves them unchanged.
        for (var e : data.listResources("worldgen/placed_feature", id -> id.getPath().endsWith(".json")).entrySet()) {
            ResourceKey<PlacedFeature> key = ResourceKey.create(Registries.PLACED_FEATURE, strip(e.getKey(), "worldgen/placed_feature/"));
            if (!PLACED_FEATURE.containsKey(key)) Registry.register(PLACED_FEATURE, key, new PlacedFeature(read(e.getValue()).get("feature").getAsString()));
        }
        ServerResources.loadTags(data, BIOME, "tags/worldgen/biome");
        Map<Biome, List<List<Holder<PlacedFeature>>>> added = new HashMap<>();
        for (var e : data.listResources("neoforge/biome_modifier", id -> id.getPath().endsWith(".json")).entrySet()) {
            JsonObject json = read(e.getValue());
            // Only add_features modifiers take effect here, while NeoForge also applies other
            // types such as remove_features and add_spawns.
            if (!json.get("type").getAsString().equals("neoforge:add_features")) continue;
            int step = GenerationStep.Decoration.valueOf(json.get("step").getAsString().toUpperCase(Locale.ROOT)).ordinal();
            List<Holder<PlacedFeature>> features = new ArrayList<>();
            // Features are read here only as single ids, while NeoForge also accepts a placed
            // feature tag.
            for (String id : ids(json.get("features"))) PLACED_FEATURE.getHolder(ResourceLocation.parse(id)).ifPresent(features::add);
            List<Holder<Biome>> biomes = new ArrayList<>();
            for (String id : ids(json.get("biomes"))) {
                if (id.startsWith("#")) BIOME.getTag(TagKey.create(Registries.BIOME, ResourceLocation.parse(id.substring(1)))).ifPresent(t -> t.forEach(biomes::add));
                else BIOME.getHolder(ResourceLocation.parse(id)).ifPresent(biomes::add);
            }
            for (Holder<Biome> biome : biomes) {
                var steps = added.computeIfAbsent(biome.value(), b -> {
                    List<List<Holder<PlacedFeature>>> l = new ArrayList<>();
                    for (int i = 0; i < GenerationStep.Decoration.values().length; i++) l.add(new ArrayList<>());
                    return l;
                });
                steps.get(step).addAll(features);
            }
        }
        for (Biome biome : BIOME) {
            var steps = added.get(biome);
            biome.setModifiedGenerationSettings(steps == null ? BiomeGenerationSettings.EMPTY
                    : new BiomeGenerationSettings(steps.stream().<HolderSet<PlacedFeature>>map(HolderSet::direct).toList()));
        }
    }

    private static ResourceLocation strip(ResourceLocation file, String dir) {
        String p = file.getPath();
        return ResourceLocation.fromNamespaceAndPath(file.getNamespace(), p.substring(dir.length(), p.length() - 5));
    }

    private static List<String> ids(JsonElement json) {
        List<String> out = new ArrayList<>();
        if (json.isJsonArray()) json.getAsJsonArray().forEach(v -> out.add(v.getAsString()));
        else out.add(json.getAsString());
        return out;
    }

    private static JsonObject read(Resource r) {
        try (var reader = r.openAsReader()) { return JsonParser.parseReader(reader).getAsJsonObject(); }
        catch (java.io.IOException e) { throw new java.io.UncheckedIOException(e); }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static void bootstrap() {
        // Only these seven enchantments exist in this stub, each with just a name and a maximum
        // level, while Minecraft loads all enchantments, with their full data, from its vanilla
        // data pack.
        for (var k : new ResourceKey[] {Enchantments.PROTECTION, Enchantments.SILK_TOUCH, Enchantments.EFFICIENCY, Enchantments.FORTUNE, Enchantments.UNBREAKING, Enchantments.MENDING, Enchantments.SHARPNESS}) {
            ResourceLocation id = k.location();
            int max = id.getPath().equals("silk_touch") || id.getPath().equals("mending") ? 1 : id.getPath().equals("fortune") || id.getPath().equals("unbreaking") ? 3 : id.getPath().equals("efficiency") || id.getPath().equals("sharpness") ? 5 : 4;
            Registry.register(ENCHANTMENT, (ResourceKey<Enchantment>) k, new Enchantment(Component.translatable("enchantment." + id.getNamespace() + "." + id.getPath()), max));
        }
        Registry.register(BIOME, Biomes.PLAINS, new Biome(BiomeGenerationSettings.EMPTY));
        Registry.register(BIOME, Biomes.THE_VOID, new Biome(BiomeGenerationSettings.EMPTY));
        // This stub puts these data-driven registries into the built-in registry of registries,
        // while in Minecraft they live in each world's registry access.
        for (MappedRegistry<?> r : new MappedRegistry[] {ENCHANTMENT, BIOME, PLACED_FEATURE}) {
            if (!BuiltInRegistries.REGISTRY.containsKey(r.key().location()))
                BuiltInRegistries.WRITABLE_REGISTRY.register((ResourceKey) r.key(), r, RegistrationInfo.BUILT_IN);
        }
    }
}
