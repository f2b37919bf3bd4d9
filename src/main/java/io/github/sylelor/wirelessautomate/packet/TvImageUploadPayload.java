/*
 * Builds the upload envelopes through four factories, one per kind, each setting only the fields
 * its kind uses and leaving the rest zeroed or empty. On the wire, every envelope starts with the
 * kind's ordinal byte and the raw hash bytes. Then write and read switch on the kind: START adds
 * size, a format byte, width, height, frame count and name, and CHUNK adds offset and data.
 */
package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.tv.TvImageHash;
import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * One envelope of the image-upload protocol, of four kinds: START carries the
 * image's header, CHUNK a slice of its bytes, END and CANCEL only the hash.
 */
public record TvImageUploadPayload(
        TvImageUploadPayload.Kind kind,
        String hash,

        int size,
        int format,
        int width,
        int height,
        int frames,
        String name,
        int offset,
        byte[] data

) implements CustomPacketPayload {

    public enum Kind { START, CHUNK, END, CANCEL }

    /**
     * Indexed by the kind byte on read. The wire value is the ordinal, so reordering Kind changes
     * the format.
     */
    private static final Kind[] KINDS = Kind.values();

    /** Largest chunk in bytes. */
    public static final int MAX_CHUNK = 512 * 1024;
    public static final int MAX_NAME = 64;

    public static final CustomPacketPayload.Type<TvImageUploadPayload> TYPE =
            new CustomPacketPayload.Type<>(WirelessAutomate.id("tv_image_upload"));

    /**
     * The factories and read use this shared empty array for kinds without data, so those
     * envelopes hold an empty array instead of null.
     */
    private static final byte[] NONE = new byte[0];

    private static final StreamCodec<ByteBuf, byte[]> BYTES = ByteBufCodecs.byteArray(MAX_CHUNK);

    public static final StreamCodec<RegistryFriendlyByteBuf, TvImageUploadPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> write(buf, p),
            buf -> read(buf)
    );

    public static TvImageUploadPayload start(
            final String hash,
            final int size,
            final int format,
            final int width,
            final int height,
            final int frames,
            final String name
    ) {
        // Names longer than MAX_NAME are cut to their first 64 characters here, because writeUtf
        // with the same cap would fail on them instead of cutting. A 70-character name is sent as
        // its first 64.
        return new TvImageUploadPayload(Kind.START, hash, size, format,
                width, height, frames, name.length() > MAX_NAME ? name.substring(0, MAX_NAME) : name, 0, NONE);
    }

    /**
     * The record keeps this exact data array, not a copy, so changes to it before the packet is
     * written change what is sent.
     */
    public static TvImageUploadPayload chunk(final String hash, final int offset, final byte[] data) {
        return new TvImageUploadPayload(Kind.CHUNK, hash, 0, 0, 0, 0, 0, "", offset, data);
    }

    public static TvImageUploadPayload end(final String hash) {
        return new TvImageUploadPayload(Kind.END, hash, 0, 0, 0, 0, 0, "", 0, NONE);
    }

    public static TvImageUploadPayload cancel(final String hash) {
        return new TvImageUploadPayload(Kind.CANCEL, hash, 0, 0, 0, 0, 0, "", 0, NONE);
    }

    private static void write(RegistryFriendlyByteBuf buf, TvImageUploadPayload p) {
        buf.writeByte(p.kind.ordinal());
        buf.writeBytes(TvImageHash.bytes(p.hash));

        switch (p.kind) {
            case START -> {
                ByteBufCodecs.VAR_INT.encode(buf, p.size);
                // Format is written as one byte and read back unsigned, so only 0 to 255 survive
                // the trip; 300 would arrive as 44.
                buf.writeByte(p.format);
                ByteBufCodecs.VAR_INT.encode(buf, p.width);
                ByteBufCodecs.VAR_INT.encode(buf, p.height);
                ByteBufCodecs.VAR_INT.encode(buf, p.frames);
                buf.writeUtf(p.name, MAX_NAME);
            }
            case CHUNK -> {
                ByteBufCodecs.VAR_INT.encode(buf, p.offset);
                BYTES.encode(buf, p.data);
            }
            // These kinds end right after the hash, and read matches that by returning zeroed
            // fields without consuming more bytes.
            case END, CANCEL -> {
            }
        }
    }

    private static TvImageUploadPayload read(RegistryFriendlyByteBuf buf) {
        int id = buf.readUnsignedByte();
        // An unsigned byte is 0 to 255; any value at or past the four kinds is rejected before it
        // is used as an array index.
        if (id >= KINDS.length) {
            throw new DecoderException("envio de imagem com tipo desconhecido");
        }
        Kind kind = KINDS[id];
        byte[] raw = new byte[TvImageHash.BYTES];
        buf.readBytes(raw);
        String hash = TvImageHash.hex(raw);

        // Each branch reads exactly what the matching branch in write wrote, in the same order, so
        // the two switches must change together.
        return switch (kind) {
            case START -> new TvImageUploadPayload(kind, hash,
                    ByteBufCodecs.VAR_INT.decode(buf),
                    buf.readUnsignedByte(),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    buf.readUtf(MAX_NAME), 0, NONE);
            case CHUNK -> new TvImageUploadPayload(kind, hash, 0, 0, 0, 0, 0, "",
                    ByteBufCodecs.VAR_INT.decode(buf), BYTES.decode(buf));
            case END, CANCEL -> new TvImageUploadPayload(kind, hash, 0, 0, 0, 0, 0, "", 0, NONE);
        };
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
