// Stand-in for Minecraft's BlockBehaviour: the overridable per-block behaviour and the block settings builder.
package net.minecraft.world.level.block.state;

import java.util.List;
import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.jetbrains.annotations.Nullable;

public abstract class BlockBehaviour {
    protected final Properties properties;
    protected final boolean hasCollision;
    protected final float explosionResistance;
    protected final boolean isRandomlyTicking;
    protected final SoundType soundType;
    protected final boolean dynamicShape;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
        this.hasCollision = properties.hasCollision;
        this.explosionResistance = properties.explosionResistance;
        this.isRandomlyTicking = properties.isRandomlyTicking;
        this.soundType = properties.soundType;
        this.dynamicShape = properties.dynamicShape;
    }

    public Properties properties() { return properties; }
    protected abstract com.mojang.serialization.MapCodec<? extends Block> codec();
    protected static <B extends Block> com.mojang.serialization.codecs.RecordCodecBuilder<B, Properties> propertiesCodec() {
        return Properties.CODEC.fieldOf("properties").forGetter(BlockBehaviour::properties);
    }

    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) { return InteractionResult.PASS; }
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {}
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (state.hasBlockEntity() && !state.is(newState.getBlock())) level.removeBlockEntity(pos);
    }
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {}
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) { return state; }
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) { tick(state, level, pos, random); }
    protected boolean triggerEvent(BlockState state, Level level, BlockPos pos, int id, int param) { return false; }
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return Shapes.block(); }
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return hasCollision ? state.getShape(level, pos) : Shapes.empty(); }
    protected VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) { return state.getShape(level, pos); }
    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) { return true; }
    protected boolean canBeReplaced(BlockState state, BlockPlaceContext context) { return properties.replaceable && !context.getItemInHand().is(asItemForReplace()); }
    protected net.minecraft.world.item.Item asItemForReplace() { return ((Block) this).asItem(); }
    protected boolean isSignalSource(BlockState state) { return false; }
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) { return 0; }
    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) { return 0; }
    protected boolean hasAnalogOutputSignal(BlockState state) { return false; }
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) { return 0; }
    @Nullable protected MenuProvider getMenuProvider(BlockState state, Level level, BlockPos pos) { return null; }
    /**
     * Every block breaks in a single tick here whatever the tool or hardness, unlike Minecraft,
     * which works progress out from destroy time and the player's dig speed.
     */
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) { return 1.0F; }
    protected void attack(BlockState state, Level level, BlockPos pos, Player player) {}
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {}
    protected FluidState getFluidState(BlockState state) { return Fluids.EMPTY.defaultFluidState(); }
    /**
     * Refuses every path type here; Minecraft's default lets land and air paths through blocks
     * whose collision shape is not a full cube, and water paths through water.
     */
    protected boolean isPathfindable(BlockState state, net.minecraft.world.level.pathfinder.PathComputationType type) { return false; }
    protected BlockState rotate(BlockState state, net.minecraft.world.level.block.Rotation rotation) { return state; }
    protected BlockState mirror(BlockState state, net.minecraft.world.level.block.Mirror mirror) { return state; }
    /** Drops of this block: its loot table (data loot_table/blocks/<id>) when there is one, else its own item carrying the block entity's components. */
    protected List<ItemStack> getDrops(BlockState state, net.minecraft.world.level.storage.loot.LootParams.Builder params) {
        if (state.isAir()) return List.of();
        var tool = params.getOptionalParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.TOOL);
        if (state.requiresCorrectToolForDrops() && (tool == null || tool.isEmpty() || !tool.isCorrectToolForDrops(state))) return List.of();
        net.minecraft.resources.ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey((Block) this);
        var table = net.minecraft.world.level.storage.loot.LootTable.get(id.withPrefix("blocks/"));
        // Minecraft returns no drops when the table is missing rather than falling back to the
        // block's own item.
        if (table != null) return table.getRandomItems(params.create(null));
        net.minecraft.world.item.Item item = ((Block) this).asItem();
        if (item == net.minecraft.world.item.Items.AIR) return List.of();
        ItemStack stack = new ItemStack(item);
        BlockEntity be = params.getOptionalParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.BLOCK_ENTITY);
        if (be != null) stack.applyComponents(be.collectComponents());
        return List.of(stack);
    }
    protected boolean useShapeForLightOcclusion(BlockState state) { return false; }
    /**
     * Always 1.0 here; Minecraft gives 0.2 to blocks whose collision shape is a full cube.
     */
    protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) { return 1.0F; }
    /**
     * Minecraft instead lets skylight through when the block's shape is not a full cube and it
     * holds no fluid.
     */
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) { return !properties.canOcclude; }
    /**
     * Minecraft mixes the coordinates with Mth.getSeed rather than using the packed position.
     */
    protected long getSeed(BlockState state, BlockPos pos) { return pos.asLong(); }

    public static class Properties {
        public static final com.mojang.serialization.Codec<Properties> CODEC = com.mojang.serialization.Codec.unit(Properties::of);
        boolean hasCollision = true;
        boolean canOcclude = true;
        float destroyTime;
        float explosionResistance;
        boolean requiresCorrectToolForDrops;
        boolean isRandomlyTicking;
        boolean dynamicShape;
        boolean replaceable;
        boolean isAir;
        SoundType soundType = SoundType.STONE;
        ToIntFunction<BlockState> lightEmission = s -> 0;
        MapColor mapColor = MapColor.NONE;
        PushReaction pushReaction = PushReaction.NORMAL;

        public static Properties of() { return new Properties(); }
        public static Properties ofFullCopy(BlockBehaviour block) { return block.properties.copy(); }
        public static Properties ofLegacyCopy(BlockBehaviour block) { return block.properties.copy(); }
        private Properties copy() {
            Properties p = new Properties();
            p.hasCollision = hasCollision; p.canOcclude = canOcclude; p.destroyTime = destroyTime; p.explosionResistance = explosionResistance;
            p.requiresCorrectToolForDrops = requiresCorrectToolForDrops; p.isRandomlyTicking = isRandomlyTicking; p.dynamicShape = dynamicShape;
            p.replaceable = replaceable; p.isAir = isAir; p.soundType = soundType; p.lightEmission = lightEmission; p.mapColor = mapColor; p.pushReaction = pushReaction;
            return p;
        }
        public Properties mapColor(MapColor c) { mapColor = c; return this; }
        /**
         * Ignores the dye colour, unlike Minecraft, which sets the map colour from it.
         */
        public Properties mapColor(net.minecraft.world.item.DyeColor c) { return this; }
        public Properties noCollission() { hasCollision = false; canOcclude = false; return this; }
        public Properties noOcclusion() { canOcclude = false; return this; }
        public Properties sound(SoundType s) { soundType = s; return this; }
        public Properties lightLevel(ToIntFunction<BlockState> f) { lightEmission = f; return this; }
        public Properties strength(float destroy, float resistance) { destroyTime = destroy; explosionResistance = Math.max(0, resistance); return this; }
        public Properties strength(float v) { return strength(v, v); }
        public Properties instabreak() { return strength(0.0F); }
        public Properties destroyTime(float v) { destroyTime = v; return this; }
        public Properties explosionResistance(float v) { explosionResistance = Math.max(0, v); return this; }
        public Properties randomTicks() { isRandomlyTicking = true; return this; }
        public Properties dynamicShape() { dynamicShape = true; return this; }
        /**
         * Has no effect here, so getDrops still falls back to the block's item; in Minecraft it
         * leaves the block with no drops.
         */
        public Properties noLootTable() { return this; }
        /**
         * Ignored here; Minecraft makes the block use the given block's loot table.
         */
        public Properties dropsLike(Block b) { return this; }
        public Properties air() { isAir = true; return this; }
        public Properties replaceable() { replaceable = true; return this; }
        public Properties requiresCorrectToolForDrops() { requiresCorrectToolForDrops = true; return this; }
        public Properties pushReaction(PushReaction r) { pushReaction = r; return this; }
        public Properties forceSolidOn() { return this; }
        public Properties forceSolidOff() { return this; }
        public Properties ignitedByLava() { return this; }
        public Properties liquid() { return this; }
        public Properties instrument(Object instrument) { return this; }
        public Properties friction(float f) { return this; }
        public Properties speedFactor(float f) { return this; }
        public Properties jumpFactor(float f) { return this; }
        public Properties isValidSpawn(Object p) { return this; }
        public Properties isRedstoneConductor(StatePredicate p) { return this; }
        public Properties isSuffocating(StatePredicate p) { return this; }
        public Properties isViewBlocking(StatePredicate p) { return this; }
        public Properties emissiveRendering(StatePredicate p) { return this; }
        public Properties hasPostProcess(StatePredicate p) { return this; }
        public Properties offsetType(OffsetType t) { return this; }
        public Properties requiredFeatures(Object... flags) { return this; }
    }

    @FunctionalInterface public interface StatePredicate { boolean test(BlockState state, BlockGetter level, BlockPos pos); }
    public enum OffsetType { NONE, XZ, XYZ }
}
