/*
 * Carries a kind byte and a block position as a request payload. The composite codec sends the
 * kind as one signed byte and then the position. The kind is passed through as a raw byte, and
 * nothing here checks it against the constants in LinkerReachPayload.
 */
package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record LinkerReachRequestPayload(byte kind, BlockPos pos) implements CustomPacketPayload {
    public static final Type<LinkerReachRequestPayload> TYPE = new Type<>(WirelessAutomate.id("linker_reach_request"));
    public static final StreamCodec<RegistryFriendlyByteBuf, LinkerReachRequestPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BYTE, LinkerReachRequestPayload::kind,
            BlockPos.STREAM_CODEC, LinkerReachRequestPayload::pos,
            LinkerReachRequestPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
