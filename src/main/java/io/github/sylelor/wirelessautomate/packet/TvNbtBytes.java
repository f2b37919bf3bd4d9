/*
 * Shared helpers that turn a value into uncompressed binary NBT bytes through a Codec and parse
 * such bytes back. Decoding accepts only a compound root tag, bounds tag memory by a caller-given
 * size and reports every failure as DecoderException.
 */
package io.github.sylelor.wirelessautomate.packet;

import com.mojang.serialization.Codec;

import io.netty.handler.codec.DecoderException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

final class TvNbtBytes {

    private TvNbtBytes() {}

    static <T> byte[] encode(Codec<T> codec, T value) {
        // getOrThrow stops on a codec error before any bytes are produced.
        Tag tag = codec.encodeStart(NbtOps.INSTANCE, value).getOrThrow();
        var out = new ByteArrayOutputStream();
        try (var data = new DataOutputStream(out)) {
            NbtIo.writeAnyTag(tag, data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    static <T> T decode(Codec<T> codec, byte[] bytes, int maxBytes) {
        try (var data = new DataInputStream(new ByteArrayInputStream(bytes))) {
            // the budget is four times maxBytes, computed as long so large limits do not overflow
            // int; maxBytes 532,480 gives 2,129,920.
            Tag tag = NbtIo.readAnyTag(data, NbtAccounter.create((long) maxBytes * 4L));
            // codec values here are expected to be compounds; any other root tag is refused before
            // parsing.
            if (!(tag instanceof CompoundTag)) {
                throw new DecoderException("valor da Tela de Sinal não é um composto");
            }
            return codec.parse(NbtOps.INSTANCE, tag).getOrThrow(DecoderException::new);
        } catch (IOException e) {
            throw new DecoderException(e);
        }
    }
}
