/*
 * Sends a list of image hashes, each as TvImageHash.BYTES raw bytes instead of text, and turns
 * each back into text with TvImageHash.hex on read. The count goes first as a varint, and the
 * reader checks it against MAX before it allocates the list.
 */
package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.tv.TvImageHash;
import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Lista de hashes de imagens, cada um mandado como 32 bytes crus.
 */
public record TvImageHavePayload(List<String> hashes) implements CustomPacketPayload {
    /** Most hashes one payload carries; extra ones are not written. */
    public static final int MAX = 2048;

    public static final CustomPacketPayload.Type<TvImageHavePayload> TYPE =
            new CustomPacketPayload.Type<>(WirelessAutomate.id("tv_image_have"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TvImageHavePayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                // Longer lists are cut without notice: with 3000 hashes, the count is 2048 and
                // only the first 2048 are written.
                int count = Math.min(p.hashes.size(), MAX);
                ByteBufCodecs.VAR_INT.encode(buf, count);
                for (int i = 0; i < count; i++) {
                    buf.writeBytes(TvImageHash.bytes(p.hashes.get(i)));
                }
            },
            buf -> {
                int count = ByteBufCodecs.VAR_INT.decode(buf);
                // A negative or oversized count from the wire stops decoding before a list of that
                // capacity is allocated.
                if (count < 0 || count > MAX) {
                    throw new DecoderException("lista de imagens grande demais");
                }
                List<String> hashes = new ArrayList<>(count);
                // One scratch array is refilled for every hash, so each entry keeps only the
                // string returned by hex, not the array.
                byte[] raw = new byte[TvImageHash.BYTES];
                for (int i = 0; i < count; i++) {
                    buf.readBytes(raw);
                    hashes.add(TvImageHash.hex(raw));
                }
                return new TvImageHavePayload(hashes);
            }
    );

    /**
     * The compact constructor swaps in an immutable copy, so later changes to the caller's list do
     * not reach the payload.
     */
    public TvImageHavePayload {
        hashes = List.copyOf(hashes);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
