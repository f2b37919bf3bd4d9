package io.github.sylelor.wirelessautomate.compat.jei;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.resonator.ResonatorBill;
import io.github.sylelor.wirelessautomate.resonator.ResonatorFormation;
import io.github.sylelor.wirelessautomate.resonator.ResonatorLayout;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Miniatura 3D do Ressonador: gira, aproxima e fatia por camada. Cada membro é desenhado como o
 * bloco real, no estado montado; ao fatiar, aparecem os estados soltos. O núcleo usa o tier EMERALD.
 */
final class StructureView {

    /**
     * Layer n shows members with y < n, so 1 shows only the base and 3 shows everything.
     */
    static final int LAYERS = 3;

    private static final float DEPTH = 150f;
    private static final float CENTER = 2.5f;   // centro horizontal do volume do Ressonador
    private static final float CENTER_Y = 1.5f;
    /**
     * Scale is min(w, h) / FIT * zoom: a 116 px area at zoom 1 gives about 14.1 px per block.
     */
    private static final float FIT = 8.2f;      // blocos que cabem no lado menor da zona
    private static final float MIN_PITCH = -10f, MAX_PITCH = 80f;
    private static final float MIN_ZOOM = 0.6f, MAX_ZOOM = 2.5f;
    private static final float DRAG_DEGREES = 1.5f;   // graus por pixel arrastado

    private static final Vector3f WORLD_LIGHT_0 =
            new Vector3f(0.2f, 1f, -0.7f).normalize();
    private static final Vector3f WORLD_LIGHT_1 =
            new Vector3f(-0.2f, 1f, 0.7f).normalize();

    private final ResonatorBill bill;

    /** Estados montados de cada membro e os mesmos estados soltos (mostrados ao fatiar camadas). */
    private BlockState[] states, looseStates;
    /**
     * Parallel arrays, indexed in the same order as bill.members().
     */
    private int[] xs, ys, zs;

    private float yaw = 45f, pitch = 30f, zoom = 1f;
    private int layer = LAYERS; // tudo por padrão

    // buffers reutilizados: nada de matriz ou vetor por bloco nem por quadro.
    private final Matrix4f matrix = new Matrix4f();
    private final Vector3f light0 = new Vector3f(), light1 = new Vector3f();

    StructureView(ResonatorBill bill) {
        this.bill = bill;
    }

    int layer() { return layer; }

    void setLayer(int wanted) { layer = Mth.clamp(wanted, 1, LAYERS); }       // 1 = base, … 3 = tudo

    void drag(double dx, double dy) {
        // Java % keeps the sign, so yaw stays within (-360, 360) and may be negative.
        yaw = (yaw + (float) dx * DRAG_DEGREES) % 360f;
        pitch = Mth.clamp(pitch + (float) dy * DRAG_DEGREES, MIN_PITCH, MAX_PITCH);
    }

    void scroll(double scrollY) {
        // 10% por passo de rolagem; rolar para cima aproxima.
        zoom = Mth.clamp(zoom * (float) Math.pow(1.1, scrollY), MIN_ZOOM, MAX_ZOOM);
    }

