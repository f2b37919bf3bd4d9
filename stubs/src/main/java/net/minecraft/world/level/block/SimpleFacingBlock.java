// Stand-in helper for Minecraft's plain vanilla blocks that only carry a facing property (torches, pistons, lecterns...).
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;

public abstract class SimpleFacingBlock extends Block {
    protected SimpleFacingBlock(Properties properties) { super(properties); }

    protected abstract DirectionProperty facing();
    protected Property<?>[] extra() { return new Property<?>[0]; }
    @Override protected MapCodec<? extends Block> codec() { return Block.CODEC; }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(facing()); b.add(extra()); }
    @Override public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Facing follows the player's look only; Minecraft's wall torch also needs a supporting
        // wall, giving null otherwise.
        return VanillaBlocks.facingPlayer(this, facing(), ctx, facing().getPossibleValues().size() == 4);
    }
}
