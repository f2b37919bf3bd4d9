// Stand-in for Minecraft's BlockGetter: read access to block states and block entities.
package net.minecraft.world.level;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import org.jetbrains.annotations.Nullable;

public interface BlockGetter {
    @Nullable BlockEntity getBlockEntity(BlockPos pos);
    BlockState getBlockState(BlockPos pos);
    default FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }
    @SuppressWarnings("unchecked")
    default <T extends BlockEntity> Optional<T> getBlockEntity(BlockPos pos, BlockEntityType<T> type) {
        BlockEntity be = getBlockEntity(pos);
        return be != null && be.getType() == type ? Optional.of((T) be) : Optional.empty();
    }
    default int getLightEmission(BlockPos pos) { return getBlockState(pos).getLightEmission(); }
    /**
     * Here every getter is fixed at 384 rows starting at -64. In the game, each level reports its
     * own dimension's height and floor.
     */
    default int getHeight() { return 384; }
    default int getMinBuildHeight() { return -64; }
    default int getMaxBuildHeight() { return getMinBuildHeight() + getHeight(); }
    default boolean isOutsideBuildHeight(BlockPos pos) { return pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight(); }
    default int getSectionsCount() { return getHeight() >> 4; }
    default int getMinSection() { return getMinBuildHeight() >> 4; }
    default int getSectionIndex(int y) { return (y >> 4) - getMinSection(); }
}
