// Stand-in for Minecraft's StreamCodec: paired buffer encoder/decoder used by network payloads.
package net.minecraft.network.codec;

import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

public interface StreamCodec<B, V> extends StreamDecoder<B, V>, StreamEncoder<B, V> {
    static <B, V> StreamCodec<B, V> of(StreamEncoder<B, V> encoder, StreamDecoder<B, V> decoder) {
        return new StreamCodec<>() {
            public V decode(B buf) { return decoder.decode(buf); }
            public void encode(B buf, V value) { encoder.encode(buf, value); }
        };
    }
    static <B, V> StreamCodec<B, V> ofMember(StreamMemberEncoder<B, V> encoder, StreamDecoder<B, V> decoder) {
        return of((buf, v) -> encoder.encode(v, buf), decoder);
    }
    static <B, V> StreamCodec<B, V> unit(V value) {
        return of((buf, v) -> {
            if (!v.equals(value)) throw new IllegalStateException("Can't encode '" + v + "', expected '" + value + "'");
        }, buf -> value);
    }
    static <B, T> StreamCodec<B, T> recursive(UnaryOperator<StreamCodec<B, T>> factory) {
        Object[] self = new Object[1];
        StreamCodec<B, T> lazy = new StreamCodec<>() {
            public T decode(B buf) { return ((StreamCodec<B, T>) self[0]).decode(buf); }
            public void encode(B buf, T value) { ((StreamCodec<B, T>) self[0]).encode(buf, value); }
        };
        // This stub calls the factory once, right here; Minecraft's version waits until the first
        // encode or decode. So a factory that encodes or decodes through the passed codec while it
        // runs fails here with a NullPointerException, because self[0] is still unset at that
        // point.
        self[0] = factory.apply(lazy);
        return lazy;
    }

    default <O> StreamCodec<B, O> map(Function<? super V, ? extends O> to, Function<? super O, ? extends V> from) {
        StreamCodec<B, V> self = this;
        return of((buf, o) -> self.encode(buf, from.apply(o)), buf -> to.apply(self.decode(buf)));
    }
    default <O> StreamCodec<B, O> apply(CodecOperation<B, V, O> operation) { return operation.apply(this); }
    default <O extends B> StreamCodec<O, V> mapStream(Function<O, ? extends B> f) {
        StreamCodec<B, V> self = this;
        return of((buf, v) -> self.encode(f.apply(buf), v), buf -> self.decode(f.apply(buf)));
    }
    default <S extends B> StreamCodec<S, V> cast() { return (StreamCodec<S, V>) this; }
    default <U> StreamCodec<B, U> dispatch(Function<? super U, ? extends V> type, Function<? super V, ? extends StreamCodec<? super B, ? extends U>> codec) {
        StreamCodec<B, V> self = this;
        return new StreamCodec<>() {
            public U decode(B buf) { V key = self.decode(buf); return codec.apply(key).decode(buf); }
            public void encode(B buf, U value) {
                V key = type.apply(value);
                self.encode(buf, key);
                ((StreamCodec<B, U>) codec.apply(key)).encode(buf, value);
            }
        };
    }

