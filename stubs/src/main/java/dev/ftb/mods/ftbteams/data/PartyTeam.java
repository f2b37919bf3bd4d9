// Stand-in for FTB Teams' PartyTeam: a team players join and leave; disbanded by its owner or by force.
package dev.ftb.mods.ftbteams.data;

import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public class PartyTeam extends AbstractTeam {
    PartyTeam(MemoryTeamManager manager, UUID id, UUID owner, String name) {
        super(manager, id, owner, name);
    }

    @Override
    public boolean isPartyTeam() {
        return true;
    }

    @Override
    public boolean isPlayerTeam() {
        return false;
    }

    static CommandSyntaxException error(String message) {
        return new SimpleCommandExceptionType(Component.literal(message)).create();
    }

    /** Puts the player in this party; {@code source} is who gave the command (null: nobody). */
    public void join(@Nullable CommandSourceStack source, GameProfile profile) throws CommandSyntaxException {
        if (!isValid()) throw error("the team was disbanded");
        UUID player = profile.getId();
        if (members.contains(player)) throw error(profile.getName() + " is already in this team");
        if (manager.partyOf(player) != null) throw error(profile.getName() + " is already in a party");
        manager.knowPlayer(player, profile.getName());
        members.add(player);
    }

    /** Takes the player out; the owner may only leave alone, which disbands the party. */
    public void leave(UUID player) throws CommandSyntaxException {
        if (!members.contains(player)) throw error("not a member of this team");
        if (player.equals(getOwner())) {
            if (members.size() > 1) throw error("the owner cannot leave while others are in the team");
            manager.disband(this);
            return;
        }
        members.remove(player);
    }

    /** Disbands the party whoever is in it. */
    public void forceDisband(CommandSourceStack from) throws CommandSyntaxException {
        if (!isValid()) throw error("the team was already disbanded");
        manager.disband(this);
    }
}
