/*
 * Wraps one tablet page with its menu's container id. On the client, TabletPayloads hands it to
 * applyPage of the open TabletMenu with the same id, and ignores it when no such menu is open.
 */
package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.menu.TabletSnapshot;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * S→C: the tablet's current page (nodes and rows) for the open menu {@code containerId}.
 */
public record TabletPagePayload(int containerId, TabletSnapshot.Page page) implements CustomPacketPayload {

    public static final Type<TabletPagePayload> TYPE = new Type<>(WirelessAutomate.id("tablet_page"));

    /**
     * The container id goes first as a VarInt, then the page through TabletSnapshot.Page's own
     * codec.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TabletPagePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, TabletPagePayload::containerId,
            TabletSnapshot.Page.STREAM_CODEC, TabletPagePayload::page,
            TabletPagePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
