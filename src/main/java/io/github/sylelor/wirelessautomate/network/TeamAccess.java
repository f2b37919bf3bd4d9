package io.github.sylelor.wirelessautomate.network;

import io.github.sylelor.wirelessautomate.compat.ftbteams.FtbTeams;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * Reads FTB Teams.
 *
 * <p>FTB Teams is a soft dependency. Nothing there is called unless it is actually loaded; without
 * it, no one is a member of any team and there are no teams.
 */
public final class TeamAccess {

    /** Whether FTB Teams is present at all. */
    public static final boolean LOADED = ModList.get() != null && ModList.get().isLoaded("ftbteams");

    /**
     * Team memberships read while a scope is open, so a pass asking about the same team many times
     * reads it once. Reads made outside a scope ask FTB Teams directly.
     */
    @Nullable private static Map<UUID, Set<UUID>> scope;

    private TeamAccess() {}

    /**
     * Opens a memoisation scope for a pass that answers many questions about the same teams. Opening
     * starts a fresh map; closing the returned handle drops it.
     */
    public static Scope openScope() {
        // Without the mod the map is never made and isMember returns before reading it. The handle
        // is still returned, so try-with-resources works either way.
        if (LOADED) scope = new HashMap<>();
        // Every call returns the same handle and scopes do not nest. Opening again replaces the
        // open map, and any close ends it.
        return SCOPE;
    }

    /** The closing handle. There is nothing to carry, so a single instance stands for every scope. */
    public static final class Scope implements AutoCloseable {
        private Scope() {}

        @Override
        public void close() {
            TeamAccess.scope = null;
        }
    }

    private static final Scope SCOPE = new Scope();

    /** Whether the player is in the team. Always false when FTB Teams is not loaded. */
    public static boolean isMember(UUID team, UUID player) {
        // Checked first so FtbTeams is never reached without the mod.
        if (!LOADED) return false;
        var open = scope;
        if (open == null) return FtbTeams.isMember(team, player);
        // Each team's member set is fetched once per scope and then tested locally. Membership
        // changes made during the scope are not seen until it closes.
        return open.computeIfAbsent(team, FtbTeams::members).contains(player);
    }

    /** The team's members, or an empty set when FTB Teams is not loaded. */
    public static Set<UUID> members(UUID team) {
        // Not memoised: this always asks FTB Teams directly, even inside a scope.
        return LOADED ? FtbTeams.members(team) : Set.of();
    }

    /** The team's details, or {@code null} when FTB Teams is not loaded. */
    @Nullable
    public static TeamInfo info(UUID team) {
        return LOADED ? FtbTeams.info(team) : null;
    }

    /** Every team that exists, for the completion of a command. */
    public static List<TeamInfo> teams() {
        return LOADED ? FtbTeams.teams() : List.of();
    }

    /**
     * One team as it is named when chosen.
     *
     * @param id      the team's uuid
     * @param name    what is shown for it
     * @param members how many players are in it
     * @param gone    whether the team is gone
     */
    public record TeamInfo(UUID id, String name, int members, boolean gone) {}
}
