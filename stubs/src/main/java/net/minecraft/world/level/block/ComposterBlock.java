// Stand-in for Minecraft's ComposterBlock: a composter with fill LEVEL 0-8 (no composting).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Holds only LEVEL and its comparator signal; unlike vanilla, nothing here fills or empties it.
 */
public class ComposterBlock extends Block {
    public static final IntegerProperty LEVEL = BlockStateProperties.LEVEL_COMPOSTER;

    public ComposterBlock(Properties properties) { super(properties); }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(LEVEL); }
    @Override protected boolean hasAnalogOutputSignal(BlockState state) { return true; }
    @Override protected int getAnalogOutputSignal(BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos) { return state.getValue(LEVEL); }
}
