/*
 * Keeps the contents of broken storage blocks on the server in one saved-data object on the
 * overworld's data storage, keyed by UUID. put records an entry with the game time, touch renews
 * that time no more than once per StorageMath.TICKS_PER_DAY, and expire drops entries past the day
 * limit while giving a date to entries loaded without one. save writes each entry as a compound
 * under its UUID string. load reads them back, skipping keys that are not UUIDs and unknown kinds.
 * put, remove, touch and expire call setDirty when they change the map.
 */
package io.github.sylelor.wirelessautomate.storage;

import io.github.sylelor.wirelessautomate.block.RouterTier;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The server's stash of broken storage blocks' contents, keyed by the id their dropped item
 * carries. Each entry keeps the day it was last written; entries older than the limit expire.
 */
public class StorageSavedData extends SavedData {
    public static final String NAME = "wirelessautomate_storage";
    /** How long an untouched stash entry lives. */
    public static final int DEFAULT_DAYS = 90;

    public static final SavedData.Factory<StorageSavedData> FACTORY =
            new SavedData.Factory<>(StorageSavedData::new, StorageSavedData::load);

    /** One parked content: kind, tier, the contents tag and the game time it was written (-1 unknown). */
    public record Stored(StorageKind kind, RouterTier tier, Tag data, long storedAt) {
    }

    /**
     * A LinkedHashMap keeps first-insertion order, so save writes entries in that order; replacing
     * an entry's value through put or setValue keeps its place.
     */
    private final Map<UUID, Stored> contents = new LinkedHashMap<>();

    public StorageSavedData() {
    }

    public static StorageSavedData get(MinecraftServer server) {
        // computeIfAbsent returns the single instance for this server, read through FACTORY's load
        // when a save exists or built empty otherwise.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, NAME);
    }

    /**
     * The live map is returned; changes made through it do not call setDirty.
     */
    public Map<UUID, Stored> contents() {
        return contents;
    }

    public boolean contains(UUID id) {
        return contents.containsKey(id);
    }

    public void put(UUID id, StorageKind kind, RouterTier tier, ListTag data, long now) {
        contents.put(id, new Stored(kind, tier, data, now));
        setDirty();
    }

    void remove(UUID id) {
        if (contents.remove(id) != null) setDirty();
    }

    /** Renews an entry's date, at most once per day. */
    public void touch(UUID id, long now) {
        Stored stored = contents.get(id);
        // Undated entries (storedAt -1) are always renewed; dated ones only once now minus
        // storedAt reaches a full day, so repeated touches within a day write nothing.
        if (stored == null || stored.storedAt() >= 0 && now - stored.storedAt() < StorageMath.TICKS_PER_DAY) return;
        contents.put(id, new Stored(stored.kind(), stored.tier(), stored.data(), now));
        setDirty();
    }

    /**
     * Removes the entries older than {@code days} (0 or less: nothing expires) and dates the undated
     * ones from {@code now}; returns how many expired.
     */
    public int expire(long now, int days) {
        int removed = 0;
        for (Iterator<Map.Entry<UUID, Stored>> it = contents.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<UUID, Stored> entry = it.next();
            Stored stored = entry.getValue();
            // An undated entry is never expired on the pass that finds it; it is dated with now,
            // so its limit counts from this first expire.
            if (stored.storedAt() < 0) {
                entry.setValue(new Stored(stored.kind(), stored.tier(), stored.data(), now));
                setDirty();
            } else if (StorageMath.stashExpired(stored.storedAt(), now, days)) {
                it.remove();
                removed++;
            }
        }
        // setDirty runs once for all removals, after the iterator has finished.
        if (removed > 0) setDirty();
        return removed;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag all = new CompoundTag();
        for (Map.Entry<UUID, Stored> entry : contents.entrySet()) {
            Stored stored = entry.getValue();
            CompoundTag one = new CompoundTag();
            one.putString("kind", stored.kind().getSerializedName());
            one.putString("tier", stored.tier().getSerializedName());
            // A copy is written, so the saved tag is separate from the one held in the map.
            one.put("data", stored.data().copy());
            one.putLong("stored_at", stored.storedAt());
            all.put(entry.getKey().toString(), one);
        }
        tag.put("contents", all);
        return tag;
    }

    public static StorageSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        StorageSavedData data = new StorageSavedData();
        CompoundTag all = tag.getCompound("contents");
        for (String key : all.getAllKeys()) {
            UUID id;
            try {
                id = UUID.fromString(key);
            } catch (IllegalArgumentException e) {
                continue;
            }
            CompoundTag one = all.getCompound(key);
            StorageKind kind = StorageKind.byName(one.getString("kind"));
            if (kind == null) continue;
            // A missing or unknown tier falls back to BASIC; if several tiers matched, the loop
            // would keep the last one.
            RouterTier tier = RouterTier.BASIC;
            for (RouterTier t : RouterTier.values()) {
                if (t.getSerializedName().equals(one.getString("tier"))) tier = t;
            }
            // Missing data becomes an empty list, and a missing stored_at becomes -1, which expire
            // later replaces with a real date.
            Tag contents = one.contains("data") ? one.get("data") : new ListTag();
            long storedAt = one.contains("stored_at") ? one.getLong("stored_at") : -1L;
            data.contents.put(id, new Stored(kind, tier, contents, storedAt));
        }
        return data;
    }
}
