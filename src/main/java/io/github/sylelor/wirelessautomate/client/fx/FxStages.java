package io.github.sylelor.wirelessautomate.client.fx;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlConst;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4fStack;

@EventBusSubscriber(modid = "wirelessautomate", value = Dist.CLIENT)
public final class FxStages {

    private FxStages() { }

    /**
     * 2304 is 48 squared, so only jobs whose squared distance is at most that (48 units out) are
     * drawn.
     */
    private static final double CULL_SQ = 2304.0;

    /** Per-frame state pulled from the event - matrices, camera, time. */
    private static final FxContext CTX = new FxContext();

    /**
     * Made on first use in fillOrDraw. It outlives a frame only while a shader pack defers its
     * flush, and is closed by dropLate or on logout.
     */
    private static FxBatch batch;
    /**
     * Set only by saveForLate and cleared at every frame start, so a save that onGuiPre did not
     * use in the same frame is dropped.
     */
    private static boolean latePending;

    public static FxContext context() {
        return CTX;
    }

    /** Drops anything kept from the last frame that was never painted. */
    private static void dropLate() {
        latePending = false;
        // An empty batch is kept for reuse; only one still holding unpainted data is closed.
        if (batch != null && batch.hasData()) {
            batch.close();
            batch = null;
        }
    }

    /** Every frame starts from an empty queue and no late work. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    static void onFrameStart(RenderFrameEvent.Pre event) {
        FxQueue.clear();
        FxLights.beginFrame();
        FxDepth.clearEarly();
        dropLate();
    }

    @SubscribeEvent
    static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        FxQueue.clear();
        FxLights.clear();
        FxDepth.release();
        FxLightPass.release();

        // Unlike dropLate, this closes the batch even when it is empty.
        latePending = false;
        if (batch != null) {
            batch.close();
            batch = null;
        }
    }

    @SubscribeEvent
    static void onLevelStage(RenderLevelStageEvent event) {

        var stage = event.getStage();

        if (stage == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            fillOrDraw(event);
        } else if (stage == RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            saveBeforeChain();
        } else if (stage == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            if (ShaderPackCheck.active()) {
                /* With a shader pack the lights are painted later, before the GUI. */
                saveForLate(event);
            } else {
                drawLights(event);
            }
        }
    }

    /** With vanilla transparency and no shader pack, saves the depth early and
        binds the weather target for writing. */
    private static void saveBeforeChain() {
        if (FxLights.count() <= 0) {
            return;
        }
        // The early save is only for shader transparency without a shader pack. In every other
        // case nothing is saved here.
        if (!Minecraft.useShaderTransparency() || ShaderPackCheck.active() || ShaderPackCheck.shadowPass()) {
            return;
        }
        FxDepth.saveEarly();
        RenderTarget lightTarget = Minecraft.getInstance().levelRenderer.getWeatherTarget();
        if (lightTarget != null) {
            lightTarget.bindWrite(false);
        }
    }

    private static void drawLights(RenderLevelStageEvent event) {
        if (FxLights.count() == 0) {
            return;
        }
        CTX.copyMatrices(event.getModelViewMatrix(), event.getProjectionMatrix());
        FxLightPass.apply(CTX);
        FxLights.clear();
    }

    private static void fillOrDraw(RenderLevelStageEvent event) {
        if (FxQueue.isEmpty()) {
            return;
        }
        // The queue is not cleared here, so the jobs stay queued for the main pass.
        if (ShaderPackCheck.shadowPass()) {
            /* Nothing draws into the shadow map. */
            return;
        }

        ClientLevel level = Minecraft.getInstance().level;
        // Without a level or ready shaders the queued jobs are thrown away, not carried to the
        // next frame.
        if (level == null || !FxShaders.ready()) {
            FxQueue.clear();
            return;
        }

        if (batch == null) {
            batch = new FxBatch();
        }

        CTX.begin(event.getCamera(),
                event.getModelViewMatrix(),
                event.getProjectionMatrix(),
                event.getPartialTick().getGameTimeDeltaPartialTick(false),
                level.getGameTime());

        for (int i = 0; i < FxQueue.size(); i++) {
            var job = FxQueue.get(i);
            if (job.distanceSq(CTX) <= CULL_SQ) {
                job.draw(CTX, batch.source());
            }
        }

        FxQueue.clear();

        // Under a shader pack the vertices stay in the batch. If saveForLate does not run, the
        // next frame start drops them.
        if (!ShaderPackCheck.active()) {
            batch.flush();
        }
        /* With a shader pack active the batch is flushed later, in onGuiPre. */
    }

    // ----- late drawing under a shader pack --------------------------------------

    /** Saves the depth and a copy of the matrices to paint with later. */
    private static void saveForLate(RenderLevelStageEvent event) {
        if (!lateWanted()) {
            return;
        }
        if (!ShaderPackCheck.active() || ShaderPackCheck.shadowPass()) {
            return;
        }
        FxDepth.save();
        CTX.copyMatrices(event.getModelViewMatrix(), event.getProjectionMatrix());
        latePending = true;
    }

    private static boolean lateWanted() {
        return (batch != null && batch.hasData()) || FxLights.count() > 0;
    }

    /** Paints the saved batch and lights with the saved depth and matrices, then
        puts the render state back. */
    @SubscribeEvent
    static void onGuiPre(RenderGuiEvent.Pre event) {
        if (!latePending) {
            return;
        }
        // Cleared before any other check, so an early return or exception cannot repeat the late
        // paint.
        latePending = false;

        if (!lateWanted()) {
            return;
        }
        if (ShaderPackCheck.shadowPass()) {
            return;
        }

        /* The shader pack is gone since the save: drop what was kept. */
        if (!ShaderPackCheck.active()) {
            FxLights.clear();
            dropLate();
            return;
        }

        // Puts back the depth saved in saveForLate, so the late draws are depth-tested against the
        // level.
        FxDepth.restore();

        /* paint with the level's matrices saved in saveForLate */
        RenderSystem.backupProjectionMatrix();

        RenderSystem.setProjectionMatrix(CTX.projection, VertexSorting.DISTANCE_TO_ORIGIN);

        Matrix4fStack modelViewStack = RenderSystem.getModelViewStack();
        modelViewStack.pushMatrix();
        modelViewStack.set(CTX.modelView);
        RenderSystem.applyModelViewMatrix();

        RenderSystem.enableDepthTest();

        try {
            if (batch != null && batch.hasData()) {
                batch.flush();
            }
            FxLightPass.apply(CTX);
            FxLights.clear();

        } finally {
            modelViewStack.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.restoreProjectionMatrix();

            // The depth buffer is only cleared while depth writes are on, so the mask is enabled
            // first.
            RenderSystem.depthMask(true);
            RenderSystem.clear(GlConst.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);

            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GlConst.GL_LEQUAL);
            RenderSystem.enableCull();

            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.activeTexture(GlConst.GL_TEXTURE0);
        }
    }
}
