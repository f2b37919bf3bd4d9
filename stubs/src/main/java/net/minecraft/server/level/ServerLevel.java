// Stand-in for Minecraft's ServerLevel: a server-side level with players, saved data and forced chunks.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final DimensionDataStorage dataStorage;
    private final LongSet forcedChunks = new LongOpenHashSet();
    private final LongSet unloadedChunks = new LongOpenHashSet();
    /** Listeners told when capabilities at a position are invalidated (NeoForge's capability caches). */
    public final List<Consumer<BlockPos>> capabilityInvalidationListeners = new ArrayList<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, server.registryAccess(), false);
        this.server = server;
        java.nio.file.Path folder = server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT);
        if (dimension != Level.OVERWORLD) folder = folder.resolve("dimensions").resolve(dimension.location().getNamespace()).resolve(dimension.location().getPath());
        this.dataStorage = new DimensionDataStorage(folder.resolve("data"), server.registryAccess());
    }

    @Override public MinecraftServer getServer() { return server; }
    @Override public List<ServerPlayer> players() { return players; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }

    public void addNewPlayer(ServerPlayer player) { if (!players.contains(player)) players.add(player); addFreshEntity(player); }
    public void removePlayerImmediately(ServerPlayer player) { players.remove(player); entityRemoved(player); }
    @Override public boolean addFreshEntity(Entity entity) { return super.addFreshEntity(entity); }

    // --- chunk loading: every chunk is loaded unless a test unloads it
    public boolean setChunkForced(int x, int z, boolean forced) {
        long k = ChunkPos.asLong(x, z);
        return forced ? forcedChunks.add(k) : forcedChunks.remove(k);
    }
    public LongSet getForcedChunks() { return forcedChunks; }
    /** Stand-in control: marks a chunk unloaded (isLoaded false, no ticking) until reloaded; block entities get onChunkUnloaded/onLoad. */
    public void setChunkLoaded(int x, int z, boolean loaded) {
        long k = ChunkPos.asLong(x, z);
        boolean changed = loaded ? unloadedChunks.remove(k) : unloadedChunks.add(k);
        if (!changed) return;
        for (var be : blockEntitiesInChunk(new ChunkPos(x, z))) { if (loaded) be.onLoad(); else be.onChunkUnloaded(); }
        invalidateCapabilities(new ChunkPos(x, z));
    }
    @Override public boolean hasChunk(int x, int z) { return !unloadedChunks.contains(ChunkPos.asLong(x, z)); }
    @Override public boolean hasChunkAt(BlockPos pos) { return !isOutsideBuildHeight(pos) && hasChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    @Override public boolean isLoaded(BlockPos pos) { return hasChunkAt(pos); }
    @Override public boolean isAreaLoaded(BlockPos center, int range) {
        for (int x = (center.getX() - range) >> 4; x <= (center.getX() + range) >> 4; x++)
            for (int z = (center.getZ() - range) >> 4; z <= (center.getZ() + range) >> 4; z++) if (!hasChunk(x, z)) return false;
        return true;
    }
    public boolean isPositionEntityTicking(BlockPos pos) { return isLoaded(pos); }

    @Override public void invalidateCapabilities(BlockPos pos) {
        net.neoforged.neoforge.capabilities.CapabilityListenerHolder.of(this).invalidatePos(pos);
        for (Consumer<BlockPos> l : List.copyOf(capabilityInvalidationListeners)) l.accept(pos);
    }
    @Override public void invalidateCapabilities(ChunkPos pos) {
        net.neoforged.neoforge.capabilities.CapabilityListenerHolder.of(this).invalidateChunk(pos);
        for (var be : blockEntitiesInChunk(pos)) for (Consumer<BlockPos> l : List.copyOf(capabilityInvalidationListeners)) l.accept(be.getBlockPos());
    }
    public void tick(java.util.function.BooleanSupplier hasTimeLeft) { tick(); }
    /** Writes saved data as NBT. */
    public void save() { dataStorage.save(); }
}
