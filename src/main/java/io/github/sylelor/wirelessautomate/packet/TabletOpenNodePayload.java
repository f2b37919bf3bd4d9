/*
 * Client-to-server request to open the node the player picked on the tablet map, tied to the open
 * menu by container id. The codec writes the container id as a VarInt, then the node key through
 * NodeIndex.NodeKey.STREAM_CODEC.
 */
package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.network.NodeIndex;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * C→S: abre o nó escolhido no mapa do tablet.
 */
public record TabletOpenNodePayload(int containerId, NodeIndex.NodeKey node)
        implements CustomPacketPayload {

    public static final Type<TabletOpenNodePayload> TYPE =
            new Type<>(WirelessAutomate.id("tablet_open_node"));

    /**
     * cast() adapts the node key codec to the RegistryFriendlyByteBuf buffer type the composite
     * needs; it changes only the static type, not the bytes written.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TabletOpenNodePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, TabletOpenNodePayload::containerId,
                    NodeIndex.NodeKey.STREAM_CODEC.cast(), TabletOpenNodePayload::node,
                    TabletOpenNodePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
