/*
 * Serves every storage kind as one block class, with the router's tier as a block-state property
 * and the kind fixed per block instance. The kind picks the block entity and, on use, whether the
 * list screen or the amount screen opens. Drops come from the entity's dropStack, which stashes
 * the contents and marks the entity dropped. playerWillDestroy and onRemove use that flag so
 * upgrades and grid leave exactly once: in the item, or spilled by onRemove.
 */
package io.github.sylelor.wirelessautomate.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.item.TierCoreItem;
import io.github.sylelor.wirelessautomate.menu.StorageListMenu;
import io.github.sylelor.wirelessautomate.menu.StorageScalarMenu;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The block of every storage kind, with the router's {@link RouterBlock#TIER}. Opens the list
 * screen (chest, tanks) or the amount screen (battery, source tank); the comparator reads the
 * fill. It drops itself at its tier with the contents reference; removed without a drop, a
 * chest spills its upgrades and grid.
 */
public class StorageBlock extends BaseEntityBlock {
    /**
     * Reads and writes the kind by its enum serialized name.
     */
    private static final Codec<StorageKind> KIND_CODEC = StringRepresentable.fromEnum(StorageKind::values);
    /**
     * Rebuilds the block from its kind plus the usual block properties; codec() returns it.
     */
    public static final MapCodec<StorageBlock> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            KIND_CODEC.fieldOf("kind").forGetter(StorageBlock::kind),
            propertiesCodec()
    ).apply(i, StorageBlock::new));

    /**
     * Fixed per registered block: it chooses the entity class in newBlockEntity and, through the
     * entity, the screen.
     */
    private final StorageKind kind;

    public StorageBlock(StorageKind kind, BlockBehaviour.Properties properties) {
        super(properties);
        this.kind = kind;
        // Basic is only the default; getStateForPlacement sets the tier written on the placed
        // item.
        registerDefaultState(stateDefinition.any().setValue(RouterBlock.TIER, RouterTier.BASIC));
    }

    public StorageKind kind() {
        return kind;
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Shares RouterBlock's TIER property so tier helpers read storage and router states alike.
        builder.add(RouterBlock.TIER);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // An item with no tier written places a Basic block.
        return defaultBlockState().setValue(RouterBlock.TIER, StorageBlockItem.tierOf(context.getItemInHand()));
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Fluid and chemical tanks share one entity class; the switch has no default, so each kind
        // must be listed.
        return switch (kind) {
            case CHEST -> new StorageChestBlockEntity(pos, state);
            case TANK, CHEMICAL_TANK -> new StorageTankBlockEntity(pos, state);
            case BATTERY -> new StorageBatteryBlockEntity(pos, state);
            case SOURCE_TANK -> new StorageSourceTankBlockEntity(pos, state);
        };
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker on the client. The same lambda serves any entity type, and the instanceof
        // check skips foreign entities.
        return level.isClientSide ? null : (l, pos, s, be) -> {
            if (be instanceof StorageBlockEntity storage) storage.serverTick();
        };
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        // With no storage entity at the position the comparator reads 0.
        return level.getBlockEntity(pos) instanceof StorageBlockEntity storage ? storage.signal() : 0;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // Tier cards act on the block themselves.
        if (stack.getItem() instanceof TierCoreItem) {
            // Skipping the default interaction keeps useWithoutItem from opening a screen over the
            // card's own use.
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }
        // Any other held item falls through to useWithoutItem, so the screen opens with anything
        // in hand.
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // Menus open only on the server, and only for a server player with a storage entity
        // present.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof StorageBlockEntity storage) {
            if (storage.kind().keyed()) StorageListMenu.open(serverPlayer, storage);
            else StorageScalarMenu.open(serverPlayer, storage);
        }
        // Success on the client and consume on the server, so the hand swings once.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        // The pick-block item carries only the tier, never contents.
        return StorageBlockItem.withTier(asItem(), state.getValue(RouterBlock.TIER));
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        BlockEntity be = params.getOptionalParameter(LootContextParams.BLOCK_ENTITY);
        // dropStack marks the entity dropped and, when it holds anything on a server, stashes the
        // contents behind a fresh id on the item.
        if (be instanceof StorageBlockEntity storage) return List.of(storage.dropStack());
        // Without a block entity in the loot context only the bare tiered item drops.
        return List.of(StorageBlockItem.withTier(asItem(), state.getValue(RouterBlock.TIER)));
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Runs while the block entity still exists, before removal and loot.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof StorageBlockEntity storage) {
            // The game mode decides, as it decides whether the block drops its loot.
            if (player.getAbilities().instabuild) {
                // No drop in creative: a block with something in it still comes back as its item.
                boolean anything = storage instanceof StorageChestBlockEntity chest ? chest.hasAnything()
                        : !storage.isEmptyContents();
                // Creative breaking drops no loot, so a holding block pops its item here. A chest
                // counts upgrades and filter as holding something. dropStack sets dropped, so
                // onRemove then spills nothing.
                if (anything) Block.popResource(level, pos, storage.dropStack());
            } else {
                // The drop follows the removal and carries the upgrades.
                storage.dropped = true;
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Fires only when the block really changes to a different block. It covers a chest removed
        // without a drop, whose upgrades and grid would otherwise be lost.
        if (!state.is(newState.getBlock()) && !level.isClientSide
                && level.getBlockEntity(pos) instanceof StorageChestBlockEntity chest && !chest.dropped) {
            // Copies are spilled.
            for (ItemStack stack : chest.takeUpgrades()) {
                Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), stack);
            }
        }
        // The parent removes the block entity, so it runs after the spill has read it.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
