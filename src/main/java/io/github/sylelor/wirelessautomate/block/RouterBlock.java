package io.github.sylelor.wirelessautomate.block;

import com.mojang.serialization.MapCodec;

import io.github.sylelor.wirelessautomate.item.ConfiguratorItem;
import io.github.sylelor.wirelessautomate.item.LinkerItem;
import io.github.sylelor.wirelessautomate.item.RouterBlockItem;
import io.github.sylelor.wirelessautomate.item.TierCoreItem;
import io.github.sylelor.wirelessautomate.menu.RouterMenu;
import io.github.sylelor.wirelessautomate.network.NetworkManager;
import io.github.sylelor.wirelessautomate.network.NodeIndex;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * A torre do roteador. {@link #FACING} aponta para longe da máquina anexada (a máquina fica em
 * {@link #attachedPos}); {@link #SPIN} gira a torre em volta desse eixo; {@link #TIER} é o tier,
 * compartilhado com o armazenamento, a doca e o núcleo. Um cartão de tier troca só o estado: o
 * block entity continua o mesmo.
 */
public class RouterBlock extends BaseEntityBlock {
    public static final MapCodec<RouterBlock> CODEC = simpleCodec(RouterBlock::new);

    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    public static final EnumProperty<RouterTier> TIER = EnumProperty.create("tier", RouterTier.class);
    public static final IntegerProperty SPIN = IntegerProperty.create("spin", 0, 3);

    public RouterBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.UP)
                .setValue(TIER, RouterTier.BASIC)
                .setValue(SPIN, 0));
    }

    /** Posição da máquina anexada: atrás da torre. */
    public static BlockPos attachedPos(BlockState state, BlockPos pos) {
        return pos.relative(state.getValue(FACING).getOpposite());
    }

    /** Nome de uma máquina para painéis e mensagens. */
    public static Component machineName(Block block) {
        return block.getName();
    }

    /**
     * Sobe o roteador em {@code pos} para {@code target} no lugar, se o tier atual aceitar o
     * cartão. Devolve se aceitou; só o servidor troca o estado.
     */
    public static boolean tryUpgrade(Level level, BlockPos pos, RouterTier target, @Nullable RouterTier origin) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof RouterBlock) || !state.getValue(TIER).acceptsCard(origin, target)) {
            return false;
        }
        if (!level.isClientSide) {
            level.setBlock(pos, state.setValue(TIER, target), Block.UPDATE_ALL);
        }
        return true;
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, TIER, SPIN);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Placed against the clicked machine face, pointing away from it; the tier comes with the item.
        return defaultBlockState()
                .setValue(FACING, context.getClickedFace())
                .setValue(TIER, RouterBlockItem.tierOf(context.getItemInHand()));
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new RouterBlockEntity(pos, state);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (!level.isClientSide && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof RouterBlockEntity router) {
            NodeIndex.placedBy(router, player.getUUID());
        }
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        return RouterBlockItem.withTier(asItem(), state.getValue(TIER));
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        // The router drops itself at its tier; upgrades and cards drop in onRemove.
        return List.of(RouterBlockItem.withTier(asItem(), state.getValue(TIER)));
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // Cards, the Linker and the Configurator have their own use on a router.
        if (stack.getItem() instanceof TierCoreItem || stack.getItem() instanceof LinkerItem
                || stack.getItem() instanceof ConfiguratorItem) {
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof RouterBlockEntity router) {
            RouterMenu.open(serverPlayer, router);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock,
            BlockPos neighborPos, boolean movedByPiston) {
        super.neighborChanged(state, level, pos, neighborBlock, neighborPos, movedByPiston);
        if (level.getBlockEntity(pos) instanceof RouterBlockEntity router) {
            router.machineNeighborChanged();
            router.updatePowered();
        }
    }

    @Override
    public void onNeighborChange(BlockState state, LevelReader level, BlockPos pos, BlockPos neighbor) {
        // The attached machine's contents changed (comparator notice): its ports wake.
        if (level instanceof Level world && !world.isClientSide && neighbor.equals(attachedPos(state, pos))
                && world.getBlockEntity(pos) instanceof RouterBlockEntity router) {
            NetworkManager.get().wakeMachine(router, neighbor);
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // A state change on the same router (tier, spin, facing) keeps everything.
        if (!state.is(newState.getBlock()) && !level.isClientSide
                && level.getBlockEntity(pos) instanceof RouterBlockEntity router) {
            for (ItemStack stack : router.takeContents()) {
                Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), stack);
            }
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
