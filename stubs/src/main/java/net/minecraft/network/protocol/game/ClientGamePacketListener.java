// Stand-in for Minecraft's ClientGamePacketListener: the client side of the play connection.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.PacketFlow;

public interface ClientGamePacketListener extends PacketListener {
    @Override default PacketFlow flow() { return PacketFlow.CLIENTBOUND; }
    default void handleBlockEntityData(ClientboundBlockEntityDataPacket packet) { }
    default void handleContainerSetSlot(ClientboundContainerSetSlotPacket packet) { }
}
