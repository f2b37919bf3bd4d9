// Stand-in for Minecraft's RenderType: a named render state with its vertex format and mode; the vanilla types the mod names, and create(...) with a CompositeState. Nothing is drawn.
package net.minecraft.client.renderer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;

public abstract class RenderType extends RenderStateShard {
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling;
    private final boolean sortOnUpload;
    private static final Map<String, RenderType> BY_KEY = new ConcurrentHashMap<>();

    /**
     * Unlike Minecraft, the block types below set no shader, and translucent also has no lightmap
     * or translucent output target.
     */
    private static final RenderType SOLID = create("solid", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 4194304,
            true, false, CompositeState.builder().setLightmapState(LIGHTMAP).setTextureState(BLOCK_SHEET).createCompositeState(true));
    private static final RenderType CUTOUT = create("cutout", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 786432,
            true, false, CompositeState.builder().setLightmapState(LIGHTMAP).setTextureState(BLOCK_SHEET).createCompositeState(true));
    private static final RenderType TRANSLUCENT = create("translucent", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS,
            786432, true, true, CompositeState.builder().setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setTextureState(BLOCK_SHEET).createCompositeState(true));
    /**
     * Minecraft's lines type also has no culling, translucent blending, view-offset layering and
     * the item entity target; only shader and line width are set here.
     */
    private static final RenderType LINES = create("lines", DefaultVertexFormat.POSITION_COLOR_NORMAL,
            VertexFormat.Mode.LINES, 1536, false, false, CompositeState.builder().setShaderState(RENDERTYPE_LINES_SHADER)
                    .setLineState(DEFAULT_LINE).createCompositeState(false));
    private static final RenderType LIGHTNING = create("lightning", DefaultVertexFormat.POSITION_COLOR,
            VertexFormat.Mode.QUADS, 1536, false, true, CompositeState.builder().setShaderState(RENDERTYPE_LIGHTNING_SHADER)
                    .setTransparencyState(LIGHTNING_TRANSPARENCY).createCompositeState(false));
    private static final RenderType GUI = create("gui", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 786432,
            false, false, CompositeState.builder().setShaderState(RENDERTYPE_GUI_SHADER)
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY).setDepthTestState(LEQUAL_DEPTH_TEST).createCompositeState(false));
    private static final RenderType GUI_OVERLAY = create("gui_overlay", DefaultVertexFormat.POSITION_COLOR,
            VertexFormat.Mode.QUADS, 1536, false, false, CompositeState.builder().setShaderState(RENDERTYPE_GUI_OVERLAY_SHADER)
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY).setDepthTestState(NO_DEPTH_TEST)
                    .setWriteMaskState(COLOR_WRITE).createCompositeState(false));

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
            boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling;
        this.sortOnUpload = sortOnUpload;
    }

    public static RenderType solid() {
        return SOLID;
    }

    public static RenderType cutout() {
        return CUTOUT;
    }

    public static RenderType translucent() {
        return TRANSLUCENT;
    }

    public static RenderType lines() {
        return LINES;
    }

    public static RenderType lightning() {
        return LIGHTNING;
    }

    public static RenderType gui() {
        return GUI;
    }

    public static RenderType guiOverlay() {
        return GUI_OVERLAY;
    }

    /**
     * Every entity type here shares one state with no shader and culling on, so entityCutoutNoCull
     * differs from entityCutout only in name, while Minecraft sets each kind's shader and turns
     * culling off for the no-cull and translucent kinds. The key joins kind and texture, so each
     * pair is built once and then reused.
     */
    private static RenderType entity(String kind, ResourceLocation texture, boolean translucent) {
        return BY_KEY.computeIfAbsent(kind + ":" + texture, k -> create(kind, DefaultVertexFormat.NEW_ENTITY,
                VertexFormat.Mode.QUADS, 1536, true, translucent, CompositeState.builder()
                        .setTextureState(new TextureStateShard(texture, false, false))
                        .setTransparencyState(translucent ? TRANSLUCENT_TRANSPARENCY : NO_TRANSPARENCY)
                        .setLightmapState(LIGHTMAP).setOverlayState(OVERLAY).createCompositeState(true)));
    }

    public static RenderType entitySolid(ResourceLocation texture) {
        return entity("entity_solid", texture, false);
    }

    public static RenderType entityCutout(ResourceLocation texture) {
        return entity("entity_cutout", texture, false);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return entity("entity_cutout_no_cull", texture, false);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return entity("entity_translucent", texture, true);
    }

    /**
     * Text here uses the entity format with overlay; Minecraft's text type has its own
     * position-color-texture-lightmap format, text shader, no overlay and a larger buffer.
     */
    public static RenderType text(ResourceLocation texture) {
        return entity("text", texture, true);
    }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            CompositeState state) {
        return create(name, format, mode, bufferSize, false, false, state);
    }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public int bufferSize() {
        return bufferSize;
    }

    public boolean affectsCrumbling() {
        return affectsCrumbling;
    }

    public boolean sortOnUpload() {
        return sortOnUpload;
    }

    public String getName() {
        return name;
    }

    static final class CompositeRenderType extends RenderType {
        private final CompositeState state;

        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                    () -> state.states.forEach(RenderStateShard::setupRenderState),
                    () -> state.states.forEach(RenderStateShard::clearRenderState));
            this.state = state;
        }

        public CompositeState state() {
            return state;
        }
    }

    public enum OutlineProperty {
        NONE, IS_OUTLINE, AFFECTS_OUTLINE
    }

    public static final class CompositeState {
        final List<RenderStateShard> states;
        final OutlineProperty outlineProperty;

        CompositeState(List<RenderStateShard> states, OutlineProperty outlineProperty) {
            this.states = states;
            this.outlineProperty = outlineProperty;
        }

        public static CompositeStateBuilder builder() {
            return new CompositeStateBuilder();
        }

        public static class CompositeStateBuilder {
            private EmptyTextureStateShard textureState = NO_TEXTURE;
            private ShaderStateShard shaderState = NO_SHADER;
            private TransparencyStateShard transparencyState = NO_TRANSPARENCY;
            private DepthTestStateShard depthTestState = LEQUAL_DEPTH_TEST;
            private CullStateShard cullState = CULL;
            private LightmapStateShard lightmapState = NO_LIGHTMAP;
            private OverlayStateShard overlayState = NO_OVERLAY;
            private LayeringStateShard layeringState = NO_LAYERING;
            private OutputStateShard outputState = MAIN_TARGET;
            private TexturingStateShard texturingState = DEFAULT_TEXTURING;
            private WriteMaskStateShard writeMaskState = COLOR_DEPTH_WRITE;
            private LineStateShard lineState = DEFAULT_LINE;
            private ColorLogicStateShard colorLogicState = NO_COLOR_LOGIC;

            public CompositeStateBuilder setTextureState(EmptyTextureStateShard s) {
                textureState = s;
                return this;
            }

            public CompositeStateBuilder setShaderState(ShaderStateShard s) {
                shaderState = s;
                return this;
            }

            public CompositeStateBuilder setTransparencyState(TransparencyStateShard s) {
                transparencyState = s;
                return this;
            }

            public CompositeStateBuilder setDepthTestState(DepthTestStateShard s) {
                depthTestState = s;
                return this;
            }

            public CompositeStateBuilder setCullState(CullStateShard s) {
                cullState = s;
                return this;
            }

            public CompositeStateBuilder setLightmapState(LightmapStateShard s) {
                lightmapState = s;
                return this;
            }

            public CompositeStateBuilder setOverlayState(OverlayStateShard s) {
                overlayState = s;
                return this;
            }

            public CompositeStateBuilder setLayeringState(LayeringStateShard s) {
                layeringState = s;
                return this;
            }

            public CompositeStateBuilder setOutputState(OutputStateShard s) {
                outputState = s;
                return this;
            }

            public CompositeStateBuilder setTexturingState(TexturingStateShard s) {
                texturingState = s;
                return this;
            }

            public CompositeStateBuilder setWriteMaskState(WriteMaskStateShard s) {
                writeMaskState = s;
                return this;
            }

            public CompositeStateBuilder setLineState(LineStateShard s) {
                lineState = s;
                return this;
            }

            public CompositeStateBuilder setColorLogicState(ColorLogicStateShard s) {
                colorLogicState = s;
                return this;
            }

            public CompositeState createCompositeState(boolean affectsOutline) {
                return createCompositeState(affectsOutline ? OutlineProperty.AFFECTS_OUTLINE : OutlineProperty.NONE);
            }

            public CompositeState createCompositeState(OutlineProperty outline) {
                return new CompositeState(List.of(textureState, shaderState, transparencyState, depthTestState,
                        cullState, lightmapState, overlayState, layeringState, outputState, texturingState,
                        writeMaskState, colorLogicState, lineState), outline);
            }
        }
    }
}
