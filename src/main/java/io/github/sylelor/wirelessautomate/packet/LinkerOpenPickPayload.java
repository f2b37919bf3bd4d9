/*
 * Carries a machine position and a router position as one custom packet payload. The composite
 * codec writes the machine position first and then the router position, and decodes them in that
 * order. TYPE is the id that ties the payload to its handler at registration.
 */
package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record LinkerOpenPickPayload(BlockPos machine, BlockPos router) implements CustomPacketPayload {
    public static final Type<LinkerOpenPickPayload> TYPE = new Type<>(WirelessAutomate.id("linker_open_pick"));
    public static final StreamCodec<RegistryFriendlyByteBuf, LinkerOpenPickPayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, LinkerOpenPickPayload::machine, BlockPos.STREAM_CODEC, LinkerOpenPickPayload::router,
            LinkerOpenPickPayload::new);
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
