// Stand-in for NeoForge's BlockCapabilityCache: a capability lookup at a fixed position, refreshed when the
// level invalidates that position (its listener is then told).
package net.neoforged.neoforge.capabilities;

import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockCapabilityCache<T, C> {
    private final BlockCapability<T, C> capability;
    private final ServerLevel level;
    private final BlockPos pos;
    private final C context;
    private boolean cacheValid;
    private T cached;
    private BlockEntity cachedBlockEntity;
    private BlockState cachedState;

    private BlockCapabilityCache(BlockCapability<T, C> capability, ServerLevel level, BlockPos pos, C context) {
        this.capability = capability;
        this.level = level;
        this.pos = pos.immutable();
        this.context = context;
    }

    public static <T, C> BlockCapabilityCache<T, C> create(BlockCapability<T, C> capability, ServerLevel level,
            BlockPos pos, C context) {
        return create(capability, level, pos, context, () -> true, () -> {});
    }

    /** A cache whose {@code invalidationListener} runs when the capability may have changed, while {@code isValid}. */
    public static <T, C> BlockCapabilityCache<T, C> create(BlockCapability<T, C> capability, ServerLevel level,
            BlockPos pos, C context, BooleanSupplier isValid, Runnable invalidationListener) {
        BlockCapabilityCache<T, C> cache = new BlockCapabilityCache<>(capability, level, pos, context);
        CapabilityListenerHolder.of(level).addListener(cache.pos, () -> {
            if (!isValid.getAsBoolean()) {
                return false;
            }
            cache.cacheValid = false;
            invalidationListener.run();
            return true;
        });
        return cache;
    }

    public ServerLevel level() {
        return level;
    }

    public BlockPos pos() {
        return pos;
    }

    public C context() {
        return context;
    }

    /**
     * The current capability. Re-queried when invalidated, when the block or block entity there is
     * gone or replaced, and when nothing was found before (so a level that does not report changes still answers right).
     */
    public T getCapability() {
        if (cacheValid && cached != null) {
            BlockEntity be = level.getBlockEntity(pos);
            if (be == cachedBlockEntity && (be == null || !be.isRemoved()) && level.getBlockState(pos) == cachedState) {
                return cached;
            }
        }
        if (!level.isLoaded(pos)) {
            cacheValid = false;
            return null;
        }
        cached = capability.getCapability(level, pos, null, null, context);
        cachedBlockEntity = level.getBlockEntity(pos);
        cachedState = level.getBlockState(pos);
        cacheValid = true;
        return cached;
    }
}
