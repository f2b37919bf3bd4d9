/*
 * Block for the cradle at the centre of the structure, whose only property, PART, tells the lower
 * layer, the upper layer or a loose cradle apart. Shapes are read from a table built per state in
 * the constructor. Placement and removal both report the old and new states to
 * ResonatorManager.blockChanged.
 */
package io.github.sylelor.wirelessautomate.resonator;

import com.mojang.serialization.MapCodec;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * O berço no centro da estrutura: {@link #PART} é {@link StackPart#LOWER} na primeira camada,
 * {@link StackPart#UPPER} na segunda e {@link StackPart#LOOSE} fora de uma estrutura.
 */
public class ResonatorCradleBlock extends Block {

    /**
     * The codec needs only the properties, since PART is carried by the block state.
     */
    public static final MapCodec<ResonatorCradleBlock> CODEC = simpleCodec(ResonatorCradleBlock::new);

    public static final EnumProperty<StackPart> PART = EnumProperty.create("part", StackPart.class);

    private final Map<BlockState, VoxelShape> shapes;

    public ResonatorCradleBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A newly placed cradle reads as LOOSE until its state is changed.
        registerDefaultState(stateDefinition.any().setValue(PART, StackPart.LOOSE));
        // Filled after super() has built the state definition, so the table can cover each PART
        // value that getShape may be asked about.
        shapes = ArmilarShapes.tabela(this, ArmilarShapes.CRADLE);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(PART);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapes.get(state);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // Reported after the base placement, with the old state first and this cradle second.
        ResonatorManager.blockChanged(level, pos, oldState, state);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Reported before the base removal, with this cradle as old and its replacement as new.
        ResonatorManager.blockChanged(level, pos, state, newState);
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
