/*
 * Holds one shared network (its id, display name, color, owner, the player ids and team ids given
 * access, and a public flag) and saves it to NBT. Access comes in three nested levels. canManage
 * allows the owner or an operator. canEdit adds direct members and members of listed teams, as
 * TeamAccess judges them. canUse adds everyone when the network is public. The ServerPlayer
 * overloads take the operator flag from permission level 2. Withers return this when nothing
 * changes, and the static uuids helpers write and read the UUID lists that WaGroup shares.
 */
package io.github.sylelor.wirelessautomate.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * A player's network: who owns it, the guests and FTB teams it is shared with, and whether
 * anyone may use it. Guests and team members use and edit it; only the owner (or an operator)
 * manages it. Withers return the same instance when nothing changes.
 */
public record WaNetwork(UUID id, String name, int color, UUID owner, List<UUID> members, List<UUID> teams,
        boolean isPublic) {

    public WaNetwork {
        // List.copyOf makes both lists unmodifiable, so added and removed work on mutable copies
        // and the record never changes after it is built.
        members = List.copyOf(members);
        teams = List.copyOf(teams);
    }

    public WaNetwork(UUID id, String name, int color, UUID owner) {
        // A new network starts private, with no members and no teams.
        this(id, name, color, owner, List.of(), List.of(), false);
    }

    public Component displayName() {
        return Component.literal(name);
    }

    private boolean guest(UUID player) {
        // Direct members are checked first, so team lookups through TeamAccess run only for
        // players who are not listed directly.
        if (members.contains(player)) return true;
        for (UUID team : teams) {
            if (TeamAccess.isMember(team, player)) return true;
        }
        return false;
    }

    public boolean canUse(UUID player, boolean operator) {
        // Public only widens use; editing still needs manage rights or guest status.
        return isPublic || canEdit(player, operator);
    }

    public boolean canEdit(UUID player, boolean operator) {
        return canManage(player, operator) || guest(player);
    }

    public boolean canManage(UUID player, boolean operator) {
        // The operator flag alone grants management, whoever the owner is.
        return operator || owner.equals(player);
    }

    public boolean canUse(ServerPlayer player) {
        return canUse(player.getUUID(), player.hasPermissions(2));
    }

    public boolean canEdit(ServerPlayer player) {
        return canEdit(player.getUUID(), player.hasPermissions(2));
    }

    public boolean canManage(ServerPlayer player) {
        return canManage(player.getUUID(), player.hasPermissions(2));
    }

    public WaNetwork withName(String name) {
        return this.name.equals(name) ? this : new WaNetwork(id, name, color, owner, members, teams, isPublic);
    }

    public WaNetwork withColor(int color) {
        return this.color == color ? this : new WaNetwork(id, name, color, owner, members, teams, isPublic);
    }

    public WaNetwork withPublic(boolean isPublic) {
        return this.isPublic == isPublic ? this : new WaNetwork(id, name, color, owner, members, teams, isPublic);
    }

    public WaNetwork withMember(UUID player) {
        // Adding an id already in the list returns this, so this path never creates a duplicate
        // member.
        return members.contains(player) ? this : new WaNetwork(id, name, color, owner, added(members, player), teams, isPublic);
    }

    public WaNetwork withoutMember(UUID player) {
        return !members.contains(player) ? this : new WaNetwork(id, name, color, owner, removed(members, player), teams, isPublic);
    }

    public WaNetwork withTeam(UUID team) {
        return teams.contains(team) ? this : new WaNetwork(id, name, color, owner, members, added(teams, team), isPublic);
    }

    public WaNetwork withoutTeam(UUID team) {
        return !teams.contains(team) ? this : new WaNetwork(id, name, color, owner, members, removed(teams, team), isPublic);
    }

    private static List<UUID> added(List<UUID> list, UUID id) {
        List<UUID> copy = new ArrayList<>(list);
        copy.add(id);
        return copy;
    }

    private static List<UUID> removed(List<UUID> list, UUID id) {
        List<UUID> copy = new ArrayList<>(list);
        // List.remove(Object) drops the first equal id; the withers check contains first, so the
        // copy always loses exactly one entry.
        copy.remove(id);
        return copy;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        tag.putString("name", name);
        tag.putInt("color", color);
        tag.putUUID("owner", owner);
        // Empty lists and a false public flag are left out; load reads the missing keys back as
        // empty lists and false.
        if (!members.isEmpty()) tag.put("members", uuids(members));
        if (!teams.isEmpty()) tag.put("teams", uuids(teams));
        if (isPublic) tag.putBoolean("public", true);
        return tag;
    }

    public static WaNetwork load(CompoundTag tag) {
        return new WaNetwork(tag.getUUID("id"), tag.getString("name"), tag.getInt("color"), tag.getUUID("owner"),
                uuids(tag, "members"), uuids(tag, "teams"), tag.getBoolean("public"));
    }

    static ListTag uuids(List<UUID> ids) {
        ListTag list = new ListTag();
        for (UUID id : ids) list.add(NbtUtils.createUUID(id));
        return list;
    }

    /** The UUID an int-array tag holds, or null when it is not one. */
    @org.jetbrains.annotations.Nullable
    static UUID uuid(@org.jetbrains.annotations.Nullable Tag tag) {
        // Only an int-array tag can hold a UUID here; any other tag type, or an exception while
        // loading it, gives null.
        if (tag == null || tag.getId() != Tag.TAG_INT_ARRAY) return null;
        try {
            return NbtUtils.loadUUID(tag);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A list of UUIDs; entries that are not UUIDs, repeats and a key that is not a list are dropped. */
    static List<UUID> uuids(CompoundTag tag, String key) {
        // A missing key, or a key that holds something other than a list, gives an empty list.
        if (!tag.contains(key, Tag.TAG_LIST)) return List.of();
        // Asking for int-array elements makes getList return an empty list when the stored list
        // holds another element type, so such a list yields nothing.
        ListTag list = tag.getList(key, Tag.TAG_INT_ARRAY);
        List<UUID> out = new ArrayList<>();
        for (Tag entry : list) {
            UUID id = uuid(entry);
            // The first occurrence is kept in its original order; for example, [a, b, a] loads as
            // [a, b].
            if (id != null && !out.contains(id)) out.add(id);
        }
        return out;
    }
}
