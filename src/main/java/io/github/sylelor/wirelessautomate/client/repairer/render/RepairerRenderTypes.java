/*
 * Builds three render types for the repairer chamber once, when the class loads, and hands out the
 * same instances through static getters. Each one binds its shader through a method reference, so
 * the shader is looked up when the type is drawn, not when it is built. The crystal type draws
 * lit, depth-tested translucent triangles. The plasma and ribbon types draw additive quads.
 */
package io.github.sylelor.wirelessautomate.client.repairer.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderType;

/**
 * RenderTypes of the repairer chamber, over the repairer's own {@link CrystalShader},
 * {@link PlasmaShader} and {@link RibbonShader}.
 */
public final class RepairerRenderTypes extends RenderType {

    /**
     * Triangle mode fits a vertex stream sent as loose triangles. The sort flag orders the
     * translucent faces before upload. NO_CULL keeps back faces visible through the translucent
     * crystal.
     */
    private static final RenderType CRYSTAL = create("wirelessautomate_repairer_crystal",
            DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.TRIANGLES, 1536, false, true,
            CompositeState.builder()
                    .setShaderState(new ShaderStateShard(CrystalShader::get))
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setCullState(NO_CULL)
                    .setLightmapState(LIGHTMAP)
                    .setDepthTestState(LEQUAL_DEPTH_TEST)
                    .createCompositeState(false));

    /**
     * ADDITIVE_TRANSPARENCY with COLOR_WRITE adds light and writes no depth, so overlapping glows
     * brighten one another and never hide what lies behind them.
     */
    private static final RenderType PLASMA = create("wirelessautomate_repairer_plasma",
            DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP, VertexFormat.Mode.QUADS, 256, false, true,
            CompositeState.builder()
                    .setShaderState(new ShaderStateShard(PlasmaShader::get))
                    .setTransparencyState(ADDITIVE_TRANSPARENCY)
                    .setCullState(NO_CULL)
                    .setLightmapState(LIGHTMAP)
                    .setWriteMaskState(COLOR_WRITE)
                    .createCompositeState(false));

    /**
     * Same state as PLASMA, but with a larger buffer.
     */
    private static final RenderType RIBBON = create("wirelessautomate_repairer_ribbon",
            DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP, VertexFormat.Mode.QUADS, 1536, false, true,
            CompositeState.builder()
                    .setShaderState(new ShaderStateShard(RibbonShader::get))
                    .setTransparencyState(ADDITIVE_TRANSPARENCY)
                    .setCullState(NO_CULL)
                    .setLightmapState(LIGHTMAP)
                    .setWriteMaskState(COLOR_WRITE)
                    .createCompositeState(false));

    /** Never called. Extending RenderType exists only to reach its protected shards and create(). */
    private RepairerRenderTypes(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean crumbling, boolean sort, Runnable setupState, Runnable clearState) {
        super(name, format, mode, bufferSize, crumbling, sort, setupState, clearState);
    }

    /**
     * Each getter returns the shared static instance built above.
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
}