    static <B, C, T1> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, Function<C, T1> g1, Function<T1, C> ctor) {
        return new StreamCodec<>() {
            public C decode(B buf) { T1 v1 = c1.decode(buf); return ctor.apply(v1); }
            public void encode(B buf, C value) { c1.encode(buf, g1.apply(value)); }
        };
    }
    static <B, C, T1, T2> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, Function<C, T1> g1, StreamCodec<? super B, T2> c2, Function<C, T2> g2, BiFunction<T1, T2, C> ctor) {
        return new StreamCodec<>() {
            public C decode(B buf) { T1 v1 = c1.decode(buf); T2 v2 = c2.decode(buf); return ctor.apply(v1, v2); }
            public void encode(B buf, C value) { c1.encode(buf, g1.apply(value)); c2.encode(buf, g2.apply(value)); }
        };
    }
    static <B, C, T1, T2, T3> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, Function<C, T1> g1, StreamCodec<? super B, T2> c2, Function<C, T2> g2, StreamCodec<? super B, T3> c3, Function<C, T3> g3, com.mojang.datafixers.util.Function3<T1, T2, T3, C> ctor) {
        return new StreamCodec<>() {
            public C decode(B buf) { T1 v1 = c1.decode(buf); T2 v2 = c2.decode(buf); T3 v3 = c3.decode(buf); return ctor.apply(v1, v2, v3); }
            public void encode(B buf, C value) { c1.encode(buf, g1.apply(value)); c2.encode(buf, g2.apply(value)); c3.encode(buf, g3.apply(value)); }
        };
    }
    static <B, C, T1, T2, T3, T4> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, Function<C, T1> g1, StreamCodec<? super B, T2> c2, Function<C, T2> g2, StreamCodec<? super B, T3> c3, Function<C, T3> g3, StreamCodec<? super B, T4> c4, Function<C, T4> g4, com.mojang.datafixers.util.Function4<T1, T2, T3, T4, C> ctor) {
        return new StreamCodec<>() {
            public C decode(B buf) { T1 v1 = c1.decode(buf); T2 v2 = c2.decode(buf); T3 v3 = c3.decode(buf); T4 v4 = c4.decode(buf); return ctor.apply(v1, v2, v3, v4); }
            public void encode(B buf, C value) { c1.encode(buf, g1.apply(value)); c2.encode(buf, g2.apply(value)); c3.encode(buf, g3.apply(value)); c4.encode(buf, g4.apply(value)); }
        };
    }
    static <B, C, T1, T2, T3, T4, T5> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, Function<C, T1> g1, StreamCodec<? super B, T2> c2, Function<C, T2> g2, StreamCodec<? super B, T3> c3, Function<C, T3> g3, StreamCodec<? super B, T4> c4, Function<C, T4> g4, StreamCodec<? super B, T5> c5, Function<C, T5> g5, com.mojang.datafixers.util.Function5<T1, T2, T3, T4, T5, C> ctor) {
        return new StreamCodec<>() {
            public C decode(B buf) { T1 v1 = c1.decode(buf); T2 v2 = c2.decode(buf); T3 v3 = c3.decode(buf); T4 v4 = c4.decode(buf); T5 v5 = c5.decode(buf); return ctor.apply(v1, v2, v3, v4, v5); }
            public void encode(B buf, C value) { c1.encode(buf, g1.apply(value)); c2.encode(buf, g2.apply(value)); c3.encode(buf, g3.apply(value)); c4.encode(buf, g4.apply(value)); c5.encode(buf, g5.apply(value)); }
        };
    }
    static <B, C, T1, T2, T3, T4, T5, T6> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, Function<C, T1> g1, StreamCodec<? super B, T2> c2, Function<C, T2> g2, StreamCodec<? super B, T3> c3, Function<C, T3> g3, StreamCodec<? super B, T4> c4, Function<C, T4> g4, StreamCodec<? super B, T5> c5, Function<C, T5> g5, StreamCodec<? super B, T6> c6, Function<C, T6> g6, com.mojang.datafixers.util.Function6<T1, T2, T3, T4, T5, T6, C> ctor) {
        return new StreamCodec<>() {
            public C decode(B buf) { T1 v1 = c1.decode(buf); T2 v2 = c2.decode(buf); T3 v3 = c3.decode(buf); T4 v4 = c4.decode(buf); T5 v5 = c5.decode(buf); T6 v6 = c6.decode(buf); return ctor.apply(v1, v2, v3, v4, v5, v6); }
            public void encode(B buf, C value) { c1.encode(buf, g1.apply(value)); c2.encode(buf, g2.apply(value)); c3.encode(buf, g3.apply(value)); c4.encode(buf, g4.apply(value)); c5.encode(buf, g5.apply(value)); c6.encode(buf, g6.apply(value)); }
        };
    }
    static <B, C, T1, T2, T3, T4, T5, T6, T7> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, Function<C, T1> g1, StreamCodec<? super B, T2> c2, Function<C, T2> g2, StreamCodec<? super B, T3> c3, Function<C, T3> g3, StreamCodec<? super B, T4> c4, Function<C, T4> g4, StreamCodec<? super B, T5> c5, Function<C, T5> g5, StreamCodec<? super B, T6> c6, Function<C, T6> g6, StreamCodec<? super B, T7> c7, Function<C, T7> g7, com.mojang.datafixers.util.Function7<T1, T2, T3, T4, T5, T6, T7, C> ctor) {
        return new StreamCodec<>() {
            public C decode(B buf) { T1 v1 = c1.decode(buf); T2 v2 = c2.decode(buf); T3 v3 = c3.decode(buf); T4 v4 = c4.decode(buf); T5 v5 = c5.decode(buf); T6 v6 = c6.decode(buf); T7 v7 = c7.decode(buf); return ctor.apply(v1, v2, v3, v4, v5, v6, v7); }
            public void encode(B buf, C value) { c1.encode(buf, g1.apply(value)); c2.encode(buf, g2.apply(value)); c3.encode(buf, g3.apply(value)); c4.encode(buf, g4.apply(value)); c5.encode(buf, g5.apply(value)); c6.encode(buf, g6.apply(value)); c7.encode(buf, g7.apply(value)); }
        };
    }
    static <B, C, T1, T2, T3, T4, T5, T6, T7, T8> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, Function<C, T1> g1, StreamCodec<? super B, T2> c2, Function<C, T2> g2, StreamCodec<? super B, T3> c3, Function<C, T3> g3, StreamCodec<? super B, T4> c4, Function<C, T4> g4, StreamCodec<? super B, T5> c5, Function<C, T5> g5, StreamCodec<? super B, T6> c6, Function<C, T6> g6, StreamCodec<? super B, T7> c7, Function<C, T7> g7, StreamCodec<? super B, T8> c8, Function<C, T8> g8, com.mojang.datafixers.util.Function8<T1, T2, T3, T4, T5, T6, T7, T8, C> ctor) {
        return new StreamCodec<>() {
            public C decode(B buf) { T1 v1 = c1.decode(buf); T2 v2 = c2.decode(buf); T3 v3 = c3.decode(buf); T4 v4 = c4.decode(buf); T5 v5 = c5.decode(buf); T6 v6 = c6.decode(buf); T7 v7 = c7.decode(buf); T8 v8 = c8.decode(buf); return ctor.apply(v1, v2, v3, v4, v5, v6, v7, v8); }
            public void encode(B buf, C value) { c1.encode(buf, g1.apply(value)); c2.encode(buf, g2.apply(value)); c3.encode(buf, g3.apply(value)); c4.encode(buf, g4.apply(value)); c5.encode(buf, g5.apply(value)); c6.encode(buf, g6.apply(value)); c7.encode(buf, g7.apply(value)); c8.encode(buf, g8.apply(value)); }
        };
    }
    static <B, C, T1, T2, T3, T4, T5, T6, T7, T8, T9> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, Function<C, T1> g1, StreamCodec<? super B, T2> c2, Function<C, T2> g2, StreamCodec<? super B, T3> c3, Function<C, T3> g3, StreamCodec<? super B, T4> c4, Function<C, T4> g4, StreamCodec<? super B, T5> c5, Function<C, T5> g5, StreamCodec<? super B, T6> c6, Function<C, T6> g6, StreamCodec<? super B, T7> c7, Function<C, T7> g7, StreamCodec<? super B, T8> c8, Function<C, T8> g8, StreamCodec<? super B, T9> c9, Function<C, T9> g9, com.mojang.datafixers.util.Function9<T1, T2, T3, T4, T5, T6, T7, T8, T9, C> ctor) {
        return new StreamCodec<>() {
            public C decode(B buf) { T1 v1 = c1.decode(buf); T2 v2 = c2.decode(buf); T3 v3 = c3.decode(buf); T4 v4 = c4.decode(buf); T5 v5 = c5.decode(buf); T6 v6 = c6.decode(buf); T7 v7 = c7.decode(buf); T8 v8 = c8.decode(buf); T9 v9 = c9.decode(buf); return ctor.apply(v1, v2, v3, v4, v5, v6, v7, v8, v9); }
            public void encode(B buf, C value) { c1.encode(buf, g1.apply(value)); c2.encode(buf, g2.apply(value)); c3.encode(buf, g3.apply(value)); c4.encode(buf, g4.apply(value)); c5.encode(buf, g5.apply(value)); c6.encode(buf, g6.apply(value)); c7.encode(buf, g7.apply(value)); c8.encode(buf, g8.apply(value)); c9.encode(buf, g9.apply(value)); }
        };
    }
    static <B, C, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, Function<C, T1> g1, StreamCodec<? super B, T2> c2, Function<C, T2> g2, StreamCodec<? super B, T3> c3, Function<C, T3> g3, StreamCodec<? super B, T4> c4, Function<C, T4> g4, StreamCodec<? super B, T5> c5, Function<C, T5> g5, StreamCodec<? super B, T6> c6, Function<C, T6> g6, StreamCodec<? super B, T7> c7, Function<C, T7> g7, StreamCodec<? super B, T8> c8, Function<C, T8> g8, StreamCodec<? super B, T9> c9, Function<C, T9> g9, StreamCodec<? super B, T10> c10, Function<C, T10> g10, com.mojang.datafixers.util.Function10<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, C> ctor) {
        return new StreamCodec<>() {
            public C decode(B buf) { T1 v1 = c1.decode(buf); T2 v2 = c2.decode(buf); T3 v3 = c3.decode(buf); T4 v4 = c4.decode(buf); T5 v5 = c5.decode(buf); T6 v6 = c6.decode(buf); T7 v7 = c7.decode(buf); T8 v8 = c8.decode(buf); T9 v9 = c9.decode(buf); T10 v10 = c10.decode(buf); return ctor.apply(v1, v2, v3, v4, v5, v6, v7, v8, v9, v10); }
            public void encode(B buf, C value) { c1.encode(buf, g1.apply(value)); c2.encode(buf, g2.apply(value)); c3.encode(buf, g3.apply(value)); c4.encode(buf, g4.apply(value)); c5.encode(buf, g5.apply(value)); c6.encode(buf, g6.apply(value)); c7.encode(buf, g7.apply(value)); c8.encode(buf, g8.apply(value)); c9.encode(buf, g9.apply(value)); c10.encode(buf, g10.apply(value)); }
        };
    }

    @FunctionalInterface
    interface CodecOperation<B, S, T> {
        StreamCodec<B, T> apply(StreamCodec<B, S> codec);
    }
}
