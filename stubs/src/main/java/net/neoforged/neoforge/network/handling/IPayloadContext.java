// Stand-in for NeoForge's IPayloadContext: who sent a payload, which way it went, and work/reply helpers.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** On the server the sending player; on the client the local player. */
    Player player();

    PacketFlow flow();

    /** Sends a payload back to the other side. */
    void reply(CustomPacketPayload payload);

    void disconnect(Component reason);

    /** Runs the work on the receiving side's main thread (here: at once, in this thread). */
    CompletableFuture<Void> enqueueWork(Runnable task);

    <T> CompletableFuture<T> enqueueWork(Supplier<T> task);

    default void handle(CustomPacketPayload payload) {
        throw new UnsupportedOperationException("nested payload handling is not stood in");
    }
}
