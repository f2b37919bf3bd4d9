package io.github.sylelor.wirelessautomate.mixin;

import io.github.sylelor.wirelessautomate.range.RemoteIndex;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Keeps the router's remote machines in sync with the world: on the server, every block-entity
 * change at a position is passed on to the remote index.
 */
@Mixin(Level.class)
public abstract class LevelMixin {
    @Shadow @Final public boolean isClientSide;

    /**
     * This is used only as a hook at the start of blockEntityChanged. The position is returned
     * unchanged, so the method itself behaves as before.
     */
    @ModifyVariable(method = "blockEntityChanged", at = @At("HEAD"), argsOnly = true)
    private BlockPos wirelessautomate$remoteMachineChanged(BlockPos pos) {
        // Client levels are skipped, because only the server keeps the remote index.
        if (!this.isClientSide) {
            RemoteIndex.blockEntityChanged((Level) (Object) this, pos);
        }
        return pos;
    }
}
