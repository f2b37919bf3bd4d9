// Stand-in for FTB Teams' TeamManager: every team, looked up by id or by player.
package dev.ftb.mods.ftbteams.api;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.ftb.mods.ftblibrary.icon.Color4I;

import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

public interface TeamManager {
    Collection<Team> getTeams();

    Optional<Team> getTeamByID(UUID teamId);

    /** The team the player is in now: a party, else the player's own team. */
    Optional<Team> getTeamForPlayerID(UUID playerId);

    /** The player's own (personal) team. */
    Optional<Team> getPlayerTeamForPlayerID(UUID playerId);

    Team createPartyTeam(ServerPlayer player, String name, @Nullable String description, @Nullable Color4I color)
            throws CommandSyntaxException;
}
