// Stand-in for FTB Teams' team manager: every team in memory, a personal team per known player.
package dev.ftb.mods.ftbteams.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.ftb.mods.ftblibrary.icon.Color4I;
import dev.ftb.mods.ftbteams.api.Team;
import dev.ftb.mods.ftbteams.api.TeamManager;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Teams live only in this map, so they are gone after a restart or clear(), while FTB Teams saves
 * them with the world.
 */
public final class MemoryTeamManager implements TeamManager {
    public static final MemoryTeamManager INSTANCE = new MemoryTeamManager();

    private final Map<UUID, AbstractTeam> teams = new LinkedHashMap<>();

    private MemoryTeamManager() {
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedInEvent.class, e -> {
            if (e.getEntity() instanceof ServerPlayer p) knowPlayer(p.getUUID(), p.getGameProfile().getName());
        });
    }

    @Override
    public synchronized Collection<Team> getTeams() {
        return new ArrayList<>(teams.values());
    }

    @Override
    public synchronized Optional<Team> getTeamByID(UUID teamId) {
        return Optional.ofNullable(teams.get(teamId));
    }

    @Override
    public synchronized Optional<Team> getTeamForPlayerID(UUID playerId) {
        PartyTeam party = partyOf(playerId);
        return party != null ? Optional.of(party) : getPlayerTeamForPlayerID(playerId);
    }

    /** Every player has their own team; one not seen log in yet gets it now, named by id. */
    @Override
    public synchronized Optional<Team> getPlayerTeamForPlayerID(UUID playerId) {
        // An unknown player gets a personal team on request here, while FTB Teams creates it when
        // the player is first seen.
        return Optional.of(teams.computeIfAbsent(playerId,
                id -> new PlayerTeam(this, id, id.toString().substring(0, 8))));
    }

    /**
     * The description and colour are ignored here, while FTB Teams stores them as team properties.
     */
    @Override
    public synchronized Team createPartyTeam(ServerPlayer player, String name, @Nullable String description,
                                             @Nullable Color4I color) throws CommandSyntaxException {
        UUID owner = player.getUUID();
        if (partyOf(owner) != null) throw PartyTeam.error("already in a party");
        knowPlayer(owner, player.getGameProfile().getName());
        PartyTeam party = new PartyTeam(this, UUID.randomUUID(), owner, name);
        teams.put(party.getId(), party);
        return party;
    }

    /** A player FTB Teams has seen (logged in): gives them their own team once, named after them. */
    public synchronized void knowPlayer(UUID player, String name) {
        teams.computeIfAbsent(player, id -> new PlayerTeam(this, id, name)).setName(name);
    }

    @Nullable
    synchronized PartyTeam partyOf(UUID player) {
        for (AbstractTeam t : teams.values()) {
            if (t instanceof PartyTeam p && p.members.contains(player)) return p;
        }
        return null;
    }

    synchronized void disband(PartyTeam party) {
        party.valid = false;
        party.members.clear();
        teams.remove(party.getId());
    }

    /** Forgets every team (a new world). */
    public synchronized void clear() {
        teams.values().forEach(t -> t.valid = false);
        teams.clear();
    }
}
