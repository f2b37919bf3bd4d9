// Stand-in for Minecraft's BlockItem: the item of a block; placing it sets the block in the level.
package net.minecraft.world.item;

import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public class BlockItem extends Item {
    private final Block block;

    /** The item is also recorded as the block's item (what NeoForge's registry callback does when it is registered). */
    public BlockItem(Block block, Properties properties) { super(properties); this.block = block; Item.BY_BLOCK.putIfAbsent(block, this); }

    public Block getBlock() { return block; }
    public void registerBlocks(Map<Block, Item> map, Item item) { map.put(block, item); }
    @Override public String getDescriptionId() { return block.getDescriptionId(); }

    @Override public InteractionResult useOn(UseOnContext context) {
        return place(new BlockPlaceContext(context));
    }

    public InteractionResult place(BlockPlaceContext context) {
        if (!context.canPlace()) return InteractionResult.FAIL;
        BlockPlaceContext ctx = updatePlacementContext(context);
        if (ctx == null) return InteractionResult.FAIL;
        BlockState state = getPlacementState(ctx);
        if (state == null) return InteractionResult.FAIL;
        Level level = ctx.getLevel();
        BlockPos pos = ctx.getClickedPos();
        if (!placeBlock(ctx, state)) return InteractionResult.FAIL;
        ItemStack stack = ctx.getItemInHand();
        Player player = ctx.getPlayer();
        BlockState placed = level.getBlockState(pos);
        if (placed.is(state.getBlock())) {
            var props = stack.getOrDefault(DataComponents.BLOCK_STATE, net.minecraft.world.item.component.BlockItemStateProperties.EMPTY);
            if (!props.isEmpty()) { BlockState applied = props.apply(placed); if (applied != placed) { level.setBlock(pos, applied, 2); placed = applied; } }
            updateCustomBlockEntityTag(pos, level, player, stack, placed);
            BlockEntity be = level.getBlockEntity(pos);
            if (be != null) { be.applyComponentsFromItemStack(stack); be.setChanged(); }
            placed.getBlock().setPlacedBy(level, pos, placed, player, stack);
        }
        // No placement sound, game event or placed-block advancement trigger happens in this stub,
        // unlike Minecraft, which does all three before using up the item.
        if (player == null || !player.hasInfiniteMaterials()) stack.shrink(1);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Nullable public BlockPlaceContext updatePlacementContext(BlockPlaceContext context) { return context; }
    @Nullable protected BlockState getPlacementState(BlockPlaceContext context) {
        BlockState s = block.getStateForPlacement(context);
        // Only survival is checked here; Minecraft also refuses a state whose shape collides with
        // an entity at the position.
        return s != null && s.canSurvive(context.getLevel(), context.getClickedPos()) ? s : null;
    }
    protected boolean placeBlock(BlockPlaceContext context, BlockState state) { return context.getLevel().setBlock(context.getClickedPos(), state, Block.UPDATE_ALL_IMMEDIATE); }
    protected boolean updateCustomBlockEntityTag(BlockPos pos, Level level, @Nullable Player player, ItemStack stack, BlockState state) {
        CustomData data = stack.get(DataComponents.BLOCK_ENTITY_DATA);
        BlockEntity be = level.getBlockEntity(pos);
        if (data == null || be == null) return false;
        be.loadCustomOnly(data.copyTag(), level.registryAccess());
        return true;
    }
    @Override public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // Only the base item's lines are added; Minecraft also lets the block append its own hover
        // text.
        super.appendHoverText(stack, context, tooltip, flag);
    }
}
