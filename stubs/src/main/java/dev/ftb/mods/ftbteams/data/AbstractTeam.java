// Stand-in for FTB Teams' base team: id, name, owner and members, valid until disbanded.
package dev.ftb.mods.ftbteams.data;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import dev.ftb.mods.ftbteams.api.Team;

import net.minecraft.network.chat.Component;

/**
 * FTB Teams also keeps a rank for each player (owner, officer, member, ally, invited) and team
 * properties; this keeps only owner, members and name.
 */
public abstract class AbstractTeam implements Team {
    protected final MemoryTeamManager manager;
    private final UUID id;
    private final UUID owner;
    protected final Set<UUID> members = new LinkedHashSet<>();
    private String name;
    boolean valid = true;

    AbstractTeam(MemoryTeamManager manager, UUID id, UUID owner, String name) {
        this.manager = manager;
        this.id = id;
        this.owner = owner;
        this.name = name;
        members.add(owner);
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public Component getName() {
        return Component.literal(name);
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getShortName() {
        return name.replaceAll("\\W", "_").toLowerCase(java.util.Locale.ROOT) + "#" + id.toString().substring(0, 8);
    }

    @Override
    public Set<UUID> getMembers() {
        return Set.copyOf(members);
    }

    @Override
    public UUID getOwner() {
        return owner;
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public String toString() {
        return getShortName();
    }
}
