// Stand-in for NeoForge's BlockCapability: a block capability key; holds the providers registered for it
// (by block and by block entity type) and answers level queries with them.
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockCapability<T, C> extends BaseCapability<T, C> {
    private static final Map<ResourceLocation, BlockCapability<?, ?>> ALL = new ConcurrentHashMap<>();

    private final Map<Block, List<IBlockCapabilityProvider<T, C>>> byBlock = new IdentityHashMap<>();
    private final Map<BlockEntityType<?>, List<ICapabilityProvider<BlockEntity, C, T>>> byType = new IdentityHashMap<>();

    private BlockCapability(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        super(name, typeClass, contextClass);
    }

    /** The capability of that name; the same object for the same name. */
    @SuppressWarnings("unchecked")
    public static <T, C> BlockCapability<T, C> create(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        // The same name returns the first key even when the type or context class differs;
        // NeoForge throws IllegalArgumentException then.
        return (BlockCapability<T, C>) ALL.computeIfAbsent(name, n -> new BlockCapability<>(n, typeClass, contextClass));
    }

    /** A capability queried with the side (or null) as context. */
    public static <T> BlockCapability<T, Direction> createSided(ResourceLocation name, Class<T> typeClass) {
        return create(name, typeClass, Direction.class);
    }

    public static <T> BlockCapability<T, Void> createVoid(ResourceLocation name, Class<T> typeClass) {
        return create(name, typeClass, Void.class);
    }

    public static List<BlockCapability<?, ?>> getAll() {
        return List.copyOf(ALL.values());
    }

    /** Answers a query: the first non-null provider of the block, then of the block entity's type. */
    public T getCapability(Level level, BlockPos pos, BlockState state, BlockEntity blockEntity, C context) {
        // A null state is read from the level even when a block entity is given; NeoForge takes
        // the block entity's own state.
        if (state == null) {
            state = level.getBlockState(pos);
        }
        List<IBlockCapabilityProvider<T, C>> blockProviders;
        synchronized (this) {
            blockProviders = byBlock.get(state.getBlock());
        }
        if (blockProviders != null) {
            if (blockEntity == null && state.hasBlockEntity()) {
                blockEntity = level.getBlockEntity(pos);
            }
            for (IBlockCapabilityProvider<T, C> p : blockProviders) {
                T found = p.getCapability(level, pos, state, blockEntity, context);
                if (found != null) {
                    return found;
                }
            }
        }
        // Block-entity providers run only after every block provider and are matched by type
        // alone; NeoForge wraps them as providers of the type's valid blocks, run in registration
        // order.
        if (blockEntity == null) {
            blockEntity = level.getBlockEntity(pos);
        }
        if (blockEntity == null || blockEntity.isRemoved()) {
            return null;
        }
        List<ICapabilityProvider<BlockEntity, C, T>> typeProviders;
        synchronized (this) {
            typeProviders = byType.get(blockEntity.getType());
        }
        if (typeProviders != null) {
            for (ICapabilityProvider<BlockEntity, C, T> p : typeProviders) {
                T found = p.getCapability(blockEntity, context);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    synchronized void addBlockProvider(Block block, IBlockCapabilityProvider<T, C> provider) {
        byBlock.computeIfAbsent(block, b -> new ArrayList<>()).add(provider);
    }

    @SuppressWarnings("unchecked")
    synchronized void addBlockEntityProvider(BlockEntityType<?> type, ICapabilityProvider<? super BlockEntity, C, T> provider) {
        byType.computeIfAbsent(type, b -> new ArrayList<>()).add((ICapabilityProvider<BlockEntity, C, T>) provider);
    }

    synchronized boolean isRegistered(Block block) {
        return byBlock.containsKey(block);
    }

    synchronized boolean isRegistered(BlockEntityType<?> type) {
        return byType.containsKey(type);
    }

    /** Forgets every provider (the host does this before posting RegisterCapabilitiesEvent again). */
    public synchronized void clearProviders() {
        byBlock.clear();
        byType.clear();
    }
}
