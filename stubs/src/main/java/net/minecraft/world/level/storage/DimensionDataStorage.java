// Stand-in for Minecraft's DimensionDataStorage: SavedData by name, in memory, written/read as NBT on save/load.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;
import org.jetbrains.annotations.Nullable;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final Map<String, CompoundTag> stored = new LinkedHashMap<>();
    @Nullable private final Path dataFolder;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(@Nullable Path dataFolder, HolderLookup.Provider registries) { this.dataFolder = dataFolder; this.registries = registries; }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data != null) return data;
        data = factory.constructor().get();
        set(name, data);
        return data;
    }
    @SuppressWarnings("unchecked")
    @Nullable public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData d = cache.get(name);
        if (d == null) {
            CompoundTag tag = read(name);
            if (tag != null) { d = factory.deserializer().apply(tag.getCompound("data"), registries); cache.put(name, d); }
        }
        return (T) d;
    }
    public void set(String name, SavedData data) { cache.put(name, data); }
    /**
     * Checks the in-memory copy before the file and never applies the factory's data-fix type,
     * unlike Minecraft.
     */
    @Nullable private CompoundTag read(String name) {
        CompoundTag t = stored.get(name);
        if (t != null) return t;
        if (dataFolder != null) {
            Path f = dataFolder.resolve(name + ".dat");
            if (Files.exists(f)) {
                // Read and write failures throw here, where Minecraft logs them and goes on.
                try { return NbtIo.readCompressed(f, net.minecraft.nbt.NbtAccounter.unlimitedHeap()); } catch (IOException e) { throw new RuntimeException(e); }
            }
        }
        return null;
    }
    /** Writes dirty data as NBT (to memory and, with a data folder, to <name>.dat). */
    public void save() {
        for (var e : cache.entrySet()) {
            SavedData d = e.getValue();
            // Clean data with no stored copy is still written, while Minecraft writes dirty data
            // only.
            if (!d.isDirty() && stored.containsKey(e.getKey())) continue;
            CompoundTag root = new CompoundTag();
            root.put("data", d.save(new CompoundTag(), registries));
            root.putInt("DataVersion", 3955);
            stored.put(e.getKey(), root);
            if (dataFolder != null) {
                try { Files.createDirectories(dataFolder); NbtIo.writeCompressed(root, dataFolder.resolve(e.getKey() + ".dat")); }
                catch (IOException ex) { throw new RuntimeException(ex); }
            }
            d.setDirty(false);
        }
    }
    /** Drops the live objects so the next get re-reads them from the saved NBT (a world reload). */
    public void unloadAll() { save(); cache.clear(); }
}
