// Stand-in for NeoForge's CommonHooks: the game-side hooks the mod calls (posting interaction events).
package net.neoforged.neoforge.common;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class CommonHooks {
    private CommonHooks() {
    }

    /** Posts the right-click-block event on the game bus and returns it (check cancel / useBlock / useItem). */
    public static PlayerInteractEvent.RightClickBlock onRightClickBlock(Player player, InteractionHand hand,
            BlockPos pos, BlockHitResult hitVec) {
        return NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, pos, hitVec));
    }

    public static PlayerInteractEvent.RightClickItem onRightClickItem(Player player, InteractionHand hand) {
        return NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, hand));
    }
}
