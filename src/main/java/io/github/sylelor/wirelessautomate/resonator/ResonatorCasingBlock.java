/*
 * Slab block of the Resonator's base. Its state carries a base position and a facing, and its
 * shape is looked up per state from a table built once in the constructor. Every placement and
 * removal is passed to ResonatorManager.blockChanged as an old state followed by a new state.
 */
package io.github.sylelor.wirelessautomate.resonator;

import com.mojang.serialization.MapCodec;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A laje da base 5&times;5. Solta, é um cubo; formada, {@link #POSITION} diz a casa local da base e
 * {@link #FACING} a frente da estrutura (ambos postos por {@link ResonatorFormation}).
 */
public class ResonatorCasingBlock extends Block {

    /**
     * simpleCodec rebuilds the block from its Properties alone.
     */
    public static final MapCodec<ResonatorCasingBlock> CODEC = simpleCodec(ResonatorCasingBlock::new);

    /**
     * LOOSE is the default value this block starts with, before any formation sets another.
     */
    public static final EnumProperty<BasePosition> POSITION = EnumProperty.create("position", BasePosition.class);
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    /**
     * Filled by ArmilarShapes.tabela from the CASING shape set; getShape reads it by state.
     */
    private final Map<BlockState, VoxelShape> shapes;

    public ResonatorCasingBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Defaults are LOOSE and SOUTH.
        registerDefaultState(stateDefinition.any()
                .setValue(POSITION, BasePosition.LOOSE)
                .setValue(FACING, Direction.SOUTH));
        // Runs at the end of the constructor, after the superclass built the state definition
        // containing POSITION and FACING.
        shapes = ArmilarShapes.tabela(this, ArmilarShapes.CASING);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(POSITION, FACING);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The shape depends only on the state; the collision context is ignored.
        return shapes.get(state);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // Reported after super.onPlace, as (oldState, state): the same old-then-new order that
        // onRemove passes.
        ResonatorManager.blockChanged(level, pos, oldState, state);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Nothing here checks whether the block itself changed, unlike RepairerBlock. The manager
        // is therefore also told about changes that keep this block but alter its state.
        ResonatorManager.blockChanged(level, pos, state, newState);
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
