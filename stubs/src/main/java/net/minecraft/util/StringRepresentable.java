// Stand-in for Minecraft's StringRepresentable: values with a serialized name; fromEnum builds a name codec.
package net.minecraft.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public interface StringRepresentable {
    String getSerializedName();

    static <E extends Enum<E> & StringRepresentable> EnumCodec<E> fromEnum(Supplier<E[]> values) {
        return fromEnumWithMapping(values, Function.identity());
    }
    static <E extends Enum<E> & StringRepresentable> EnumCodec<E> fromEnumWithMapping(Supplier<E[]> values, Function<String, String> keyMapper) {
        E[] all = values.get();
        Map<String, E> byName = Arrays.stream(all).collect(Collectors.toMap(e -> keyMapper.apply(e.getSerializedName()), e -> e, (a, b) -> a));
        return new EnumCodec<>(all, byName::get);
    }
    static <T extends StringRepresentable> Codec<T> fromValues(Supplier<T[]> values) {
        T[] all = values.get();
        Map<String, T> byName = Arrays.stream(all).collect(Collectors.toMap(StringRepresentable::getSerializedName, e -> e, (a, b) -> a));
        return Codec.STRING.flatXmap(n -> { T t = byName.get(n); return t == null ? DataResult.error(() -> "Unknown element name: " + n) : DataResult.success(t); },
                t -> DataResult.success(t.getSerializedName()));
    }

    /** Codec of an enum by serialized name. */
    class EnumCodec<E extends Enum<E> & StringRepresentable> implements Codec<E> {
        private final Codec<E> codec;
        private final Function<String, E> resolver;

        /**
         * The values array is ignored, so names are the only form read or written, whereas
         * Minecraft's EnumCodec also accepts ordinals when the ops are compressed.
         */
        public EnumCodec(E[] values, Function<String, E> resolver) {
            this.resolver = resolver;
            this.codec = Codec.STRING.flatXmap(n -> { E e = resolver.apply(n); return e == null ? DataResult.error(() -> "Unknown element name: " + n) : DataResult.success(e); },
                    e -> DataResult.success(e.getSerializedName()));
        }
        public E byName(String name) { return name == null ? null : resolver.apply(name); }
        public E byName(String name, E fallback) { E e = byName(name); return e == null ? fallback : e; }
        @Override public <T> DataResult<com.mojang.datafixers.util.Pair<E, T>> decode(com.mojang.serialization.DynamicOps<T> ops, T input) { return codec.decode(ops, input); }
        @Override public <T> DataResult<T> encode(E input, com.mojang.serialization.DynamicOps<T> ops, T prefix) { return codec.encode(input, ops, prefix); }
    }
}
