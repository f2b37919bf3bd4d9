// Stand-in for FTB Teams' Team: a player's own team or a party team, with its members.
package dev.ftb.mods.ftbteams.api;

import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;

public interface Team {
    UUID getId();

    Component getName();

    String getShortName();

    Set<UUID> getMembers();

    UUID getOwner();

    boolean isPartyTeam();

    boolean isPlayerTeam();

    /** False once the team was disbanded. */
    boolean isValid();
}
