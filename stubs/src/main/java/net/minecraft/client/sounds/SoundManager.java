// Stand-in for Minecraft's SoundManager: resolves sound events from the sounds.json files of the client resources and keeps the playing instances (ticking tickable ones); no audio is produced.
package net.minecraft.client.sounds;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class SoundManager {
    public static final Sound EMPTY_SOUND = new Sound(ResourceLocation.withDefaultNamespace("empty"), 1.0F, 1.0F, 1, false);
    private final Map<ResourceLocation, WeighedSoundEvents> registry = new HashMap<>();
    private final Set<String> loadedNamespaces = new HashSet<>();
    private final List<SoundInstance> playing = new ArrayList<>();

    @Nullable
    public synchronized WeighedSoundEvents getSoundEvent(ResourceLocation location) {
        loadNamespace(location.getNamespace());
        return registry.get(location);
    }

    /**
     * Namespaces load lazily on first lookup and never reload; Minecraft reads all sounds.json
     * files at each resource reload.
     */
    private void loadNamespace(String namespace) {
        if (!loadedNamespaces.add(namespace)) return;
        ResourceManager resources = Minecraft.getInstance().getResourceManager();
        for (Resource resource : resources.getResourceStack(ResourceLocation.fromNamespaceAndPath(namespace, "sounds.json"))) {
            try (Reader reader = resource.openAsReader()) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                    readEvent(ResourceLocation.fromNamespaceAndPath(namespace, e.getKey()), e.getValue().getAsJsonObject());
                }
            } catch (IOException | RuntimeException ignored) {
                // an unreadable sounds.json adds no sound events
            }
        }
    }

    private void readEvent(ResourceLocation id, JsonObject json) {
        boolean replace = json.has("replace") && json.get("replace").getAsBoolean();
        WeighedSoundEvents events = registry.get(id);
        if (events == null || replace) {
            events = new WeighedSoundEvents(id, json.has("subtitle") ? json.get("subtitle").getAsString() : null);
            registry.put(id, events);
        }
        if (!json.has("sounds")) return;
        for (JsonElement s : json.getAsJsonArray("sounds")) {
            if (s.isJsonPrimitive()) {
                events.addSound(new Sound(parse(id.getNamespace(), s.getAsString()), 1.0F, 1.0F, 1, false));
            } else {
                JsonObject o = s.getAsJsonObject();
                ResourceLocation name = parse(id.getNamespace(), o.get("name").getAsString());
                // An event reference becomes one sound drawn once at load, weighted as that sound;
                // Minecraft keeps a live reference, weighted by the target's total and drawn anew
                // each play.
                if (o.has("type") && "event".equals(o.get("type").getAsString())) {
                    WeighedSoundEvents ref = getSoundEvent(name);
                    if (ref != null) {
                        Sound picked = ref.getSound(net.minecraft.util.RandomSource.create());
                        if (picked != EMPTY_SOUND) events.addSound(picked);
                    }
                    continue;
                }
                events.addSound(new Sound(name,
                        o.has("volume") ? o.get("volume").getAsFloat() : 1.0F,
                        o.has("pitch") ? o.get("pitch").getAsFloat() : 1.0F,
                        o.has("weight") ? o.get("weight").getAsInt() : 1,
                        o.has("stream") && o.get("stream").getAsBoolean()));
            }
        }
    }

    private static ResourceLocation parse(String defaultNamespace, String name) {
        return name.contains(":") ? ResourceLocation.parse(name) : ResourceLocation.fromNamespaceAndPath(defaultNamespace, name);
    }

    public synchronized void play(SoundInstance sound) {
        // Unresolved or empty sounds are still added here; Minecraft skips them, and zero-volume
        // sounds that cannot start silent.
        if (!sound.canPlaySound()) return;
        sound.resolve(this);
        if (sound instanceof TickableSoundInstance t && t.isStopped()) return;
        playing.add(sound);
    }

    public synchronized boolean isActive(SoundInstance sound) {
        return playing.contains(sound);
    }

    public synchronized void stop(SoundInstance sound) {
        playing.remove(sound);
    }

    public synchronized void stop() {
        playing.clear();
    }

    public synchronized void stop(@Nullable ResourceLocation id, @Nullable net.minecraft.sounds.SoundSource source) {
        playing.removeIf(s -> (id == null || id.equals(s.getLocation())) && (source == null || source == s.getSource()));
    }

    /** One tick: tickable sounds tick; stopped and non-looping one-shot sounds end. */
    public synchronized void tick(boolean paused) {
        if (paused) return;
        for (SoundInstance s : List.copyOf(playing)) {
            if (s instanceof TickableSoundInstance t) {
                if (!t.isStopped()) t.tick();
                if (t.isStopped()) playing.remove(s);
            } else if (!s.isLooping()) {
                playing.remove(s);
            }
        }
    }
}
