/*
 * Crystal Repairer block: it opens the repairer's menu on a server-side click with an empty hand.
 * When it is truly replaced, it drops its container and refunds signal crystals. The block entity
 * holds all inventory and progress; this class reads it only at those two points.
 */
package io.github.sylelor.wirelessautomate.repairer;

import com.mojang.serialization.MapCodec;

import io.github.sylelor.wirelessautomate.menu.RepairerMenu;
import io.github.sylelor.wirelessautomate.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * O Reparador de Cristais. {@link #FACING} vira para o jogador ao ser posto; {@link #LIT} é mantido pelo
 * block entity (energia guardada ou linha em reparo). O {@link RepairerManager} faz o tick, sem ticker.
 */
public class RepairerBlock extends BaseEntityBlock {

    /**
     * simpleCodec rebuilds the block from its Properties alone, which matches the single
     * constructor.
     */
    public static final MapCodec<RepairerBlock> CODEC = simpleCodec(RepairerBlock::new);

    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public RepairerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Defaults are NORTH and unlit. Placement overrides FACING, while LIT stays false until
        // the block entity changes it.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(LIT, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LIT);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // getHorizontalDirection is the way the player looks, so taking the opposite turns the
        // front toward them. A player looking north places a block facing south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Every Repairer gets a block entity. useWithoutItem and onRemove still check for one and
        // skip their work if none is found at pos.
        return new RepairerBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
        BlockHitResult hit) {
        // Only the server opens the menu. The instanceof checks also skip it when the player is
        // not a ServerPlayer or there is no repairer at pos.
        if (!level.isClientSide && player instanceof ServerPlayer sp
            && level.getBlockEntity(pos) instanceof RepairerBlockEntity repairer) {
            RepairerMenu.open(sp, repairer);
        }
        // Returns SUCCESS on the client and CONSUME on the server, whether or not the menu
        // actually opened.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // A LIT or FACING change keeps the same block, and its contents.
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel sl
            && sl.getBlockEntity(pos) instanceof RepairerBlockEntity repairer) {
            // The feed crystals already spent on running lines come back with the slots.
            int refund = repairer.refundCrystals();
            // The slot contents drop first, then the refunded crystals, all at the block's
            // position.
            Containers.dropContents(sl, pos, repairer.container());
            // Pops the refund in stacks of at most 64. A refund of 150 pops 64, then 64, then 22,
            // because each pass subtracts the count actually created.
            while (refund > 0) {
                ItemStack crystals = new ItemStack(ModItems.SIGNAL_CRYSTAL.get(), Math.min(refund, 64));
                refund -= crystals.getCount();
                Block.popResource(sl, pos, crystals);
            }
        }
        // super.onRemove removes the block entity, so every read of the repairer above must happen
        // before this call.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
