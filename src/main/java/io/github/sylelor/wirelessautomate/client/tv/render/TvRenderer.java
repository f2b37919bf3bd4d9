/*
 * Renders a TV block entity as a screen that may span several blocks. Sizes come from the block
 * entity's area in blocks, at 16 units per block. The bezel mesh is drawn from a single atlas
 * texture only while the block state is expanded. The canvas image is then scaled to fit inside
 * that bezel and drawn at full brightness. The pose is taken once and shared by both draws. The
 * quad helpers are called in a fixed order: begin, then front, then text. Off-screen rendering
 * stays on for expanded screens, and the render box comes from the block entity.
 */
package io.github.sylelor.wirelessautomate.client.tv.render;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.tv.TvArea;
import io.github.sylelor.wirelessautomate.tv.TvBlock;
import io.github.sylelor.wirelessautomate.tv.TvBlockEntity;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Draws the TV: the bezel from the atlas while the screen is expanded, then the
 * canvas image on the glass.
 */
public final class TvRenderer implements BlockEntityRenderer<TvBlockEntity> {

    private static final int VIEW_DISTANCE = 64;
    private static final ResourceLocation ATLAS =
            WirelessAutomate.id("textures/block/signal_screen/signal_screen.png");

    public TvRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(TvBlockEntity tv, float partialTick, PoseStack poseStack,
            MultiBufferSource buffer, int light, int overlay) {
        BlockState state = tv.getBlockState();
        // Block states without FACING draw nothing, because getValue would otherwise fail for a
        // missing property.
        if (!state.hasProperty(TvBlock.FACING)) {
            return;
        }
        Direction facing = state.getValue(TvBlock.FACING);
        TvArea area = tv.area();
        float block = 16.0F;
        float w = area.width() * block;
        float h = area.height() * block;

        // The origin is shifted by the anchor's column and row, one block (16 units) per step, so
        // every block of a multi-block screen draws the same shared quad.
        TvQuads.begin(facing, (area.anchorCol() + 1) * block, -area.anchorRow() * block);
        PoseStack.Pose pose = poseStack.last();

        if (state.getValue(TvBlock.EXPANDED)) {
            TvFrameMesh.render(buffer.getBuffer(RenderType.entitySolid(ATLAS)), pose,
                    w, h, overlay, light);
        }

        Level level = tv.getLevel();
        // The bezel is already drawn by this point, so a blank layout or a missing level still
        // shows the frame without a picture.
        if (tv.layout().blank() || level == null) {
            return;
        }
        // A canvas that has no image yet draws nothing this frame.
        RenderType image = TvCanvases.image(tv, level.getGameTime());
        if (image == null) {
            return;
        }

        // The picture is scaled to fit inside the bezel, never cropped, and centred in
        // whatever margin is left.
        float innerW = w - 5.0F;
        // The margins are 2.5 units at left and right, 3.5 at the top and 2.5 at the bottom. The
        // top offset is applied through y0 below.
        float innerH = h - 2.5F - 3.5F;
        // Worked example: a 2x1 screen with a 64x32 picture gives w=32 and h=16. Then innerW=27
        // and innerH=10, and scale=min(0.421875, 0.3125)=0.3125. The image is 20x10, with
        // x0=2.5+3.5=6 and y0=3.5.
        float scale = Math.min(innerW / area.pixelWidth(), innerH / area.pixelHeight());
        float imageW = area.pixelWidth() * scale;
        float imageH = area.pixelHeight() * scale;
        float x0 = 2.5F + (innerW - imageW) / 2.0F;
        float y0 = 3.5F + (innerH - imageH) / 2.0F;

        // Drawn at full brightness.
        TvQuads.front(x0, y0, x0 + imageW, y0 + imageH, 14.8F,
                0.0F, 1.0F, 1.0F, 0.0F);
        TvQuads.text(buffer.getBuffer(image), pose, LightTexture.FULL_BRIGHT);
    }

    public int getViewDistance() {
        return VIEW_DISTANCE;
    }

    @Override
    public boolean shouldRenderOffScreen(TvBlockEntity tv) {
        BlockState state = tv.getBlockState();
        // The hasProperty check keeps block states without EXPANDED from throwing and makes them
        // return false.
        return state.hasProperty(TvBlock.EXPANDED) && state.getValue(TvBlock.EXPANDED);
    }

    @Override
    public AABB getRenderBoundingBox(TvBlockEntity tv) {
        return tv.renderBox();
    }
}
