// Stand-in for Minecraft's RenderStateShard: named pieces of render state with setup/clear actions, and the vanilla shard constants. Setup runs the given actions (all GL calls are stand-in no-ops).
package net.minecraft.client.renderer;

import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.resources.ResourceLocation;

public abstract class RenderStateShard {
    protected final String name;
    protected Runnable setupState;
    private final Runnable clearState;

    protected static final TransparencyStateShard NO_TRANSPARENCY = new TransparencyStateShard("no_transparency",
            RenderSystem::disableBlend, () -> {});
    /**
     * The blending shards here only switch blending on and off and set no blend function, unlike
     * Minecraft, where each sets its own and clear restores the default.
     */
    protected static final TransparencyStateShard ADDITIVE_TRANSPARENCY = new TransparencyStateShard(
            "additive_transparency", RenderSystem::enableBlend, RenderSystem::disableBlend);
    protected static final TransparencyStateShard LIGHTNING_TRANSPARENCY = new TransparencyStateShard(
            "lightning_transparency", RenderSystem::enableBlend, RenderSystem::disableBlend);
    protected static final TransparencyStateShard GLINT_TRANSPARENCY = new TransparencyStateShard(
            "glint_transparency", RenderSystem::enableBlend, RenderSystem::disableBlend);
    protected static final TransparencyStateShard CRUMBLING_TRANSPARENCY = new TransparencyStateShard(
            "crumbling_transparency", RenderSystem::enableBlend, RenderSystem::disableBlend);
    protected static final TransparencyStateShard TRANSLUCENT_TRANSPARENCY = new TransparencyStateShard(
            "translucent_transparency", RenderSystem::enableBlend, RenderSystem::disableBlend);

    protected static final ShaderStateShard NO_SHADER = new ShaderStateShard();
    protected static final ShaderStateShard POSITION_SHADER = new ShaderStateShard(GameRenderer::getPositionShader);
    protected static final ShaderStateShard POSITION_COLOR_SHADER = new ShaderStateShard(GameRenderer::getPositionColorShader);
    protected static final ShaderStateShard POSITION_TEX_SHADER = new ShaderStateShard(GameRenderer::getPositionTexShader);
    protected static final ShaderStateShard POSITION_COLOR_TEX_LIGHTMAP_SHADER = new ShaderStateShard(
            GameRenderer::getPositionColorTexLightmapShader);
    protected static final ShaderStateShard RENDERTYPE_LINES_SHADER = new ShaderStateShard(GameRenderer::getRendertypeLinesShader);
    protected static final ShaderStateShard RENDERTYPE_TEXT_SHADER = new ShaderStateShard(GameRenderer::getRendertypeTextShader);
    protected static final ShaderStateShard RENDERTYPE_ENTITY_SOLID_SHADER = new ShaderStateShard(
            GameRenderer::getRendertypeEntitySolidShader);
    protected static final ShaderStateShard RENDERTYPE_ENTITY_CUTOUT_NO_CULL_SHADER = new ShaderStateShard(
            GameRenderer::getRendertypeEntityCutoutNoCullShader);
    protected static final ShaderStateShard RENDERTYPE_LIGHTNING_SHADER = new ShaderStateShard(
            GameRenderer::getRendertypeLightningShader);
    protected static final ShaderStateShard RENDERTYPE_GUI_SHADER = new ShaderStateShard(GameRenderer::getRendertypeGuiShader);
    protected static final ShaderStateShard RENDERTYPE_GUI_OVERLAY_SHADER = new ShaderStateShard(
            GameRenderer::getRendertypeGuiOverlayShader);

    protected static final TextureStateShard BLOCK_SHEET = new TextureStateShard(
            ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png"), false, false);
    protected static final EmptyTextureStateShard NO_TEXTURE = new EmptyTextureStateShard();
    protected static final LightmapStateShard LIGHTMAP = new LightmapStateShard(true);
    protected static final LightmapStateShard NO_LIGHTMAP = new LightmapStateShard(false);
    protected static final OverlayStateShard OVERLAY = new OverlayStateShard(true);
    protected static final OverlayStateShard NO_OVERLAY = new OverlayStateShard(false);
    protected static final CullStateShard CULL = new CullStateShard(true);
    protected static final CullStateShard NO_CULL = new CullStateShard(false);
    protected static final DepthTestStateShard NO_DEPTH_TEST = new DepthTestStateShard("always", 519);
    protected static final DepthTestStateShard EQUAL_DEPTH_TEST = new DepthTestStateShard("==", 514);
    protected static final DepthTestStateShard LEQUAL_DEPTH_TEST = new DepthTestStateShard("<=", 515);
    protected static final DepthTestStateShard GREATER_DEPTH_TEST = new DepthTestStateShard(">", 516);
    protected static final WriteMaskStateShard COLOR_DEPTH_WRITE = new WriteMaskStateShard(true, true);
    protected static final WriteMaskStateShard COLOR_WRITE = new WriteMaskStateShard(true, false);
    protected static final WriteMaskStateShard DEPTH_WRITE = new WriteMaskStateShard(false, true);
    protected static final LayeringStateShard NO_LAYERING = new LayeringStateShard("no_layering", () -> {}, () -> {});
    /**
     * Polygon offset is switched on without setting its factor and units, which Minecraft sets
     * here and resets on clear.
     */
    protected static final LayeringStateShard POLYGON_OFFSET_LAYERING = new LayeringStateShard("polygon_offset_layering",
            RenderSystem::enablePolygonOffset, RenderSystem::disablePolygonOffset);
    /**
     * A no-op here, whereas Minecraft's version scales the model-view matrix for the draw and
     * restores it on clear.
     */
    protected static final LayeringStateShard VIEW_OFFSET_Z_LAYERING = new LayeringStateShard("view_offset_z_layering",
            () -> {}, () -> {});
    protected static final OutputStateShard MAIN_TARGET = new OutputStateShard("main_target", () -> {}, () -> {});
    protected static final OutputStateShard TRANSLUCENT_TARGET = new OutputStateShard("translucent_target", () -> {}, () -> {});
    protected static final OutputStateShard ITEM_ENTITY_TARGET = new OutputStateShard("item_entity_target", () -> {}, () -> {});
    protected static final OutputStateShard WEATHER_TARGET = new OutputStateShard("weather_target", () -> {}, () -> {});
    protected static final TexturingStateShard DEFAULT_TEXTURING = new TexturingStateShard("default_texturing", () -> {}, () -> {});
    protected static final LineStateShard DEFAULT_LINE = new LineStateShard(OptionalDouble.of(1.0));
    protected static final ColorLogicStateShard NO_COLOR_LOGIC = new ColorLogicStateShard("no_color_logic", () -> {}, () -> {});

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    public void setupRenderState() {
        setupState.run();
    }

    public void clearRenderState() {
        clearState.run();
    }

    @Override
    public String toString() {
        return name;
    }

    protected static class BooleanStateShard extends RenderStateShard {
        private final boolean enabled;

        public BooleanStateShard(String name, Runnable setupState, Runnable clearState, boolean enabled) {
            super(name, setupState, clearState);
            this.enabled = enabled;
        }

        @Override
        public String toString() {
            return name + "[" + enabled + "]";
        }
    }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }

