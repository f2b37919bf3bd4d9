// Stand-in for FTB Teams' PlayerTeam: the team every player has alone (its id is the player's).
package dev.ftb.mods.ftbteams.data;

import java.util.UUID;

public class PlayerTeam extends AbstractTeam {
    PlayerTeam(MemoryTeamManager manager, UUID player, String name) {
        super(manager, player, player, name);
    }

    @Override
    public boolean isPartyTeam() {
        return false;
    }

    @Override
    public boolean isPlayerTeam() {
        return true;
    }
}
