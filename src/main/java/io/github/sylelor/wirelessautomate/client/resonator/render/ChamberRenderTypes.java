/*
 * Defines the four RenderTypes the resonator chamber draws with, each built once when the class
 * loads through RenderType.create and handed out by a static accessor. The three custom shaders
 * are passed as method references, so each shader is looked up only when its state is set up for a
 * draw. The glow type instead uses the vanilla cutout entity shader over the block atlas. The
 * plasma, ribbon and glow types blend additively and write colour only.
 */
package io.github.sylelor.wirelessautomate.client.resonator.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderType;

/**
 * RenderTypes of the resonator chamber: the crystals (triangles through {@link CrystalShader}), the
 * plasma core and the ribbons (quads through {@link PlasmaShader} and {@link RibbonShader}) and the
 * additive glow of the block-atlas sprites (lens halo, sparks, Chladni plate).
 */
public final class ChamberRenderTypes extends RenderType {

    /**
     * Triangles in the entity vertex format, with a 1536-vertex buffer and sorting on upload.
     * Translucent blending needs back-to-front order, and no culling lets both sides of a crystal
     * facet show. The depth test still uses LEQUAL, so solid geometry in front hides the crystals.
     */
    private static final RenderType CRYSTAL = create("wirelessautomate_chamber_crystal",
            DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.TRIANGLES, 1536, false, true,
            CompositeState.builder()
                    .setShaderState(new ShaderStateShard(CrystalShader::get))
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setCullState(NO_CULL)
                    .setLightmapState(LIGHTMAP)
                    .setDepthTestState(LEQUAL_DEPTH_TEST)
                    .createCompositeState(false));

    /**
     * Additive blending, with colour-only writes so it leaves no depth behind; the buffer is the
     * smallest of the four at 256 vertices.
     */
    private static final RenderType PLASMA = create("wirelessautomate_chamber_plasma",
            DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP, VertexFormat.Mode.QUADS, 256, false, true,
            CompositeState.builder()
                    .setShaderState(new ShaderStateShard(PlasmaShader::get))
                    .setTransparencyState(ADDITIVE_TRANSPARENCY)
                    .setCullState(NO_CULL)
                    .setLightmapState(LIGHTMAP)
                    .setWriteMaskState(COLOR_WRITE)
                    .createCompositeState(false));

    /**
     * The same state as the plasma type but with its own shader and a 1536-vertex buffer, since
     * the ribbons emit many more quads.
     */
    private static final RenderType RIBBON = create("wirelessautomate_chamber_ribbon",
            DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP, VertexFormat.Mode.QUADS, 1536, false, true,
            CompositeState.builder()
                    .setShaderState(new ShaderStateShard(RibbonShader::get))
                    .setTransparencyState(ADDITIVE_TRANSPARENCY)
                    .setCullState(NO_CULL)
                    .setLightmapState(LIGHTMAP)
                    .setWriteMaskState(COLOR_WRITE)
                    .createCompositeState(false));

    /** Additive, no depth writes, so overlapping glows brighten instead of hiding each other. */
    private static final RenderType GLOW = create("wirelessautomate_chamber_glow",
            DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, false, true,
            CompositeState.builder()
                    .setShaderState(RENDERTYPE_ENTITY_CUTOUT_NO_CULL_SHADER)
                    .setTextureState(BLOCK_SHEET)
                    .setTransparencyState(ADDITIVE_TRANSPARENCY)
                    .setCullState(NO_CULL)
                    .setLightmapState(LIGHTMAP)
                    .setOverlayState(OVERLAY)
                    .setWriteMaskState(COLOR_WRITE)
                    .createCompositeState(false));

    /** Never called. Extending RenderType exists only to reach its protected shards and create(). */
    private ChamberRenderTypes(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean crumbling, boolean sort, Runnable setupState, Runnable clearState) {
        super(name, format, mode, bufferSize, crumbling, sort, setupState, clearState);
    }

    /**
     * Each accessor returns the one shared instance, so every draw with it lands in the same
     * buffer batch.
     */
    public static RenderType crystal() {
        return CRYSTAL;
    }

    public static RenderType plasma() {
        return PLASMA;
    }

    public static RenderType ribbon() {
        return RIBBON;
    }

    public static RenderType glow() {
        return GLOW;
    }
}
