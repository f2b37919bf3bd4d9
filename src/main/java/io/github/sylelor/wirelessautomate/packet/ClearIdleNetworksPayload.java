/*
 * Carries a request to clear the idle networks of one open menu, identified by its container id,
 * or, with undo set, to restore them; the record only holds and serializes these two values.
 */
package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Clears the idle networks of the open menu ({@code containerId}); with {@code undo} the
 * action is reversed instead.
 */
public record ClearIdleNetworksPayload(int containerId, boolean undo) implements CustomPacketPayload {

    public static final Type<ClearIdleNetworksPayload> TYPE = new Type<>(
            WirelessAutomate.id("clear_idle_networks"));
    /**
     * Writes containerId as a VAR_INT, then undo as one boolean byte; the decoder reads them back
     * in the same order and passes them to the canonical constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ClearIdleNetworksPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, ClearIdleNetworksPayload::containerId,
                    net.minecraft.network.codec.ByteBufCodecs.BOOL, ClearIdleNetworksPayload::undo,
                    ClearIdleNetworksPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
