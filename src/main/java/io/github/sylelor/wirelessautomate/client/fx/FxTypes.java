/*
 * Builds three render types for every texture sheet when the class loads: a translucent ink type,
 * an additive type and a one-one blended light type. Each is stored in a map keyed by the sheet's
 * texture. Each sheet is handed either its ink or its light type, according to its layer. The same
 * types are exposed as a list in sheet order and as a fixed order for the batched draw. The ink
 * shader shard also pushes an air fog cap into the shader each time it is set up; the cap depends
 * on the camera's fluid and the player's effects.
 */
package io.github.sylelor.wirelessautomate.client.fx;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.material.FogType;

public final class FxTypes extends RenderType {

    /** Air fog cap outside any fluid or sight-limiting effect. */
    private static final float AIR_CAP = 0.35f;

    /** Sets the AirFog uniform each time the ink shader is set up. */
    private static final class InkShaderState extends ShaderStateShard {

        InkShaderState() {
            super(FxShaders::ink);
        }

        @Override
        public void setupRenderState() {
            // The parent binds the ink shader first, so the uniform is looked up on the instance
            // about to draw. A null shader, or one without an AirFog uniform, leaves the value
            // unset.
            super.setupRenderState();
            ShaderInstance shader = FxShaders.ink();
            Uniform airFog = shader == null ? null : shader.getUniform("AirFog");
            if (airFog != null) {
                airFog.set(airFogCap());
            }
        }
    }

