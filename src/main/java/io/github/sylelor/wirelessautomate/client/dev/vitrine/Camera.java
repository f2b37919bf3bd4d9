package io.github.sylelor.wirelessautomate.client.dev.vitrine;

import io.github.sylelor.wirelessautomate.client.dev.DevEndToEnd;
import io.github.sylelor.wirelessautomate.client.dev.E2eWorld;

import java.util.UUID;
import java.util.function.DoubleFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

/**
 * Câmera da vitrine: teletransporte do jogador, pose do olhar, movimento por curva
 * a cada quadro e campo de visão.
 */
@EventBusSubscriber(modid = "wirelessautomate", value = Dist.CLIENT)
final class Camera {

    /**
     * Poses are given at eye level, and the feet go 1.62 below.
     */
    private static final double OLHOS = 1.62;

    private static Integer campoAntes;
    private static DoubleFunction<double[][]> curva;
    private static long inicio;
    private static long duracao;

    private Camera() {
    }

    /**
     * Para qualquer movimento, teletransporta o jogador no servidor (voando) com os olhos
     * em olho mirando alvo, faz o mesmo no cliente e esconde a HUD.
     */
    static void saltar(double[] olho, double[] alvo) throws Exception {
        // Clearing the curve stops aoDesenhar from pulling the camera back onto an earlier
        // movement.
        curva = null;
        LocalPlayer jogador = Minecraft.getInstance().player;
        float[] angulos = angulos(olho, alvo);

        UUID id = jogador.getUUID();
        E2eWorld.onServer(servidor -> {
            ServerPlayer p = servidor.getPlayerList().getPlayer(id);
            // Flying keeps the player from falling away from the new spot. onUpdateAbilities sends
            // that state to the client.
            p.getAbilities().flying = true;
            p.onUpdateAbilities();
            p.teleportTo(p.serverLevel(), olho[0], olho[1] - OLHOS, olho[2], angulos[0], angulos[1]);
            return null;
        });
        // The client is positioned at once rather than waiting for the server teleport to arrive.
        olhar(olho, alvo);
        Minecraft.getInstance().options.hideGui = true;
    }

    /**
     * Põe o jogador do cliente com os olhos em olho, mirando alvo; posições e rotações
     * anteriores recebem os mesmos valores para não haver interpolação, e a velocidade zera.
     */
    static void olhar(double[] olho, double[] alvo) {
        LocalPlayer jogador = Minecraft.getInstance().player;
        float[] angulos = angulos(olho, alvo);

        jogador.setPos(olho[0], olho[1] - OLHOS, olho[2]);
        // Previous and current positions are equal, so frame interpolation does not slide from the
        // old spot.
        jogador.xo = jogador.xOld = olho[0];
        jogador.yo = jogador.yOld = olho[1] - OLHOS;
        jogador.zo = jogador.zOld = olho[2];
        jogador.setYRot(angulos[0]);
        jogador.setXRot(angulos[1]);
        jogador.yRotO = angulos[0];
        jogador.xRotO = angulos[1];
        jogador.setYHeadRot(angulos[0]);
        jogador.yHeadRotO = angulos[0];
        jogador.setDeltaMovement(0, 0, 0);
    }

    /** A câmera percorre a curva em t ∈ [0,1] durante ms (interpolação por frame). */
    static DevEndToEnd.Step mover(long ms, DoubleFunction<double[][]> f) {
        return Passos.agir("câmera em movimento", () -> {
            // The clock starts when the step runs, not when it is built.
            curva = f;
            inicio = System.nanoTime();
            duracao = ms;
        });
    }

    /** A cada quadro, põe a câmera na pose da curva no instante atual. */
    @SubscribeEvent
    static void aoDesenhar(RenderFrameEvent.Pre evento) {
        if (curva == null || Minecraft.getInstance().player == null) {
            return;
        }

        // Elapsed ms over duration, capped at 1. For example, 500 ms into a 2000 ms move gives
        // 0.25. The curve stays set, so the final pose is reapplied every frame until saltar
        // clears it.
        double t = Math.min(1.0, (System.nanoTime() - inicio) / 1e6 / duracao);
        double[][] pose = curva.apply(t);
        olhar(pose[0], pose[1]);
    }

    /** Muda o campo de visão, guardando o original na primeira vez. */
    static void campo(int graus) {
        OptionInstance<Integer> opcao = Minecraft.getInstance().options.fov();
        // Only the first value is kept, so several calls still restore the original.
        if (campoAntes == null) {
            campoAntes = opcao.get();
        }
        opcao.set(graus);
    }

    static void restaurarCampo() {
        if (campoAntes != null) {
            Minecraft.getInstance().options.fov().set(campoAntes);
            campoAntes = null;
        }
    }

    /** Os olhos do jogador estão a menos de meio bloco de olho. */
    static boolean em(double[] olho) {
        return Minecraft.getInstance().player.getEyePosition()
            .distanceToSqr(olho[0], olho[1], olho[2]) < 0.25;
    }

    /** Ponto de órbita ao redor de alvo (raio, azimute yaw, elevação pitch em graus). */
    static double[] orbita(double[] alvo, double d, double yaw, double pitch) {
        // With yaw 0 and pitch 0 the point is d blocks toward +z. Pitch 90 is straight above. For
        // example, d 10, yaw 90, pitch 0 gives alvo + (10, 0, 0).
        double y = Math.toRadians(yaw);
        double p = Math.toRadians(pitch);
        return new double[]{
            alvo[0] + d * Math.cos(p) * Math.sin(y),
            alvo[1] + d * Math.sin(p),
            alvo[2] + d * Math.cos(p) * Math.cos(y)
        };
    }

    static double[] mistura(double[] a, double[] b, double t) {
        // Linear blend: t 0 gives a, t 1 gives b, with no clamping.
        return new double[]{a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t};
    }

    /** Interpolação de pose {olho, alvo} com ease-in-out. */
    static double[][] entre(double[][] de, double[][] para, double t) {
        double s = Passos.suave(t);
        return new double[][]{mistura(de[0], para[0], s), mistura(de[1], para[1], s)};
    }

    private static float[] angulos(double[] olho, double[] alvo) {
        double dx = alvo[0] - olho[0];
        double dy = alvo[1] - olho[1];
        double dz = alvo[2] - olho[2];
        // Yaw 0 faces +z, and a target at +x gives atan2(-1, 0) = -90. Pitch is negative when alvo
        // is above the eyes.
        return new float[]{
            (float) Math.toDegrees(Math.atan2(-dx, dz)),
            (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)))
        };
    }

}
