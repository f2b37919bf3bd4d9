package io.github.sylelor.wirelessautomate.network;

import com.google.gson.JsonParser;

import io.github.sylelor.wirelessautomate.WirelessAutomate;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Who exists on this server, including players who are offline.
 *
 * <p>Besides the online players and the server's profile cache, this reads the UUID-to-name mapping
 * straight from the server's {@code usercache.json}, which holds the players that have joined.
 */
public final class KnownPlayers {

    /** How long the file is trusted before it is read again. */
    static final int REFRESH_TICKS = 600;

    /**
     * Insertion order follows the file, so byName and candidates walk entries in file order.
     */
    private static final Map<UUID, String> FILE = new LinkedHashMap<>();
    /**
     * Compared by identity: a different server instance forces a fresh read even within
     * REFRESH_TICKS.
     */
    @Nullable private static MinecraftServer fileOwner;
    private static long loadedAt;

    private KnownPlayers() {}

    /** Drops the loaded mapping when the server goes away. */
    public static void clear() {
        FILE.clear();
        fileOwner = null;
    }

    /**
     * The UUID-to-name mapping of {@code usercache.json}, loaded when the server changes and read
     * again after {@link #REFRESH_TICKS}. The mapping is emptied before each read, so a failed read
     * leaves it empty or partial.
     */
    private static Map<UUID, String> file(MinecraftServer server) {
        var now = server.getTickCount();
        // A tick count below the load tick also reloads, so a restarted count cannot keep the
        // mapping until it climbs back past loadedAt. Loaded at 100, a reload happens at 700.
        if (fileOwner != server || now - loadedAt >= REFRESH_TICKS || now < loadedAt) {
            FILE.clear();
            fileOwner = server;
            // Stamped before reading, so a missing or broken file is retried only after
            // REFRESH_TICKS, not on every lookup.
            loadedAt = now;
            read(server);
        }
        return FILE;
    }

    private static void read(MinecraftServer server) {
        var cache = server.getFile("usercache.json");
        // No file is not an error; the mapping simply stays empty.
        if (!Files.isRegularFile(cache)) return;
        try (var reader = Files.newBufferedReader(cache, StandardCharsets.UTF_8)) {
            var root = JsonParser.parseReader(reader);
            if (!root.isJsonArray()) return;
            for (var element : root.getAsJsonArray()) {
                if (!element.isJsonObject()) continue;
                var entry = element.getAsJsonObject();
                if (!entry.has("uuid") || !entry.has("name")) continue;
                // A bad uuid or a non-string field drops only that entry; the rest of the file is
                // still read.
                try {
                    FILE.put(UUID.fromString(entry.get("uuid").getAsString()),
                            entry.get("name").getAsString());
                } catch (IllegalArgumentException | UnsupportedOperationException
                        | IllegalStateException ignored) {}
            }
        } catch (IOException | RuntimeException e) {
            // Malformed JSON surfaces as a runtime exception from Gson. It is only logged, so
            // lookups go on with whatever entries were read before it.
            WirelessAutomate.LOGGER.warn("Não foi possível ler o cache de jogadores: {}", e.toString());
        }
    }

    /**
     * The name {@code id} is known by, or a short id when nothing knows it. Falls through the
     * online player, the server's name cache and the {@code usercache.json} mapping, so an offline
     * player still reads by his name rather than as a UUID.
     */
    public static String name(MinecraftServer server, UUID id) {
        var online = server.getPlayerList().getPlayer(id);
        if (online != null) return online.getGameProfile().getName();

        var cache = server.getProfileCache();
        if (cache != null) {
            var profile = cache.get(id);
            if (profile.isPresent()) return profile.get().getName();
        }

        var known = file(server).get(id);
        // The first 8 characters of the uuid string, the first group before its hyphen.
        return known != null ? known : id.toString().substring(0, 8);
    }

    /** Whether the player is on the server right now. */
    public static boolean isOnline(MinecraftServer server, UUID id) {
        return server.getPlayerList().getPlayer(id) != null;
    }

    /**
     * Whether {@code id} is an account this server has seen - online now, recorded in
     * {@code usercache.json}, or cached by the name lookup.
     */
    public static boolean knows(MinecraftServer server, UUID id) {
        if (isOnline(server, id) || file(server).containsKey(id)) return true;
        var cache = server.getProfileCache();
        return cache != null && cache.get(id).isPresent();
    }

    /**
     * The uuid of the online player or the {@code usercache.json} entry with that name, ignoring
     * case, or {@code null} when none is known by that name.
     */
    @Nullable
    public static UUID byName(MinecraftServer server, String name) {
        var online = server.getPlayerList().getPlayerByName(name);
        if (online != null) return online.getUUID();

        // Locale.ROOT keeps the case folding independent of the default locale.
        var wanted = name.toLowerCase(java.util.Locale.ROOT);
        for (var entry : file(server).entrySet()) {
            // When several entries share a name ignoring case, the first in file order wins.
            if (entry.getValue().toLowerCase(java.util.Locale.ROOT).equals(wanted)) return entry.getKey();
        }
        return null;
    }

    /**
     * Every player of this server, online and offline, as completion candidates. Deduplicated by
     * uuid so a player present in both the online list and the loaded mapping is offered once.
     */
    public static List<AccessSuggestions.Candidate> candidates(
            MinecraftServer server, java.util.function.Predicate<UUID> taken) {
        var all = new LinkedHashMap<UUID, AccessSuggestions.Candidate>();
        for (var entry : file(server).entrySet()) {
            all.put(entry.getKey(), new AccessSuggestions.Candidate(
                    entry.getKey(), entry.getValue(), false, taken.test(entry.getKey())));
        }
        // Online players go in second, so they replace a file entry with the live name and online
        // set. The map keeps that player at his file position.
        for (var player : server.getPlayerList().getPlayers()) {
            var id = player.getUUID();
            all.put(id, new AccessSuggestions.Candidate(
                    id, player.getGameProfile().getName(), true, taken.test(id)));
        }
        return new ArrayList<>(all.values());
    }
}
