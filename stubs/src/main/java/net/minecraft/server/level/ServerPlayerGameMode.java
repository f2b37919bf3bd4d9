// Stand-in for Minecraft's ServerPlayerGameMode: a player's game mode and its block/item use in Minecraft's order.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;
    private GameType previousGameModeForPlayer;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

    public GameType getGameModeForPlayer() { return gameModeForPlayer; }
    public GameType getPreviousGameModeForPlayer() { return previousGameModeForPlayer; }
    public boolean changeGameModeForPlayer(GameType type) {
        if (type == gameModeForPlayer) return false;
        previousGameModeForPlayer = gameModeForPlayer;
        gameModeForPlayer = type;
        var a = player.getAbilities();
        a.instabuild = type == GameType.CREATIVE;
        a.mayfly = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        a.invulnerable = a.mayfly;
        a.mayBuild = !type.isBlockPlacingRestricted();
        if (!a.mayfly) a.flying = false;
        return true;
    }
    public boolean isCreative() { return gameModeForPlayer.isCreative(); }
    public boolean isSurvival() { return gameModeForPlayer.isSurvival(); }

    /**
     * Unlike Minecraft, no game-mode or build restriction is checked and no break event fires.
     * Drops come from Block.dropResources rather than Block.playerDestroy, so the tool takes no
     * damage and no stat or exhaustion is added.
     */
    public boolean destroyBlock(BlockPos pos) {
        Level level = player.level();
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return false;
        BlockEntity be = level.getBlockEntity(pos);
        Block block = state.getBlock();
        BlockState removing = block.playerWillDestroy(level, pos, state, player);
        boolean removed = level.removeBlock(pos, false);
        if (removed) block.destroy(level, pos, removing);
        if (!isCreative()) {
            ItemStack tool = player.getMainHandItem();
            boolean canHarvest = !removing.requiresCorrectToolForDrops() || tool.isCorrectToolForDrops(removing);
            if (removed && canHarvest) Block.dropResources(removing, level, pos, be, player, tool.copy());
        }
        return removed;
    }

    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        if (gameModeForPlayer == GameType.SPECTATOR) return InteractionResult.PASS;
        if (player.getCooldowns().isOnCooldown(stack.getItem())) return InteractionResult.PASS;
        int count = stack.getCount();
        InteractionResultHolder<ItemStack> r = stack.use(level, player, hand);
        ItemStack result = r.getObject();
        // Minecraft's early return also requires no use duration and unchanged damage, while here
        // identity and count alone decide.
        if (result == stack && result.getCount() == count) return r.getResult();
        if (r.getResult() == InteractionResult.FAIL) return r.getResult();
        if (stack != result) player.setItemInHand(hand, result);
        if (isCreative() && result != ItemStack.EMPTY) result.setCount(count);
        if (result.isEmpty()) player.setItemInHand(hand, ItemStack.EMPTY);
        return r.getResult();
    }

    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        BlockPos pos = hit.getBlockPos();
        BlockState state = level.getBlockState(pos);
        if (gameModeForPlayer == GameType.SPECTATOR) {
            var mp = state.getMenuProvider(level, pos);
            if (mp != null) { player.openMenu(mp); return InteractionResult.SUCCESS; }
            return InteractionResult.PASS;
        }
        // No RightClickBlock event fires before the item and block are asked, unlike NeoForge.
        UseOnContext ctx = new UseOnContext(player, hand, hit);
        InteractionResult first = stack.onItemUseFirst(ctx);
        if (first != InteractionResult.PASS) return first;
        boolean hasItems = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
        boolean bypass = player.isSecondaryUseActive() && hasItems && !(stack.getItem().doesSneakBypassUse(stack, level, pos, player));
        ItemStack copy = stack.copy();
        if (!bypass) {
            ItemInteractionResult ir = state.useItemOn(player.getItemInHand(hand), level, player, hand, hit);
            if (ir.consumesAction()) return ir.result();
            if (ir == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult r = state.useWithoutItem(level, player, hit);
                if (r.consumesAction()) return r;
            }
        }
        if (!stack.isEmpty() && !player.getCooldowns().isOnCooldown(stack.getItem())) {
            InteractionResult r;
            if (isCreative()) { int n = stack.getCount(); r = stack.useOn(ctx); stack.setCount(n); }
            else r = stack.useOn(ctx);
            return r;
        }
        return InteractionResult.PASS;
    }
}
