// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's server-side connection; payloads go to the host's client hook.
package net.minecraft.server.network;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BiConsumer;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.flag.FeatureFlagSet;

public class ServerGamePacketListenerImpl {
    /** Host hook: where packets and payloads for a player's client go (the host's client side installs it). */
    public static BiConsumer<ServerPlayer, Object> clientSink = (player, packet) -> {};
    /** Channels the client side does not handle (every registered payload is handled unless listed here). */
    public final Set<ResourceLocation> missingChannels = new HashSet<>();
    public final ServerPlayer player;
    public final PlayerChunkSender chunkSender = new PlayerChunkSender();
    private final MinecraftServer server;
    private final Connection connection;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        this.server = server; this.connection = connection; this.player = player;
        player.connection = this;
    }

    public Connection getConnection() { return connection; }
    public MinecraftServer getServer() { return server; }
    public void send(Packet<?> packet) { clientSink.accept(player, packet); }
    public void send(CustomPacketPayload payload) { clientSink.accept(player, payload); }
    public boolean hasChannel(ResourceLocation id) { return !missingChannels.contains(id); }
    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return hasChannel(type.id()); }
    public boolean hasChannel(CustomPacketPayload payload) { return hasChannel(payload.type()); }
    public FeatureFlagSet enabledFeatures() { return FeatureFlagSet.of(); }
    public void disconnect(net.minecraft.network.chat.Component reason) { server.getPlayerList().remove(player); }
    public int latency() { return 0; }
}
