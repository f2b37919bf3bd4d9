/*
 * Carries the server's answer about one image: its raw hash, a status, and a reason string of at
 * most 32 characters. The status travels as a single byte holding its ordinal and is mapped back
 * through a cached values() array.
 */
package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.tv.TvImageHash;
import io.netty.handler.codec.DecoderException;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Resposta do servidor sobre uma imagem: um estado e, se for o caso, um motivo. */
public record TvImageReplyPayload(String hash, Status status, String reason) implements CustomPacketPayload {

    public enum Status { SEND, OK, REFUSED }

    public static final CustomPacketPayload.Type<TvImageReplyPayload> TYPE =
            new CustomPacketPayload.Type<>(WirelessAutomate.id("tv_image_reply"));

    /**
     * Cached so that decoding does not copy the enum array for every packet. The byte is the
     * ordinal, so reordering Status changes what each byte means.
     */
    private static final Status[] STATUSES = Status.values();

    public static final StreamCodec<RegistryFriendlyByteBuf, TvImageReplyPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeBytes(TvImageHash.bytes(p.hash));
                buf.writeByte(p.status.ordinal());
                buf.writeUtf(p.reason, 32);
            },
            buf -> {
                byte[] raw = new byte[TvImageHash.BYTES];
                buf.readBytes(raw);
                int status = buf.readUnsignedByte();
                // readUnsignedByte gives 0 to 255, so only the upper bound needs checking. With
                // three statuses, a byte of 3 or more fails the decode.
                if (status >= STATUSES.length) {
                    throw new DecoderException("resposta de imagem com estado desconhecido");
                }
                return new TvImageReplyPayload(TvImageHash.hex(raw), STATUSES[status],
                        buf.readUtf(32));
            }
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
