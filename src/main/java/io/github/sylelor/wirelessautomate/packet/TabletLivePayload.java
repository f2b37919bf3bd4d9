/*
 * Sends only the changing live data of the tablet's nodes and machines to the client, tagged with
 * the open menu's container id. The composite codec writes the container id as a VarInt. It then
 * delegates each list to the LIVE_CODEC of TabletSnapshot and TabletRows, so the list encoding,
 * including any size limit, is defined there.
 */
package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.menu.TabletRows;
import io.github.sylelor.wirelessautomate.menu.TabletSnapshot;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * S→C: só os dados vivos dos nós e das máquinas do tablet.
 */
public record TabletLivePayload(int containerId,
                                List<TabletSnapshot.Live> lives,
                                List<TabletRows.MachineLive> machines) implements CustomPacketPayload {

    public static final Type<TabletLivePayload> TYPE =
            new Type<>(WirelessAutomate.id("tablet_live"));

    /**
     * Field order in the composite is the wire order, and the constructor reference receives the
     * decoded values in that same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TabletLivePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, TabletLivePayload::containerId,
                    TabletSnapshot.LIVE_CODEC, TabletLivePayload::lives,
                    TabletRows.LIVE_CODEC, TabletLivePayload::machines,
                    TabletLivePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
