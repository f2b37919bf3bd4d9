/*
 * Immutable access list for a TV: directly invited players, each stored with the name seen when
 * added, plus authorized team ids. Each with/without method returns the same instance when nothing
 * would change and otherwise a new record, so callers must store the returned value. save and load
 * convert it to and from NBT; an empty access saves as null, and anything unreadable loads as
 * EMPTY. includes checks a player against the list itself, while canRead asks whether anyone tied
 * to it can use a given network.
 */
package io.github.sylelor.wirelessautomate.tv;

import io.github.sylelor.wirelessautomate.network.TeamAccess;
import io.github.sylelor.wirelessautomate.network.WaNetwork;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

public record TvAccess(List<TvAccess.Guest> players, List<UUID> teams) {

    /** Nome é snapshot do nick no momento em que o jogador foi adicionado. */
    public record Guest(UUID id, String name) {}

    public static final TvAccess EMPTY = new TvAccess(List.of(), List.of());

    /** Sem jogadores nem times. */
    public boolean isEmpty() {
        return players.isEmpty() && teams.isEmpty();
    }

    /**
     * Linear scan by UUID; the stored name plays no part.
     */
    public boolean hasPlayer(UUID player) {
        for (var guest : players) {
            if (guest.id().equals(player)) {
                return true;
            }
        }
        return false;
    }

    public TvAccess withPlayer(UUID player, String name) {
        if (hasPlayer(player)) {
            return this;
        }
        // Appends at the end, so guests keep their insertion order.
        var list = new ArrayList<Guest>(this.players.size() + 1);
        list.addAll(this.players);
        list.add(new Guest(player, name));
        return new TvAccess(list, this.teams);
    }

    public TvAccess withoutPlayer(UUID player) {
        if (!hasPlayer(player)) {
            return this;
        }
        var list = new ArrayList<Guest>(this.players.size());
        for (var guest : this.players) {
            if (!guest.id().equals(player)) {
                list.add(guest);
            }
        }
        // The remaining guests keep their original order.
        return new TvAccess(list, this.teams);
    }

    public TvAccess withTeam(UUID team) {
        if (this.teams.contains(team)) {
            return this;
        }
        var list = new ArrayList<UUID>(this.teams.size() + 1);
        list.addAll(this.teams);
        list.add(team);
        return new TvAccess(this.players, list);
    }

    public TvAccess withoutTeam(UUID team) {
        if (!this.teams.contains(team)) {
            return this;
        }
        var list = new ArrayList<>(this.teams);
        // The UUID argument selects List.remove(Object), so the matching id is removed rather than
        // an element at some index.
        list.remove(team);
        return new TvAccess(this.players, list);
    }

    /** Convidado direto ou membro de um time autorizado. */
    public boolean includes(UUID player) {
        if (hasPlayer(player)) {
            return true;
        }
        // Team membership is asked of TeamAccess at call time, so a player who leaves a team loses
        // access without this record changing.
        for (var team : this.teams) {
            if (TeamAccess.isMember(team, player)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Verdadeiro se o dono, algum convidado, um time do acesso ou algum membro
     * desse time pode usar a rede.
     */
    public boolean canRead(WaNetwork network, @Nullable UUID owner) {
        if (owner != null && network.canUse(owner, false)) {
            return true;
        }
        for (var guest : this.players) {
            if (network.canUse(guest.id(), false)) {
                return true;
            }
        }
        // A team counts if the network itself lists it. Otherwise each of its members is tried
        // with the same canUse check used for the owner and guests.
        for (var team : this.teams) {
            if (network.teams().contains(team)) {
                return true;
            }
            for (var member : TeamAccess.members(team)) {
                if (network.canUse(member, false)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Nullable
    public CompoundTag save() {
        // Returns null rather than an empty compound, so an empty access writes nothing.
        if (isEmpty()) {
            return null;
        }
        var tag = new CompoundTag();
        if (!this.players.isEmpty()) {
            var list = new ListTag();
            for (var guest : this.players) {
                var entry = new CompoundTag();
                entry.putUUID("id", guest.id());
                entry.putString("name", guest.name());
                list.add(entry);
            }
            tag.put("players", list);
        }
        if (!this.teams.isEmpty()) {
            var list = new ListTag();
            for (var team : this.teams) {
                // Each team is written as a four-int array, the form load expects.
                list.add(NbtUtils.createUUID(team));
            }
            tag.put("teams", list);
        }
        return tag;
    }

    // Leitura tolerante: ignora entradas de tipo errado, ids repetidos e o que
    // passar dos limites. Um tag que não é compound vira EMPTY.
    public static TvAccess load(@Nullable Tag stored) {
        if (!(stored instanceof CompoundTag tag)) {
            return EMPTY;
        }
        var players = new ArrayList<Guest>();
        // One seen set covers both players and teams, so a team id equal to an already-read guest
        // id is dropped.
        var seen = new HashSet<UUID>();
        // getList with a type filter yields an empty list when the key is missing or holds a
        // different element type.
        for (var entry : tag.getList("players", Tag.TAG_COMPOUND)) {
            if (entry instanceof CompoundTag guest && guest.hasUUID("id") && players.size() < HARD_PLAYERS) {
                var id = guest.getUUID("id");
                if (seen.add(id)) {
                    var name = guest.getString("name");
                    // Names longer than 64 characters are cut to their first 64.
                    players.add(new Guest(id, name.length() > 64 ? name.substring(0, 64) : name));
                }
            }
        }
        var teams = new ArrayList<UUID>();
        // NbtUtils.loadUUID lê um INT_ARRAY de 4 ints.
        for (var entry : tag.getList("teams", Tag.TAG_INT_ARRAY)) {
            if (entry instanceof IntArrayTag array
                    && array.size() == 4 && teams.size() < HARD_TEAMS) {
                var id = NbtUtils.loadUUID(array);
                if (seen.add(id)) {
                    teams.add(id);
                }
            }
        }
        // Returns the shared EMPTY constant when nothing valid was read.
        return players.isEmpty() && teams.isEmpty() ? EMPTY : new TvAccess(players, teams);
    }

    /**
     * Entry caps applied by load; entries beyond them are ignored.
     */
    private static final int HARD_PLAYERS = 10_000;
    private static final int HARD_TEAMS = 1_000;

    public TvAccess {
        // The copies keep the record immutable even if callers go on changing their own lists;
        // List.copyOf also rejects null elements.
        players = List.copyOf(players);
        teams = List.copyOf(teams);
    }
}
