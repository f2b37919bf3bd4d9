// Stand-in for Minecraft's ComparatorBlock: reads the analog signal of the block behind it into its block entity.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ComparatorBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * Has no MODE property and no tick delay: refresh sets the output as soon as the comparator is
 * placed or a neighbour changes, from the analog signal of the block behind alone, while vanilla
 * also subtracts in one mode, schedules each change, reads through a solid block and takes
 * redstone input.
 */
public class ComparatorBlock extends BaseEntityBlock {
    public static final MapCodec<ComparatorBlock> CODEC = simpleCodec(ComparatorBlock::new);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    public ComparatorBlock(Properties properties) { super(properties); }
    @Override protected MapCodec<ComparatorBlock> codec() { return CODEC; }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(FACING, POWERED); }
    @Override public BlockState getStateForPlacement(BlockPlaceContext ctx) { return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite()); }
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new ComparatorBlockEntity(pos, state); }
    @Override protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }
    @Override protected boolean isSignalSource(BlockState state) { return true; }
    @Override protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction dir) {
        return state.getValue(FACING) == dir && level.getBlockEntity(pos) instanceof ComparatorBlockEntity c ? c.getOutputSignal() : 0;
    }
    @Override protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) { refresh(state, level, pos); }
    @Override protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, BlockPos from, boolean moved) { refresh(state, level, pos); }
    private void refresh(BlockState state, Level level, BlockPos pos) {
        BlockPos back = pos.relative(state.getValue(FACING));
        BlockState bs = level.getBlockState(back);
        int out = bs.hasAnalogOutputSignal() ? bs.getAnalogOutputSignal(level, back) : 0;
        if (level.getBlockEntity(pos) instanceof ComparatorBlockEntity c && c.getOutputSignal() != out) {
            c.setOutputSignal(out);
            if (state.getValue(POWERED) != out > 0) level.setBlock(pos, state.setValue(POWERED, out > 0), 2);
            level.updateNeighborsAt(pos, this);
        }
    }
}
