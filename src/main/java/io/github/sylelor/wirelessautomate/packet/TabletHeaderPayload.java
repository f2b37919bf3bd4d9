/*
 * Wraps the tablet's header snapshot with the container id of the menu it is meant for. On the
 * client, TabletPayloads passes it to applyHeader only when the player's open TabletMenu has that
 * id, and drops it otherwise.
 */
package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.menu.TabletSnapshot;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * S→C: the tablet's header (networks, groups, facets, counts, profile, notice) for the open menu
 * {@code containerId}; the page travels apart.
 */
public record TabletHeaderPayload(int containerId, TabletSnapshot header) implements CustomPacketPayload {

    public static final Type<TabletHeaderPayload> TYPE = new Type<>(WirelessAutomate.id("tablet_header"));

    /**
     * The container id goes first as a VarInt, then TabletSnapshot.HEADER_CODEC, which encodes the
     * header part of the snapshot only.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TabletHeaderPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, TabletHeaderPayload::containerId,
            TabletSnapshot.HEADER_CODEC, TabletHeaderPayload::header,
            TabletHeaderPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
