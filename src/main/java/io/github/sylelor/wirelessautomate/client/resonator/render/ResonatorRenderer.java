/*
 * Draws the Resonator chamber on the client for each formed core, keeping one ChamberScene per
 * dimension and position in SCENES, with a per-entity shortcut in BY_CORE. Each render call first
 * prunes stale scenes, then finds or creates the scene and refreshes it at most once per game
 * tick. It then chooses between two drawing paths. The shader path draws the plasma core, tendrils
 * and conduit, and the legacy path draws sparks, a trace and a lens. getRenderBoundingBox uses the
 * cached scene's box when one exists and otherwise builds a box from the core's view.
 */
package io.github.sylelor.wirelessautomate.client.resonator.render;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.fx.ShaderPackCheck;
import io.github.sylelor.wirelessautomate.resonator.ChamberView;
import io.github.sylelor.wirelessautomate.resonator.ResonanceCoreBlockEntity;
import io.github.sylelor.wirelessautomate.resonator.ResonatorPartBlock;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Renderer da câmara do Ressonador, por core.
 *
 * <p>Uma única {@link ChamberScene} por (dimensão, posição do core). O mapa é chaveado por
 * dimensão: só com o {@code BlockPos}, um core noutra dimensão na mesma coordenada
 * partilharia a cena do outro mundo.
 */
public final class ResonatorRenderer implements BlockEntityRenderer<ResonanceCoreBlockEntity> {

    /**
     * Returned from getViewDistance, so the core is not drawn beyond this range.
     */
    private static final int VIEW_DISTANCE = 64;
    /**
     * A scene whose lastUsed is more than 200 ticks from the current game time is dropped by
     * sweep, and sweep itself runs at most once per 200 ticks.
     */
    private static final long FORGET_TICKS = 200L;

    private record SceneKey(ResourceKey<Level> dimension, BlockPos pos) {}

    private static final Map<SceneKey, ChamberScene> SCENES = new HashMap<>();
    /**
     * Weak keys let an entry go away once its block entity is no longer referenced, and lookup by
     * entity avoids building a SceneKey every frame.
     */
    private static final Map<ResonanceCoreBlockEntity, ChamberScene> BY_CORE = new WeakHashMap<>();
    /**
     * Game time of the last sweep, starting at 0.
     */
    private static long lastSweep;

    /**
     * Força o caminho legacy (sem shaders) nos testes.
     */
    public static boolean forceLegacyForTests;

    public static int forceBandForTests = -1;

