// Stand-in for Minecraft's Level: an in-memory world of block states, block entities and entities, with block updates and ticks.
package net.minecraft.world.level;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.BlockCapability;
import org.jetbrains.annotations.Nullable;

public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final Codec<ResourceKey<Level>> RESOURCE_KEY_CODEC = ResourceKey.codec(Registries.DIMENSION);
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));
    public static final int MAX_LEVEL_SIZE = 30000000;

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final Map<Long, BlockState> states = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final ChunkSource chunkSource;
    private final List<ScheduledTick> scheduledTicks = new ArrayList<>();
    protected long gameTime;
    protected long dayTime;
    private boolean tickingBlockEntities;
    private final List<BlockEntity> pendingBlockEntities = new ArrayList<>();
    /** Host hook: told about every block update sent to clients (pos, old, new, flags). */
    public static BlockUpdateListener blockUpdateListener = (level, pos, oldState, newState, flags) -> {};

    @FunctionalInterface public interface BlockUpdateListener { void blockUpdated(Level level, BlockPos pos, BlockState oldState, BlockState newState, int flags); }
    private record ScheduledTick(BlockPos pos, Block block, long time) {}

    protected Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, boolean isClientSide) {
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.isClientSide = isClientSide;
        this.chunkSource = createChunkSource();
    }

    protected ChunkSource createChunkSource() { return new ChunkSource(this); }
    public ResourceKey<Level> dimension() { return dimension; }
    @Override public boolean isClientSide() { return isClientSide; }
    @Override public RegistryAccess registryAccess() { return registryAccess; }
    /**
     * This is always an empty set. In the game, the server level reports the world's enabled
     * feature flags.
     */
    public FeatureFlagSet enabledFeatures() { return FeatureFlagSet.of(); }
    @Override @Nullable public MinecraftServer getServer() { return null; }
    /**
     * This throws whenever getServer gives null, which in this stub includes client-side levels.
     * The game's client level has its own recipe manager.
     */
    public RecipeManager getRecipeManager() {
        MinecraftServer s = getServer();
        if (s == null) throw new IllegalStateException("No recipe manager on this level");
        return s.getRecipeManager();
    }
    public RandomSource getRandom() { return random; }
    public net.minecraft.world.TickRateManager tickRateManager() { MinecraftServer s = getServer(); return s != null ? s.tickRateManager() : clientTickRateManager; }
    private final net.minecraft.world.TickRateManager clientTickRateManager = new net.minecraft.world.TickRateManager();
    @Override public long getGameTime() { return gameTime; }
    public long getDayTime() { return dayTime; }
    public void setDayTime(long t) { dayTime = t; }
    /**
     * Day here means only that dayTime modulo 24000 is below 12000, so a negative dayTime counts
     * as day. The game instead uses sky darkness and the dimension's fixed-time flag.
     */
    public boolean isDay() { return dayTime % 24000 < 12000; }

    // --- chunks
    public ChunkSource getChunkSource() { return chunkSource; }
    public LevelChunk getChunk(int x, int z) { return chunks.computeIfAbsent(ChunkPos.asLong(x, z), k -> new LevelChunk(this, new ChunkPos(x, z))); }
    public LevelChunk getChunk(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    public boolean isInWorldBounds(BlockPos pos) { return !isOutsideBuildHeight(pos) && Math.abs(pos.getX()) < MAX_LEVEL_SIZE && Math.abs(pos.getZ()) < MAX_LEVEL_SIZE; }
    public boolean shouldTickBlocksAt(BlockPos pos) { return isLoaded(pos); }
    public boolean shouldTickBlocksAt(long chunkPos) { return hasChunk(ChunkPos.getX(chunkPos), ChunkPos.getZ(chunkPos)); }
    public List<BlockEntity> blockEntitiesInChunk(ChunkPos cp) {
        List<BlockEntity> l = new ArrayList<>();
        for (BlockEntity be : blockEntities.values()) if ((be.getBlockPos().getX() >> 4) == cp.x && (be.getBlockPos().getZ() >> 4) == cp.z) l.add(be);
        return l;
    }

    // --- blocks
    @Override public BlockState getBlockState(BlockPos pos) {
        BlockState s = states.get(pos.asLong());
        return s == null ? Blocks.AIR.defaultBlockState() : s;
    }
    /** Writes a state with no side effects (used by chunk sections). */
    public void setBlockStateRaw(BlockPos pos, BlockState state) {
        if (state.isAir()) states.remove(pos.asLong()); else states.put(pos.asLong(), state);
    }
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, Block.UPDATE_ALL); }
    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags, 512); }
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (!isInWorldBounds(pos)) return false;
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        boolean moving = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
        setBlockStateRaw(pos, state);
        getChunkAt(pos).setUnsaved(true);
        if (!isClientSide) old.onRemove(this, pos, state, moving);
        if (state.hasBlockEntity()) {
            BlockEntity be = blockEntities.get(pos.asLong());
            if (be == null || !be.getType().isValid(state)) {
                if (be != null) removeBlockEntity(pos);
                BlockEntity created = ((net.minecraft.world.level.block.EntityBlock) state.getBlock()).newBlockEntity(pos, state);
                if (created != null) setBlockEntity(created);
            } else {
                be.setBlockState(state);
            }
        } else if (blockEntities.containsKey(pos.asLong())) {
            removeBlockEntity(pos);
        }
        if (!isClientSide) state.onPlace(this, pos, old, moving);
        if (getBlockState(pos) != state) return true;
        // The update is sent even on a client-side level whose flags include UPDATE_INVISIBLE. The
        // game skips the client send in that case.
        if ((flags & Block.UPDATE_CLIENTS) != 0) sendBlockUpdated(pos, old, state, flags);
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
            updateNeighborsAt(pos, old.getBlock());
            if (!isClientSide && state.hasAnalogOutputSignal()) updateNeighbourForOutputSignal(pos, state.getBlock());
        }
        // Here a neighbour whose updated state is air is just set to air. The game destroys that
        // neighbour with its drops and also runs indirect shape updates.
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
            for (Direction d : Direction.values()) {
                BlockPos n = pos.relative(d);
                BlockState ns = getBlockState(n);
                BlockState updated = ns.updateShape(d.getOpposite(), state, this, n, pos);
                if (updated != ns) setBlock(n, updated, flags & ~Block.UPDATE_NEIGHBORS, recursionLeft - 1);
            }
        }
        if (old.getBlock() != state.getBlock()) invalidateCapabilities(pos);
        onBlockStateChange(pos, old, state);
        return true;
    }
    public void onBlockStateChange(BlockPos pos, BlockState oldState, BlockState newState) {}
    /**
     * This always leaves air. The game puts the block's fluid back, so a waterlogged block keeps
     * its water there.
     */
    @Override public boolean removeBlock(BlockPos pos, boolean moving) { return setBlock(pos, Blocks.AIR.defaultBlockState(), 3 | (moving ? 64 : 0)); }
    @Override public boolean destroyBlock(BlockPos pos, boolean drop) { return destroyBlock(pos, drop, null); }
    public boolean destroyBlock(BlockPos pos, boolean drop, @Nullable Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (drop) Block.dropResources(state, this, pos, getBlockEntity(pos), breaker, net.minecraft.world.item.ItemStack.EMPTY);
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) { blockUpdateListener.blockUpdated(this, pos, oldState, newState, flags); }
    @Override public void blockUpdated(BlockPos pos, Block block) { updateNeighborsAt(pos, block); }
    public void updateNeighborsAt(BlockPos pos, Block block) {
        // Neighbours are told at once, in Direction.values() order. A game server queues these
        // updates and runs them west, east, down, up, north, south.
        for (Direction d : Direction.values()) neighborChanged(pos.relative(d), block, pos);
    }
    public void updateNeighborsAtExceptFromFacing(BlockPos pos, Block block, Direction skip) {
        for (Direction d : Direction.values()) if (d != skip) neighborChanged(pos.relative(d), block, pos);
    }
    public void neighborChanged(BlockPos pos, Block block, BlockPos from) {
        if (isClientSide) return;
        getBlockState(pos).handleNeighborChanged(this, pos, block, from, false);
    }
    public void updateNeighbourForOutputSignal(BlockPos pos, Block block) {
        // Only comparators right beside pos are updated. The game also reaches through a
        // redstone-conducting neighbour to a comparator one block further.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos n = pos.relative(d);
            if (!isLoaded(n)) continue;
            BlockState s = getBlockState(n);
            s.onNeighborChange(this, n, pos);
            if (s.getBlock() instanceof net.minecraft.world.level.block.ComparatorBlock) s.handleNeighborChanged(this, n, block, pos, false);
        }
    }
    public void blockEvent(BlockPos pos, Block block, int id, int param) {
        BlockState s = getBlockState(pos);
        // The event runs at once. A game server queues block events and runs them later in the
        // tick.
        if (s.is(block)) s.triggerEvent(this, pos, id, param);
    }
    /**
     * This returns only the block's own signal. The game also counts direct power into pos when
     * the block there conducts redstone.
     */
    public int getSignal(BlockPos pos, Direction dir) { return getBlockState(pos).getSignal(this, pos, dir); }
    public int getDirectSignal(BlockPos pos, Direction dir) { return getBlockState(pos).getDirectSignal(this, pos, dir); }
    public boolean hasSignal(BlockPos pos, Direction dir) { return getSignal(pos, dir) > 0; }
    public int getBestNeighborSignal(BlockPos pos) {
        int best = 0;
        for (Direction d : Direction.values()) best = Math.max(best, getSignal(pos.relative(d), d));
        return best;
    }
    public boolean hasNeighborSignal(BlockPos pos) { return getBestNeighborSignal(pos) > 0; }
    /**
     * This adds a duplicate when the same position and block already have a pending tick. The game
     * keeps only one.
     */
    @Override public void scheduleTick(BlockPos pos, Block block, int delay) { scheduledTicks.add(new ScheduledTick(pos.immutable(), block, gameTime + Math.max(1, delay))); }
    public boolean hasScheduledTick(BlockPos pos, Block block) { for (ScheduledTick t : scheduledTicks) if (t.pos.equals(pos) && t.block == block) return true; return false; }
    public boolean mayInteract(Player player, BlockPos pos) { return isInWorldBounds(pos); }
    public void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playSound(@Nullable Player player, BlockPos pos, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {}
    public void playSound(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {}
    public void addParticle(net.minecraft.core.particles.ParticleOptions p, double x, double y, double z, double dx, double dy, double dz) {}
    public void levelEvent(@Nullable Player player, int type, BlockPos pos, int data) {}

    // --- block entities
    @Override @Nullable public BlockEntity getBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.get(pos.asLong());
        return be == null || be.isRemoved() ? null : be;
    }
    public void setBlockEntity(BlockEntity be) {
        BlockPos pos = be.getBlockPos();
        if (!getBlockState(pos).hasBlockEntity()) return;
        be.setLevel(this);
        be.clearRemoved();
        BlockEntity old = blockEntities.put(pos.asLong(), be);
        if (old != null && old != be) old.setRemoved();
        if (!isClientSide) { blockEntityChanged(pos); invalidateCapabilities(pos); }
        pendingBlockEntities.add(be);
    }
    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos.asLong());
        if (be != null) { be.setRemoved(); if (!isClientSide) invalidateCapabilities(pos); }
    }
    /** Marks the chunk holding pos as changed (Minecraft calls it from setChanged and block entity replacement). */
    public void blockEntityChanged(BlockPos pos) {
        if (hasChunkAt(pos)) getChunkAt(pos).setUnsaved(true);
    }
    public java.util.Collection<BlockEntity> getAllBlockEntities() { return List.copyOf(blockEntities.values()); }
    /** Chunk unloading: takes a block entity out of the level without marking anything changed. */
    @Nullable protected BlockEntity takeBlockEntity(BlockPos pos) { return blockEntities.remove(pos.asLong()); }
    /** Chunk loading: puts a block entity read back from NBT into the level; onLoad runs on the next tick. */
    protected void putLoadedBlockEntity(BlockEntity be) {
        be.setLevel(this);
        be.clearRemoved();
        blockEntities.put(be.getBlockPos().asLong(), be);
        pendingBlockEntities.add(be);
    }
    protected BlockState getBlockStateRaw(BlockPos pos) { BlockState s = states.get(pos.asLong()); return s == null ? Blocks.AIR.defaultBlockState() : s; }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void tickBlockEntities() {
        loadFreshBlockEntities();
        tickingBlockEntities = true;
        for (BlockEntity be : List.copyOf(blockEntities.values())) {
            if (be.isRemoved() || be.getLevel() != this) continue;
            BlockPos pos = be.getBlockPos();
            if (!shouldTickBlocksAt(pos)) continue;
            BlockState state = getBlockState(pos);
            var ticker = state.getTicker(this, (net.minecraft.world.level.block.entity.BlockEntityType) be.getType());
            if (ticker != null) ((net.minecraft.world.level.block.entity.BlockEntityTicker) ticker).tick(this, pos, state, be);
        }
        tickingBlockEntities = false;
    }
    /** As NeoForge does, block entities added to the level get onLoad at the start of the next block entity tick. */
    protected void loadFreshBlockEntities() {
        List<BlockEntity> fresh = List.copyOf(pendingBlockEntities);
        pendingBlockEntities.clear();
        for (BlockEntity be : fresh) if (!be.isRemoved() && be.getLevel() == this) be.onLoad();
    }
    protected void runScheduledTicks() {
        List<ScheduledTick> due = new ArrayList<>();
        // Due ticks run in the order they were scheduled. The game sorts them by due time and
        // priority.
        scheduledTicks.removeIf(t -> { if (t.time <= gameTime) { due.add(t); return true; } return false; });
        for (ScheduledTick t : due) {
            BlockState s = getBlockState(t.pos);
            if (s.is(t.block) && this instanceof net.minecraft.server.level.ServerLevel sl) s.tick(sl, t.pos, random);
        }
    }

    // --- entities
    public boolean addFreshEntity(Entity entity) { if (!entities.contains(entity)) entities.add(entity); return true; }
    public void entityRemoved(Entity entity) { entities.remove(entity); }
    public List<Entity> getAllEntities() { return List.copyOf(entities); }
    @Nullable public Entity getEntity(int id) { for (Entity e : entities) if (e.getId() == id) return e; return null; }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> cls, AABB box) { return getEntitiesOfClass(cls, box, e -> true); }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> cls, AABB box, Predicate<? super T> filter) {
        List<T> l = new ArrayList<>();
        for (Entity e : List.copyOf(entities)) if (cls.isInstance(e) && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(cls.cast(e))) l.add(cls.cast(e));
        return l;
    }
    public List<Entity> getEntities(@Nullable Entity except, AABB box) { return getEntities(except, box, e -> true); }
    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> l = new ArrayList<>();
        for (Entity e : List.copyOf(entities)) if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(e)) l.add(e);
        return l;
    }
    public abstract List<? extends Player> players();
    @Nullable public Player getPlayerByUUID(java.util.UUID id) { for (Player p : players()) if (p.getUUID().equals(id)) return p; return null; }

    // --- NeoForge capability queries (see the BlockCapability stand-in)
    @Nullable public <T, C> T getCapability(BlockCapability<T, C> cap, BlockPos pos, @Nullable C context) {
        return cap.getCapability(this, pos, null, null, context);
    }
    @Nullable public <T, C> T getCapability(BlockCapability<T, C> cap, BlockPos pos, @Nullable BlockState state, @Nullable BlockEntity be, @Nullable C context) {
        return cap.getCapability(this, pos, state, be, context);
    }
    @Nullable public <T> T getCapability(BlockCapability<T, Void> cap, BlockPos pos) { return getCapability(cap, pos, (Void) null); }
    public void invalidateCapabilities(BlockPos pos) {}
    public void invalidateCapabilities(ChunkPos pos) {}

    /** Advances the level one tick: scheduled block ticks, block entity tickers, entities. */
    public void tick() {
        gameTime++;
        dayTime++;
        runScheduledTicks();
        tickBlockEntities();
        for (Entity e : List.copyOf(entities)) if (!e.isRemoved() && !(e instanceof Player)) e.tick();
    }
    @Override public void close() {}
}
