package io.github.sylelor.wirelessautomate.client.tv.render;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

/**
 * Off-screen targets the screen canvases are painted into with an ordinary {@link GuiGraphics}.
 * The caller keeps the projection and points later draws back at the main target.
 */
final class TvTargets {
    /** The GUI's depth range: items drawn in a GUI sit between these planes. */
    private static final float NEAR = 1000.0F;
    private static final float FAR = 21000.0F;
    private static final float DEPTH = -11000.0F;

    private TvTargets() {
    }

    /**
     * {@code target} when it already has this size and depth buffer, else a new target (the old one
     * freed). {@code backdrop}: the paint draws item models, which need a depth buffer.
     */
    static TextureTarget ensure(@Nullable TextureTarget target, int width, int height, boolean backdrop) {
        if (target != null && target.width == width && target.height == height && target.useDepth == backdrop) {
            return target;
        }
        if (target != null) {
            target.destroyBuffers();
        }
        TextureTarget created = new TextureTarget(width, height, backdrop, Minecraft.ON_OSX);
        created.setClearColor(0.0F, 0.0F, 0.0F, 0.0F);
        return created;
    }

    /** Clears the target and binds it with a GUI projection of its size; {@code scale} is applied to the pose. */
    static GuiGraphics begin(Minecraft minecraft, TextureTarget target, int width, int height, float scale) {
        target.setClearColor(0.0F, 0.0F, 0.0F, 0.0F);
        target.clear(Minecraft.ON_OSX);
        target.bindWrite(true);
        RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0.0F, width, height, 0.0F, NEAR, FAR),
                VertexSorting.ORTHOGRAPHIC_Z);
        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        modelView.pushMatrix();
        modelView.translation(0.0F, 0.0F, DEPTH);
        RenderSystem.applyModelViewMatrix();
        GuiGraphics graphics = new GuiGraphics(minecraft, minecraft.renderBuffers().bufferSource());
        graphics.pose().pushPose();
        graphics.pose().scale(scale, scale, 1.0F);
        return graphics;
    }

    /** Draws what was batched and restores the model-view matrix. */
    static void end(GuiGraphics graphics) {
        graphics.pose().popPose();
        graphics.flush();
        RenderSystem.getModelViewStack().popMatrix();
        RenderSystem.applyModelViewMatrix();
    }
}