    public ResonatorRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(
        ResonanceCoreBlockEntity core,
        float partialTick,
        PoseStack poseStack,
        MultiBufferSource buffer,
        int light,
        int overlay
    ) {
        // Sem câmara formada, nada a desenhar.
        BlockState state = core.getBlockState();
        ChamberView view = core.clientView();
        // Bails out when the structure is not formed, the view is empty, or the level is not a
        // client level.
        if (!state.getValue(ResonatorPartBlock.FORMED) || view == ChamberView.EMPTY || !(core.getLevel() instanceof ClientLevel level)) {
            return;
        }

        long gameTime = level.getGameTime();
        // Sweeping before the lookup means a scene pruned from BY_CORE here is looked up again or
        // rebuilt just below, not reused stale.
        sweep(gameTime);

        ChamberScene scene = BY_CORE.get(core);
        if (scene == null) {
            // Cores that map to the same key share one scene, which is built from the position
            // alone.
            scene = SCENES.computeIfAbsent(
                new SceneKey(level.dimension(), core.getBlockPos()),
                key -> new ChamberScene(key.pos()));
            BY_CORE.put(core, scene);
        }
        // Shader em falta ou shader pack ativo: volta ao desenho antigo.
        boolean hyperneon = !forceLegacyForTests && PlasmaShader.get() != null && RibbonShader.get() != null && !ShaderPackCheck.active();
        scene.useConduit(hyperneon);
        // update runs only when lastUsed differs from this tick's game time, so several frames
        // within one tick do not repeat it.
        if (scene.lastUsed != gameTime) {
            scene.update(view, core.tunedAt(), gameTime, level);
        }

        // With no chambers, nothing is drawn and the pose stack is left untouched.
        if (scene.chambers().length == 0) {
            return;
        }
        int tierColor = GuiPaint.tierColor(state.getValue(RouterBlock.TIER));
        Vec3 center = scene.center();

        // Everything between push and pop is drawn relative to the scene center, and popping
        // restores the caller's pose.
        poseStack.pushPose();
        poseStack.translate(center.x, center.y, center.z);

        // Crystals are drawn on both paths, and their shader variant is used only when the shader
        // path is on and CrystalShader is loaded.
        ChamberCrystals.render(poseStack, buffer, scene, gameTime, partialTick, level, hyperneon && CrystalShader.get() != null, hyperneon);
        if (hyperneon) {
            // Distância ao olho, não ao centro do core.
            Vec3 eye = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
            Vec3 world = scene.worldCenter();
            double dx = eye.x - world.x;
            double dy = eye.y - world.y;
            double dz = eye.z - world.z;
            // The squared distance is kept so it can be compared with 40 × 40 = 1600 without a
            // square root; for example, an eye 30 blocks away gives 900, so the tendrils are
            // drawn.
            double distanceSq = dx * dx + dy * dy + dz * dz;
            PlasmaCore.render(poseStack, buffer, scene, partialTick, tierColor, distanceSq);
            // Tentáculos e condutor só a menos de 40 blocos.
            if (distanceSq < 40.0 * 40.0) {
                PlasmaTendrils.render(poseStack, buffer, scene, gameTime, partialTick, tierColor);
                FlowConduit.render(poseStack, buffer, scene, partialTick, tierColor);
            }
        } else {
            // Caminho legacy, sem shaders.
            ChamberSparks.render(poseStack, buffer, scene, partialTick);
            LissajousTrace.render(poseStack, buffer, scene, partialTick, tierColor);
            ChamberLens.render(poseStack, buffer, scene, gameTime, partialTick, tierColor, state.getValue(ResonatorPartBlock.FACING));
        }
        poseStack.popPose();
    }

    /**
     * Descarta cenas sem uso há mais de {@code FORGET_TICKS}, no máximo uma vez por esse intervalo.
     */
    private static void sweep(long gameTime) {
        // The absolute value also triggers a sweep when game time goes below lastSweep; for
        // example, with lastSweep at 0, time 150 skips the sweep and time 250 runs it.
        if (Math.abs(gameTime - lastSweep) < FORGET_TICKS) {
            return;
        }
        lastSweep = gameTime;
        SCENES.values().removeIf(scene -> Math.abs(gameTime - scene.lastUsed) > FORGET_TICKS);
        // BY_CORE is pruned by the same rule, so a live entity does not keep a scene that was
        // dropped from SCENES.
        BY_CORE.values().removeIf(scene -> Math.abs(gameTime - scene.lastUsed) > FORGET_TICKS);
    }

    @Override
    public int getViewDistance() {
        return VIEW_DISTANCE;
    }

    @Override
    public boolean shouldRenderOffScreen(ResonanceCoreBlockEntity core) {
        // Returns false, so the core is not rendered while off screen, and culling relies on
        // getRenderBoundingBox.
        return false;
    }

    @Override
    public AABB getRenderBoundingBox(ResonanceCoreBlockEntity core) {
        ChamberScene scene = BY_CORE.get(core);
        if (scene != null && scene.view() != ChamberView.EMPTY) {
            return scene.box();
        }
        ChamberView view = core.clientView();
        if (view == ChamberView.EMPTY) {
            // With no view, the box is just the core's own block.
            return new AABB(core.getBlockPos());
        }
        int[] origin = view.origin();
        // Before any scene exists, the box is a 5-block cube starting at the view origin.
        return new AABB(origin[0], origin[1], origin[2], origin[0] + 5, origin[1] + 5, origin[2] + 5);
    }
}
