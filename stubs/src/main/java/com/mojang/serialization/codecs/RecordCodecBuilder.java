// Stand-in for DataFixerUpper's RecordCodecBuilder: builds a record codec from field codecs and a constructor.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.util.*;
import com.mojang.serialization.*;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

@SuppressWarnings("unchecked")
public final class RecordCodecBuilder<O, F> {
    private final Function<O, F> getter;
    private final MapCodec<F> codec;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) { this.getter = getter; this.codec = codec; }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) { return new RecordCodecBuilder<>(getter, codec); }
    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, String name, Codec<F> codec) { return of(getter, codec.fieldOf(name)); }
    public static <O, F> RecordCodecBuilder<O, F> point(F value) { return of(o -> value, MapCodec.unit(value)); }
    public static <O> Instance<O> instance() { return new Instance<>(); }

    public static <O> Codec<O> create(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) { return mapCodec(builder).codec(); }
    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) { RecordCodecBuilder<O, O> b = builder.apply(new Instance<>()); return b.codec; }
    public static <O> MapCodec<O> build(RecordCodecBuilder<O, O> builder) { return builder.codec; }

    public <R> RecordCodecBuilder<O, R> map(Function<? super F, ? extends R> f) {
        return of(o -> { throw new UnsupportedOperationException("mapped record field has no getter"); }, codec.xmap(f, r -> { throw new UnsupportedOperationException(); }));
    }

    public static final class Instance<O> {
        public <A> RecordCodecBuilder<O, A> point(A value) { return RecordCodecBuilder.point(value); }
        public <A> RecordCodecBuilder<O, A> stable(A value) { return RecordCodecBuilder.point(value); }
        public <T1> P1<O, T1> group(RecordCodecBuilder<O, T1> f1) { return new P1<>(List.of(f1)); }
        public <T1, T2> P2<O, T1, T2> group(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2) { return new P2<>(List.of(f1, f2)); }
        public <T1, T2, T3> P3<O, T1, T2, T3> group(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2, RecordCodecBuilder<O, T3> f3) { return new P3<>(List.of(f1, f2, f3)); }
        public <T1, T2, T3, T4> P4<O, T1, T2, T3, T4> group(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2, RecordCodecBuilder<O, T3> f3, RecordCodecBuilder<O, T4> f4) { return new P4<>(List.of(f1, f2, f3, f4)); }
        public <T1, T2, T3, T4, T5> P5<O, T1, T2, T3, T4, T5> group(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2, RecordCodecBuilder<O, T3> f3, RecordCodecBuilder<O, T4> f4, RecordCodecBuilder<O, T5> f5) { return new P5<>(List.of(f1, f2, f3, f4, f5)); }
        public <T1, T2, T3, T4, T5, T6> P6<O, T1, T2, T3, T4, T5, T6> group(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2, RecordCodecBuilder<O, T3> f3, RecordCodecBuilder<O, T4> f4, RecordCodecBuilder<O, T5> f5, RecordCodecBuilder<O, T6> f6) { return new P6<>(List.of(f1, f2, f3, f4, f5, f6)); }
        public <T1, T2, T3, T4, T5, T6, T7> P7<O, T1, T2, T3, T4, T5, T6, T7> group(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2, RecordCodecBuilder<O, T3> f3, RecordCodecBuilder<O, T4> f4, RecordCodecBuilder<O, T5> f5, RecordCodecBuilder<O, T6> f6, RecordCodecBuilder<O, T7> f7) { return new P7<>(List.of(f1, f2, f3, f4, f5, f6, f7)); }
        public <T1, T2, T3, T4, T5, T6, T7, T8> P8<O, T1, T2, T3, T4, T5, T6, T7, T8> group(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2, RecordCodecBuilder<O, T3> f3, RecordCodecBuilder<O, T4> f4, RecordCodecBuilder<O, T5> f5, RecordCodecBuilder<O, T6> f6, RecordCodecBuilder<O, T7> f7, RecordCodecBuilder<O, T8> f8) { return new P8<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8)); }
        public <T1, T2, T3, T4, T5, T6, T7, T8, T9> P9<O, T1, T2, T3, T4, T5, T6, T7, T8, T9> group(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2, RecordCodecBuilder<O, T3> f3, RecordCodecBuilder<O, T4> f4, RecordCodecBuilder<O, T5> f5, RecordCodecBuilder<O, T6> f6, RecordCodecBuilder<O, T7> f7, RecordCodecBuilder<O, T8> f8, RecordCodecBuilder<O, T9> f9) { return new P9<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9)); }
        public <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> P10<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> group(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2, RecordCodecBuilder<O, T3> f3, RecordCodecBuilder<O, T4> f4, RecordCodecBuilder<O, T5> f5, RecordCodecBuilder<O, T6> f6, RecordCodecBuilder<O, T7> f7, RecordCodecBuilder<O, T8> f8, RecordCodecBuilder<O, T9> f9, RecordCodecBuilder<O, T10> f10) { return new P10<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10)); }
        public <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> P11<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> group(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2, RecordCodecBuilder<O, T3> f3, RecordCodecBuilder<O, T4> f4, RecordCodecBuilder<O, T5> f5, RecordCodecBuilder<O, T6> f6, RecordCodecBuilder<O, T7> f7, RecordCodecBuilder<O, T8> f8, RecordCodecBuilder<O, T9> f9, RecordCodecBuilder<O, T10> f10, RecordCodecBuilder<O, T11> f11) { return new P11<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11)); }
        public <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> P12<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> group(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2, RecordCodecBuilder<O, T3> f3, RecordCodecBuilder<O, T4> f4, RecordCodecBuilder<O, T5> f5, RecordCodecBuilder<O, T6> f6, RecordCodecBuilder<O, T7> f7, RecordCodecBuilder<O, T8> f8, RecordCodecBuilder<O, T9> f9, RecordCodecBuilder<O, T10> f10, RecordCodecBuilder<O, T11> f11, RecordCodecBuilder<O, T12> f12) { return new P12<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12)); }
        public <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13> P13<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13> group(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2, RecordCodecBuilder<O, T3> f3, RecordCodecBuilder<O, T4> f4, RecordCodecBuilder<O, T5> f5, RecordCodecBuilder<O, T6> f6, RecordCodecBuilder<O, T7> f7, RecordCodecBuilder<O, T8> f8, RecordCodecBuilder<O, T9> f9, RecordCodecBuilder<O, T10> f10, RecordCodecBuilder<O, T11> f11, RecordCodecBuilder<O, T12> f12, RecordCodecBuilder<O, T13> f13) { return new P13<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12, f13)); }
        public <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14> P14<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14> group(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2, RecordCodecBuilder<O, T3> f3, RecordCodecBuilder<O, T4> f4, RecordCodecBuilder<O, T5> f5, RecordCodecBuilder<O, T6> f6, RecordCodecBuilder<O, T7> f7, RecordCodecBuilder<O, T8> f8, RecordCodecBuilder<O, T9> f9, RecordCodecBuilder<O, T10> f10, RecordCodecBuilder<O, T11> f11, RecordCodecBuilder<O, T12> f12, RecordCodecBuilder<O, T13> f13, RecordCodecBuilder<O, T14> f14) { return new P14<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12, f13, f14)); }
        public <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15> P15<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15> group(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2, RecordCodecBuilder<O, T3> f3, RecordCodecBuilder<O, T4> f4, RecordCodecBuilder<O, T5> f5, RecordCodecBuilder<O, T6> f6, RecordCodecBuilder<O, T7> f7, RecordCodecBuilder<O, T8> f8, RecordCodecBuilder<O, T9> f9, RecordCodecBuilder<O, T10> f10, RecordCodecBuilder<O, T11> f11, RecordCodecBuilder<O, T12> f12, RecordCodecBuilder<O, T13> f13, RecordCodecBuilder<O, T14> f14, RecordCodecBuilder<O, T15> f15) { return new P15<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12, f13, f14, f15)); }
        public <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16> P16<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16> group(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2, RecordCodecBuilder<O, T3> f3, RecordCodecBuilder<O, T4> f4, RecordCodecBuilder<O, T5> f5, RecordCodecBuilder<O, T6> f6, RecordCodecBuilder<O, T7> f7, RecordCodecBuilder<O, T8> f8, RecordCodecBuilder<O, T9> f9, RecordCodecBuilder<O, T10> f10, RecordCodecBuilder<O, T11> f11, RecordCodecBuilder<O, T12> f12, RecordCodecBuilder<O, T13> f13, RecordCodecBuilder<O, T14> f14, RecordCodecBuilder<O, T15> f15, RecordCodecBuilder<O, T16> f16) { return new P16<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12, f13, f14, f15, f16)); }
    }

    public abstract static class Product<O> {
        private final List<RecordCodecBuilder<O, ?>> fields;
        Product(List<RecordCodecBuilder<O, ?>> fields) { this.fields = fields; }

        RecordCodecBuilder<O, O> build(Function<Object[], O> ctor) {
            MapCodec<O> codec = new MapCodec<>() {
                @Override public <T> DataResult<O> decode(DynamicOps<T> ops, MapLike<T> input) {
                    Object[] values = new Object[fields.size()];
                    List<String> errors = new ArrayList<>();
                    for (int i = 0; i < values.length; i++) {
                        DataResult<?> r = fields.get(i).codec.decode(ops, input);
                        if (r.isError()) errors.add(r.error().get().message());
                        else values[i] = r.getOrThrow();
                    }
                    if (!errors.isEmpty()) return DataResult.error(() -> String.join("; ", errors));
                    // A RuntimeException thrown by the constructor function becomes an error
                    // result in this stub, carrying the exception's message, or the text "null"
                    // when the message is null. DataFixerUpper's RecordCodecBuilder does not catch
                    // it, so there the exception leaves decode.
                    try {
                        return DataResult.success(ctor.apply(values));
                    } catch (RuntimeException e) {
                        return DataResult.error(() -> String.valueOf(e.getMessage()));
                    }
                }
                @Override public <T> RecordBuilder<T> encode(O input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                    for (RecordCodecBuilder<O, ?> f : fields) encodeField(f, input, ops, prefix);
                    return prefix;
                }
                @Override public String toString() { return "RecordCodec" + fields.stream().map(f -> f.codec.toString()).toList(); }
            };
            return new RecordCodecBuilder<>(Function.identity(), codec);
        }
        private static <O, F, T> void encodeField(RecordCodecBuilder<O, F> f, O input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
            f.codec.encode(f.getter.apply(input), ops, prefix);
        }
    }

    public static final class P1<O, T1> extends Product<O> {
        P1(List<RecordCodecBuilder<O, ?>> fields) { super(fields); }
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function<T1, O> f) { return build(v -> f.apply((T1) v[0])); }
    }
    public static final class P2<O, T1, T2> extends Product<O> {
        P2(List<RecordCodecBuilder<O, ?>> fields) { super(fields); }
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, BiFunction<T1, T2, O> f) { return build(v -> f.apply((T1) v[0], (T2) v[1])); }
    }
    public static final class P3<O, T1, T2, T3> extends Product<O> {
        P3(List<RecordCodecBuilder<O, ?>> fields) { super(fields); }
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function3<T1, T2, T3, O> f) { return build(v -> f.apply((T1) v[0], (T2) v[1], (T3) v[2])); }
    }
    public static final class P4<O, T1, T2, T3, T4> extends Product<O> {
        P4(List<RecordCodecBuilder<O, ?>> fields) { super(fields); }
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function4<T1, T2, T3, T4, O> f) { return build(v -> f.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3])); }
    }
    public static final class P5<O, T1, T2, T3, T4, T5> extends Product<O> {
        P5(List<RecordCodecBuilder<O, ?>> fields) { super(fields); }
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function5<T1, T2, T3, T4, T5, O> f) { return build(v -> f.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4])); }
    }
    public static final class P6<O, T1, T2, T3, T4, T5, T6> extends Product<O> {
        P6(List<RecordCodecBuilder<O, ?>> fields) { super(fields); }
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function6<T1, T2, T3, T4, T5, T6, O> f) { return build(v -> f.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5])); }
    }
    public static final class P7<O, T1, T2, T3, T4, T5, T6, T7> extends Product<O> {
        P7(List<RecordCodecBuilder<O, ?>> fields) { super(fields); }
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function7<T1, T2, T3, T4, T5, T6, T7, O> f) { return build(v -> f.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6])); }
    }
    public static final class P8<O, T1, T2, T3, T4, T5, T6, T7, T8> extends Product<O> {
        P8(List<RecordCodecBuilder<O, ?>> fields) { super(fields); }
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function8<T1, T2, T3, T4, T5, T6, T7, T8, O> f) { return build(v -> f.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7])); }
    }
    public static final class P9<O, T1, T2, T3, T4, T5, T6, T7, T8, T9> extends Product<O> {
        P9(List<RecordCodecBuilder<O, ?>> fields) { super(fields); }
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function9<T1, T2, T3, T4, T5, T6, T7, T8, T9, O> f) { return build(v -> f.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8])); }
    }
    public static final class P10<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> extends Product<O> {
        P10(List<RecordCodecBuilder<O, ?>> fields) { super(fields); }
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function10<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, O> f) { return build(v -> f.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8], (T10) v[9])); }
    }
    public static final class P11<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> extends Product<O> {
        P11(List<RecordCodecBuilder<O, ?>> fields) { super(fields); }
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function11<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, O> f) { return build(v -> f.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8], (T10) v[9], (T11) v[10])); }
    }
    public static final class P12<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> extends Product<O> {
        P12(List<RecordCodecBuilder<O, ?>> fields) { super(fields); }
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function12<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, O> f) { return build(v -> f.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8], (T10) v[9], (T11) v[10], (T12) v[11])); }
    }
    public static final class P13<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13> extends Product<O> {
        P13(List<RecordCodecBuilder<O, ?>> fields) { super(fields); }
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function13<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, O> f) { return build(v -> f.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8], (T10) v[9], (T11) v[10], (T12) v[11], (T13) v[12])); }
    }
    public static final class P14<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14> extends Product<O> {
        P14(List<RecordCodecBuilder<O, ?>> fields) { super(fields); }
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function14<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, O> f) { return build(v -> f.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8], (T10) v[9], (T11) v[10], (T12) v[11], (T13) v[12], (T14) v[13])); }
    }
    public static final class P15<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15> extends Product<O> {
        P15(List<RecordCodecBuilder<O, ?>> fields) { super(fields); }
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function15<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, O> f) { return build(v -> f.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8], (T10) v[9], (T11) v[10], (T12) v[11], (T13) v[12], (T14) v[13], (T15) v[14])); }
    }
    public static final class P16<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16> extends Product<O> {
        P16(List<RecordCodecBuilder<O, ?>> fields) { super(fields); }
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function16<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16, O> f) { return build(v -> f.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8], (T10) v[9], (T11) v[10], (T12) v[11], (T13) v[12], (T14) v[13], (T15) v[14], (T16) v[15])); }
    }
}