    public static class ShaderStateShard extends RenderStateShard {
        private final Optional<Supplier<net.minecraft.client.renderer.ShaderInstance>> shader;

        public ShaderStateShard(Supplier<net.minecraft.client.renderer.ShaderInstance> shader) {
            super("shader", () -> RenderSystem.setShader(shader), () -> {});
            this.shader = Optional.of(shader);
        }

        public ShaderStateShard() {
            super("shader", () -> RenderSystem.setShader(() -> null), () -> {});
            this.shader = Optional.empty();
        }
    }

    public static class EmptyTextureStateShard extends RenderStateShard {
        public EmptyTextureStateShard(Runnable setupState, Runnable clearState) {
            super("texture", setupState, clearState);
        }

        EmptyTextureStateShard() {
            super("texture", () -> {}, () -> {});
        }

        protected Optional<ResourceLocation> cutoutTexture() {
            return Optional.empty();
        }
    }

    public static class TextureStateShard extends EmptyTextureStateShard {
        private final Optional<ResourceLocation> texture;

        /**
         * The blur and mipmap flags are ignored; Minecraft sets the texture's filter from them
         * before binding.
         */
        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            super(() -> RenderSystem.setShaderTexture(0, texture), () -> {});
            this.texture = Optional.of(texture);
        }

        @Override
        protected Optional<ResourceLocation> cutoutTexture() {
            return texture;
        }
    }

    public static class LightmapStateShard extends BooleanStateShard {
        public LightmapStateShard(boolean useLightmap) {
            // Lightmap and overlay shards do nothing here, whereas Minecraft switches the lightmap
            // or overlay texture on and off when the flag is true.
            super("lightmap", () -> {}, () -> {}, useLightmap);
        }
    }

    public static class OverlayStateShard extends BooleanStateShard {
        public OverlayStateShard(boolean useOverlay) {
            super("overlay", () -> {}, () -> {}, useOverlay);
        }
    }

    public static class CullStateShard extends BooleanStateShard {
        public CullStateShard(boolean useCull) {
            super("cull", useCull ? () -> {} : RenderSystem::disableCull, useCull ? () -> {} : RenderSystem::enableCull,
                    useCull);
        }
    }

    public static class DepthTestStateShard extends RenderStateShard {
        /**
         * Only the depth function changes here; Minecraft also enables depth testing on setup and
         * disables it on clear, except for NO_DEPTH_TEST's function, and shows functionName in
         * toString.
         */
        public DepthTestStateShard(String functionName, int depthFunc) {
            super("depth_test", () -> RenderSystem.depthFunc(depthFunc), () -> RenderSystem.depthFunc(515));
        }
    }

    public static class WriteMaskStateShard extends RenderStateShard {
        /**
         * writeColor is ignored here; Minecraft turns colour writes off when it is false.
         */
        public WriteMaskStateShard(boolean writeColor, boolean writeDepth) {
            super("write_mask_state", () -> RenderSystem.depthMask(writeDepth), () -> RenderSystem.depthMask(true));
        }
    }

    public static class LayeringStateShard extends RenderStateShard {
        public LayeringStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }

    public static class OutputStateShard extends RenderStateShard {
        public OutputStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }

    public static class TexturingStateShard extends RenderStateShard {
        public TexturingStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }

    public static class LineStateShard extends RenderStateShard {
        private final OptionalDouble width;

        public LineStateShard(OptionalDouble width) {
            // An empty width gives 1.0 here; Minecraft derives it from the window width, at least
            // 2.5.
            super("line_width", () -> RenderSystem.lineWidth((float) width.orElse(1.0)), () -> RenderSystem.lineWidth(1.0F));
            this.width = width;
        }
    }

    public static class ColorLogicStateShard extends RenderStateShard {
        public ColorLogicStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }
}
