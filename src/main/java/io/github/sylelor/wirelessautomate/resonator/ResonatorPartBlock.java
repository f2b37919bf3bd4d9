package io.github.sylelor.wirelessautomate.resonator;

import com.mojang.serialization.MapCodec;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * As peças com frente da estrutura: Porta de Energia, Porta de Cristais e Sintonizador. {@link #FACING} e
 * {@link #FORMED} são partilhados com o {@link ResonanceCoreBlock}. Não têm block entity: as capacidades
 * são registradas nos blocos por {@link ResonatorCapabilities}.
 */
public class ResonatorPartBlock extends Block {

    /** Horizontal only: every shape line of the parts and the core is horizontal. */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty FORMED = BooleanProperty.create("formed");

    /** How far (per axis) a loose core is searched for when a part is placed. */
    private static final int CORE_REACH = ResonatorLayout.SIZE - 1;

    public enum Kind {
        ENERGY_PORT(ArmilarShapes.ENERGY_PORT),
        CRYSTAL_PORT(ArmilarShapes.CRYSTAL_PORT),
        TUNER(ArmilarShapes.TUNER);

        private final String shapes;

        Kind(String shapes) {
            this.shapes = shapes;
        }
    }

    private final Kind kind;
    private final MapCodec<ResonatorPartBlock> codec;
    private final Map<BlockState, VoxelShape> shapes;

    public ResonatorPartBlock(Kind kind, BlockBehaviour.Properties properties) {
        super(properties);
        this.kind = kind;
        this.codec = simpleCodec(p -> new ResonatorPartBlock(kind, p));
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(FORMED, false));
        shapes = ArmilarShapes.tabela(this, kind.shapes);
    }

    public Kind kind() {
        return kind;
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return codec;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, FORMED);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapes.get(state);
    }

    /** The side facing the player who places the block: the opposite of where the player looks, horizontally. */
    public static Direction towardPlayer(BlockPlaceContext context) {
        return context.getHorizontalDirection().getOpposite();
    }

    /**
     * In the middle of a wall of a nearby core's 5&times;5 base the part faces outward; anywhere else
     * (a corner, no core) it faces the player.
     */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction wall = wallFacing(context.getLevel(), context.getClickedPos());
        return defaultBlockState().setValue(FACING, wall != null ? wall : towardPlayer(context));
    }

    /** The outward face of the wall middle {@code pos} sits on, for the first core found around it. */
    @Nullable
    private static Direction wallFacing(Level level, BlockPos pos) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = -CORE_REACH; dx <= CORE_REACH; dx++) {
            for (int dz = -CORE_REACH; dz <= CORE_REACH; dz++) {
                cursor.set(pos.getX() + dx, pos.getY(), pos.getZ() + dz);
                BlockState state = level.getBlockState(cursor);
                if (!(state.getBlock() instanceof ResonanceCoreBlock)) continue;
                ResonatorLayout.Face front = ResonatorLayout.Face.values()[state.getValue(FACING).get3DDataValue()];
                ResonatorLayout.Face face = PlacementFacing.wallFacing(
                        origin(front, cursor.getX(), cursor.getY(), cursor.getZ()), pos.getX(), pos.getY(), pos.getZ());
                if (face != null) return Direction.from3DDataValue(face.ordinal());
            }
        }
        return null;
    }

    /** The lowest corner of the base of a core at (cx, cy, cz) facing {@code front}. */
    private static int[] origin(ResonatorLayout.Face front, int cx, int cy, int cz) {
        int last = ResonatorLayout.SIZE - 1;
        int[] a = ResonatorLayout.world(front, cx, cy, cz, 0, 0, 0);
        int[] b = ResonatorLayout.world(front, cx, cy, cz, last, 0, last);
        return new int[]{Math.min(a[0], b[0]), cy, Math.min(a[2], b[2])};
    }

    /** Ports tell comparators how full the core behind them is: energy or crystal chambers. */
    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return kind != Kind.TUNER;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        ResonanceCoreBlockEntity core = ResonatorPorts.core(level, pos);
        if (core == null) return 0;
        if (kind == Kind.ENERGY_PORT) {
            return signal(core.energy(), core.capacity());
        }
        int filled = 0;
        for (var crystal : core.crystals()) {
            if (!crystal.isEmpty()) filled++;
        }
        return signal(filled, core.chambers());
    }

    private static int signal(long amount, long capacity) {
        if (amount <= 0 || capacity <= 0) return 0;
        return 1 + (int) Math.floor(14.0 * Math.min(1.0, (double) amount / capacity));
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        ResonatorManager.blockChanged(level, pos, oldState, state);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        ResonatorManager.blockChanged(level, pos, state, newState);
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
