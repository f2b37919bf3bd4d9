/*
 * Client-to-server message telling the server which node the player selected on the tablet map, or
 * that the selection was cleared, for the menu with the given container id. The optional node
 * travels as a boolean presence flag followed by the key, so a cleared selection costs one byte
 * after the container id.
 */
package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.network.NodeIndex;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * C→S: o jogador escolheu um nó no mapa do tablet, ou nenhum.
 *
 * @param node o nó escolhido, ou vazio
 */
public record TabletSelectNodePayload(int containerId, Optional<NodeIndex.NodeKey> node)
        implements CustomPacketPayload {

    public static final Type<TabletSelectNodePayload> TYPE =
            new Type<>(WirelessAutomate.id("tablet_select_node"));

    /**
     * cast() only retypes the node key codec for RegistryFriendlyByteBuf; the optional wrapper
     * adds the presence flag.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TabletSelectNodePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, TabletSelectNodePayload::containerId,
                    ByteBufCodecs.optional(NodeIndex.NodeKey.STREAM_CODEC.cast()), TabletSelectNodePayload::node,
                    TabletSelectNodePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
