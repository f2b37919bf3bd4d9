// Stand-in for NeoForge's NeoForgeStreamCodecs: extra stream codecs (enums by ordinal, ...).
package net.neoforged.neoforge.network.codec;

import io.netty.handler.codec.DecoderException;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * enumCodec decodes by reading a VarInt and indexing the enum constants, throwing DecoderException
 * for an ordinal outside them.
 */
public final class NeoForgeStreamCodecs {
    private NeoForgeStreamCodecs() {
    }

    /** Writes the constant's ordinal as a VarInt. */
    public static <B extends FriendlyByteBuf, V extends Enum<V>> StreamCodec<B, V> enumCodec(Class<V> enumClass) {
        V[] values = enumClass.getEnumConstants();
        return new StreamCodec<>() {
            @Override
            public V decode(B buf) {
                int i = buf.readVarInt();
                if (i < 0 || i >= values.length) {
                    throw new DecoderException("bad " + enumClass.getSimpleName() + " ordinal " + i);
                }
                return values[i];
            }

            @Override
            public void encode(B buf, V value) {
                buf.writeVarInt(value.ordinal());
            }
        };
    }
}
