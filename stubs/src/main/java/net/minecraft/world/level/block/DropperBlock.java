// Stand-in for Minecraft's DropperBlock: a vanilla container block whose block entity is a DropperBlockEntity.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.DropperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import org.jetbrains.annotations.Nullable;

/**
 * Declares no neighbour or tick handling, so, unlike vanilla, a redstone pulse sets no TRIGGERED
 * and drops no item through this class.
 */
public class DropperBlock extends BaseEntityBlock {
    public static final MapCodec<DropperBlock> CODEC = simpleCodec(DropperBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    public static final BooleanProperty TRIGGERED = BlockStateProperties.TRIGGERED;
    public DropperBlock(Properties properties) { super(properties); }

    @Override protected MapCodec<? extends DropperBlock> codec() { return CODEC; }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING, TRIGGERED); }
    @Override public BlockState getStateForPlacement(BlockPlaceContext ctx) { return VanillaBlocks.facingPlayer(this, FACING, ctx, false); }
    @Override public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new DropperBlockEntity(pos, state); }
    @Override protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }
    @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) { return VanillaBlocks.open(level, pos, player); }
    @Override protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        VanillaBlocks.dropContents(state, level, pos, newState);
        super.onRemove(state, level, pos, newState, moved);
    }
    @Override protected boolean hasAnalogOutputSignal(BlockState state) { return true; }
    @Override protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) { return VanillaBlocks.signal(level, pos); }

}
