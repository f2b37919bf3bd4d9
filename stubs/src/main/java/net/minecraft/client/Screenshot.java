// Stand-in for Minecraft's Screenshot: grabs the (blank, since nothing is drawn) frame of a render target.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

public class Screenshot {
    private Screenshot() {}

    public static NativeImage takeScreenshot(RenderTarget target) {
        return new NativeImage(Math.max(1, target.width), Math.max(1, target.height), false);
    }
}
