/*
 * Asks to cancel the pending configurator proposal for the machine at a block position; the
 * position is its only field.
 */
package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Cancels the configurator proposal for {@code machine}. */
public record ConfiguratorCancelPayload(BlockPos machine) implements CustomPacketPayload {

    public static final Type<ConfiguratorCancelPayload> TYPE =
            new Type<>(WirelessAutomate.id("configurator_cancel"));
    /**
     * Serialized as a single BlockPos through its stock codec, with no container id, so the
     * receiver can identify the machine by position alone.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ConfiguratorCancelPayload> STREAM_CODEC =
            StreamCodec.composite(BlockPos.STREAM_CODEC, ConfiguratorCancelPayload::machine,
                    ConfiguratorCancelPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
