// Stand-in for Minecraft's ByteBufCodecs: stock stream codecs over Netty buffers.
package net.minecraft.network.codec;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.IntFunction;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.EndTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public interface ByteBufCodecs {
    int MAX_INITIAL_COLLECTION_SIZE = 65536;

    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Byte> BYTE = StreamCodec.of((b, v) -> b.writeByte(v), ByteBuf::readByte);
    StreamCodec<ByteBuf, Short> SHORT = StreamCodec.of((b, v) -> b.writeShort(v), ByteBuf::readShort);
    StreamCodec<ByteBuf, Integer> UNSIGNED_SHORT = StreamCodec.of((b, v) -> b.writeShort(v), ByteBuf::readUnsignedShort);
    StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(FriendlyByteBuf::writeVarInt, FriendlyByteBuf::readVarInt);
    StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(FriendlyByteBuf::writeVarLong, FriendlyByteBuf::readVarLong);
    StreamCodec<ByteBuf, Long> LONG = StreamCodec.of(ByteBuf::writeLong, ByteBuf::readLong);
    StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);
    StreamCodec<ByteBuf, byte[]> BYTE_ARRAY = StreamCodec.of(FriendlyByteBuf::writeByteArray, b -> FriendlyByteBuf.readByteArray(b, b.readableBytes()));
    StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(FriendlyByteBuf.MAX_STRING_LENGTH);
    StreamCodec<ByteBuf, Tag> TAG = tagCodec(() -> NbtAccounter.create(FriendlyByteBuf.DEFAULT_NBT_QUOTA));
    StreamCodec<ByteBuf, Tag> TRUSTED_TAG = tagCodec(NbtAccounter::unlimitedHeap);
    StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG = compoundTagCodec(() -> NbtAccounter.create(FriendlyByteBuf.DEFAULT_NBT_QUOTA));
    StreamCodec<ByteBuf, CompoundTag> TRUSTED_COMPOUND_TAG = compoundTagCodec(NbtAccounter::unlimitedHeap);
    StreamCodec<ByteBuf, Optional<CompoundTag>> OPTIONAL_COMPOUND_TAG = StreamCodec.of(
            (b, v) -> FriendlyByteBuf.writeNbt(b, v.orElse(null)),
            b -> Optional.ofNullable((CompoundTag) FriendlyByteBuf.readNbt(b)));
    StreamCodec<ByteBuf, Vector3f> VECTOR3F = StreamCodec.of((b, v) -> { b.writeFloat(v.x()); b.writeFloat(v.y()); b.writeFloat(v.z()); }, b -> new Vector3f(b.readFloat(), b.readFloat(), b.readFloat()));
    StreamCodec<ByteBuf, Quaternionf> QUATERNIONF = StreamCodec.of((b, q) -> { b.writeFloat(q.x); b.writeFloat(q.y); b.writeFloat(q.z); b.writeFloat(q.w); }, b -> new Quaternionf(b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat()));
    /**
     * Minecraft's codec also writes the profile's property map; this stub sends only the id and
     * the name (at most 16 characters), so properties are dropped on a round trip.
     */
    StreamCodec<ByteBuf, com.mojang.authlib.GameProfile> GAME_PROFILE = StreamCodec.of(
            (b, p) -> { FriendlyByteBuf.writeUUID(b, p.getId()); FriendlyByteBuf.writeUtf(b, p.getName(), 16); },
            b -> new com.mojang.authlib.GameProfile(FriendlyByteBuf.readUUID(b), FriendlyByteBuf.readUtf(b, 16)));

    static StreamCodec<ByteBuf, byte[]> byteArray(int max) {
        return StreamCodec.of((b, a) -> {
            if (a.length > max) throw new io.netty.handler.codec.EncoderException("ByteArray with size " + a.length + " is bigger than allowed " + max);
            FriendlyByteBuf.writeByteArray(b, a);
        }, b -> FriendlyByteBuf.readByteArray(b, max));
    }
    static StreamCodec<ByteBuf, String> stringUtf8(int max) { return StreamCodec.of((b, s) -> FriendlyByteBuf.writeUtf(b, s, max), b -> FriendlyByteBuf.readUtf(b, max)); }
    static StreamCodec<ByteBuf, Tag> tagCodec(Supplier<NbtAccounter> accounter) {
        // Encoding writes whatever tag it is given; Minecraft's codec refuses the end tag with an
        // EncoderException, a check this stub leaves out.
        return StreamCodec.of(FriendlyByteBuf::writeNbt, b -> {
            Tag t = FriendlyByteBuf.readNbt(b, accounter.get());
            if (t == null) throw new DecoderException("Expected non-null compound tag");
            return t;
        });
    }
    static StreamCodec<ByteBuf, CompoundTag> compoundTagCodec(Supplier<NbtAccounter> accounter) {
        return tagCodec(accounter).map(t -> { if (t instanceof CompoundTag c) return c; throw new DecoderException("Not a compound tag: " + t); }, c -> c);
    }
    static <T> StreamCodec<ByteBuf, T> fromCodecTrusted(Codec<T> codec) { return fromCodec(codec, NbtAccounter::unlimitedHeap); }
    static <T> StreamCodec<ByteBuf, T> fromCodec(Codec<T> codec) { return fromCodec(codec, () -> NbtAccounter.create(FriendlyByteBuf.DEFAULT_NBT_QUOTA)); }
    static <T> StreamCodec<ByteBuf, T> fromCodec(Codec<T> codec, Supplier<NbtAccounter> accounter) {
        StreamCodec<ByteBuf, Tag> tag = tagCodec(accounter);
        return tag.map(t -> codec.parse(NbtOps.INSTANCE, t).getOrThrow(e -> new DecoderException("Failed to decode: " + e + " " + t)),
                v -> codec.encodeStart(NbtOps.INSTANCE, v).getOrThrow(e -> new EncoderException("Failed to encode: " + e + " " + v)));
    }
    static <T> StreamCodec<RegistryFriendlyByteBuf, T> fromCodecWithRegistries(Codec<T> codec) { return fromCodecWithRegistries(codec, () -> NbtAccounter.create(FriendlyByteBuf.DEFAULT_NBT_QUOTA)); }
    static <T> StreamCodec<RegistryFriendlyByteBuf, T> fromCodecWithRegistriesTrusted(Codec<T> codec) { return fromCodecWithRegistries(codec, NbtAccounter::unlimitedHeap); }
    static <T> StreamCodec<RegistryFriendlyByteBuf, T> fromCodecWithRegistries(Codec<T> codec, Supplier<NbtAccounter> accounter) {
        StreamCodec<ByteBuf, Tag> tag = tagCodec(accounter);
        return new StreamCodec<>() {
            public T decode(RegistryFriendlyByteBuf buf) {
                Tag t = tag.decode(buf);
                return codec.parse(ops(buf), t).getOrThrow(e -> new DecoderException("Failed to decode: " + e + " " + t));
            }
            public void encode(RegistryFriendlyByteBuf buf, T v) {
                tag.encode(buf, codec.encodeStart(ops(buf), v).getOrThrow(e -> new EncoderException("Failed to encode: " + e + " " + v)));
            }
            // With no registry access on the buffer, this stub falls back to plain NbtOps, so
            // registry references are not resolved; Minecraft builds the ops from the buffer's
            // registry access with no such fallback.
            private DynamicOps<Tag> ops(RegistryFriendlyByteBuf buf) { return buf.registryAccess() == null ? NbtOps.INSTANCE : RegistryOps.create(NbtOps.INSTANCE, buf.registryAccess()); }
        };
    }

    static <B extends ByteBuf, V> StreamCodec<B, Optional<V>> optional(StreamCodec<? super B, V> codec) {
        return StreamCodec.of((b, o) -> { b.writeBoolean(o.isPresent()); o.ifPresent(v -> codec.encode(b, v)); }, b -> b.readBoolean() ? Optional.of(codec.decode(b)) : Optional.empty());
    }
    static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(IntFunction<C> factory, StreamCodec<? super B, V> codec) { return collection(factory, codec, Integer.MAX_VALUE); }
    static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(IntFunction<C> factory, StreamCodec<? super B, V> codec, int max) {
        return StreamCodec.of((b, c) -> {
            if (c.size() > max) throw new EncoderException("Collection too big: " + c.size() + " > " + max);
            FriendlyByteBuf.writeVarInt(b, c.size());
            for (V v : c) codec.encode(b, v);
        }, b -> {
            int n = FriendlyByteBuf.readVarInt(b);
            if (n > max) throw new DecoderException(n + " elements exceeded max size of: " + max);
            C c = factory.apply(Math.min(n, MAX_INITIAL_COLLECTION_SIZE));
            for (int i = 0; i < n; i++) c.add(codec.decode(b));
            return c;
        });
    }
    static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec.CodecOperation<B, V, C> collection(IntFunction<C> factory) { return c -> collection(factory, c); }
    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() { return c -> collection(ArrayList::new, c); }
    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int max) { return c -> collection(ArrayList::new, c, max); }
    static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(IntFunction<? extends M> factory, StreamCodec<? super B, K> k, StreamCodec<? super B, V> v) { return map(factory, k, v, Integer.MAX_VALUE); }
    static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(IntFunction<? extends M> factory, StreamCodec<? super B, K> k, StreamCodec<? super B, V> v, int max) {
        return StreamCodec.of((b, m) -> {
            if (m.size() > max) throw new EncoderException("Map too big: " + m.size() + " > " + max);
            FriendlyByteBuf.writeVarInt(b, m.size());
            m.forEach((key, val) -> { k.encode(b, key); v.encode(b, val); });
        }, b -> {
            int n = FriendlyByteBuf.readVarInt(b);
            if (n > max) throw new DecoderException(n + " elements exceeded max size of: " + max);
            M m = factory.apply(Math.min(n, MAX_INITIAL_COLLECTION_SIZE));
            for (int i = 0; i < n; i++) { K key = k.decode(b); m.put(key, v.decode(b)); }
            return m;
        });
    }
    static <B extends ByteBuf, L, R> StreamCodec<B, Either<L, R>> either(StreamCodec<? super B, L> left, StreamCodec<? super B, R> right) {
        return StreamCodec.of((b, e) -> e.map(l -> { b.writeBoolean(true); left.encode(b, l); return null; }, r -> { b.writeBoolean(false); right.encode(b, r); return null; }),
                b -> b.readBoolean() ? Either.left(left.decode(b)) : Either.right(right.decode(b)));
    }
    static <T> StreamCodec<ByteBuf, T> idMapper(IntFunction<T> byId, ToIntFunction<T> toId) {
        return StreamCodec.of((b, v) -> FriendlyByteBuf.writeVarInt(b, toId.applyAsInt(v)), b -> byId.apply(FriendlyByteBuf.readVarInt(b)));
    }

    /**
     * Minecraft takes the registry only from the buffer's registry access and throws when that
     * lacks the key; this stub falls back to the built-in registries when the access is null or
     * lacks the key, and throws IllegalStateException only when neither has it.
     */
    private static <T> Registry<T> lookup(RegistryFriendlyByteBuf buf, ResourceKey<? extends Registry<T>> key) {
        if (buf.registryAccess() != null) {
            Optional<Registry<T>> r = buf.registryAccess().registry(key);
            if (r.isPresent()) return r.get();
        }
        @SuppressWarnings("unchecked") Registry<T> builtIn = (Registry<T>) ((Registry<Registry<?>>) BuiltInRegistries.REGISTRY).get((ResourceKey<Registry<?>>) (ResourceKey<?>) key);
        if (builtIn == null) throw new IllegalStateException("Missing registry " + key);
        return builtIn;
    }
    static <T> StreamCodec<RegistryFriendlyByteBuf, T> registry(ResourceKey<? extends Registry<T>> key) {
        return StreamCodec.of((b, v) -> FriendlyByteBuf.writeVarInt(b, lookup(b, key).getIdOrThrow(v)), b -> lookup(b, key).byIdOrThrow(FriendlyByteBuf.readVarInt(b)));
    }
    static <T> StreamCodec<RegistryFriendlyByteBuf, Holder<T>> holderRegistry(ResourceKey<? extends Registry<T>> key) {
        return StreamCodec.of((b, h) -> FriendlyByteBuf.writeVarInt(b, lookup(b, key).getIdOrThrow(h.value())),
                b -> lookup(b, key).getHolder(FriendlyByteBuf.readVarInt(b)).<Holder<T>>map(r -> r).orElseThrow(() -> new DecoderException("Unknown registry id")));
    }
    static <T> StreamCodec<RegistryFriendlyByteBuf, Holder<T>> holder(ResourceKey<? extends Registry<T>> key, StreamCodec<? super RegistryFriendlyByteBuf, T> direct) {
        return StreamCodec.of((b, h) -> {
            // Minecraft picks the form from the holder's kind and sends every reference holder as
            // its id plus one. This stub sends an id only when the holder's key is found in the
            // looked-up registry. Any other holder is written as 0 followed by the value itself.
            Optional<Holder.Reference<T>> ref = h.unwrapKey().flatMap(k -> lookup(b, key).getHolder(k));
            if (ref.isPresent()) FriendlyByteBuf.writeVarInt(b, lookup(b, key).getId(ref.get().value()) + 1);
            else { FriendlyByteBuf.writeVarInt(b, 0); direct.encode(b, h.value()); }
        }, b -> {
            int id = FriendlyByteBuf.readVarInt(b);
            return id == 0 ? Holder.direct(direct.decode(b)) : lookup(b, key).getHolder(id - 1).<Holder<T>>map(r -> r).orElseThrow(() -> new DecoderException("Unknown registry id " + (id - 1)));
        });
    }
}