    /**
     * Desenha a miniatura na zona indicada, recortada por scissor em coordenadas de tela
     * (a translação atual da pose somada à posição da zona).
     */
    void draw(GuiGraphics g, int areaX, int areaY, int areaW, int areaH) {
        // Built lazily on the first draw, when the blocks are available.
        if (states == null) build();
        Matrix4f screenPose = g.pose().last().pose();
        // Scissor takes screen coordinates, so the pose translation is added; any rotation or
        // scale on the pose is ignored.
        int screenX = Math.round(screenPose.m30()) + areaX;
        int screenY = Math.round(screenPose.m31()) + areaY;
        // Flushing first keeps GUI draws already batched from being clipped by the scissor.
        g.flush();
        g.enableScissor(screenX, screenY, screenX + areaW, screenY + areaH);

        PoseStack pose = g.pose();
        pose.pushPose();

        // Projeção ortográfica: Y invertido porque o mundo cresce para cima e a GUI para baixo.
        float scale = Math.min(areaW, areaH) / FIT * zoom;
        // The model is moved to z 150, and then the volume centre (2.5, 1.5, 2.5) is moved to the
        // origin before rotating.
        matrix.translation(areaX + areaW / 2f, areaY + areaH / 2f, DEPTH)
                .scale(scale, -scale, scale)
                .rotateX(rad(pitch))
                .rotateY(rad(yaw))
                .translate(-CENTER, -CENTER_Y, -CENTER);
        pose.mulPose(matrix);
        // The lights turn with the camera and have Y flipped to match the negative Y scale, so the
        // shading stays fixed to the structure.
        light0.set(WORLD_LIGHT_0).rotateY(rad(yaw)).rotateX(rad(pitch)).mul(1f, -1f, 1f);
        light1.set(WORLD_LIGHT_1).rotateY(rad(yaw)).rotateX(rad(pitch)).mul(1f, -1f, 1f);
        RenderSystem.setShaderLights(light0, light1);

        BlockRenderDispatcher dispatcher = Minecraft.getInstance().getBlockRenderer();
        MultiBufferSource.BufferSource buffers = g.bufferSource();

        // Só as camadas abaixo da selecionada; ao fatiar, os estados soltos.
        BlockState[] shown = layer < LAYERS ? looseStates : states;
        for (int i = 0; i < states.length; i++)
            if (ys[i] < layer) render(dispatcher, pose, buffers, shown, i);

        // The batch is flushed while the scissor and pose are still active, so the blocks are
        // clipped and placed correctly.
        buffers.endBatch();
        pose.popPose();
        // Restores the item lighting that later GUI item rendering expects.
        Lighting.setupFor3DItems();
        // 256 is the GL depth buffer bit. Clearing it keeps the block depth from hiding GUI drawn
        // afterwards.
        RenderSystem.clear(256, Minecraft.ON_OSX);
        g.disableScissor();
    }

    private void render(BlockRenderDispatcher dispatcher, PoseStack pose, MultiBufferSource buffers,
                        BlockState[] shown, int i) {
        pose.pushPose();
        pose.translate(xs[i], ys[i], zs[i]);
        dispatcher.renderSingleBlock(shown[i], pose, buffers,
                LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, ModelData.EMPTY, null);
        pose.popPose();
    }

    private void build() {
        List<ResonatorLayout.Member> members = bill.members();
        int n = members.size();
        states = new BlockState[n];
        looseStates = new BlockState[n];
        xs = new int[n]; ys = new int[n]; zs = new int[n];
        for (int k = 0; k < n; k++) {
            ResonatorLayout.Member m = members.get(k);
            // The formed state is derived from the part's default state, and the loose state is
            // derived back from that formed state.
            states[k] = ResonatorFormation.formedState(loose(m.part()), m);
            looseStates[k] = ResonatorFormation.looseState(states[k]);
            xs[k] = m.x(); ys[k] = m.y(); zs[k] = m.z();
        }
    }

    private static BlockState loose(ResonatorLayout.Part part) {
        Block block = switch (part) {
            case CASING -> ModBlocks.RESONATOR_CASING.get();
            case COLUMN -> ModBlocks.RESONATOR_COLUMN.get();
            case CRADLE -> ModBlocks.RESONATOR_CRADLE.get();
            case CORE -> ModBlocks.RESONANCE_CORE.get();
            case ENERGY_PORT -> ModBlocks.RESONATOR_ENERGY_PORT.get();
            case CRYSTAL_PORT -> ModBlocks.RESONATOR_CRYSTAL_PORT.get();
            case TUNER -> ModBlocks.RESONATOR_TUNER.get();
            // The bill must contain only Resonator parts; AIR or OTHER fails the build.
            case AIR, OTHER -> throw new IllegalArgumentException("Não é peça do Ressonador: " + part);
        };
        BlockState state = block.defaultBlockState();
        // The core is fixed to EMERALD to match the core item shown in the slot list.
        return part == ResonatorLayout.Part.CORE ? state.setValue(RouterBlock.TIER, RouterTier.EMERALD) : state;
    }

    private static float rad(float degrees) {
        return degrees * Mth.DEG_TO_RAD;
    }
}
