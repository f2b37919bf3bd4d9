// Stand-in for Minecraft's LevelRenderer: light colour lookup (block emission, full sky) and the render targets; no chunks are rendered.
package net.minecraft.client.renderer;

import org.jetbrains.annotations.Nullable;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class LevelRenderer {
    private final Minecraft minecraft;
    private int allChangedCount;

    public LevelRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Packed light at a position: the block's own light emission, and full sky light (no light engine). */
    public static int getLightColor(Level level, BlockPos pos) {
        return LightTexture.pack(level.getBlockState(pos).getLightEmission(), 15);
    }

    /** Marks every chunk for rebuilding (nothing to rebuild in the stand-in). */
    public void allChanged() {
        allChangedCount++;
    }

    /** Weather target only exists with Fabulous graphics; the stand-in has none. */
    @Nullable
    public RenderTarget getWeatherTarget() {
        return null;
    }

    @Nullable
    public RenderTarget getTranslucentTarget() {
        return null;
    }

    public void needsUpdate() {}
}
