package io.github.sylelor.wirelessautomate.range;

import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.network.Chemicals;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.network.Sources;
import io.github.sylelor.wirelessautomate.storage.BulkEnergy;
import io.github.sylelor.wirelessautomate.storage.BulkFluids;
import io.github.sylelor.wirelessautomate.storage.BulkItems;
import io.github.sylelor.wirelessautomate.storage.BulkSource;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.BlockCapabilityCache;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * The capability caches of one machine position, per kind of handler and side. Lazy: a kind's
 * array of six caches is made the first time that kind is asked for. Invalidations are reported
 * to the {@link CacheOwner} while watched.
 */
public final class MachineCaches {
    private static final Direction[] SIDES = Direction.values();

    /** The handler kinds, each with the resource type its invalidation reports. */
    private static final int ITEMS = 0;
    private static final int FLUIDS = 1;
    private static final int ENERGY = 2;
    private static final int CHEMICALS = 3;
    private static final int SOURCE = 4;
    private static final int BULK_ITEMS = 5;
    private static final int BULK_FLUIDS = 6;
    private static final int BULK_ENERGY = 7;
    private static final int BULK_SOURCE = 8;
    private static final ResourceType[] KIND_TYPES = {ResourceType.ITEM, ResourceType.FLUID, ResourceType.ENERGY,
            ResourceType.CHEMICAL, ResourceType.SOURCE, ResourceType.ITEM, ResourceType.FLUID, ResourceType.ENERGY,
            ResourceType.SOURCE};

    private final CacheOwner owner;
    private BlockPos pos;
    private final BlockCapabilityCache<?, Direction>[][] caches = newArrays();
    /** Invalidations reach the owner while watched; the owner keeps its own per-machine flag. */
    private boolean watched = true;
    /** The generation of the armed watch listener; a new {@link #watch} retires the older one. */
    private int watchId;
    private boolean discarded;

    private MachineCaches(CacheOwner owner, BlockPos pos) {
        this.owner = owner;
        this.pos = pos.immutable();
    }

    @SuppressWarnings("unchecked")
    private static BlockCapabilityCache<?, Direction>[][] newArrays() {
        return new BlockCapabilityCache[KIND_TYPES.length][];
    }

    /** The router's own attached machine; moved with {@link #retarget}. */
    public static MachineCaches attached(RouterBlockEntity router, BlockPos pos) {
        return new MachineCaches(router, pos);
    }

    /** A linked remote machine. */
    public static MachineCaches remote(CacheOwner owner, BlockPos pos) {
        MachineCaches caches = new MachineCaches(owner, pos);
        caches.watch();
        return caches;
    }

    public BlockPos pos() {
        return pos;
    }

    /** The level is there, the position loaded and the owner not removed. */
    public boolean available() {
        Level level = owner.ownerLevel();
        return !discarded && level != null && !owner.ownerRemoved() && level.isLoaded(pos);
    }

    /** (Re)arms invalidation reports: a listener on the position reports its next changes, caches made or not. */
    public void watch() {
        watched = true;
        if (discarded || !(owner.ownerLevel() instanceof ServerLevel server)) return;
        int id = ++watchId;
        BlockPos at = pos;
        BlockCapabilityCache.create(Capabilities.ItemHandler.BLOCK, server, at, null,
                () -> !discarded && watchId == id && pos.equals(at) && !owner.ownerRemoved(),
                () -> {
                    if (watched) owner.machineInvalidated(this, ResourceType.ITEM, Direction.UP);
                });
    }

    /** Re-arms invalidation reports for the next change (the caches re-read lazily anyway). */
    public void watchSoon() {
        watch();
    }

    /** Follows the machine to a new position, dropping the old caches. */
    public void retarget(BlockPos pos) {
        if (this.pos.equals(pos)) return;
        clear();
        this.pos = pos.immutable();
    }

    /** Drops every cache for good. */
    public void discard() {
        clear();
        discarded = true;
    }

    private void clear() {
        for (int k = 0; k < caches.length; k++) caches[k] = null;
    }

    /** How many kinds have their cache array allocated. */
    public int capabilityArraysForTests() {
        int count = 0;
        for (BlockCapabilityCache<?, Direction>[] array : caches) {
            if (array != null) count++;
        }
        return count;
    }

    @Nullable
    public IItemHandler items(@Nullable Direction side) {
        return get(ITEMS, Capabilities.ItemHandler.BLOCK, side);
    }

    @Nullable
    public IFluidHandler fluids(@Nullable Direction side) {
        return get(FLUIDS, Capabilities.FluidHandler.BLOCK, side);
    }

    @Nullable
    public IEnergyStorage energy(@Nullable Direction side) {
        return get(ENERGY, Capabilities.EnergyStorage.BLOCK, side);
    }

    /** The Mekanism chemical handler, only while Mekanism is loaded. */
    @Nullable
    public Object chemicals(@Nullable Direction side) {
        return Chemicals.LOADED ? get(CHEMICALS, Chemicals.capability(), side) : null;
    }

    /** The Ars Nouveau source handler, only while Ars Nouveau is loaded. */
    @Nullable
    public Object arsSource(@Nullable Direction side) {
        return Sources.LOADED ? get(SOURCE, Sources.capability(), side) : null;
    }

    @Nullable
    public BulkItems bulkItems(@Nullable Direction side) {
        return get(BULK_ITEMS, BulkItems.BLOCK, side);
    }

    @Nullable
    public BulkFluids bulkFluids(@Nullable Direction side) {
        return get(BULK_FLUIDS, BulkFluids.BLOCK, side);
    }

    @Nullable
    public BulkEnergy bulkEnergy(@Nullable Direction side) {
        return get(BULK_ENERGY, BulkEnergy.BLOCK, side);
    }

    @Nullable
    public BulkSource bulkSource(@Nullable Direction side) {
        return get(BULK_SOURCE, BulkSource.BLOCK, side);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    private <T> T get(int kind, @Nullable BlockCapability<T, ? super Direction> capability, @Nullable Direction side) {
        if (capability == null || discarded) return null;
        Level level = owner.ownerLevel();
        if (level == null || owner.ownerRemoved()) return null;
        BlockCapability<T, Direction> cap = (BlockCapability<T, Direction>) capability;
        if (side == null || !(level instanceof ServerLevel server)) {
            return level.isLoaded(pos) ? level.getCapability(cap, pos, side) : null;
        }
        BlockCapabilityCache<?, Direction>[] array = caches[kind];
        if (array == null) {
            array = new BlockCapabilityCache[SIDES.length];
            caches[kind] = array;
        }
        BlockCapabilityCache<?, Direction> cache = array[side.ordinal()];
        if (cache == null || cache.level() != server) {
            ResourceType type = KIND_TYPES[kind];
            BlockCapabilityCache<?, Direction>[] owned = array;
            cache = BlockCapabilityCache.create(cap, server, pos, side,
                    () -> !discarded && caches[kind] == owned && !owner.ownerRemoved(),
                    () -> {
                        if (watched) owner.machineInvalidated(this, type, side);
                    });
            array[side.ordinal()] = cache;
        }
        return (T) cache.getCapability();
    }
}
