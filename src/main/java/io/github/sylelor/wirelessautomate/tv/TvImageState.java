package io.github.sylelor.wirelessautomate.tv;

import io.github.sylelor.wirelessautomate.packet.TvImageStatePayload;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Avisa os clientes quando as imagens da Tela de Sinal sao ligadas ou desligadas na config
 * ({@code TvImageConfig}), via {@code TvImageStatePayload}. Todo envio e guardado por
 * {@code hasChannel}.
 */
public final class TvImageState {
    /** Marcado por outra thread quando a config muda; lido no tick do servidor. */
    private static volatile boolean configChanged;
    /** Ultimo estado enviado aos clientes; o padrao e ligado. */
    private static boolean sent = true;
    /** O primeiro tick le o estado atual sem enviar nada. */
    private static boolean primed;
    /** Testes: quantos broadcasts foram feitos. */
    private static int broadcasts;

    private TvImageState() {
    }

    public static void configChanged() {
        configChanged = true;
    }

    /** Se a config mudou e o estado e outro, envia o novo estado a todos os jogadores. */
    public static void tick(MinecraftServer server) {
        // The first tick takes the current config as the baseline without sending anything,
        // because clients already assume images are on and players who logged in were told through
        // onLogin.
        if (!primed) {
            primed = true;
            sent = TvImageConfig.enabled();
        }
        if (!configChanged) {
            return;
        }
        // The flag is cleared before the config is read. A change landing after this point sets
        // the flag again and is handled on the next tick.
        configChanged = false;
        boolean on = TvImageConfig.enabled();
        // If the config is toggled off and back on between ticks, nothing is sent, since clients
        // still hold the last value sent.
        if (on == sent) {
            return;
        }
        sent = on;
        broadcasts++;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            send(player, on);
        }
    }

    /** Na entrada: avisa o cliente se as imagens estao desligadas. */
    public static void onLogin(ServerPlayer player) {
        // On is the client default, so only the off state needs a message at login.
        if (!TvImageConfig.enabled()) {
            send(player, false);
        }
    }

    private static void send(ServerPlayer player, boolean on) {
        TvImageStatePayload payload = new TvImageStatePayload(on);
        // Players with no connection, or whose client lacks this payload's channel, are skipped.
        if (player.connection != null && player.connection.hasChannel(payload)) {
            PacketDistributor.sendToPlayer(player, payload);
        }
    }

    /** Volta ao estado inicial. */
    public static void reset() {
        configChanged = false;
        sent = true;
        primed = false;
        broadcasts = 0;
    }

    public static boolean sentForTests() {
        return sent;
    }

    public static int broadcastsForTests() {
        return broadcasts;
    }
}
