// Stand-in for Minecraft's PacketListener: the side that handles packets of a connection.
package net.minecraft.network;

import net.minecraft.network.protocol.PacketFlow;

public interface PacketListener {
    PacketFlow flow();
    default boolean isAcceptingMessages() { return true; }
    default void onDisconnect(net.minecraft.network.chat.Component reason) { }
}
