package io.github.sylelor.wirelessautomate.recipe.edit;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.menu.RecipeEditorSnapshot;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Server side of the in-game recipe editor ({@code /wa recipes}). The mod's own shaped, shapeless
 * and tier upgrade recipe files are the defaults; saving writes an override into
 * {@link RecipeOverridePack}, restoring deletes it, and either takes effect on the next
 * {@link #reload}. Until then the change counts as pending.
 */
public final class RecipeEditor {

    /** A row's saved state: the mod's own recipe, an override, or an override that switches it off. */
    public enum State { DEFAULT, EDITED, DISABLED }

    /** Override texts as they were when the game last loaded the data packs. */
    private static Map<ResourceLocation, String> loaded = Map.of();
    /** Bumped on every change, so open editors know when to resend their snapshot. */
    private static int version;

    private RecipeEditor() {
    }

    public static int version() {
        return version;
    }

    /** The pack's overrides as the game has them loaded. */
    static void loaded(MinecraftServer server, Map<ResourceLocation, String> overrides) {
        loaded = Map.copyOf(overrides);
        version++;
    }

    /** Every editable recipe of the mod, by id, with its saved state, and how many changes wait for a reload. */
    public static RecipeEditorSnapshot snapshot(MinecraftServer server) {
        Map<ResourceLocation, String> disk = RecipeOverridePack.read();
        List<RecipeEditorSnapshot.Row> rows = new ArrayList<>();
        for (var e : defaults(server).entrySet()) {
            ResourceLocation id = e.getKey();
            RecipeDraft base = RecipeDraft.fromJson(e.getValue());
            if (base == null) continue;
            String text = disk.get(id);
            RecipeDraft current = text == null ? null : parse(text);
            State state = current == null ? State.DEFAULT : current.disabled() ? State.DISABLED : State.EDITED;
            rows.add(new RecipeEditorSnapshot.Row(id, resultItem(server, id, e.getValue()), state,
                    current == null ? base : current, !Objects.equals(text, loaded.get(id))));
        }
        rows.sort((a, b) -> a.id().toString().compareTo(b.id().toString()));
        return new RecipeEditorSnapshot(rows, pending(disk));
    }

    /** Overrides whose file differs from what the game has loaded. */
    private static int pending(Map<ResourceLocation, String> disk) {
        Set<ResourceLocation> ids = new HashSet<>(disk.keySet());
        ids.addAll(loaded.keySet());
        int n = 0;
        for (ResourceLocation id : ids) if (!Objects.equals(disk.get(id), loaded.get(id))) n++;
        return n;
    }

    /**
     * Saves the draft as the recipe's override. A draft equal to the mod's own recipe removes the
     * override instead. False when the recipe is unknown, the shape does not match or the grid is
     * empty.
     */
    public static boolean save(MinecraftServer server, ResourceLocation id, RecipeDraft draft) {
        JsonObject base = defaults(server).get(id);
        RecipeDraft original = base == null ? null : RecipeDraft.fromJson(base);
        if (original == null || original.shape() != draft.shape() || draft.blank()) return false;
        try {
            if (draft.equals(original)) RecipeOverridePack.delete(id);
            else RecipeOverridePack.write(id, draft.toJson(base));
        } catch (IOException e) {
            WirelessAutomate.LOGGER.warn("Receitas: não deu para salvar {}", id, e);
            return false;
        }
        version++;
        return true;
    }

    /** Drops the recipe's override; the mod's own recipe returns on the next reload. */
    public static void restore(MinecraftServer server, ResourceLocation id) {
        try {
            RecipeOverridePack.delete(id);
        } catch (IOException e) {
            WirelessAutomate.LOGGER.warn("Receitas: não deu para restaurar {}", id, e);
        }
        version++;
    }

    /** Reloads the data packs with the override pack enabled, as {@code /reload} does. */
    public static void reload(MinecraftServer server) {
        Map<ResourceLocation, String> disk = RecipeOverridePack.read();
        PackRepository repo = server.getPackRepository();
        repo.reload();
        List<String> ids = new ArrayList<>(repo.getSelectedIds());
        if (!ids.contains(RecipeOverridePack.PACK_ID) && repo.getAvailableIds().contains(RecipeOverridePack.PACK_ID)) {
            ids.add(RecipeOverridePack.PACK_ID);
        }
        server.reloadResources(ids).whenComplete((done, error) -> server.execute(() -> {
            if (error != null) WirelessAutomate.LOGGER.warn("Receitas: o recarregamento falhou", error);
            else loaded(server, disk);
        }));
    }

    /** The mod's own recipe files (the lowest pack that is not the override pack), by recipe id. */
    private static Map<ResourceLocation, JsonObject> defaults(MinecraftServer server) {
        Map<ResourceLocation, JsonObject> out = new HashMap<>();
        var stacks = server.getResourceManager().listResourceStacks("recipe",
                loc -> loc.getNamespace().equals("wirelessautomate") && loc.getPath().endsWith(".json"));
        for (var e : stacks.entrySet()) {
            String path = e.getKey().getPath();
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(e.getKey().getNamespace(),
                    path.substring("recipe/".length(), path.length() - ".json".length()));
            for (Resource r : e.getValue()) {
                if (RecipeOverridePack.PACK_ID.equals(r.sourcePackId())) continue;
                try (Reader reader = r.openAsReader()) {
                    out.put(id, JsonParser.parseReader(reader).getAsJsonObject());
                } catch (Exception ex) {
                    WirelessAutomate.LOGGER.warn("Receitas: não deu para ler {}", id, ex);
                }
                break;
            }
        }
        return out;
    }

    private static @Nullable RecipeDraft parse(String text) {
        try {
            return RecipeDraft.fromJson(JsonParser.parseString(text).getAsJsonObject());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The item the loaded recipe makes; the file's result when the recipe is not loaded. */
    private static ResourceLocation resultItem(MinecraftServer server, ResourceLocation id, JsonObject json) {
        ItemStack made = server.getRecipeManager().byKey(id)
                .map(h -> h.value().getResultItem(server.registryAccess())).orElse(ItemStack.EMPTY);
        if (!made.isEmpty()) return BuiltInRegistries.ITEM.getKey(made.getItem());
        if (json.has("result") && json.get("result").isJsonObject() && json.getAsJsonObject("result").has("id")) {
            ResourceLocation r = ResourceLocation.tryParse(json.getAsJsonObject("result").get("id").getAsString());
            if (r != null) return r;
        }
        return BuiltInRegistries.ITEM.getKey(ItemStack.EMPTY.getItem());
    }
}
