package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.menu.TabletMarks;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.network.ResourceType;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.codec.NeoForgeStreamCodecs;

/**
 * C→S: put the chosen routers (or, with marks, what is marked) on a network, for one type or
 * all; an empty network takes them off every network. The type is named {@code resource}, as
 * {@code type()} is the payload's own.
 */
public record TabletMoveNodesPayload(int containerId, List<NodeIndex.NodeKey> nodes, TabletMarks marks,
                                     Optional<ResourceType> resource, Optional<UUID> network)
        implements CustomPacketPayload {

    /** Cap of the node list on the wire, the same the server accepts. */
    public static final int MAX_NODES = 1024;

    public TabletMoveNodesPayload {
        nodes = List.copyOf(nodes);
    }

    public static final Type<TabletMoveNodesPayload> TYPE = new Type<>(WirelessAutomate.id("tablet_move_nodes"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TabletMoveNodesPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, TabletMoveNodesPayload::containerId,
                    NodeIndex.NodeKey.STREAM_CODEC.cast().apply(ByteBufCodecs.list(MAX_NODES)),
                    TabletMoveNodesPayload::nodes,
                    TabletMarks.STREAM_CODEC, TabletMoveNodesPayload::marks,
                    ByteBufCodecs.optional(NeoForgeStreamCodecs.enumCodec(ResourceType.class)),
                    TabletMoveNodesPayload::resource,
                    ByteBufCodecs.optional(UUIDUtil.STREAM_CODEC), TabletMoveNodesPayload::network,
                    TabletMoveNodesPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
