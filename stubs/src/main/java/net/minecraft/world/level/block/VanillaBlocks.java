// Stand-in helper for Minecraft's vanilla blocks: the shared "container block" behaviour (open menu, drop contents).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

final class VanillaBlocks {
    private VanillaBlocks() {}

    static InteractionResult open(Level level, BlockPos pos, Player player) {
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (level.getBlockEntity(pos) instanceof MenuProvider mp) player.openMenu(mp);
        return InteractionResult.CONSUME;
    }
    static void dropContents(BlockState state, Level level, BlockPos pos, BlockState newState) {
        if (state.is(newState.getBlock())) return;
        if (level.getBlockEntity(pos) instanceof Container c) {
            Containers.dropContents(level, pos, c);
            level.updateNeighbourForOutputSignal(pos, state.getBlock());
        }
    }
    static int signal(Level level, BlockPos pos) { return AbstractContainerMenu.getRedstoneSignalFromBlockEntity(level.getBlockEntity(pos)); }
    static BlockState facingPlayer(Block block, DirectionProperty facing, BlockPlaceContext ctx, boolean horizontal) {
        Direction d = horizontal ? ctx.getHorizontalDirection().getOpposite() : ctx.getNearestLookingDirection().getOpposite();
        return block.defaultBlockState().setValue(facing, d);
    }
}
