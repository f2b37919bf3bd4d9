package io.github.sylelor.wirelessautomate.recipe.edit;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.github.sylelor.wirelessautomate.WirelessAutomate;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The data pack holding the editor's recipe overrides: a folder pack in the world's
 * {@code datapacks/} folder, so the game loads it above the mod's own recipes. Each override is
 * {@code data/<namespace>/recipe/<path>.json}.
 */
@EventBusSubscriber(modid = "wirelessautomate")
public final class RecipeOverridePack {

    /** Folder name; the game lists a folder pack as {@code file/<name>}. */
    public static final String NAME = "wirelessautomate_recipes";
    public static final String PACK_ID = "file/" + NAME;
    /** NeoForge's load conditions: a recipe under a false condition is not loaded. */
    static final String CONDITIONS = "neoforge:conditions";

    static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** The pack folder of the running server's world; a folder under the working directory before one starts. */
    private static volatile Path root = Path.of("datapacks", NAME);

    private RecipeOverridePack() {
    }

    @SubscribeEvent
    static void onServerStarting(ServerAboutToStartEvent event) {
        bind(event.getServer());
    }

    /** Points the pack at this server's world and takes what is on disk as loaded. */
    public static void bind(MinecraftServer server) {
        root = server.getWorldPath(LevelResource.DATAPACK_DIR).resolve(NAME);
        RecipeEditor.loaded(server, read());
    }

    public static Path root() {
        return root;
    }

    /** Where the override of recipe {@code id} lives (whether or not it exists). */
    public static Path recipeFile(ResourceLocation id) {
        return root.resolve("data").resolve(id.getNamespace()).resolve("recipe").resolve(id.getPath() + ".json");
    }

    /** The override's text, or null when the recipe has none. */
    static @Nullable String text(ResourceLocation id) {
        Path file = recipeFile(id);
        try {
            return Files.isRegularFile(file) ? Files.readString(file, StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            WirelessAutomate.LOGGER.warn("Receitas: não deu para ler {}", file, e);
            return null;
        }
    }

    /** Every override on disk, by recipe id. */
    static Map<ResourceLocation, String> read() {
        Map<ResourceLocation, String> out = new HashMap<>();
        Path data = root.resolve("data");
        if (!Files.isDirectory(data)) return out;
        try (Stream<Path> files = Files.walk(data)) {
            for (Path f : files.filter(p -> p.toString().endsWith(".json")).toList()) {
                Path rel = data.relativize(f);
                // data/<namespace>/recipe/<path>.json
                if (rel.getNameCount() < 3 || !rel.getName(1).toString().equals("recipe")) continue;
                String path = rel.subpath(2, rel.getNameCount()).toString().replace('\\', '/');
                ResourceLocation id = ResourceLocation.tryBuild(rel.getName(0).toString(),
                        path.substring(0, path.length() - ".json".length()));
                String text = id == null ? null : text(id);
                if (text != null) out.put(id, text);
            }
        } catch (IOException e) {
            WirelessAutomate.LOGGER.warn("Receitas: não deu para listar {}", data, e);
        }
        return out;
    }

    /** Writes the override, creating the pack (with its pack.mcmeta) on first use. */
    static void write(ResourceLocation id, JsonObject recipe) throws IOException {
        Path meta = root.resolve("pack.mcmeta");
        if (!Files.exists(meta)) {
            Files.createDirectories(root);
            JsonObject pack = new JsonObject();
            pack.addProperty("pack_format", 48);
            pack.addProperty("description", "Wireless Automate: recipe overrides");
            JsonObject top = new JsonObject();
            top.add("pack", pack);
            Files.writeString(meta, GSON.toJson(top), StandardCharsets.UTF_8);
        }
        Path file = recipeFile(id);
        Files.createDirectories(file.getParent());
        Files.writeString(file, GSON.toJson(recipe), StandardCharsets.UTF_8);
    }

    /** Removes the override; true when there was one. */
    static boolean delete(ResourceLocation id) throws IOException {
        return Files.deleteIfExists(recipeFile(id));
    }

    static JsonArray disabledCondition() {
        JsonObject never = new JsonObject();
        never.addProperty("type", "neoforge:false");
        JsonArray list = new JsonArray();
        list.add(never);
        return list;
    }
}
