/*
 * Carries a client's list search for an open tablet menu to the server, as a record of the menu's
 * container id and a TabletSnapshot query.
 */
package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.menu.TabletSnapshot;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * C→S: the list's search for the open tablet menu {@code containerId}.
 */
public record TabletQueryPayload(int containerId, TabletSnapshot.Query query) implements CustomPacketPayload {

    public static final Type<TabletQueryPayload> TYPE = new Type<>(WirelessAutomate.id("tablet_query"));

    /**
     * Writes the container id as a var-int and then the query with its own codec; decoding reads
     * them back in that order into the record constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TabletQueryPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, TabletQueryPayload::containerId,
            TabletSnapshot.Query.STREAM_CODEC, TabletQueryPayload::query,
            TabletQueryPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
