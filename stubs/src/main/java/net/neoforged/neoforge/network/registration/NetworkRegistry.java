// Stand-in for NeoForge's network registry: the payloads registered through PayloadRegistrar and the
// in-process link (set by the stand-in host) that carries them between the server and the client.
package net.neoforged.neoforge.network.registration;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    private static final Map<ResourceLocation, Registration<?>> PAYLOADS = new ConcurrentHashMap<>();
    private static volatile Link link;

    private NetworkRegistry() {
    }

    /** One registered payload: its codec and the handler of each receiving side (null = not accepted). */
    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> serverHandler,
            IPayloadHandler<T> clientHandler, String version, boolean optional) {
    }

    /** What the host supplies so payloads can travel in process. */
    public interface Link {
        RegistryAccess registryAccess();

        /** The local client's player (receiving side of client-bound payloads). */
        Player clientPlayer();

        /** The server player the local client plays as (sender of server-bound payloads). */
        ServerPlayer serverPlayerOfClient();

        /** Whether that server player has the local client attached (fake and test players have none). */
        boolean hasClient(ServerPlayer player);

        /** All players on the server. */
        List<ServerPlayer> players();

        /** Queues a received payload's handling for the client's next tick, as a connection does. */
        void runOnClient(Runnable task);

        /** Queues a received payload's handling for the server's next tick, as a connection does. */
        void runOnServer(Runnable task);
    }

    public static void setLink(Link newLink) {
        link = newLink;
    }

    public static Link link() {
        return link;
    }

    static synchronized <T extends CustomPacketPayload> void register(Registration<T> registration) {
        ResourceLocation id = registration.type().id();
        Registration<?> old = PAYLOADS.get(id);
        if (old != null) {
            throw new IllegalStateException("payload " + id + " registered twice");
        }
        PAYLOADS.put(id, registration);
    }

    public static Registration<?> get(ResourceLocation id) {
        return PAYLOADS.get(id);
    }

    public static Collection<Registration<?>> all() {
        return List.copyOf(PAYLOADS.values());
    }

    /** Forgets the registrations (the host does this before booting again in the same JVM). */
    public static void clear() {
        PAYLOADS.clear();
    }
}
