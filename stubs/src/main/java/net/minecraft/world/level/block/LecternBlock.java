// Stand-in for Minecraft's LecternBlock: a lectern with FACING and HAS_BOOK and a block entity (no book storage).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;

public class LecternBlock extends SimpleFacingBlock implements EntityBlock {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    public static final BooleanProperty HAS_BOOK = BlockStateProperties.HAS_BOOK;
    public LecternBlock(Properties properties) { super(properties); }
    @Override protected DirectionProperty facing() { return FACING; }
    /**
     * Only HAS_BOOK is added here; Minecraft's lectern also has a POWERED state property, which
     * this stub lacks.
     */
    @Override protected Property<?>[] extra() { return new Property<?>[] {HAS_BOOK}; }
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new LecternBlockEntity(pos, state); }
}
