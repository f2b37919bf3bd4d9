/*
 * Looks up FTB Teams party teams by id and turns them into TeamAccess.TeamInfo records for the
 * rest of the mod. Every single-team lookup goes through party, which yields nothing when the team
 * manager is not loaded or the team is not a valid party. members, isMember and info therefore
 * fall back to an empty set, false or a placeholder record instead of failing.
 */
package io.github.sylelor.wirelessautomate.compat.ftbteams;

import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import dev.ftb.mods.ftbteams.api.Team;

import io.github.sylelor.wirelessautomate.network.TeamAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/** Acesso aos times (party) do FTB Teams. */
public final class FtbTeams {

    private FtbTeams() {}

    /**
     * The filter makes a non-party or invalid team look the same as an unknown id.
     */
    private static Optional<Team> party(final UUID team) {
        final var api = FTBTeamsAPI.api();
        if (!api.isManagerLoaded()) return Optional.empty();
        return api.getManager().getTeamByID(team).filter(t -> t.isPartyTeam() && t.isValid());
    }

    public static Set<UUID> members(final UUID team) {
        return party(team).map(Team::getMembers).orElse(Set.of());
    }

    public static boolean isMember(final UUID team, final UUID player) {
        return party(team).map(t -> t.getMembers().contains(player)).orElse(false);
    }

    /** Sem o time, devolve um registro provisório com o id abreviado como nome. */
    public static TeamAccess.TeamInfo info(final UUID team) {
        // For an unknown id the placeholder name is the first 8 characters of the UUID string,
        // which is its first hex group. It has a member count of 0 and a final flag of true,
        // whereas describe always passes false.
        return party(team).map(FtbTeams::describe)
                .orElseGet(() -> new TeamAccess.TeamInfo(team, team.toString().substring(0, 8), 0, true));
    }

    public static List<TeamAccess.TeamInfo> teams() {
        final var api = FTBTeamsAPI.api();
        final var out = new ArrayList<TeamAccess.TeamInfo>();
        if (!api.isManagerLoaded()) return out;
        for (final var team : api.getManager().getTeams()) {
            if (team.isPartyTeam() && team.isValid()) out.add(describe(team));
        }
        return out;
    }

    /**
     * Names longer than 64 characters are cut to their first 64, and the member count is the size
     * of the team's current member set.
     */
    private static TeamAccess.TeamInfo describe(final Team team) {
        final var name = team.getName().getString();
        return new TeamAccess.TeamInfo(team.getId(),
                name.length() > 64 ? name.substring(0, 64) : name,
                team.getMembers().size(), false);
    }
}
