// Stand-in for Minecraft's LevelAccessor: a LevelReader that can change blocks and schedule ticks.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public interface LevelAccessor extends LevelReader {
    boolean setBlock(BlockPos pos, BlockState state, int flags);
    boolean removeBlock(BlockPos pos, boolean moving);
    boolean destroyBlock(BlockPos pos, boolean drop);
    void scheduleTick(BlockPos pos, Block block, int delay);
    long getGameTime();
    @Nullable MinecraftServer getServer();
    void blockUpdated(BlockPos pos, Block block);
}
