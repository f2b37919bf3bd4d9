/*
 * Carries one tablet-tree action from the client menu identified by containerId, with the node it
 * concerns and a group number. STREAM_CODEC writes the four fields in record order: a varint, the
 * enum, the node key and a varint. It reads them back in that order into the canonical
 * constructor, so node and group travel with every action.
 */
package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.network.NodeIndex;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.codec.NeoForgeStreamCodecs;

/**
 * Acao vinda da arvore do tablet: abrir ou fechar o detalhe de um no,
 * colapsar ou expandir um grupo, mostrar todos ou poucos.
 */
public record TabletTreePayload(
        int containerId,
        Action action,
        NodeIndex.NodeKey node,
        int group
) implements CustomPacketPayload {

    public enum Action {
        OPEN,
        CLOSE,
        COLLAPSE_GROUP,
        EXPAND_GROUP,
        SHOW_ALL,
        SHOW_FEW
    }

    public static final Type<TabletTreePayload> TYPE =
            new Type<>(WirelessAutomate.id("tablet_tree"));

    /**
     * Field order here is the wire order for both directions, so reordering, adding or removing an
     * entry changes the packet format on both sides at once.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TabletTreePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, TabletTreePayload::containerId,
            NeoForgeStreamCodecs.enumCodec(Action.class), TabletTreePayload::action,
            NodeIndex.NodeKey.STREAM_CODEC.cast(), TabletTreePayload::node,
            ByteBufCodecs.VAR_INT, TabletTreePayload::group,
            TabletTreePayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
