/*
 * Reports to the client how the layout it just sent was handled for the menu given by containerId,
 * with a result and a count of dropped items. STREAM_CODEC writes containerId as a varint, the
 * result through RESULT, and dropped as a varint, and reads them back in that order.
 */
package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.netty.buffer.ByteBuf;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * O servidor avisa o cliente do resultado do layout que ele acabou de mandar,
 * com quantos itens foram descartados.
 */
public record TvLayoutAckPayload(
        int containerId,
        TvLayoutAckPayload.Result result,
        int dropped
) implements CustomPacketPayload {

    /**
     * The ordinal is the wire id, and RESULT wraps ids that are out of range: 7 decodes as DENIED
     * (7 mod 5 is 2) and -1 as THROTTLED. Reordering or adding constants therefore changes what
     * existing ids mean.
     */
    public enum Result {
        SAVED,
        UNCHANGED,
        DENIED,
        TOO_BIG,
        THROTTLED
    }

    public static final Type<TvLayoutAckPayload> TYPE =
            new Type<>(WirelessAutomate.id("tv_layout_ack"));

    // Unknown ids wrap around instead of failing the decode.
    private static final StreamCodec<ByteBuf, Result> RESULT = ByteBufCodecs.idMapper(
            i -> Result.values()[Math.floorMod(i, Result.values().length)], Enum::ordinal
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, TvLayoutAckPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, TvLayoutAckPayload::containerId,
            RESULT, TvLayoutAckPayload::result,
            ByteBufCodecs.VAR_INT, TvLayoutAckPayload::dropped,
            TvLayoutAckPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
