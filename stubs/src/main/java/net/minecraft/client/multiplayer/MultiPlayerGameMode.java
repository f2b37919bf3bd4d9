// Stand-in for Minecraft's MultiPlayerGameMode: the client's actions (slot clicks, item use, block breaking). Slot clicks apply to the client menu at once, item use on a block or in the air is played on the client's level first; every action is handed to the host's server side, which plays the server's part in the same process.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.CommonHooks;

public class MultiPlayerGameMode {
    /** The server side of the client's actions; the host implements it. */
    public interface ServerSide {
        default void containerClick(int containerId, int slotId, int button, ClickType type) {}

        default void containerButtonClick(int containerId, int buttonId) {}

        default void containerClose(int containerId) {}

        default InteractionResult useItemOn(InteractionHand hand, BlockHitResult hit) {
            return InteractionResult.PASS;
        }

        default InteractionResult useItem(InteractionHand hand) {
            return InteractionResult.PASS;
        }

        default boolean destroyBlock(BlockPos pos) {
            return false;
        }
    }

    private final Minecraft minecraft;
    private final ServerSide server;
    private GameType localPlayerMode = GameType.SURVIVAL;

    public MultiPlayerGameMode(Minecraft minecraft, ServerSide server) {
        this.minecraft = minecraft;
        this.server = server;
    }

    public void setLocalMode(GameType mode) {
        localPlayerMode = mode;
    }

    public GameType getPlayerMode() {
        return localPlayerMode;
    }

    public boolean hasInfiniteItems() {
        return localPlayerMode == GameType.CREATIVE;
    }

    public void handleInventoryMouseClick(int containerId, int slotId, int mouseButton, ClickType clickType,
            Player player) {
        if (containerId != player.containerMenu.containerId) return;
        player.containerMenu.clicked(slotId, mouseButton, clickType, player);
        server.containerClick(containerId, slotId, mouseButton, clickType);
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        server.containerButtonClick(containerId, buttonId);
    }

    /** Tells the server the client closed its container (called by LocalPlayer#closeContainer). */
    public void handleContainerClose(int containerId) {
        server.containerClose(containerId);
    }

    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult result) {
        // As the game does: the use is played on the client's level first, then the server plays its part.
        InteractionResult r = minecraft.level == null || player.isSpectator() ? InteractionResult.PASS : useOnClient(player, hand, result);
        InteractionResult s = server.useItemOn(hand, result);
        return r == InteractionResult.PASS ? s : r;
    }

    private InteractionResult useOnClient(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        if (CommonHooks.onRightClickBlock(player, hand, hit.getBlockPos(), hit).isCanceled()) {
            return InteractionResult.PASS;
        }
        ItemStack stack = player.getItemInHand(hand);
        UseOnContext ctx = new UseOnContext(player, hand, hit);
        InteractionResult first = stack.onItemUseFirst(ctx);
        if (first != InteractionResult.PASS) return first;
        BlockState state = minecraft.level.getBlockState(hit.getBlockPos());
        boolean hasItems = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
        if (!(player.isSecondaryUseActive() && hasItems && !stack.getItem().doesSneakBypassUse(stack, minecraft.level, hit.getBlockPos(), player))) {
            ItemInteractionResult ir = state.useItemOn(stack, minecraft.level, player, hand, hit);
            if (ir.consumesAction()) return ir.result();
            if (ir == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult r = state.useWithoutItem(minecraft.level, player, hit);
                if (r.consumesAction()) return r;
            }
        }
        if (stack.isEmpty() || player.getCooldowns().isOnCooldown(stack.getItem())) return InteractionResult.PASS;
        ItemStack copy = hasInfiniteItems() ? stack.copy() : null;
        InteractionResult r = stack.useOn(ctx);
        if (copy != null) stack.setCount(copy.getCount());
        return r;
    }

    public InteractionResult useItem(Player player, InteractionHand hand) {
        // As the game does: the item is used on the client's level first, then the server plays its part.
        if (minecraft.level != null && !player.isSpectator()) {
            player.getItemInHand(hand).use(minecraft.level, player, hand);
        }
        return server.useItem(hand);
    }

    public boolean destroyBlock(BlockPos pos) {
        return server.destroyBlock(pos);
    }
}
