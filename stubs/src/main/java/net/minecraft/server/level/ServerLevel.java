// Stand-in for Minecraft's ServerLevel: a server-side level with players, saved data and forced chunks.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import org.jetbrains.annotations.Nullable;
import it.unimi.dsi.fastutil.longs.LongSet;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

/**
 * Chunks are never generated or saved whole here. A chunk counts as loaded when forced, ticketed,
 * near the overworld spawn, near one of this level's players, or read in the last three ticks.
 * Unloading only stores its block entities as NBT in memory, unlike Minecraft's ServerLevel, whose
 * chunk map loads and saves whole chunks.
 */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final DimensionDataStorage dataStorage;
    /**
     * Forced chunks live only in this set and not in saved data as in Minecraft, so save() does
     * not write them.
     */
    private final LongSet forcedChunks = new LongOpenHashSet();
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

    // --- chunk loading: a chunk is loaded when forced, ticketed, near the overworld spawn, near a player of this
    // level, or for a few ticks after something read or wrote it; block entities of unloaded chunks are kept as NBT.
    public int playerChunkRadius = 8;
    public int spawnChunkRadius = 2;
    private final Long2LongOpenHashMap tempLoaded = new Long2LongOpenHashMap();
    private final Long2IntOpenHashMap tickets = new Long2IntOpenHashMap();
    private final Long2ObjectOpenHashMap<List<CompoundTag>> storedBlockEntities = new Long2ObjectOpenHashMap<>();

    public boolean setChunkForced(int x, int z, boolean forced) {
        long k = ChunkPos.asLong(x, z);
        boolean changed = forced ? forcedChunks.add(k) : forcedChunks.remove(k);
        if (forced) ensureChunk(x, z);
        return changed;
    }
    public LongSet getForcedChunks() { return forcedChunks; }
    /** Keeps the chunks from..to loaded until removed (game-test areas, tickets). */
    public void addAreaTicket(ChunkPos from, ChunkPos to, int delta) {
        for (int x = from.x; x <= to.x; x++) for (int z = from.z; z <= to.z; z++) {
            long k = ChunkPos.asLong(x, z);
            int n = tickets.get(k) + delta;
            if (n <= 0) tickets.remove(k); else tickets.put(k, n);
            if (delta > 0) ensureChunk(x, z);
        }
    }
    @Override public boolean hasChunk(int x, int z) {
        long k = ChunkPos.asLong(x, z);
        if (forcedChunks.contains(k) || tickets.containsKey(k) || tempLoaded.containsKey(k)) return true;
        if (dimension() == Level.OVERWORLD && Math.max(Math.abs(x), Math.abs(z)) <= spawnChunkRadius) return true;
        for (ServerPlayer p : players) {
            BlockPos b = p.blockPosition();
            if (Math.max(Math.abs((b.getX() >> 4) - x), Math.abs((b.getZ() >> 4) - z)) <= playerChunkRadius) return true;
        }
        return false;
    }
    /** Loads a chunk the way a read or write does (for a few ticks unless something else keeps it). */
    public void ensureChunk(int x, int z) {
        long k = ChunkPos.asLong(x, z);
        if (!hasChunk(x, z)) tempLoaded.put(k, getGameTime() + 3);
        if (storedBlockEntities.containsKey(k)) restoreChunk(k);
    }
    @Override public boolean hasChunkAt(BlockPos pos) { return !isOutsideBuildHeight(pos) && hasChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    @Override public boolean isLoaded(BlockPos pos) { return hasChunkAt(pos); }
    @Override public boolean isAreaLoaded(BlockPos center, int range) {
        for (int x = (center.getX() - range) >> 4; x <= (center.getX() + range) >> 4; x++)
            for (int z = (center.getZ() - range) >> 4; z <= (center.getZ() + range) >> 4; z++) if (!hasChunk(x, z)) return false;
        return true;
    }
    @Override public BlockState getBlockState(BlockPos pos) { ensureChunk(pos.getX() >> 4, pos.getZ() >> 4); return super.getBlockState(pos); }
    @Override @Nullable public BlockEntity getBlockEntity(BlockPos pos) { ensureChunk(pos.getX() >> 4, pos.getZ() >> 4); return super.getBlockEntity(pos); }
    @Override public LevelChunk getChunk(int x, int z) { ensureChunk(x, z); return super.getChunk(x, z); }
    /** Stand-in control: unloads a chunk now unless it is forced/ticketed/near a player (tests). */
    public void setChunkLoaded(int x, int z, boolean loaded) {
        long k = ChunkPos.asLong(x, z);
        if (loaded) ensureChunk(x, z); else { tempLoaded.remove(k); if (!hasChunk(x, z)) unloadChunk(k); }
    }

    private void updateChunks() {
        long now = getGameTime();
        tempLoaded.long2LongEntrySet().removeIf(e -> e.getLongValue() < now);
        LongSet live = new LongOpenHashSet();
        for (BlockEntity be : getAllBlockEntities()) live.add(ChunkPos.asLong(be.getBlockPos()));
        for (long k : live) if (!hasChunk(ChunkPos.getX(k), ChunkPos.getZ(k))) unloadChunk(k);
        for (long k : new LongOpenHashSet(storedBlockEntities.keySet())) if (hasChunk(ChunkPos.getX(k), ChunkPos.getZ(k))) restoreChunk(k);
    }
    private void unloadChunk(long k) {
        ChunkPos cp = new ChunkPos(k);
        List<BlockEntity> bes = blockEntitiesInChunk(cp);
        if (bes.isEmpty()) return;
        List<CompoundTag> saved = storedBlockEntities.computeIfAbsent(k, x -> new ArrayList<>());
        for (BlockEntity be : bes) {
            be.onChunkUnloaded();
            saved.add(be.saveWithFullMetadata(registryAccess()));
            takeBlockEntity(be.getBlockPos());
            be.setRemoved();
        }
        invalidateCapabilities(cp);
    }
    private void restoreChunk(long k) {
        List<CompoundTag> saved = storedBlockEntities.remove(k);
        if (saved == null) return;
        for (CompoundTag tag : saved) {
            BlockPos pos = BlockEntity.getPosFromTag(tag);
            BlockState state = getBlockStateRaw(pos);
            if (!state.hasBlockEntity()) continue;
            BlockEntity be = BlockEntity.loadStatic(pos, state, tag, registryAccess());
            if (be != null) putLoadedBlockEntity(be);
        }
        invalidateCapabilities(new ChunkPos(k));
    }
    /**
     * Any loaded position counts as entity-ticking here, while Minecraft also needs the chunk to
     * be at entity-ticking level.
     */
    public boolean isPositionEntityTicking(BlockPos pos) { return isLoaded(pos); }

    @Override public void invalidateCapabilities(BlockPos pos) {
        net.neoforged.neoforge.capabilities.CapabilityListenerHolder.of(this).invalidatePos(pos);
        for (Consumer<BlockPos> l : List.copyOf(capabilityInvalidationListeners)) l.accept(pos);
    }
    @Override public void invalidateCapabilities(ChunkPos pos) {
        net.neoforged.neoforge.capabilities.CapabilityListenerHolder.of(this).invalidateChunk(pos);
        for (var be : blockEntitiesInChunk(pos)) for (Consumer<BlockPos> l : List.copyOf(capabilityInvalidationListeners)) l.accept(be.getBlockPos());
    }
    /**
     * hasTimeLeft is ignored here, while Minecraft uses it to limit work within the tick.
     */
    public void tick(java.util.function.BooleanSupplier hasTimeLeft) { updateChunks(); tick(); }
    /** Writes saved data as NBT. */
    public void save() { dataStorage.save(); }
}
