/*
 * Holds a named set of network ids with an owner, a paused flag and an optional icon, and saves it
 * to NBT. Each wither returns this when the value already matches, so a caller can compare by
 * identity to learn whether anything changed. The network list is copied only when an id is really
 * added or removed. Save writes networks, paused and icon only when they differ from the default,
 * and load reads missing keys back as those same defaults.
 */
package io.github.sylelor.wirelessautomate.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * A named group of networks that can be paused together, with an optional item icon. Withers
 * return the same instance when nothing changes.
 */
public record WaGroup(UUID id, String name, UUID owner, List<UUID> networks, boolean paused,
        @Nullable ResourceLocation icon) {

    public WaGroup {
        // List.copyOf makes the list unmodifiable and rejects null entries, so withNetwork and
        // withoutNetwork build a fresh ArrayList before changing it.
        networks = List.copyOf(networks);
    }

    public boolean canManage(ServerPlayer player) {
        // Permission level 2 lets such a player manage a group even when they are not its owner.
        return owner.equals(player.getUUID()) || player.hasPermissions(2);
    }

    public WaGroup withName(String name) {
        return this.name.equals(name) ? this : new WaGroup(id, name, owner, networks, paused, icon);
    }

    public WaGroup withNetwork(UUID network) {
        // Keeps ids unique: adding an id that is already present returns this.
        if (networks.contains(network)) return this;
        List<UUID> copy = new ArrayList<>(networks);
        copy.add(network);
        return new WaGroup(id, name, owner, copy, paused, icon);
    }

    public WaGroup withoutNetwork(UUID network) {
        if (!networks.contains(network)) return this;
        List<UUID> copy = new ArrayList<>(networks);
        copy.remove(network);
        return new WaGroup(id, name, owner, copy, paused, icon);
    }

    public WaGroup withPaused(boolean paused) {
        return this.paused == paused ? this : new WaGroup(id, name, owner, networks, paused, icon);
    }

    public WaGroup withIcon(@Nullable ResourceLocation icon) {
        return Objects.equals(this.icon, icon) ? this : new WaGroup(id, name, owner, networks, paused, icon);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        tag.putString("name", name);
        tag.putUUID("owner", owner);
        if (!networks.isEmpty()) tag.put("networks", WaNetwork.uuids(networks));
        if (paused) tag.putBoolean("paused", true);
        if (icon != null) tag.putString("icon", icon.toString());
        return tag;
    }

    public static WaGroup load(CompoundTag tag) {
        // tryParse gives null for an icon string it cannot parse, so a bad icon loads as no icon
        // instead of failing the load.
        ResourceLocation icon = tag.contains("icon") ? ResourceLocation.tryParse(tag.getString("icon")) : null;
        // A missing paused key reads as false, and a missing networks list reads as empty,
        // matching what save leaves out; WaNetwork.uuids also drops entries that are not UUIDs and
        // any repeats.
        return new WaGroup(tag.getUUID("id"), tag.getString("name"), tag.getUUID("owner"),
                WaNetwork.uuids(tag, "networks"), tag.getBoolean("paused"), icon);
    }
}
