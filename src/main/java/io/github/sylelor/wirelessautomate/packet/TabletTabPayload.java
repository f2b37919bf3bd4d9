/*
 * Client-to-server message naming the tab chosen in the tablet menu identified by containerId.
 * Both fields travel as VarInts, and the codec applies no range check to tab.
 */
package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * C→S: a aba escolhida no menu {@code containerId}.
 */
public record TabletTabPayload(int containerId, int tab) implements CustomPacketPayload {

    public static final Type<TabletTabPayload> TYPE =
            new Type<>(WirelessAutomate.id("tablet_tab"));

    /**
     * The container id is written first and the tab second; a VarInt takes one byte for values 0
     * through 127.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TabletTabPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, TabletTabPayload::containerId,
                    ByteBufCodecs.VAR_INT, TabletTabPayload::tab,
                    TabletTabPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
