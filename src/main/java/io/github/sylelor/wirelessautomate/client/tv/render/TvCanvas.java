package io.github.sylelor.wirelessautomate.client.tv.render;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import io.github.sylelor.wirelessautomate.tv.TvArea;
import io.github.sylelor.wirelessautomate.tv.TvBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.EXTTextureFilterAnisotropic;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GLCapabilities;

/**
 * One monitor's painted texture and the state of its last paint.
 */
final class TvCanvas {

    private static final int MAG_FILTER = GL11.GL_LINEAR;
    private static final float ANISOTROPY = 8.0f;

    /** Maximum anisotropy, queried once; negative until then. */
    private static float anisotropy = -1.0f;

    final int slot;
    final ResourceLocation id;
    final RenderType renderType;
    TvBlockEntity tv;

    @Nullable private TextureTarget target;
    /** {@link TvBlockEntity#revision()} of the content currently IN the texture. */
    int revision = -1;
    /** px/block this is painted at. */
    int ppb;
    /** Requested px/block; clamped to the size cap when painting. */
    int wantedPpb;
    /** Bytes the texture costs, with its mip chain — see {@link TvBudget#bytes}. */
    long bytes;

    // ---- motion, from the last paint ----
    boolean blinking;
    boolean graphing;
    boolean clocking;
    boolean iconing;
    boolean gifing;
    long artNext = Long.MAX_VALUE;
    TextureAtlasSprite[] sprites = TvPaintIcon.NO_SPRITES;

    long lastWanted;

    TvCanvas(int slot, ResourceLocation id, TvBlockEntity tv) {
        this.slot = slot;
        this.id = id;
        this.renderType = TvRenderTypes.image(id);
        this.tv = tv;
    }

    boolean painted() {
        return revision >= 0 && target != null;
    }

    /**
     * Draws the whole layout into this canvas's texture at {@link #wantedPpb}, creating or
     * reallocating it as needed and re-registering it with the texture manager.
     */
    void paint(Minecraft minecraft, char separator, char grouping) {
        TvArea area = tv.area();
        int cap = TvBudget.maxPpb(area.width(), area.height(),
            RenderSystem.maxSupportedTextureSize());
        // A wantedPpb of 0 or less paints at 1 px/block.
        int ppb = Math.min(Math.max(1, wantedPpb), cap);
        int width = area.width() * ppb;
        int height = area.height() * ppb;

        TextureTarget old = target;
        target = TvTargets.ensure(target, width, height, TvPaintIcon.has(tv.layout()));
        // renderType was built from id, so re-registering under that same id makes it draw the new
        // texture.
        if (target != old) {
            // Same id, new texture: point the id at the new one.
            minecraft.getTextureManager().register(id, new TvTargetTexture(target));
        }

        // 1.0 at 32 px/block.
        float scale = ppb / 32.0F;
        // With no level the clock reads 0, so the blink phase is fixed.
        long gameTime = minecraft.level == null ? 0L : minecraft.level.getGameTime();
        GuiGraphics graphics = TvTargets.begin(minecraft, target, width, height, scale);

        TvPaintIcon.beginCollect();
        int flags = TvPainter.paint(graphics, minecraft.font, tv.layout(), tv.layout(), area,
            tv.getBlockPos().asLong(), tv.revision(), separator, grouping,
            TvPaintMath.blinkOff(gameTime), scale, height, false);

        // Each flag bit sets one motion field. Only bit 0x20 carries a time, read from
        // TvPaintImage.artNext.
        this.blinking = (flags & 1) != 0;
        this.graphing = (flags & 2) != 0;
        this.clocking = (flags & 4) != 0;
        this.iconing = (flags & 8) != 0;
        this.gifing = (flags & 0x10) != 0;
        this.artNext = (flags & 0x20) != 0 ? TvPaintImage.artNext : Long.MAX_VALUE;
        this.sprites = iconing ? TvPaintIcon.collected() : TvPaintIcon.NO_SPRITES;

        TvTargets.end(graphics);
        // Mip levels are derived from the base level, so this runs only after painting into it has
        // ended.
        mipmaps(target.getColorTextureId());

        this.revision = tv.revision();
        this.ppb = ppb;
        // This counts the clamped ppb actually painted, not wantedPpb.
        this.bytes = TvBudget.bytes(area.width(), area.height(), ppb);
    }

    /** Builds the mip chain and sets trilinear, anisotropic filtering. */
    private static void mipmaps(int texture) {
        GlStateManager._bindTexture(texture);
        GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER,
            GL11.GL_LINEAR_MIPMAP_LINEAR);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, MAG_FILTER);
        float level = anisotropy();
        // A value of 0 (unsupported) or 1 (no anisotropy) leaves the parameter unset.
        if (level > 1) {
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, EXTTextureFilterAnisotropic.GL_TEXTURE_MAX_ANISOTROPY_EXT, level);
        }
    }

    private static float anisotropy() {
        // Queried on first use because GL.getCapabilities needs a current context. The result is
        // cached, capped at ANISOTROPY.
        if (anisotropy < 0) {
            GLCapabilities capabilities = GL.getCapabilities();
            // OpenGL 4.6 has anisotropic filtering in core, so it counts without either extension.
            // Unsupported drivers store 0.
            anisotropy = capabilities.OpenGL46 || capabilities.GL_ARB_texture_filter_anisotropic
                || capabilities.GL_EXT_texture_filter_anisotropic
                ? Math.min(ANISOTROPY, GL11.glGetFloat(EXTTextureFilterAnisotropic.GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT))
                : 0;
        }
        return anisotropy;
    }

    /** Frees the texture and resets the state of the last paint. */
    void release(Minecraft minecraft) {
        if (target != null) {
            minecraft.getTextureManager().release(id);
            target.destroyBuffers();
            target = null;
        }
        // This keeps painted() false until the next paint.
        revision = -1;
        blinking = false;
        graphing = false;
        clocking = false;
        iconing = false;
        gifing = false;
        artNext = Long.MAX_VALUE;
        sprites = TvPaintIcon.NO_SPRITES;
        // ppb and bytes return to 0 so a released canvas adds nothing to budget totals. wantedPpb
        // and tv are kept.
        ppb = 0;
        bytes = 0;
    }
}
