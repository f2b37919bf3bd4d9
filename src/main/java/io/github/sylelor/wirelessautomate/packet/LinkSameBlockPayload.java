package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Asks the server to link the machines of the same block as the one at {@code pos}.
 */
public record LinkSameBlockPayload(BlockPos pos) implements CustomPacketPayload {

    public static final Type<LinkSameBlockPayload> TYPE =
            new Type<>(WirelessAutomate.id("link_same_block"));
    /**
     * Only the position is sent. The block to match is not carried in the packet.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, LinkSameBlockPayload> STREAM_CODEC =
            StreamCodec.composite(BlockPos.STREAM_CODEC, LinkSameBlockPayload::pos, LinkSameBlockPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
