package io.github.sylelor.wirelessautomate.menu;

import io.github.sylelor.wirelessautomate.network.AccessSuggestions;
import io.github.sylelor.wirelessautomate.network.KnownPlayers;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.TeamAccess;
import io.github.sylelor.wirelessautomate.network.WaNetwork;
import io.github.sylelor.wirelessautomate.packet.NetworkSuggestPayload;
import io.github.sylelor.wirelessautomate.packet.NetworkSuggestionsPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side helpers for the tablet's access panel: guest and team views,
 * resolving typed or picked guests, and autocomplete suggestions.
 */
public final class TabletAccess {

    private TabletAccess() {
    }

    /** The access view of a network: the guest list and the resolved team info. */
    static TabletSnapshot.AccessView view(MinecraftServer server, WaNetwork network) {
        // With no guests and no teams, the shared EMPTY view is returned without any name lookups.
        if (network.members().isEmpty() && network.teams().isEmpty()) {
            return TabletSnapshot.AccessView.EMPTY;
        }
        List<TabletSnapshot.Guest> guests = new ArrayList<>(network.members().size());
        for (UUID id : network.members()) {
            // Name and online status are looked up for each guest each time the view is built.
            guests.add(new TabletSnapshot.Guest(id, KnownPlayers.name(server, id), KnownPlayers.isOnline(server, id)));
        }
        return new TabletSnapshot.AccessView(guests, teamInfos(network.teams()));
    }

    /** Resolves the stored team ids, skipping unknown ones; empty when team support is not loaded. */
    public static List<TeamAccess.TeamInfo> teamInfos(List<UUID> ids) {
        // Keeps the stored id order. Ids with no team info are dropped.
        List<TeamAccess.TeamInfo> teams = new ArrayList<>(ids.size());
        if (TeamAccess.LOADED) {
            for (UUID id : ids) {
                TeamAccess.TeamInfo info = TeamAccess.info(id);
                if (info != null) {
                    teams.add(info);
                }
            }
        }
        return teams;
    }

    /** Resolves a guest from a picked id or a typed name, only toward a player the
     *  server has seen. No match -> null. */
    @Nullable
    public static UUID resolvePlayer(MinecraftServer server, Optional<UUID> id, String text) {
        if (id.isPresent()) {
            // A picked id wins over the text. An unknown id gives null without falling back to the
            // typed name.
            return KnownPlayers.knows(server, id.get()) ? id.get() : null;
        }
        String name = text.strip();
        return name.isEmpty() ? null : KnownPlayers.byName(server, name);
    }

    /** Resolves a guest team from a picked id or a typed name, only toward a team
     *  that still exists. No match, or an ambiguous name, -> null. */
    @Nullable
    public static UUID resolveTeam(Optional<UUID> id, String text) {
        if (!TeamAccess.LOADED) {
            return null;
        }
        if (id.isPresent()) {
            TeamAccess.TeamInfo info = TeamAccess.info(id.get());
            return info != null && !info.gone() ? id.get() : null;
        }
        // Locale.ROOT keeps the case-insensitive match independent of the server locale.
        String name = text.strip().toLowerCase(Locale.ROOT);
        if (name.isEmpty()) {
            return null;
        }
        UUID found = null;
        for (TeamAccess.TeamInfo team : TeamAccess.teams()) {
            if (team.name().toLowerCase(Locale.ROOT).equals(name)) {
                // Two teams with the same name make the text ambiguous, so neither is chosen.
                if (found != null) {
                    return null;
                }
                found = team.id();
            }
        }
        return found;
    }

    /** Suggestions for a player who may manage the network, rate-limited per player;
     *  null when refused. The typed text is clipped to 32 characters. */
    @Nullable
    public static List<NetworkSuggestionsPayload.Suggestion> suggestions(ServerPlayer player,
            NetworkSuggestPayload.Kind kind, String text, UUID networkId) {
        MinecraftServer server = player.server;
        WaNetwork network = NetworkSavedData.get(server).network(networkId);
        // The rate-limit budget is only spent after the network exists and the player may manage
        // it, so refused requests cost nothing.
        if (network == null || !network.canManage(player)
                || !TabletPlayers.takeSuggest(player.getUUID(), server.getTickCount())) {
            return null;
        }
        // For example, 40 typed characters become the first 32.
        String clipped = text.length() > NetworkSuggestPayload.MAX_TEXT
                ? text.substring(0, NetworkSuggestPayload.MAX_TEXT) : text;
        return kind == NetworkSuggestPayload.Kind.PLAYER
                ? players(server, id -> network.owner().equals(id) || network.members().contains(id), clipped)
                : teams(network.teams()::contains, clipped);
    }

    /** Candidates for the guest box. Players already added come back flagged taken
     *  rather than dropped. */
    public static List<NetworkSuggestionsPayload.Suggestion> players(MinecraftServer server, Predicate<UUID> taken,
            String text) {
        List<AccessSuggestions.Candidate> all = KnownPlayers.candidates(server, taken);
        List<NetworkSuggestionsPayload.Suggestion> result = new ArrayList<>();
        // At most 8 candidates are returned.
        for (AccessSuggestions.Candidate candidate : AccessSuggestions.pick(all, text, AccessSuggestions.MAX)) {
            result.add(new NetworkSuggestionsPayload.Suggestion(candidate.id(), candidate.name(),
                    candidate.online() ? 1 : 0, candidate.taken()));
        }
        return result;
    }

    /** Candidates for the guest-team box. Teams already added come back flagged taken. */
    public static List<NetworkSuggestionsPayload.Suggestion> teams(Predicate<UUID> taken, String text) {
        List<TeamAccess.TeamInfo> teams = TeamAccess.teams();
        Map<UUID, TeamAccess.TeamInfo> byId = new HashMap<>();
        List<AccessSuggestions.Candidate> all = new ArrayList<>(teams.size());
        for (TeamAccess.TeamInfo team : teams) {
            byId.put(team.id(), team);
            all.add(new AccessSuggestions.Candidate(team.id(), team.name(), false, taken.test(team.id())));
        }
        List<NetworkSuggestionsPayload.Suggestion> result = new ArrayList<>();
        for (AccessSuggestions.Candidate candidate : AccessSuggestions.pick(all, text, AccessSuggestions.MAX)) {
            // For teams the count slot carries the member count.
            result.add(new NetworkSuggestionsPayload.Suggestion(candidate.id(), candidate.name(),
                    byId.get(candidate.id()).members(), candidate.taken()));
        }
        return result;
    }

}
