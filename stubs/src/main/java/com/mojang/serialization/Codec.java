// Stand-in for DataFixerUpper's Codec: a paired encoder/decoder between a Java value and any DynamicOps format.
package com.mojang.serialization;

import com.mojang.datafixers.util.Either;
import com.mojang.datafixers.util.Pair;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.IntStream;
import java.util.stream.LongStream;

public interface Codec<A> extends Encoder<A>, Decoder<A> {

    /** Helper for codecs written as read/write pairs. */
    abstract class Simple<A> implements Codec<A> {
        private final String name;
        protected Simple(String name) { this.name = name; }
        protected abstract <T> DataResult<A> read(DynamicOps<T> ops, T input);
        protected abstract <T> DataResult<T> write(DynamicOps<T> ops, A value);
        @Override public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) { return read(ops, input).map(a -> Pair.of(a, ops.empty())); }
        @Override public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return write(ops, input).flatMap(v -> ops.mergeToPrimitive(prefix, v)); }
        @Override public String toString() { return name; }
    }

    Codec<Boolean> BOOL = new Simple<>("Bool") {
        protected <T> DataResult<Boolean> read(DynamicOps<T> ops, T in) { return ops.getBooleanValue(in); }
        protected <T> DataResult<T> write(DynamicOps<T> ops, Boolean v) { return DataResult.success(ops.createBoolean(v)); }
    };
    Codec<Byte> BYTE = new Simple<>("Byte") {
        protected <T> DataResult<Byte> read(DynamicOps<T> ops, T in) { return ops.getNumberValue(in).map(Number::byteValue); }
        protected <T> DataResult<T> write(DynamicOps<T> ops, Byte v) { return DataResult.success(ops.createByte(v)); }
    };
    Codec<Short> SHORT = new Simple<>("Short") {
        protected <T> DataResult<Short> read(DynamicOps<T> ops, T in) { return ops.getNumberValue(in).map(Number::shortValue); }
        protected <T> DataResult<T> write(DynamicOps<T> ops, Short v) { return DataResult.success(ops.createShort(v)); }
    };
    Codec<Integer> INT = new Simple<>("Int") {
        protected <T> DataResult<Integer> read(DynamicOps<T> ops, T in) { return ops.getNumberValue(in).map(Number::intValue); }
        protected <T> DataResult<T> write(DynamicOps<T> ops, Integer v) { return DataResult.success(ops.createInt(v)); }
    };
    Codec<Long> LONG = new Simple<>("Long") {
        protected <T> DataResult<Long> read(DynamicOps<T> ops, T in) { return ops.getNumberValue(in).map(Number::longValue); }
        protected <T> DataResult<T> write(DynamicOps<T> ops, Long v) { return DataResult.success(ops.createLong(v)); }
    };
    Codec<Float> FLOAT = new Simple<>("Float") {
        protected <T> DataResult<Float> read(DynamicOps<T> ops, T in) { return ops.getNumberValue(in).map(Number::floatValue); }
        protected <T> DataResult<T> write(DynamicOps<T> ops, Float v) { return DataResult.success(ops.createFloat(v)); }
    };
    Codec<Double> DOUBLE = new Simple<>("Double") {
        protected <T> DataResult<Double> read(DynamicOps<T> ops, T in) { return ops.getNumberValue(in).map(Number::doubleValue); }
        protected <T> DataResult<T> write(DynamicOps<T> ops, Double v) { return DataResult.success(ops.createDouble(v)); }
    };
    Codec<String> STRING = new Simple<>("String") {
        protected <T> DataResult<String> read(DynamicOps<T> ops, T in) { return ops.getStringValue(in); }
        protected <T> DataResult<T> write(DynamicOps<T> ops, String v) { return DataResult.success(ops.createString(v)); }
    };
    Codec<ByteBuffer> BYTE_BUFFER = new Simple<>("ByteBuffer") {
        protected <T> DataResult<ByteBuffer> read(DynamicOps<T> ops, T in) { return ops.getByteBuffer(in); }
        protected <T> DataResult<T> write(DynamicOps<T> ops, ByteBuffer v) { return DataResult.success(ops.createByteList(v)); }
    };
    Codec<IntStream> INT_STREAM = new Simple<>("IntStream") {
        protected <T> DataResult<IntStream> read(DynamicOps<T> ops, T in) { return ops.getIntStream(in); }
        protected <T> DataResult<T> write(DynamicOps<T> ops, IntStream v) { return DataResult.success(ops.createIntList(v)); }
    };
    Codec<LongStream> LONG_STREAM = new Simple<>("LongStream") {
        protected <T> DataResult<LongStream> read(DynamicOps<T> ops, T in) { return ops.getLongStream(in); }
        protected <T> DataResult<T> write(DynamicOps<T> ops, LongStream v) { return DataResult.success(ops.createLongList(v)); }
    };
    Codec<Dynamic<?>> PASSTHROUGH = new Simple<>("Passthrough") {
        protected <T> DataResult<Dynamic<?>> read(DynamicOps<T> ops, T in) { return DataResult.success(new Dynamic<>(ops, in)); }
        protected <T> DataResult<T> write(DynamicOps<T> ops, Dynamic<?> v) { return DataResult.success(v.convert(ops).getValue()); }
    };
    MapCodec<com.mojang.datafixers.util.Unit> EMPTY = MapCodec.unit(com.mojang.datafixers.util.Unit.INSTANCE);

    static <A> Codec<A> of(Encoder<A> encoder, Decoder<A> decoder) {
        return new Codec<>() {
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) { return decoder.decode(ops, input); }
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return encoder.encode(input, ops, prefix); }
        };
    }
    static <A> Codec<A> unit(A value) { return unit(() -> value); }
    static <A> Codec<A> unit(Supplier<A> value) { return MapCodec.unit(value).codec(); }
    /**
     * Caches the delegate in a plain field with no synchronization, so concurrent first uses may
     * call the supplier more than once; DFU memoizes it thread-safely.
     */
    static <A> Codec<A> lazyInitialized(Supplier<Codec<A>> delegate) {
        return new Codec<>() {
            private Codec<A> codec;
            private Codec<A> get() { if (codec == null) codec = delegate.get(); return codec; }
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) { return get().decode(ops, input); }
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return get().encode(input, ops, prefix); }
        };
    }
    /**
     * The name argument is unused in this stub, whereas DFU uses it in the codec's string form.
     */
    static <A> Codec<A> recursive(String name, Function<Codec<A>, Codec<A>> wrapped) {
        Codec<A>[] self = new Codec[1];
        self[0] = lazyInitialized(() -> wrapped.apply(of(new Encoder<A>() {
            public <T> DataResult<T> encode(A in, DynamicOps<T> ops, T prefix) { return self[0].encode(in, ops, prefix); }
        }, new Decoder<A>() {
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T in) { return self[0].decode(ops, in); }
        })));
        return self[0];
    }
    static <A> Codec<List<A>> list(Codec<A> element) { return list(element, 0, Integer.MAX_VALUE); }
    static <A> Codec<List<A>> list(Codec<A> element, int min, int max) {
        return new Simple<>("List[" + element + "]") {
            protected <T> DataResult<List<A>> read(DynamicOps<T> ops, T in) {
                return ops.getStream(in).flatMap(s -> {
                    List<A> out = new ArrayList<>();
                    List<String> errors = new ArrayList<>();
                    s.forEach(e -> element.parse(ops, e).resultOrPartial(errors::add).ifPresent(out::add));
                    if (out.size() < min || out.size() > max) return DataResult.error(() -> "List size " + out.size() + " outside of range [" + min + ":" + max + "]");
                    return errors.isEmpty() ? DataResult.success(out) : DataResult.error(() -> String.join("; ", errors), out);
                });
            }
            protected <T> DataResult<T> write(DynamicOps<T> ops, List<A> v) {
                if (v.size() < min || v.size() > max) return DataResult.error(() -> "List size " + v.size() + " outside of range [" + min + ":" + max + "]");
                List<T> out = new ArrayList<>();
                for (A a : v) {
                    DataResult<T> r = element.encodeStart(ops, a);
                    if (r.isError()) return DataResult.error(r.error().get().messageSupplier());
                    out.add(r.getOrThrow());
                }
                return DataResult.success(ops.createList(out.stream()));
            }
        };
    }
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return new Simple<>("UnboundedMap[" + keyCodec + " -> " + valueCodec + "]") {
            protected <T> DataResult<Map<K, V>> read(DynamicOps<T> ops, T in) {
                return ops.getMapValues(in).flatMap(s -> {
                    Map<K, V> out = new LinkedHashMap<>();
                    List<String> errors = new ArrayList<>();
                    s.forEach(p -> {
                        DataResult<K> k = keyCodec.parse(ops, p.getFirst());
                        DataResult<V> v = valueCodec.parse(ops, p.getSecond());
                        if (k.isSuccess() && v.isSuccess()) out.put(k.getOrThrow(), v.getOrThrow());
                        else { k.error().ifPresent(e -> errors.add(e.message())); v.error().ifPresent(e -> errors.add(e.message())); }
                    });
                    return errors.isEmpty() ? DataResult.success(out) : DataResult.error(() -> String.join("; ", errors), out);
                });
            }
            protected <T> DataResult<T> write(DynamicOps<T> ops, Map<K, V> v) {
                List<Pair<T, T>> out = new ArrayList<>();
                for (Map.Entry<K, V> e : v.entrySet()) {
                    DataResult<T> k = keyCodec.encodeStart(ops, e.getKey());
                    DataResult<T> val = valueCodec.encodeStart(ops, e.getValue());
                    if (k.isError()) return DataResult.error(k.error().get().messageSupplier());
                    if (val.isError()) return DataResult.error(val.error().get().messageSupplier());
                    out.add(Pair.of(k.getOrThrow(), val.getOrThrow()));
                }
                return DataResult.success(ops.createMap(out.stream()));
            }
        };
    }
    static <F, S> Codec<Either<F, S>> either(Codec<F> first, Codec<S> second) {
        return new Codec<>() {
            public <T> DataResult<Pair<Either<F, S>, T>> decode(DynamicOps<T> ops, T input) {
                DataResult<Pair<Either<F, S>, T>> a = first.decode(ops, input).map(p -> Pair.of(Either.left(p.getFirst()), p.getSecond()));
                if (a.isSuccess()) return a;
                DataResult<Pair<Either<F, S>, T>> b = second.decode(ops, input).map(p -> Pair.of(Either.right(p.getFirst()), p.getSecond()));
                return b.isSuccess() ? b : DataResult.error(() -> "Failed to parse either. First: " + a.error().get().message() + "; Second: " + b.error().get().message());
            }
            public <T> DataResult<T> encode(Either<F, S> input, DynamicOps<T> ops, T prefix) {
                return input.map(l -> first.encode(l, ops, prefix), r -> second.encode(r, ops, prefix));
            }
        };
    }
    static <A> Codec<A> withAlternative(Codec<A> primary, Codec<? extends A> alternative) {
        return either(primary, alternative).xmap(e -> e.map(Function.identity(), Function.identity()), Either::left);
    }
    static <A, B> Codec<A> withAlternative(Codec<A> primary, Codec<B> alternative, Function<B, A> converter) {
        return either(primary, alternative).xmap(e -> e.map(Function.identity(), converter), Either::left);
    }
    private static <N extends Number & Comparable<N>> Function<N, DataResult<N>> checkRange(N min, N max) {
        return v -> v.compareTo(min) >= 0 && v.compareTo(max) <= 0 ? DataResult.success(v) : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]", v);
    }
    static Codec<Integer> intRange(int min, int max) { Function<Integer, DataResult<Integer>> c = checkRange(min, max); return INT.flatXmap(c, c); }
    static Codec<Float> floatRange(float min, float max) { Function<Float, DataResult<Float>> c = checkRange(min, max); return FLOAT.flatXmap(c, c); }
    static Codec<Double> doubleRange(double min, double max) { Function<Double, DataResult<Double>> c = checkRange(min, max); return DOUBLE.flatXmap(c, c); }
    static Codec<String> string(int min, int max) {
        return STRING.validate(s -> s.length() >= min && s.length() <= max ? DataResult.success(s) : DataResult.error(() -> "String \"" + s + "\" length outside [" + min + ":" + max + "]"));
    }
    static <F, S> Codec<Pair<F, S>> pair(Codec<F> first, Codec<S> second) {
        return new Codec<>() {
            public <T> DataResult<Pair<Pair<F, S>, T>> decode(DynamicOps<T> ops, T input) {
                // The second codec decodes the original input, not the remainder left by the first
                // codec as in DFU; the remainder returned is the second codec's.
                return first.decode(ops, input).flatMap(p1 -> second.decode(ops, input).map(p2 -> Pair.of(Pair.of(p1.getFirst(), p2.getFirst()), p2.getSecond())));
            }
            public <T> DataResult<T> encode(Pair<F, S> input, DynamicOps<T> ops, T prefix) {
                return second.encode(input.getSecond(), ops, prefix).flatMap(p -> first.encode(input.getFirst(), ops, p));
            }
        };
    }

    default Codec<List<A>> listOf() { return list(this); }
    default Codec<List<A>> listOf(int min, int max) { return list(this, min, max); }
    default Codec<List<A>> sizeLimitedListOf(int max) { return list(this, 0, max); }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) { return self.decode(ops, input).map(p -> Pair.of(to.apply(p.getFirst()), p.getSecond())); }
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) { return self.encode(from.apply(input), ops, prefix); }
            public String toString() { return self + "[xmapped]"; }
        };
    }
    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return new Codec<>() {
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).flatMap(p -> to.apply(p.getFirst()).map(s -> Pair.of((S) s, p.getSecond())));
            }
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                return from.apply(input).flatMap(a -> self.encode((A) a, ops, prefix));
            }
            public String toString() { return self + "[flatXmapped]"; }
        };
    }
    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }
    default <S> Codec<S> flatComapMap(Function<? super A, ? extends S> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), from);
    }
    default Codec<A> validate(Function<A, DataResult<A>> check) { return flatXmap(check, check); }

    default MapCodec<A> fieldOf(String name) { return MapCodec.field(name, this); }
    default MapCodec<Optional<A>> optionalFieldOf(String name) { return MapCodec.optionalField(name, this, false); }
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return MapCodec.optionalField(name, this, false).xmap(o -> o.orElse(defaultValue), a -> Objects.equals(a, defaultValue) ? Optional.empty() : Optional.of(a));
    }
    /**
     * The lifecycle argument is dropped in this stub, whereas DFU attaches it to the field's
     * results.
     */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue, Lifecycle lifecycle) { return optionalFieldOf(name, defaultValue); }
    default MapCodec<Optional<A>> lenientOptionalFieldOf(String name) { return MapCodec.optionalField(name, this, true); }
    default MapCodec<A> lenientOptionalFieldOf(String name, A defaultValue) {
        return MapCodec.optionalField(name, this, true).xmap(o -> o.orElse(defaultValue), a -> Objects.equals(a, defaultValue) ? Optional.empty() : Optional.of(a));
    }

    default Codec<A> orElse(A value) { return orElseGet(() -> value); }
    default Codec<A> orElseGet(Supplier<? extends A> value) {
        Codec<A> self = this;
        return new Codec<>() {
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                DataResult<Pair<A, T>> r = self.decode(ops, input);
                return r.isSuccess() ? r : DataResult.success(Pair.of(value.get(), input));
            }
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return self.encode(input, ops, prefix); }
        };
    }
    /**
     * These four return the codec unchanged because lifecycles are not tracked here. In
     * particular, promotePartial never calls onError and never turns partial errors into
     * successes, as DFU's does.
     */
    default Codec<A> stable() { return this; }
    default Codec<A> deprecated(int since) { return this; }
    default Codec<A> withLifecycle(Lifecycle lifecycle) { return this; }
    default Codec<A> promotePartial(java.util.function.Consumer<String> onError) { return this; }

    default <E> Codec<E> dispatch(Function<? super E, ? extends A> type, Function<? super A, ? extends MapCodec<? extends E>> codec) {
        return dispatch("type", type, codec);
    }
    default <E> Codec<E> dispatch(String typeKey, Function<? super E, ? extends A> type, Function<? super A, ? extends MapCodec<? extends E>> codec) {
        return partialDispatch(typeKey, e -> DataResult.success(type.apply(e)), a -> DataResult.success(codec.apply(a)));
    }
    default <E> Codec<E> partialDispatch(String typeKey, Function<? super E, ? extends DataResult<? extends A>> type, Function<? super A, ? extends DataResult<? extends MapCodec<? extends E>>> codec) {
        return MapCodec.dispatch(typeKey, this, type, codec).codec();
    }
    default <E> MapCodec<E> dispatchMap(String typeKey, Function<? super E, ? extends A> type, Function<? super A, ? extends MapCodec<? extends E>> codec) {
        return MapCodec.dispatch(typeKey, this, e -> DataResult.success(type.apply(e)), a -> DataResult.success(codec.apply(a)));
    }
}
