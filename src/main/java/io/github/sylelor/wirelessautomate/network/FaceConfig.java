/*
 * Holds one face's port settings for one resource type. Every setter reports whether the value
 * actually changed. save writes only fields that differ from their defaults, and load reads absent
 * keys back as those defaults, so a default face round-trips through an empty tag. Enum names are
 * saved lower-case and matched case-insensitively. A filter whose encoding fails is left out of
 * the tag, and one whose parsing fails loads as Filter.EMPTY.
 */
package io.github.sylelor.wirelessautomate.network;

import io.github.sylelor.wirelessautomate.filter.Filter;

import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/**
 * The settings of one face for one resource type: mode, network, priority, redstone and filter.
 * A default face (NONE, no network, priority 0, IGNORE, empty filter) saves as an empty tag.
 */
public final class FaceConfig {
    private PortMode mode = PortMode.NONE;
    /**
     * Null means the face belongs to no network; NetworkManager.specs skips such faces even when a
     * mode is set.
     */
    @Nullable
    private UUID network;
    private int priority;
    private RedstoneMode redstone = RedstoneMode.IGNORE;
    private Filter filter = Filter.EMPTY;

    public FaceConfig() {}

    public PortMode mode() {
        return mode;
    }

    @Nullable
    public UUID network() {
        return network;
    }

    public int priority() {
        return priority;
    }

    public RedstoneMode redstone() {
        return redstone;
    }

    public Filter filter() {
        return filter;
    }

    /** Returns whether the mode changed. */
    public boolean setMode(PortMode mode) {
        if (this.mode == mode) return false;
        this.mode = mode;
        return true;
    }

    /** Returns whether the network changed. */
    public boolean setNetwork(@Nullable UUID network) {
        if (Objects.equals(this.network, network)) return false;
        this.network = network;
        return true;
    }

    /**
     * Like the other setters, this returns true only on a real change.
     */
    public boolean setPriority(int priority) {
        if (this.priority == priority) return false;
        this.priority = priority;
        return true;
    }

    public boolean setRedstone(RedstoneMode redstone) {
        if (this.redstone == redstone) return false;
        this.redstone = redstone;
        return true;
    }

    public boolean setFilter(Filter filter) {
        // Compared with equals, so setting an equal filter counts as no change.
        if (this.filter.equals(filter)) return false;
        this.filter = filter;
        return true;
    }

    /** Copies everything, the network included; returns whether anything changed. */
    public boolean copyFrom(FaceConfig other) {
        boolean changed = copySettingsFrom(other);
        // The settings are copied first and the network last. The non-short-circuit | makes sure
        // setNetwork runs even when the settings already changed.
        return setNetwork(other.network) | changed;
    }

    /** Copies everything but the network; returns whether anything changed. */
    public boolean copySettingsFrom(FaceConfig other) {
        // Each | evaluates both sides, so every setter runs; with || a change in mode would skip
        // copying priority, redstone and filter.
        return setMode(other.mode) | setPriority(other.priority) | setRedstone(other.redstone) | setFilter(other.filter);
    }

    public boolean isDefault() {
        return mode == PortMode.NONE && network == null && priority == 0
                && redstone == RedstoneMode.IGNORE && filter.equals(Filter.EMPTY);
    }

    public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        if (mode != PortMode.NONE) tag.putString("mode", mode.name().toLowerCase(Locale.ROOT));
        if (network != null) tag.putUUID("network", network);
        if (priority != 0) tag.putInt("priority", priority);
        if (redstone != RedstoneMode.IGNORE) tag.putString("redstone", redstone.name().toLowerCase(Locale.ROOT));
        if (!filter.equals(Filter.EMPTY)) {
            // Encoded through a registry-aware NBT context. When the codec yields no result the
            // key is omitted, and the filter loads back as Filter.EMPTY.
            Filter.CODEC.encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), filter)
                    .result().ifPresent(encoded -> tag.put("filter", encoded));
        }
        return tag;
    }

    public static FaceConfig load(CompoundTag tag, HolderLookup.Provider registries) {
        FaceConfig face = new FaceConfig();
        // A missing or unrecognised name falls back to NONE, matching save, which omits NONE.
        face.mode = parse(PortMode.class, tag.getString("mode"), PortMode.NONE);
        if (tag.hasUUID("network")) face.network = tag.getUUID("network");
        // getInt reads a missing key as 0, which pairs with save leaving out a zero priority.
        face.priority = tag.getInt("priority");
        face.redstone = parse(RedstoneMode.class, tag.getString("redstone"), RedstoneMode.IGNORE);
        // Only a compound entry is parsed; a key of any other tag type leaves the filter empty.
        if (tag.contains("filter", Tag.TAG_COMPOUND)) {
            face.filter = Filter.CODEC.parse(registries.createSerializationContext(NbtOps.INSTANCE), tag.get("filter"))
                    .result().orElse(Filter.EMPTY);
        }
        return face;
    }

    private static <E extends Enum<E>> E parse(Class<E> type, String name, E fallback) {
        // Case-insensitive, so the lower-case names that save writes map back to their constants.
        for (E value : type.getEnumConstants()) {
            if (value.name().equalsIgnoreCase(name)) return value;
        }
        return fallback;
    }

    @Override
    public boolean equals(Object o) {
        // Compares the same five fields that hashCode hashes, keeping equal configs in agreement
        // in hash-based collections.
        return o instanceof FaceConfig f && mode == f.mode && Objects.equals(network, f.network)
                && priority == f.priority && redstone == f.redstone && filter.equals(f.filter);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mode, network, priority, redstone, filter);
    }

    @Override
    public String toString() {
        return "FaceConfig[" + mode + ", network=" + network + ", priority=" + priority
                + ", redstone=" + redstone + ", filter=" + filter + "]";
    }
}
