// Stand-in for NeoForge's PacketDistributor: sends payloads between the in-process server and client.
// Each payload is encoded with its registered StreamCodec, decoded, and handed to the other side's handler on
// that side's next tick (not inside the send), as over a connection.
package net.neoforged.neoforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.Link link = NetworkRegistry.link();
        if (link == null || link.serverPlayerOfClient() == null) {
            return;
        }
        ServerPlayer sender = link.serverPlayerOfClient();
        deliver(link, PacketFlow.SERVERBOUND, sender, payload);
        for (CustomPacketPayload p : payloads) {
            deliver(link, PacketFlow.SERVERBOUND, sender, p);
        }
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.Link link = NetworkRegistry.link();
        if (link == null || player == null || !link.hasClient(player)) {
            // Fake and test players have no connection: the payload goes nowhere (it is still encoded once).
            encodeOnly(link, payload);
            return;
        }
        deliver(link, PacketFlow.CLIENTBOUND, link.clientPlayer(), payload);
        for (CustomPacketPayload p : payloads) {
            deliver(link, PacketFlow.CLIENTBOUND, link.clientPlayer(), p);
        }
    }

    public static void sendToPlayersInDimension(ServerLevel level, CustomPacketPayload payload,
            CustomPacketPayload... payloads) {
        for (ServerPlayer p : players()) {
            if (p.level() == level) {
                sendToPlayer(p, payload, payloads);
            }
        }
    }

    public static void sendToPlayersNear(ServerLevel level, ServerPlayer excluded, double x, double y, double z,
            double radius, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer p : players()) {
            if (p != excluded && p.level() == level && p.distanceToSqr(x, y, z) < radius * radius) {
                sendToPlayer(p, payload, payloads);
            }
        }
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer p : players()) {
            sendToPlayer(p, payload, payloads);
        }
    }

    /** Every player tracks every loaded chunk and entity in the stand-in (one small world, no view distance). */
    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload,
            CustomPacketPayload... payloads) {
        for (ServerPlayer p : players()) {
            if (p != entity && p.level() == entity.level()) {
                sendToPlayer(p, payload, payloads);
            }
        }
    }

    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload,
            CustomPacketPayload... payloads) {
        if (entity instanceof ServerPlayer self) {
            sendToPlayer(self, payload, payloads);
        }
        sendToPlayersTrackingEntity(entity, payload, payloads);
    }

    /**
     * The chunk argument is ignored, so every player in the level gets the payload; NeoForge sends
     * only to players tracking that chunk.
     */
    public static void sendToPlayersTrackingChunk(ServerLevel level, ChunkPos chunk, CustomPacketPayload payload,
            CustomPacketPayload... payloads) {
        sendToPlayersInDimension(level, payload, payloads);
    }

    private static List<ServerPlayer> players() {
        NetworkRegistry.Link link = NetworkRegistry.link();
        return link == null ? List.of() : new ArrayList<>(link.players());
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> T roundTrip(NetworkRegistry.Link link,
            NetworkRegistry.Registration<T> reg, CustomPacketPayload payload) {
        RegistryAccess access = link == null ? null : link.registryAccess();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), access);
        try {
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec = reg.codec();
            codec.encode(buf, (T) payload);
            T decoded = codec.decode(buf);
            if (buf.readableBytes() > 0) {
                throw new IllegalStateException("payload " + reg.type().id() + " left " + buf.readableBytes()
                        + " bytes unread");
            }
            return decoded;
        } finally {
            buf.release();
        }
    }

    private static void encodeOnly(NetworkRegistry.Link link, CustomPacketPayload payload) {
        if (link == null) {
            return;
        }
        NetworkRegistry.Registration<?> reg = NetworkRegistry.get(payload.type().id());
        if (reg == null) {
            throw new IllegalStateException("unregistered payload " + payload.type().id());
        }
        roundTrip(link, reg, payload);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void deliver(NetworkRegistry.Link link, PacketFlow flow, Player receiver,
            CustomPacketPayload payload) {
        NetworkRegistry.Registration reg = NetworkRegistry.get(payload.type().id());
        if (reg == null) {
            throw new IllegalStateException("unregistered payload " + payload.type().id());
        }
        IPayloadHandler handler = flow == PacketFlow.SERVERBOUND ? reg.serverHandler() : reg.clientHandler();
        if (handler == null) {
            throw new IllegalStateException("payload " + payload.type().id() + " cannot be sent "
                    + (flow == PacketFlow.SERVERBOUND ? "to the server" : "to the client"));
        }
        CustomPacketPayload decoded = roundTrip(link, reg, payload);
        Context ctx = new Context(link, flow, receiver);
        if (flow == PacketFlow.CLIENTBOUND) {
            link.runOnClient(() -> handler.handle(decoded, ctx));
        } else {
            link.runOnServer(() -> handler.handle(decoded, ctx));
        }
    }

    private record Context(NetworkRegistry.Link link, PacketFlow flow, Player player) implements IPayloadContext {
        @Override
        public void reply(CustomPacketPayload payload) {
            if (flow == PacketFlow.SERVERBOUND) {
                sendToPlayer((ServerPlayer) player, payload);
            } else {
                sendToServer(payload);
            }
        }

        /**
         * Empty body: nothing is closed, whereas in NeoForge this disconnects the connection with
         * the given reason.
         */
        @Override
        public void disconnect(Component reason) {
        }

        /**
         * The task runs at once on the calling thread, so the returned future is already complete
         * or failed; NeoForge instead queues the work for the receiving side's main thread, so the
         * future completes later.
         */
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            try {
                task.run();
                return CompletableFuture.completedFuture(null);
            } catch (RuntimeException e) {
                return CompletableFuture.failedFuture(e);
            }
        }

        @Override
        public <T> CompletableFuture<T> enqueueWork(Supplier<T> task) {
            try {
                return CompletableFuture.completedFuture(task.get());
            } catch (RuntimeException e) {
                return CompletableFuture.failedFuture(e);
            }
        }
    }
}
