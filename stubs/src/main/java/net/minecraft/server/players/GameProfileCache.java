// Stand-in for Minecraft's GameProfileCache: known profiles by id and name, written to its file (the server
// folder's usercache.json) as a JSON list of {name, uuid} each time a profile is added.
package net.minecraft.server.players;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public class GameProfileCache {
    private final Path file;
    private final Map<UUID, GameProfile> byId = new LinkedHashMap<>();
    private final Map<String, GameProfile> byName = new HashMap<>();

    public GameProfileCache(Path file) { this.file = file; }

    public void add(GameProfile profile) { byId.put(profile.getId(), profile); byName.put(profile.getName().toLowerCase(Locale.ROOT), profile); save(); }
    public Optional<GameProfile> get(UUID id) { return Optional.ofNullable(byId.get(id)); }
    public Optional<GameProfile> get(String name) { return Optional.ofNullable(byName.get(name.toLowerCase(Locale.ROOT))); }

    private void save() {
        JsonArray list = new JsonArray();
        for (GameProfile p : byId.values()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("name", p.getName());
            entry.addProperty("uuid", p.getId().toString());
            list.add(entry);
        }
        try { Files.writeString(file, list.toString()); }
        catch (IOException e) { throw new UncheckedIOException(e); }
    }
}
