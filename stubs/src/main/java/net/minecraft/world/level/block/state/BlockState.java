// Stand-in for Minecraft's BlockState: a block with property values; behaviour calls go to the block.
package net.minecraft.world.level.block.state;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.jetbrains.annotations.Nullable;

public class BlockState extends StateHolder<Block, BlockState> {
    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) { super(owner, values); }

    public Block getBlock() { return owner; }
    public Holder<Block> getBlockHolder() { return owner.builtInRegistryHolder(); }
    public boolean is(Block block) { return owner == block; }
    public boolean is(TagKey<Block> tag) { return owner.builtInRegistryHolder().is(tag); }
    public boolean is(Holder<Block> holder) { return owner == holder.value(); }
    public boolean is(net.minecraft.core.HolderSet<Block> set) { return set.contains(owner.builtInRegistryHolder()); }
    public java.util.stream.Stream<TagKey<Block>> getTags() { return owner.builtInRegistryHolder().tags(); }
    public boolean isAir() { return owner.properties.isAir; }
    public boolean hasBlockEntity() { return owner instanceof EntityBlock; }
    public boolean canBeReplaced() { return owner.properties.replaceable; }
    public boolean canBeReplaced(BlockPlaceContext ctx) { return owner.canBeReplaced(this, ctx); }
    public boolean canSurvive(LevelReader level, BlockPos pos) { return owner.canSurvive(this, level, pos); }
    /**
     * The level, position and direction are ignored here, so every face of any non-air block that
     * can occlude and has collision counts as sturdy; Minecraft instead tests the block's support
     * shape on the given face, so slabs, stairs and similar partial blocks can differ.
     */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction dir) { return !isAir() && owner.properties.canOcclude && owner.properties.hasCollision; }
    public boolean isSolid() { return !isAir() && owner.properties.hasCollision; }
    public boolean isSolidRender(BlockGetter level, BlockPos pos) { return owner.properties.canOcclude && isSolid(); }
    public boolean canOcclude() { return owner.properties.canOcclude; }
    public boolean blocksMotion() { return owner.hasCollision && !isAir(); }
    public boolean requiresCorrectToolForDrops() { return owner.properties.requiresCorrectToolForDrops; }
    public boolean isRandomlyTicking() { return owner.isRandomlyTicking; }
    public int getLightEmission() { return owner.properties.lightEmission.applyAsInt(this); }
    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return owner.properties.destroyTime; }
    public SoundType getSoundType() { return owner.soundType; }
    public PushReaction getPistonPushReaction() { return owner.properties.pushReaction; }
    public RenderShape getRenderShape() { return owner.getRenderShape(this); }
    public FluidState getFluidState() { return owner.getFluidState(this); }
    /**
     * The level and position are ignored and the result comes from collision and occlusion flags;
     * Minecraft asks the block's isRedstoneConductor predicate from its properties, which can be
     * overridden per block.
     */
    public boolean isRedstoneConductor(BlockGetter level, BlockPos pos) { return isSolid() && owner.properties.canOcclude; }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return getShape(level, pos, CollisionContext.empty()); }
    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext ctx) { return owner.getShape(this, level, pos, ctx); }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return owner.getCollisionShape(this, level, pos, CollisionContext.empty()); }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext ctx) { return owner.getCollisionShape(this, level, pos, ctx); }

    public ItemInteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return owner.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }
    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) { return owner.useWithoutItem(this, level, hit.getBlockPos(), player, hit); }
    public void onPlace(Level level, BlockPos pos, BlockState old, boolean moved) { owner.onPlace(this, level, pos, old, moved); }
    public void onRemove(Level level, BlockPos pos, BlockState newState, boolean moved) { owner.onRemove(this, level, pos, newState, moved); }
    public void handleNeighborChanged(Level level, BlockPos pos, Block block, BlockPos from, boolean moved) { owner.neighborChanged(this, level, pos, block, from, moved); }
    public void onNeighborChange(net.minecraft.world.level.LevelReader level, BlockPos pos, BlockPos neighbor) { owner.onNeighborChange(this, level, pos, neighbor); }
    public BlockState updateShape(Direction dir, BlockState neighbor, LevelAccessor level, BlockPos pos, BlockPos neighborPos) { return owner.updateShape(this, dir, neighbor, level, pos, neighborPos); }
    public void tick(ServerLevel level, BlockPos pos, RandomSource random) { owner.tick(this, level, pos, random); }
    public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) { owner.randomTick(this, level, pos, random); }
    public boolean triggerEvent(Level level, BlockPos pos, int id, int param) { return owner.triggerEvent(this, level, pos, id, param); }
    public boolean isSignalSource() { return owner.isSignalSource(this); }
    public int getSignal(BlockGetter level, BlockPos pos, Direction dir) { return owner.getSignal(this, level, pos, dir); }
    public int getDirectSignal(BlockGetter level, BlockPos pos, Direction dir) { return owner.getDirectSignal(this, level, pos, dir); }
    public boolean hasAnalogOutputSignal() { return owner.hasAnalogOutputSignal(this); }
    public int getAnalogOutputSignal(Level level, BlockPos pos) { return owner.getAnalogOutputSignal(this, level, pos); }
    @Nullable public MenuProvider getMenuProvider(Level level, BlockPos pos) { return owner.getMenuProvider(this, level, pos); }
    public void attack(Level level, BlockPos pos, Player player) { owner.attack(this, level, pos, player); }
    public float getDestroyProgress(Player player, BlockGetter level, BlockPos pos) { return owner.getDestroyProgress(this, player, level, pos); }
    public java.util.List<ItemStack> getDrops(net.minecraft.world.level.storage.loot.LootParams.Builder params) { return owner.getDrops(this, params); }
    public BlockState rotate(net.minecraft.world.level.block.Rotation r) { return owner.rotate(this, r); }
    public BlockState mirror(net.minecraft.world.level.block.Mirror m) { return owner.mirror(this, m); }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Nullable public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockEntityType<?> type) {
        return owner instanceof EntityBlock eb ? (BlockEntityTicker<T>) eb.getTicker(level, this, (BlockEntityType) type) : null;
    }
}
