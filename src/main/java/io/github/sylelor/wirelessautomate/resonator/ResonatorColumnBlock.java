/*
 * Block for the pillars on the cradle's diagonals; its state holds the pillar's place in a stack
 * (PART) and the world corner it sits at (CORNER). Shapes come from a per-state table built once
 * in the constructor. Every placement or removal, piston moves included, passes the old and new
 * states to ResonatorManager.blockChanged.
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
 * Os pilares nas diagonais do berço. {@link #PART} é a altura na pilha ({@link StackPart#LOOSE} solto) e
 * {@link #CORNER} a quina do mundo em que o pilar ficou.
 */
public class ResonatorColumnBlock extends Block {

    /**
     * Rebuilds the block from its properties alone; PART and CORNER live in the block state, not
     * in the codec.
     */
    public static final MapCodec<ResonatorColumnBlock> CODEC = simpleCodec(ResonatorColumnBlock::new);

    public static final EnumProperty<StackPart> PART = EnumProperty.create("part", StackPart.class);
    public static final EnumProperty<Corner> CORNER = EnumProperty.create("corner", Corner.class);

    private final Map<BlockState, VoxelShape> shapes;

    public ResonatorColumnBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A fresh pillar is LOOSE at corner SE until another state is set.
        registerDefaultState(stateDefinition.any().setValue(PART, StackPart.LOOSE).setValue(CORNER, Corner.SE));
        // Built after super(), once the state definition with PART and CORNER exists, because
        // getShape reads this table for whatever state it is given.
        shapes = ArmilarShapes.tabela(this, ArmilarShapes.COLUMN);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(PART, CORNER);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapes.get(state);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // The manager is called after the base placement, with the replaced state as old and this
        // pillar as new.
        ResonatorManager.blockChanged(level, pos, oldState, state);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Here the manager runs before the base removal, with this pillar as old and its
        // replacement as new.
        ResonatorManager.blockChanged(level, pos, state, newState);
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
