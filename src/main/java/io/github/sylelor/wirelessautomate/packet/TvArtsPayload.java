/*
 * Sends the whole pixel-art list as a single NBT byte blob that holds the list under an "arts"
 * field. Writing goes through body(), which encodes the list once with TvNbtBytes and caches the
 * bytes, so encodedSize() and the stream writer share that one encoding. Reading takes the byte
 * array and hands it to TvNbtBytes.decode with the same size cap.
 */
package io.github.sylelor.wirelessautomate.packet;

import com.mojang.serialization.Codec;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.tv.TvPixelArt;
import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * A colecao de pixel-arts, mandada inteira num so pacote.
 *
 * <p>O corpo vai codificado em bytes de NBT, com teto de 512 KiB.
 */
public final class TvArtsPayload implements CustomPacketPayload {
    /**
     * Caps the byte array in both directions: the array codec rejects a longer array on write and
     * on read, and decode is given the same limit.
     */
    public static final int MAX_BYTES = 512 * 1024;

    public static final Type<TvArtsPayload> TYPE = new Type<>(WirelessAutomate.id("tv_arts"));

    private static final StreamCodec<ByteBuf, byte[]> BYTES = ByteBufCodecs.byteArray(MAX_BYTES);

    private static final Codec<List<TvPixelArt>> BODY = TvPixelArt.CODEC.listOf().fieldOf("arts").codec();

    public static final StreamCodec<RegistryFriendlyByteBuf, TvArtsPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> BYTES.encode(buf, payload.body()),
            buf -> new TvArtsPayload(TvNbtBytes.decode(BODY, BYTES.decode(buf), MAX_BYTES))
    );

    private final List<TvPixelArt> arts;
    /**
     * Null until body() first runs. After that, the same array is reused for every later write and
     * size query.
     */
    private byte[] encoded;

    public TvArtsPayload(List<TvPixelArt> arts) {
        this.arts = List.copyOf(arts);
    }

    public List<TvPixelArt> arts() {
        return arts;
    }

    /**
     * The body, encoded on first use and cached.
     */
    private byte[] body() {
        if (encoded == null) {
            encoded = TvNbtBytes.encode(BODY, arts);
        }
        return encoded;
    }

    /**
     * Size in bytes of the encoded body.
     */
    public int encodedSize() {
        return body().length;
    }

    /**
     * Equality and hash use only the art list, so whether the bytes were cached yet never affects
     * comparison.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof TvArtsPayload p && p.arts.equals(arts);
    }

    @Override
    public int hashCode() {
        return arts.hashCode();
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
