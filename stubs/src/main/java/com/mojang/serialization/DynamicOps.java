// Stand-in for DataFixerUpper's DynamicOps: how to build and read one data format (NBT, JSON, Java objects).
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();
    T createNumeric(Number value);
    T createString(String value);
    T createList(Stream<T> input);
    T createMap(Stream<Pair<T, T>> entries);
    DataResult<Number> getNumberValue(T input);
    DataResult<String> getStringValue(T input);
    DataResult<Stream<T>> getStream(T input);
    DataResult<Stream<Pair<T, T>>> getMapValues(T input);
    /** Converts a value of this format into another format. */
    <U> U convertTo(DynamicOps<U> outOps, T input);

    default T emptyMap() { return createMap(Stream.empty()); }
    default T emptyList() { return createList(Stream.empty()); }
    default T createByte(byte v) { return createNumeric(v); }
    default T createShort(short v) { return createNumeric(v); }
    default T createInt(int v) { return createNumeric(v); }
    default T createLong(long v) { return createNumeric(v); }
    default T createFloat(float v) { return createNumeric(v); }
    default T createDouble(double v) { return createNumeric(v); }
    default T createBoolean(boolean v) { return createByte((byte) (v ? 1 : 0)); }
    default DataResult<Boolean> getBooleanValue(T input) { return getNumberValue(input).map(n -> n.byteValue() != 0); }
    default Number getNumberValue(T input, Number def) { return getNumberValue(input).result().orElse(def); }

    default T createMap(Map<T, T> map) { return createMap(map.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue()))); }
    /**
     * Unlike DataFixerUpper, which builds the MapLike over keys of the format's own type, this
     * stub fails the whole map when any key does not read as a string, and the error lists those
     * keys. A repeated key keeps its last value here instead of giving an error.
     */
    default DataResult<MapLike<T>> getMap(T input) {
        return getMapValues(input).flatMap(entries -> {
            Map<String, T> map = new LinkedHashMap<>();
            List<String> bad = new ArrayList<>();
            entries.forEach(p -> getStringValue(p.getFirst()).result().ifPresentOrElse(k -> map.put(k, p.getSecond()), () -> bad.add(String.valueOf(p.getFirst()))));
            if (!bad.isEmpty()) return DataResult.error(() -> "Map keys are not strings: " + bad);
            return DataResult.success(MapLike.of(this, map));
        });
    }
    default DataResult<Consumer<Consumer<T>>> getList(T input) { return getStream(input).map(s -> { List<T> l = s.toList(); return c -> l.forEach(c); }); }

    default T createByteList(ByteBuffer input) {
        List<T> out = new ArrayList<>();
        for (int i = 0; i < input.capacity(); i++) out.add(createByte(input.get(i)));
        return createList(out.stream());
    }
    default DataResult<ByteBuffer> getByteBuffer(T input) {
        return getStream(input).flatMap(s -> {
            List<T> l = s.toList();
            ByteBuffer buf = ByteBuffer.allocate(l.size());
            for (int i = 0; i < l.size(); i++) {
                DataResult<Number> n = getNumberValue(l.get(i));
                if (n.isError()) return DataResult.error(() -> "Some elements are not bytes: " + input);
                buf.put(i, n.getOrThrow().byteValue());
            }
            return DataResult.success(buf);
        });
    }
    default T createIntList(IntStream input) { return createList(input.mapToObj(this::createInt)); }
    default DataResult<IntStream> getIntStream(T input) {
        return getStream(input).flatMap(s -> {
            List<T> l = s.toList();
            int[] out = new int[l.size()];
            for (int i = 0; i < out.length; i++) {
                DataResult<Number> n = getNumberValue(l.get(i));
                if (n.isError()) return DataResult.error(() -> "Some elements are not ints: " + input);
                out[i] = n.getOrThrow().intValue();
            }
            return DataResult.success(IntStream.of(out));
        });
    }
    default T createLongList(LongStream input) { return createList(input.mapToObj(this::createLong)); }
    default DataResult<LongStream> getLongStream(T input) {
        return getStream(input).flatMap(s -> {
            List<T> l = s.toList();
            long[] out = new long[l.size()];
            for (int i = 0; i < out.length; i++) {
                DataResult<Number> n = getNumberValue(l.get(i));
                if (n.isError()) return DataResult.error(() -> "Some elements are not longs: " + input);
                out[i] = n.getOrThrow().longValue();
            }
            return DataResult.success(LongStream.of(out));
        });
    }

    /**
     * DataFixerUpper declares mergeToList, the single-entry mergeToMap and remove with no default
     * body; these defaults rebuild the whole list or map through getStream or getMapValues.
     */
    default DataResult<T> mergeToList(T list, T value) {
        if (list == null || list.equals(empty())) return DataResult.success(createList(Stream.of(value)));
        return getStream(list).map(s -> createList(Stream.concat(s, Stream.of(value))));
    }
    default DataResult<T> mergeToMap(T map, T key, T value) {
        if (map == null || map.equals(empty())) return DataResult.success(createMap(Stream.of(Pair.of(key, value))));
        return getMapValues(map).map(s -> createMap(Stream.concat(s, Stream.of(Pair.of(key, value)))));
    }
    default DataResult<T> mergeToMap(T map, Map<T, T> values) {
        DataResult<T> r = DataResult.success(map);
        for (Map.Entry<T, T> e : values.entrySet()) r = r.flatMap(m -> mergeToMap(m, e.getKey(), e.getValue()));
        return r;
    }
    /**
     * A null prefix counts as empty here; in DataFixerUpper only a prefix equal to empty() passes,
     * so a null prefix gets an error.
     */
    default DataResult<T> mergeToPrimitive(T prefix, T value) {
        if (prefix == null || prefix.equals(empty())) return DataResult.success(value);
        return DataResult.error(() -> "Do not know how to append a primitive value " + value + " to " + prefix);
    }
    default DataResult<T> get(T input, String key) {
        return getMap(input).flatMap(m -> { T v = m.get(key); return v == null ? DataResult.error(() -> "No element " + key + " in the map " + input) : DataResult.success(v); });
    }
    default T set(T input, String key, T value) { return mergeToMap(input, createString(key), value).result().orElse(input); }
    default T remove(T input, String key) {
        return getMapValues(input).map(s -> createMap(s.filter(p -> !getStringValue(p.getFirst()).result().map(key::equals).orElse(false)))).result().orElse(input);
    }
    default boolean compressMaps() { return false; }
    default RecordBuilder<T> mapBuilder() { return new RecordBuilder<>(this); }

    /** Generic conversion used by the formats' convertTo: map, list, string, then number. */
    default <U> U convertMap(DynamicOps<U> outOps, T input) {
        return outOps.createMap(getMapValues(input).result().orElseGet(Stream::empty).map(p -> Pair.of(convertTo(outOps, p.getFirst()), convertTo(outOps, p.getSecond()))));
    }
    default <U> U convertList(DynamicOps<U> outOps, T input) {
        return outOps.createList(getStream(input).result().orElseGet(Stream::empty).map(e -> convertTo(outOps, e)));
    }
}
