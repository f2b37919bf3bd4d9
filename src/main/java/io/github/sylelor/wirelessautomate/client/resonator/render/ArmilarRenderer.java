package io.github.sylelor.wirelessautomate.client.resonator.render;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.sylelor.wirelessautomate.client.fx.FxLights;
import io.github.sylelor.wirelessautomate.client.fx.FxQueue;
import io.github.sylelor.wirelessautomate.client.fx.FxShaders;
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
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/**
 * O BlockEntityRenderer do Core. Mantém uma {@link ArmilarScene} por posição,
 * atualizada a partir do {@link ChamberView} sincronizado, desenha os sólidos e
 * submete a cena ao {@link FxQueue} quando os shaders estão prontos.
 */
@EventBusSubscriber(modid = "wirelessautomate", value = Dist.CLIENT)
public final class ArmilarRenderer implements BlockEntityRenderer<ResonanceCoreBlockEntity> {

    private static final int VIEW_DISTANCE = 64;

    /** Ticks sem uso até uma cena ser descartada. */
    private static final long FORGET_TICKS = 200;

    /**
     * Scenes are keyed by dimension and position, not by block entity. A new block entity at the
     * same spot picks up the existing scene and keeps its motion state.
     */
    private static final Map<SceneKey, ArmilarScene> SCENES = new HashMap<>();
    /** BY_CORE sempre aponta para alguma cena de {@link #SCENES}: mesmo objeto, mesma vida. */
    private static final Map<ResonanceCoreBlockEntity, ArmilarScene> BY_CORE = new WeakHashMap<>();
    /** Caixa de render cacheada por Core enquanto ele não tem cena. */
    private static final Map<ResonanceCoreBlockEntity, Boxed> BOXES = new WeakHashMap<>();
    private static long lastSweep;

    /**
     * Contagens de sprites e fitas da cena em {@code core}; false se ela não foi
     * atualizada no último tick.
     */
    public static boolean countsForTests(BlockPos core, int[] out) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return false;
        long now = level.getGameTime();
        for (var entry : SCENES.entrySet()) {
            if (!entry.getKey().pos().equals(core)) continue;
            // A scene more than one tick behind was not rendered last tick, so its counts are
            // stale.
            if (now - entry.getValue().lastUsed > 1) return false;
            out[0] = entry.getValue().spriteCount();
            out[1] = entry.getValue().ribbonCount();
            return true;
        }
        return false;
    }

    /** Luzes do último frame. */
    public static int lightsForTests() {
        return FxLights.lastFrameCount();
    }

    /** Congela o relógio das cenas no valor dado, em segundos; NaN desliga. */
    public static double freezeSecondsForTests = Double.NaN;

    /** Força a banda de energia no lugar do fluxo sincronizado; -1 desliga. */
    public static int forceBandForTests = -1;

    private record SceneKey(ResourceKey<Level> dimension, BlockPos pos) {}

    private record Boxed(ChamberView view, AABB box) {}

    @SubscribeEvent
    static void onLoggingOut(net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut event) {
        // Scenes are tied to the world just left. Without this, a later world with a Core at the
        // same position would inherit them.
        SCENES.clear();
        BY_CORE.clear();
        BOXES.clear();
        lastSweep = 0;
    }

    public ArmilarRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(ResonanceCoreBlockEntity core, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffer, int light, int overlay) {
        BlockState state = core.getBlockState();
        ChamberView view = core.clientView();
        // Nothing is created or updated for an unformed Core, so its scene ages out in sweep().
        if (!state.getValue(ResonatorPartBlock.FORMED) || view == ChamberView.EMPTY) return;
        if (!(core.getLevel() instanceof ClientLevel level)) return;

        long gameTime = level.getGameTime();
        sweep(gameTime);

        ArmilarScene scene = BY_CORE.get(core);
        // On a miss, reuse the scene registered for this position before making a new one. That
        // keeps BY_CORE pointing into SCENES.
        if (scene == null) {
            scene = SCENES.computeIfAbsent(
                    new SceneKey(level.dimension(), core.getBlockPos()),
                    k -> new ArmilarScene(k.pos()));
            BY_CORE.put(core, scene);
        }

        // render() runs every frame, but update() runs only on the first frame of each game tick.
        // Ticks skipped in between are caught up inside update() through dt.
        if (scene.lastUsed != gameTime) {
            // Uma vez por tick, não uma por quadro.
            scene.update(view, ArmilarScene.faceOf(state.getValue(ResonatorPartBlock.FACING)),
                    core.tunedAt(), gameTime, level);
        }
        // The scene is still updated and marked used, so an empty view does not get it swept.
        if (scene.chambers().length == 0) return;
        // draw() runs later from FxQueue, so this frame's partial tick is stored on the scene.
        scene.setFrame(partialTick, gameTime);

        ArmilarSolids.draw(scene, poseStack, buffer, partialTick);

        // Os efeitos só entram na fila quando os shaders estão prontos.
        if (FxShaders.ready()) FxQueue.submit(scene);
    }

    private static void sweep(long gameTime) {
        // Sweeps at most once every FORGET_TICKS. The abs() also lets a backward jump in game time
        // trigger a sweep.
        if (Math.abs(gameTime - lastSweep) < FORGET_TICKS) return;
        lastSweep = gameTime;
        SCENES.values().removeIf(s -> Math.abs(gameTime - s.lastUsed) > FORGET_TICKS);
        // The same rule is applied to BY_CORE so it never keeps a scene that was dropped from
        // SCENES.
        BY_CORE.values().removeIf(s -> Math.abs(gameTime - s.lastUsed) > FORGET_TICKS);
    }

    @Override
    public boolean shouldRenderOffScreen(ResonanceCoreBlockEntity core) {
        return false;
    }

    @Override
    public int getViewDistance() {
        return VIEW_DISTANCE;
    }

    @Override
    public AABB getRenderBoundingBox(ResonanceCoreBlockEntity core) {
        // A scene is the source of truth while it is current with the same formed view.
        ArmilarScene scene = BY_CORE.get(core);
        // The scene's box is rebuilt whenever it adopts a new view, so it already matches the
        // formed layout.
        if (scene != null && scene.view() != ChamberView.EMPTY) return scene.box();

        ChamberView view = core.clientView();
        Boxed cached = BOXES.get(core);
        // Views are compared by identity, so any new view object from the Core rebuilds the box.
        if (cached != null && cached.view() == view) return cached.box();

        AABB box;
        if (view == ChamberView.EMPTY) {
            box = new AABB(core.getBlockPos());
        } else {
            int[] o = view.origin();
            // Same box as ArmilarScene. Origin (10, 64, 20) spans x 9..16, y 64..69, z 19..26.
            box = new AABB(o[0] - 1, o[1], o[2] - 1, o[0] + 6, o[1] + 5, o[2] + 6);
        }
        BOXES.put(core, new Boxed(view, box));
        return box;
    }
}
