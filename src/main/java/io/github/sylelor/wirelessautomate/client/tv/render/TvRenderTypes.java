/*
 * Builds the RenderTypes used to draw TV pictures, both sharing one transparency shard that blends
 * with ONE and ONE_MINUS_SRC_ALPHA. That blend expects colors already multiplied by their alpha.
 * image makes a lit, sorted type per texture location; art makes an unlit type that samples a raw
 * GL texture id.
 */
package io.github.sylelor.wirelessautomate.client.tv.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * TV picture RenderTypes, blended as premultiplied alpha
 * (ONE, ONE_MINUS_SRC_ALPHA).
 */
final class TvRenderTypes extends RenderType {
    private TvRenderTypes(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean crumbling,
            boolean sort, Runnable setup, Runnable clear) {
        super(name, format, mode, bufferSize, crumbling, sort, setup, clear);
    }

    /**
     * Setup enables blending with the premultiplied factors; clear turns blending off and restores
     * the default function so later draws are unaffected.
     */
    private static final RenderStateShard.TransparencyStateShard PREMULTIPLIED =
            new RenderStateShard.TransparencyStateShard("wirelessautomate_tv_premultiplied",
                    () -> {
                        RenderSystem.enableBlend();
                        RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE,
                                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
                    },
                    () -> {
                        RenderSystem.disableBlend();
                        RenderSystem.defaultBlendFunc();
                    });

    /**
     * Memoized per location, so repeated calls return the same RenderType instance. It uses the
     * text shader with the lightmap and sorting enabled.
     */
    private static final Function<ResourceLocation, RenderType> IMAGE =
            Util.memoize(id -> RenderType.create("wirelessautomate_tv_image",
                    DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP,
                    VertexFormat.Mode.QUADS, 256, false, true,
                    RenderType.CompositeState.builder().setShaderState(RENDERTYPE_TEXT_SHADER)
                            .setTextureState(new RenderStateShard.TextureStateShard(id, false, false))
                            .setTransparencyState(PREMULTIPLIED)
                            .setLightmapState(LIGHTMAP)
                            .createCompositeState(false)));

    /**
     * Shader matching the POSITION_TEX_COLOR vertex format used by art.
     */
    private static final RenderStateShard.ShaderStateShard POSITION_TEX_COLOR =
            new RenderStateShard.ShaderStateShard(GameRenderer::getPositionTexColorShader);

    static RenderType image(ResourceLocation id) {
        return IMAGE.apply(id);
    }

    /** An unlit RenderType sampling a raw GL texture id directly. */
    static RenderType art(int texture) {
        return RenderType.create("wirelessautomate_tv_art",
                DefaultVertexFormat.POSITION_TEX_COLOR,
                VertexFormat.Mode.QUADS, 256, false, false,
                RenderType.CompositeState.builder()
                        .setShaderState(POSITION_TEX_COLOR)
                        .setTextureState(new RenderStateShard.EmptyTextureStateShard(
                                () -> RenderSystem.setShaderTexture(0, texture), () -> {}))
                        .setTransparencyState(PREMULTIPLIED)
                        .setDepthTestState(LEQUAL_DEPTH_TEST)
                        .createCompositeState(false));
    }
}
