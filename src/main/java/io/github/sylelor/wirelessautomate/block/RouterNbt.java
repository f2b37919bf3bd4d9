package io.github.sylelor.wirelessautomate.block;

import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.range.RemoteMachines;

import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/**
 * Reads and writes the router's saved NBT: the attached side, the upgrades, the linked
 * machines, groups and attached member, plus the legacy network ids of older saves.
 *
 * <p>{@link #load} order matters: {@link RouterUpgrades} first, then machines and
 * groups, then the attached member, and only then the legacy networks, which are
 * migrated through {@link RouterFaces#migrateLegacyNetwork}.
 */
final class RouterNbt {
    /** Cached - {@code values()} copies the array on each call. */
    private static final ResourceType[] TYPES = ResourceType.values();

    private RouterNbt() {
    }

    /**
     * Writes the attached side and upgrades, then the range data. Keys left out here read back in
     * load as empty lists, -1 or null.
     */
    static void save(CompoundTag tag, HolderLookup.Provider registries, RouterAttached attached,
            RouterUpgrades upgrades, RemoteMachines remotes) {
        attached.save(tag, registries);
        upgrades.save(tag, registries);

        // Machines, groups and the attached member; empty parts are left out.
        if (!remotes.machines().isEmpty()) {
            tag.put("machines", remotes.saveMachines(registries));
        }

        if (!remotes.groups().isEmpty()) {
            tag.put("groups", remotes.saveGroups(registries));
        }

        // This is only written when positive. Load reads a missing key as -1.
        if (remotes.nextGroupId() > 0) {
            tag.putInt("next_group", remotes.nextGroupId());
        }

        CompoundTag member = remotes.saveAttached(registries);

        // The key is left out when saveAttached returns null. Load then passes null for the
        // member.
        if (member != null) {
            tag.put("attached", member);
        }
    }

    /** Legacy networks: {@code network} (older formats) and per-type {@code networks}. */
    static UUID[] legacyNetworks(CompoundTag tag) {
        // A per-type entry wins over the single older id. A type with neither gets null, and load
        // skips it.
        UUID single = tag.hasUUID("network") ? tag.getUUID("network") : null;
        CompoundTag networksTag = tag.getCompound("networks");
        UUID[] legacy = new UUID[TYPES.length];

        for (ResourceType type : TYPES) {
            String key = type.key();
            legacy[type.ordinal()] = networksTag.hasUUID(key) ? networksTag.getUUID(key) : single;
        }

        return legacy;
    }

    static void load(CompoundTag tag, HolderLookup.Provider registries, RouterAttached attached,
            RouterUpgrades upgrades, RemoteMachines remotes, UUID[] legacy) {
        // Upgrades first.
        upgrades.load(tag, registries);

        // A missing list reads as an empty list, and a missing next_group is passed as -1.
        remotes.load(tag.getList("machines", Tag.TAG_COMPOUND),
                tag.getList("groups", Tag.TAG_COMPOUND),
                tag.contains("attached", Tag.TAG_COMPOUND) ? tag.getCompound("attached") : null,
                tag.contains("next_group", Tag.TAG_INT) ? tag.getInt("next_group") : -1,
                registries);

        // The legacy ids go to the attached side too, before the per-type migration below.
        attached.load(tag, registries, legacy);

        // Last: legacy networks are migrated only after machines, groups and the
        // attached member have been restored above.
        for (ResourceType type : TYPES) {
            UUID network = legacy[type.ordinal()];

            if (network != null) {
                RouterFaces.migrateLegacyNetwork(remotes, type, network);
            }
        }
    }
}
