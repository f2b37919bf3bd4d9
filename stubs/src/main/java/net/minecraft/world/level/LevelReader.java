// Stand-in for Minecraft's LevelReader: a BlockGetter that knows which chunks are loaded.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;

public interface LevelReader extends BlockGetter {
    boolean isClientSide();
    RegistryAccess registryAccess();
    default boolean hasChunkAt(BlockPos pos) { return !isOutsideBuildHeight(pos); }
    /**
     * Always true here, whereas Minecraft reports whether that chunk is loaded.
     */
    default boolean hasChunk(int x, int z) { return true; }
    default boolean isLoaded(BlockPos pos) { return hasChunkAt(pos); }
    default boolean isAreaLoaded(BlockPos center, int range) { return true; }
    default boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }
}
