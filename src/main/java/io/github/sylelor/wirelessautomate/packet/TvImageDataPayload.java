package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.tv.TvImageHash;
import io.netty.buffer.ByteBuf;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Bytes de uma imagem, mandados em fatias: o hash da imagem, o autor (se
 * houver), o tamanho total, o deslocamento desta fatia e os seus bytes.
 */
public record TvImageDataPayload(

        String hash,
        Optional<UUID> author,
        int total,
        int offset,
        byte[] data

) implements CustomPacketPayload {

    /** Largest slice in bytes. */
    public static final int MAX_CHUNK = 256 * 1024;

    public static final CustomPacketPayload.Type<TvImageDataPayload> TYPE =
            new CustomPacketPayload.Type<>(WirelessAutomate.id("tv_image_data"));

    /**
     * Both encode and decode reject a slice longer than MAX_CHUNK, so senders must split data into
     * slices of at most 256 KiB.
     */
    private static final StreamCodec<ByteBuf, byte[]> BYTES = ByteBufCodecs.byteArray(MAX_CHUNK);
    private static final StreamCodec<ByteBuf, Optional<UUID>> AUTHOR = ByteBufCodecs.optional(UUIDUtil.STREAM_CODEC);

    /**
     * The hash travels as 32 raw bytes rather than hex text, and the decoder reads exactly that
     * many back before the author.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TvImageDataPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeBytes(TvImageHash.bytes(p.hash));
                AUTHOR.encode(buf, p.author);
                ByteBufCodecs.VAR_INT.encode(buf, p.total);
                ByteBufCodecs.VAR_INT.encode(buf, p.offset);
                BYTES.encode(buf, p.data);
            },
            buf -> new TvImageDataPayload(
                    TvImageHash.hex(readBytes(buf)),
                    AUTHOR.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    BYTES.decode(buf))
    );

    /** What this slice costs: its bytes plus 64 for the rest of the packet. */
    public int budgetSize() {
        // The 64 covers the worst case of the other fields: 32 for the hash, 17 for the author, 5
        // each for total and offset, and 3 for the length prefix, which adds up to 62. A 1000-byte
        // slice counts as 1064.
        return data.length + 64;
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /** Reads the 32-byte raw hash. */
    private static byte[] readBytes(RegistryFriendlyByteBuf buf) {
        // Must match the 32 bytes the encoder writes. Reading fails if fewer remain.
        byte[] raw = new byte[TvImageHash.BYTES];
        buf.readBytes(raw);
        return raw;
    }
}
