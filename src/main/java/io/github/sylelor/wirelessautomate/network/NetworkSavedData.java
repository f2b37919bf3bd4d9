/*
 * Holds every network, every network group and each player's chosen active network for the whole
 * server, stored once in the overworld's data storage. Each mutator that really changes something
 * goes through changed(), which raises the in-memory version counter and marks the data dirty so
 * the game saves it. Readers compare version() to decide whether cached views are stale.
 * Insertion-ordered maps keep listings and the saved lists in creation order. Removing a network
 * also strips it from groups and active choices and then tells the NetworkManager. Per-player caps
 * come from Config, where 0 means no cap.
 */
package io.github.sylelor.wirelessautomate.network;

import io.github.sylelor.wirelessautomate.Config;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * Every network and network group of the server, and each player's active network. Kept in the
 * overworld's data storage; {@link #version()} grows on every change so readers can cache.
 */
public final class NetworkSavedData extends SavedData {

    public static final String DATA_NAME = "wirelessautomate_networks";

    public static final SavedData.Factory<NetworkSavedData> FACTORY =
            new SavedData.Factory<>(NetworkSavedData::new, NetworkSavedData::load);

    /** The colour swatches of the network editor; new networks take them in turn. */
    private static final int[] PALETTE = {
            0x3F76E4, 0xE4573F, 0x4CB050, 0xF2C230, 0x9C4FD6, 0x2EC4C4, 0xE46FB0, 0x8A8A8A,
            0xFF8C1A, 0x1F3FA8, 0x6B3E1F, 0xB8E04A, 0xFFFFFF, 0x202020, 0xA83232, 0x3AA88A};

    /**
     * Keyed by network id; insertion order is the order of listings, name lookups and the saved
     * list.
     */
    private final Map<UUID, WaNetwork> networks = new LinkedHashMap<>();
    private final Map<UUID, WaGroup> groups = new LinkedHashMap<>();
    /**
     * Player UUID to that player's active network id; a player without a choice has no key.
     */
    private final Map<UUID, UUID> active = new HashMap<>();
    /**
     * Not saved: starts at 0 after each load and only ever counts changes within this run.
     */
    private int version;

    public NetworkSavedData() {}

    public static NetworkSavedData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    public static int[] palette() {
        // A copy, so callers cannot alter the shared swatches.
        return PALETTE.clone();
    }

    private void changed() {
        version++;
        setDirty();
    }

    public int version() {
        return version;
    }

    // --- networks ---

    public WaNetwork create(UUID owner, String name) {
        int owned = 0;
        for (WaNetwork network : networks.values()) {
            if (network.owner().equals(owner)) owned++;
        }
        // The colour follows the owner's current network count. For example, an owner who already
        // has 17 networks gets swatch 17 % 16 = 1, the second one.
        WaNetwork network = new WaNetwork(UUID.randomUUID(), name, PALETTE[owned % PALETTE.length], owner);
        networks.put(network.id(), network);
        changed();
        return network;
    }

    @Nullable
    public WaNetwork network(UUID id) {
        return networks.get(id);
    }

    public Collection<WaNetwork> networks() {
        return Collections.unmodifiableCollection(networks.values());
    }

    /** The owner's network with that name (names are unique per owner), or null. */
    @Nullable
    public WaNetwork byName(UUID owner, String name) {
        for (WaNetwork network : networks.values()) {
            if (network.owner().equals(owner) && network.name().equals(name)) return network;
        }
        return null;
    }

    /** The player's own network by name first, then any network by that name. */
    @Nullable
    public WaNetwork find(@Nullable UUID player, String name) {
        if (player != null) {
            WaNetwork own = byName(player, name);
            if (own != null) return own;
        }
        // Fallback when the player has no network of that name: the first match in creation order,
        // whoever owns it.
        for (WaNetwork network : networks.values()) {
            if (network.name().equals(name)) return network;
        }
        return null;
    }

    /** Replaces a known network; returns whether it changed. */
    public boolean update(WaNetwork network) {
        WaNetwork old = networks.get(network.id());
        // An unknown id or an equal value leaves the version alone, so cached readers are not
        // invalidated for nothing.
        if (old == null || old.equals(network)) return false;
        networks.put(network.id(), network);
        changed();
        return true;
    }

    /** Removes a network, from the groups and active choices too. */
    public boolean remove(UUID id) {
        if (networks.remove(id) == null) return false;
        // replaceAll keeps every group and only drops this id from its member list.
        groups.replaceAll((key, group) -> group.withoutNetwork(id));
        // Clears the choice of every player whose active network was this one.
        active.values().removeIf(id::equals);
        changed();
        // The engine is told only after the saved data no longer holds the network.
        NetworkManager.get().networkRemoved(id);
        return true;
    }

