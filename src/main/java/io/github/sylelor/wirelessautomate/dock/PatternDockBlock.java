package io.github.sylelor.wirelessautomate.dock;

import com.mojang.serialization.MapCodec;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.item.LinkerItem;
import io.github.sylelor.wirelessautomate.item.TierCoreItem;
import io.github.sylelor.wirelessautomate.menu.DockMenu;
import io.github.sylelor.wirelessautomate.storage.StorageBlockItem;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.component.TypedDataComponent;
import net.minecraft.server.level.ServerPlayer;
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
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The Pattern Dock block. Its tier is the shared {@link RouterBlock#TIER} state, taken from the
 * item on placement and raised in place by a tier card. Undelivered stock leaves with the dropped
 * item ({@code PATTERN_DOCK_PENDING}) and comes back when the item is placed again; a break that
 * drops no item spills it on the ground instead.
 */
public class PatternDockBlock extends BaseEntityBlock {
    public static final MapCodec<PatternDockBlock> CODEC = simpleCodec(PatternDockBlock::new);

    public PatternDockBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(RouterBlock.TIER, RouterTier.BASIC));
    }

    /**
     * Raises the dock at {@code pos} to {@code target} if its tier takes the card
     * {@code origin → target} (no origin: any lower tier). Only the state changes: the block entity,
     * its links and pending stock stay. Only the server changes the block.
     */
    public static boolean tryUpgrade(Level level, BlockPos pos, RouterTier target, @Nullable RouterTier origin) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof PatternDockBlock) || !state.getValue(RouterBlock.TIER).acceptsCard(origin, target)) {
            return false;
        }
        if (!level.isClientSide) {
            level.setBlock(pos, state.setValue(RouterBlock.TIER, target), Block.UPDATE_ALL);
            if (level.getBlockEntity(pos) instanceof PatternDockBlockEntity dock) {
                // The radius and machine cap follow the tier.
                dock.reachChanged();
            }
        }
        return true;
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(RouterBlock.TIER);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(RouterBlock.TIER, StorageBlockItem.tierOf(context.getItemInHand()));
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PatternDockBlockEntity(pos, state);
    }

    /** The placer sees the dock's reach for a moment, as the Linker shows it. */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (!level.isClientSide && placer instanceof ServerPlayer player
                && level.getBlockEntity(pos) instanceof PatternDockBlockEntity dock) {
            DockReachSync.send(player, dock, DockReachSync.PLACED_TICKS);
        }
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        return StorageBlockItem.withTier(asItem(), state.getValue(RouterBlock.TIER));
    }

    /** The dock at its tier, carrying the block entity's components (the pending stock among them). */
    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        ItemStack stack = StorageBlockItem.withTier(asItem(), state.getValue(RouterBlock.TIER));
        if (params.getOptionalParameter(LootContextParams.BLOCK_ENTITY) instanceof PatternDockBlockEntity dock) {
            for (TypedDataComponent<?> component : dock.collectComponents()) {
                // The state the item was placed with is stale after an upgrade; the tier above wins.
                if (component.type() != DataComponents.BLOCK_STATE) copy(stack, component);
            }
        }
        return List.of(stack);
    }

    private static <T> void copy(ItemStack stack, TypedDataComponent<T> component) {
        stack.set(component.type(), component.value());
    }

    /**
     * A player who harvests the block gets the item with the pending stock on it, and that drop
     * comes after the block is removed: tell the dock now so the removal does not spill it too.
     */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.isClientSide && !player.isCreative()
                && level.getBlockEntity(pos) instanceof PatternDockBlockEntity dock && dock.hasPending()) {
            dock.expectDrop();
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // The Linker chooses a side and tier cards raise the dock through their own use.
        if (stack.getItem() instanceof LinkerItem || stack.getItem() instanceof TierCoreItem) {
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof PatternDockBlockEntity dock) {
            DockMenu.open(serverPlayer, dock);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** A container beside a side changed: a full return destination may have room again. */
    @Override
    public void onNeighborChange(BlockState state, LevelReader level, BlockPos pos, BlockPos neighborPos) {
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof PatternDockBlockEntity dock) {
            dock.returns().providerChanged(pos, neighborPos);
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // A tier change keeps everything; a real removal spills what no dropped item carries.
        if (!state.is(newState.getBlock()) && !level.isClientSide
                && level.getBlockEntity(pos) instanceof PatternDockBlockEntity dock) {
            dock.dropPendingWithoutItem();
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
