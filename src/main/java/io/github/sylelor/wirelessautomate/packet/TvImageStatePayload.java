/*
 * Tells the receiver whether images are enabled, through a composite codec whose only field is
 * that boolean.
 */
package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Whether images are enabled.
 */
public record TvImageStatePayload(boolean enabled) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<TvImageStatePayload> TYPE =
            new CustomPacketPayload.Type<>(WirelessAutomate.id("tv_image_state"));

    /**
     * The single boolean written by ByteBufCodecs.BOOL is the whole body of the packet.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TvImageStatePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BOOL, TvImageStatePayload::enabled,
                    TvImageStatePayload::new
            );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
