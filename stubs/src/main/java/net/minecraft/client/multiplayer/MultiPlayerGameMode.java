// Stand-in for Minecraft's MultiPlayerGameMode: the client's actions (slot clicks, item use, block breaking). Slot clicks apply to the client menu at once; every action is handed to the host's server side, which plays the server's part in the same process.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;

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
        return server.useItemOn(hand, result);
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