    /**
     * One-one blending adds the source colour straight onto the frame, so overlapping light quads
     * brighten each other and black texels add nothing. The clear step turns blending off and
     * restores the default blend function.
     */
    private static final TransparencyStateShard ADDITIVE_ONE = new RenderStateShard.TransparencyStateShard(
            "wirelessautomate_fx_one_one",
            () -> {
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE);
    },
            () -> {
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
    });

    /**
     * Every sheet's types share these shards. Each shard holds a supplier, so the shader is
     * fetched from FxShaders when the state is set up, not here.
     */
    private static final ShaderStateShard INK_SHADER = new InkShaderState();
    private static final ShaderStateShard ADD_SHADER = new ShaderStateShard(FxShaders::add);
    private static final ShaderStateShard LIGHT_SHADER = new ShaderStateShard(FxShaders::light);

    /**
     * Translucent render types for the ink layer, one per sheet.
     */
    private static final Map<ResourceLocation, RenderType> INK = new HashMap<>();

    /**
     * Additive render types, one per sheet.
     */
    private static final Map<ResourceLocation, RenderType> ADD = new HashMap<>();

    /**
     * One-one blended render types for the light layer, one per sheet.
     */
    private static final Map<ResourceLocation, RenderType> LIGHT = new HashMap<>();

    /** The render type of each sheet, in sheet order. */
    private static final List<RenderType> ALL;

    /** Ordered for the batched draw. */
    private static final List<RenderType> BATCH;

    static {
        // Each sheet puts three types into the maps under its texture. If two sheets share a
        // texture, the later sheet's types replace the earlier ones in the maps. add() and the
        // batch list then see the later types, while the earlier sheet keeps the type already
        // bound to it.
        var sheets = FxSheets.all();
        var all = new RenderType[sheets.size()];
        for (int i = 0; i < all.length; i++) {
            FxSheet sheet = sheets.get(i);

            var tex = sheet.texture();

            // The ink type sorts on upload because its blending is translucent. It tests depth
            // with LEQUAL but writes colour only, so terrain hides it while effects never hide one
            // another. It is the only type here with the lightmap.
            INK.put(tex, create(
                    "wirelessautomate_fx_ink_" + sheet.name(),
                    DefaultVertexFormat.NEW_ENTITY,
                    VertexFormat.Mode.QUADS,
                    1536,
                    false,
                    true,
                    CompositeState.builder()
                            .setShaderState(INK_SHADER)
                            .setTextureState(new TextureStateShard(tex, false, false))
                            .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                            .setCullState(NO_CULL)
                            .setLightmapState(LIGHTMAP)
                            .setWriteMaskState(COLOR_WRITE)
                            .setDepthTestState(LEQUAL_DEPTH_TEST)
                            .createCompositeState(false)));

            ADD.put(tex, create(
                    "wirelessautomate_fx_add_" + sheet.name(),
                    DefaultVertexFormat.NEW_ENTITY,
                    VertexFormat.Mode.QUADS,
                    1536,
                    false,
                    false,
                    CompositeState.builder()
                            .setShaderState(ADD_SHADER)
                            .setTextureState(new TextureStateShard(tex, false, false))
                            .setTransparencyState(LIGHTNING_TRANSPARENCY)
                            .setCullState(NO_CULL)
                            .setWriteMaskState(COLOR_WRITE)
                            .createCompositeState(false)));

            LIGHT.put(tex, create(
                    "wirelessautomate_fx_light_" + sheet.name(),
                    DefaultVertexFormat.NEW_ENTITY,
                    VertexFormat.Mode.QUADS,
                    1536,
                    false,
                    false,
                    CompositeState.builder()
                            .setShaderState(LIGHT_SHADER)
                            .setTextureState(new TextureStateShard(tex, false, false))
                            .setTransparencyState(ADDITIVE_ONE)
                            .setCullState(NO_CULL)
                            .setWriteMaskState(COLOR_WRITE)
                            .createCompositeState(false)));

            // A sheet on the INK layer gets its ink type and a sheet on any other layer gets its
            // light type. The additive type is never bound; it is reached through add() and the
            // batch list.
            all[i] = (sheet.layer() == FxSheet.Layer.INK ? INK : LIGHT).get(tex);

            /* hand the sheet its render type */
            sheet.bind(all[i]);
        }
        ALL = List.of(all);

        // Batch order is the ink types of INK-layer sheets, then every sheet's additive type, then
        // the light types of the other sheets, each group in sheet order. With sheet A on INK and
        // B on another layer the list is inkA, addA, addB, lightB.
        var batchTypes = new ArrayList<RenderType>();
        for (var sheet : sheets) {
            if (sheet.layer() == FxSheet.Layer.INK) {
                batchTypes.add(INK.get(sheet.texture()));
            }
        }
        for (var sheet : sheets) {
            batchTypes.add(ADD.get(sheet.texture()));
        }
        for (var sheet : sheets) {
            if (sheet.layer() != FxSheet.Layer.INK) {
                batchTypes.add(LIGHT.get(sheet.texture()));
            }
        }
        BATCH = List.copyOf(batchTypes);
    }

    // ----- types -----------------------------------------------------------------

    private FxTypes(String name, VertexFormat format, VertexFormat.Mode mode,
                    int bufferSize, boolean crumbling, boolean sortOnUpload,
                    Runnable setupState, Runnable clearState) {
        super(name, format, mode, bufferSize, crumbling, sortOnUpload, setupState, clearState);
    }

    public static RenderType of(FxSheet sheet) {
        return sheet.type();
    }

    public static RenderType add(FxSheet sheet) {
        return ADD.get(sheet.texture());
    }

    public static List<RenderType> all() {
        return ALL;
    }

    public static List<RenderType> batchTypes() {
        return BATCH;
    }

    /**
     * Full air fog with the camera in a fluid or under blindness or darkness,
     * the cap otherwise.
     */
    static float airFogCap() {
        Minecraft mc = Minecraft.getInstance();

        // Any fluid in the camera, such as water or lava, lifts the cap to full fog.
        if (mc.gameRenderer.getMainCamera().getFluidInCamera() != FogType.NONE) {
            return 1.0f;
        }
        Player player = mc.player;
        if (player != null
                && (player.hasEffect(MobEffects.BLINDNESS)
                        || player.hasEffect(MobEffects.DARKNESS))) {
            return 1.0f;
        }
        return AIR_CAP;
    }
}
