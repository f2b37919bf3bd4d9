/*
 * Carries a Tela layout to one container as a length-prefixed byte array of uncompressed binary
 * NBT. The stream codec writes the container id as a VAR_INT, then the layout as produced by
 * TvLayout.CODEC and NbtIo.writeAnyTag. Decoding reads the same two fields in the same order. It
 * rejects a root tag that is not a compound and turns codec or IO failures into DecoderException.
 * encodedSize and clientSize use the same byte serialization, so callers can compare sizes against
 * MAX_BYTES.
 */
package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.tv.TvArtRef;
import io.github.sylelor.wirelessautomate.tv.TvLayout;
import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Layout da Tela de Sinal enviado pelo fio como NBT binário, junto do id do
 * container que o recebe.
 */
public record TvLayoutPayload(int containerId, TvLayout layout) implements CustomPacketPayload {

    /**
     * limit for the layout byte array, checked by ByteBufCodecs.byteArray both when the array is
     * written and when it is read.
     */
    public static final int MAX_BYTES = 262_144;

    public static final CustomPacketPayload.Type<TvLayoutPayload> TYPE =
            new CustomPacketPayload.Type<>(WirelessAutomate.id("tv_layout"));

    /** byte[] length-prefixado (VAR_INT). */
    private static final StreamCodec<ByteBuf, byte[]> BYTES = ByteBufCodecs.byteArray(MAX_BYTES);

    /**
     * field order is fixed: VAR_INT container id, then the length-prefixed NBT bytes; encoder and
     * decoder must stay in step.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TvLayoutPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                ByteBufCodecs.VAR_INT.encode(buf, p.containerId);
                // the layout is serialized again on every write; a codec error surfaces here
                // through getOrThrow.
                BYTES.encode(buf, encode(p.layout));
            },
            buf -> new TvLayoutPayload(ByteBufCodecs.VAR_INT.decode(buf), decode(BYTES.decode(buf))));

    /** tamanho real do registro do layout. */
    public static int encodedSize(TvLayout layout) {
        // runs the full serialization just to count bytes, so the cost grows with the layout.
        return encode(layout).length;
    }

    /** bytes da tag de cliente do layout, com as referências de arte resolvidas. */
    public static int clientSize(TvLayout layout) {
        return clientSize(layout, TvArtRef.of(layout));
    }

    /**
     * variante que reusa as {@code refs} já resolvidas pela caller.
     */
    public static int clientSize(TvLayout layout, List<TvArtRef> refs) {
        // measures the client tag built by TvArtRef.clientTag from the layout and refs, not the
        // layout codec output, so the result can differ from encodedSize.
        return bytes(TvArtRef.clientTag(layout, refs)).length;
    }

    private static byte[] encode(TvLayout layout) {
        // getOrThrow throws when the codec reports an error instead of returning a partial tag.
        var tag = TvLayout.CODEC.encodeStart(NbtOps.INSTANCE, layout).getOrThrow();
        return bytes(tag);
    }

    private static byte[] bytes(Tag tag) {
        var out = new ByteArrayOutputStream();
        // closing the DataOutputStream flushes it into out before toByteArray; an IOException from
        // this in-memory stream is rethrown unchecked.
        try (var data = new DataOutputStream(out)) {
            NbtIo.writeAnyTag(tag, data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static TvLayout decode(byte[] bytes) {
        try (var data = new DataInputStream(new ByteArrayInputStream(bytes))) {
            // the accounter caps the tag memory read at 1_048_576 bytes, four times MAX_BYTES, so
            // deeply nested or oversized input fails the read.
            var tag = NbtIo.readAnyTag(data, NbtAccounter.create(1_048_576L));
            if (!(tag instanceof CompoundTag)) throw new DecoderException("layout da Tela de Sinal não é um composto");
            return TvLayout.CODEC.parse(NbtOps.INSTANCE, tag).getOrThrow(DecoderException::new);
        } catch (IOException e) {
            throw new DecoderException(e);
        }
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
