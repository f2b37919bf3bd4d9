// Stand-in for DataFixerUpper's MapCodec: encodes a value as some fields of a map (record fields, dispatch bodies).
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

public abstract class MapCodec<A> {
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input);
    public abstract <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix);

    /**
     * This always reads and writes the map form; DataFixerUpper's codec() switches to a compressed
     * list form when the ops' compressMaps returns true, as it does for JsonOps.COMPRESSED.
     */
    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(m -> self.decode(ops, m)).map(a -> Pair.of(a, input));
            }
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return self.encode(input, ops, ops.mapBuilder()).build(prefix); }
            public String toString() { return self.toString(); }
        };
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) { return RecordCodecBuilder.of(getter, this); }

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }
    public <S> MapCodec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            public <T> DataResult<S> decode(DynamicOps<T> ops, MapLike<T> input) { return self.decode(ops, input).flatMap(a -> to.apply(a).map(s -> (S) s)); }
            public <T> RecordBuilder<T> encode(S input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                DataResult<? extends A> a = from.apply(input);
                if (a.isError()) return prefix.addError(a.error().get().message());
                return self.encode(a.getOrThrow(), ops, prefix);
            }
            public String toString() { return self.toString(); }
        };
    }
    public MapCodec<A> validate(Function<A, DataResult<A>> check) { return flatXmap(check, check); }
    public MapCodec<A> orElse(A value) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) { DataResult<A> r = self.decode(ops, input); return r.isSuccess() ? r : DataResult.success(value); }
            public <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix) { return self.encode(input, ops, prefix); }
        };
    }
    public MapCodec<A> fieldOf(String name) { return codec().fieldOf(name); }
    /**
     * stable, deprecated and withLifecycle return this codec unchanged and drop the lifecycle,
     * whereas DataFixerUpper wraps the codec so that its decode and encode results carry that
     * lifecycle.
     */
    public MapCodec<A> stable() { return this; }
    public MapCodec<A> deprecated(int since) { return this; }
    public MapCodec<A> withLifecycle(Lifecycle lifecycle) { return this; }

    public static <A> MapCodec<A> unit(A value) { return unit(() -> value); }
    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>() {
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) { return DataResult.success(value.get()); }
            public <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix) { return prefix; }
            public String toString() { return "UnitCodec[" + value.get() + "]"; }
        };
    }
    /** Treats a whole-value codec as a map codec; the value must encode to a map. */
    public static <A> MapCodec<A> assumeMapUnsafe(Codec<A> codec) {
        return new MapCodec<>() {
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) { return codec.parse(ops, ops.createMap(input.entries())); }
            public <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                DataResult<T> r = codec.encodeStart(ops, input);
                if (r.isError()) return prefix.addError(r.error().get().message());
                // An encoded value that is not a map adds no fields and no error here;
                // DataFixerUpper records the getMap error on the builder.
                ops.getMapValues(r.getOrThrow()).result().ifPresent(s -> s.forEach(p -> prefix.add(p.getFirst(), p.getSecond())));
                return prefix;
            }
        };
    }

    static <A> MapCodec<A> field(String name, Codec<A> codec) {
        return new MapCodec<>() {
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
                T value = input.get(name);
                if (value == null) return DataResult.error(() -> "No key " + name + " in " + input);
                return codec.parse(ops, value).mapError(e -> name + ": " + e);
            }
            public <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix) { return prefix.add(name, codec.encodeStart(ops, input)); }
            public String toString() { return "Field[" + name + ": " + codec + "]"; }
        };
    }
    static <A> MapCodec<Optional<A>> optionalField(String name, Codec<A> codec, boolean lenient) {
        return new MapCodec<>() {
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, MapLike<T> input) {
                T value = input.get(name);
                if (value == null) return DataResult.success(Optional.empty());
                DataResult<A> r = codec.parse(ops, value);
                if (r.isError() && lenient) return DataResult.success(Optional.empty());
                return r.map(Optional::of).mapError(e -> name + ": " + e);
            }
            public <T> RecordBuilder<T> encode(Optional<A> input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                if (input.isEmpty()) return prefix;
                DataResult<T> r = codec.encodeStart(ops, input.get());
                if (r.isError() && lenient) return prefix;
                return prefix.add(name, r);
            }
            public String toString() { return "OptionalField[" + name + ": " + codec + "]"; }
        };
    }
    static <K, E> MapCodec<E> dispatch(String typeKey, Codec<K> keyCodec, Function<? super E, ? extends DataResult<? extends K>> type,
                                        Function<? super K, ? extends DataResult<? extends MapCodec<? extends E>>> codec) {
        return new MapCodec<>() {
            // compressMaps is never checked here; DataFixerUpper's key dispatch reads and writes
            // the body under a separate value entry when the ops compress maps.
            public <T> DataResult<E> decode(DynamicOps<T> ops, MapLike<T> input) {
                T key = input.get(typeKey);
                if (key == null) return DataResult.error(() -> "Input does not contain a key [" + typeKey + "]: " + input);
                return keyCodec.parse(ops, key).flatMap(k -> codec.apply(k).flatMap(c -> ((MapCodec<? extends E>) c).decode(ops, input).map(e -> (E) e)));
            }
            public <T> RecordBuilder<T> encode(E input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                DataResult<? extends K> k = type.apply(input);
                if (k.isError()) return prefix.addError(k.error().get().message());
                DataResult<? extends MapCodec<? extends E>> c = codec.apply(k.getOrThrow());
                if (c.isError()) return prefix.addError(c.error().get().message());
                prefix.add(typeKey, keyCodec.encodeStart(ops, k.getOrThrow()));
                return ((MapCodec<E>) c.getOrThrow()).encode(input, ops, prefix);
            }
        };
    }
}