    // --- groups ---

    public WaGroup createGroup(UUID owner, String name) {
        WaGroup group = new WaGroup(UUID.randomUUID(), name, owner, java.util.List.of(), false, null);
        groups.put(group.id(), group);
        changed();
        return group;
    }

    @Nullable
    public WaGroup group(UUID id) {
        return groups.get(id);
    }

    public Collection<WaGroup> groups() {
        return Collections.unmodifiableCollection(groups.values());
    }

    public boolean updateGroup(WaGroup group) {
        WaGroup old = groups.get(group.id());
        if (old == null || old.equals(group)) return false;
        groups.put(group.id(), group);
        changed();
        return true;
    }

    public void removeGroup(UUID id) {
        if (groups.remove(id) != null) changed();
    }

    /** Whether a paused group holds the network. */
    public boolean isPaused(UUID network) {
        for (WaGroup group : groups.values()) {
            // Any one paused group is enough, even if other groups holding the network are
            // running.
            if (group.paused() && group.networks().contains(network)) return true;
        }
        return false;
    }

    // --- active network ---

    @Nullable
    public UUID activeNetwork(UUID player) {
        return active.get(player);
    }

    public void setActiveNetwork(UUID player, @Nullable UUID network) {
        // Map.remove and Map.put both return the previous value, so old is what was there before,
        // or null.
        UUID old = network == null ? active.remove(player) : active.put(player, network);
        // Setting the choice a player already has, or clearing a choice that was never set, does
        // not bump the version.
        if (!java.util.Objects.equals(old, network)) changed();
    }

    // --- limits (0 is unlimited) ---

    public boolean networkLimitReached(ServerPlayer player) {
        int cap = Config.MAX_NETWORKS_PER_PLAYER.get();
        int owned = 0;
        for (WaNetwork network : networks.values()) {
            if (network.owner().equals(player.getUUID())) owned++;
        }
        // A cap of 0 disables the check. Otherwise the check is reached at equality: with a cap of
        // 3, an owner of 3 networks may not create a fourth.
        return cap > 0 && owned >= cap;
    }

    public boolean groupLimitReached(ServerPlayer player) {
        int cap = Config.MAX_GROUPS_PER_PLAYER.get();
        int owned = 0;
        for (WaGroup group : groups.values()) {
            if (group.owner().equals(player.getUUID())) owned++;
        }
        return cap > 0 && owned >= cap;
    }

    public boolean memberLimitReached(ServerPlayer player, WaNetwork network) {
        // The caller's current member count is compared against the configured per-network cap.
        return memberCapReached(player, network.members().size());
    }

    public boolean teamLimitReached(ServerPlayer player, WaNetwork network) {
        return teamCapReached(player, network.teams().size());
    }

    public static boolean memberCapReached(ServerPlayer player, int count) {
        int cap = Config.MAX_MEMBERS_PER_NETWORK.get();
        return cap > 0 && count >= cap;
    }

    public static boolean teamCapReached(ServerPlayer player, int count) {
        int cap = Config.MAX_TEAMS_PER_NETWORK.get();
        return cap > 0 && count >= cap;
    }

    // --- NBT ---

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (WaNetwork network : networks.values()) list.add(network.save());
        tag.put("networks", list);
        ListTag groupList = new ListTag();
        for (WaGroup group : groups.values()) groupList.add(group.save());
        tag.put("groups", groupList);
        CompoundTag actives = new CompoundTag();
        // Player UUIDs become compound keys as strings; load parses them back with
        // UUID.fromString.
        active.forEach((player, network) -> actives.putUUID(player.toString(), network));
        tag.put("active", actives);
        return tag;
    }

    public static NetworkSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        // Fills the maps directly rather than through the mutators, so loading neither bumps the
        // version nor marks the data dirty.
        NetworkSavedData data = new NetworkSavedData();
        for (Tag entry : tag.getList("networks", Tag.TAG_COMPOUND)) {
            WaNetwork network = WaNetwork.load((CompoundTag) entry);
            data.networks.put(network.id(), network);
        }
        for (Tag entry : tag.getList("groups", Tag.TAG_COMPOUND)) {
            WaGroup group = WaGroup.load((CompoundTag) entry);
            data.groups.put(group.id(), group);
        }
        CompoundTag actives = tag.getCompound("active");
        for (String key : actives.getAllKeys()) {
            try {
                data.active.put(UUID.fromString(key), actives.getUUID(key));
            } catch (IllegalArgumentException ignored) {
                // A hand-edited key that is not a UUID is dropped.
            }
        }
        return data;
    }
}
