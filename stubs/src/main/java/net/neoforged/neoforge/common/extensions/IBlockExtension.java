// Stand-in for NeoForge's IBlockExtension: the block hooks NeoForge adds (here: a neighbour's block entity changed).
package net.neoforged.neoforge.common.extensions;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

public interface IBlockExtension {
    /** Called when the block entity beside this block (at neighbor) changed, was created or removed. */
    default void onNeighborChange(BlockState state, LevelReader level, BlockPos pos, BlockPos neighbor) {}
}
