// Stand-in for DataFixerUpper's JavaOps: DynamicOps over plain Java objects (Map, List, String, Number, Boolean).
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class JavaOps implements DynamicOps<Object> {
    public static final JavaOps INSTANCE = new JavaOps();
    private static final Object EMPTY = new Object() { public String toString() { return "<empty>"; } };

    private JavaOps() { }

    /**
     * The empty value here is a private marker object that prints as "<empty>", unlike
     * DataFixerUpper's JavaOps, which uses null for empty; convertTo in this stub turns both that
     * marker and null into the target ops' empty value.
     */
    @Override public Object empty() { return EMPTY; }
    @Override public Object emptyMap() { return Map.of(); }
    @Override public Object emptyList() { return List.of(); }
    @Override public Object createNumeric(Number value) { return value; }
    @Override public Object createByte(byte v) { return v; }
    @Override public Object createShort(short v) { return v; }
    @Override public Object createInt(int v) { return v; }
    @Override public Object createLong(long v) { return v; }
    @Override public Object createFloat(float v) { return v; }
    @Override public Object createDouble(double v) { return v; }
    @Override public Object createBoolean(boolean v) { return v; }
    @Override public Object createString(String value) { return value; }
    @Override public DataResult<Number> getNumberValue(Object input) {
        if (input instanceof Number n) return DataResult.success(n);
        if (input instanceof Boolean b) return DataResult.success(b ? 1 : 0);
        return DataResult.error(() -> "Not a number: " + input);
    }
    @Override public DataResult<Boolean> getBooleanValue(Object input) {
        if (input instanceof Boolean b) return DataResult.success(b);
        if (input instanceof Number n) return DataResult.success(n.byteValue() != 0);
        return DataResult.error(() -> "Not a boolean: " + input);
    }
    @Override public DataResult<String> getStringValue(Object input) {
        return input instanceof String s ? DataResult.success(s) : DataResult.error(() -> "Not a string: " + input);
    }
    @Override public Object createList(Stream<Object> input) { return input.toList(); }
    @Override public DataResult<Stream<Object>> getStream(Object input) {
        if (input instanceof List<?> l) return DataResult.success(l.stream().map(o -> (Object) o));
        return DataResult.error(() -> "Not a list: " + input);
    }
    @Override public Object createMap(Stream<Pair<Object, Object>> entries) {
        Map<Object, Object> m = new LinkedHashMap<>();
        entries.forEach(p -> m.put(p.getFirst(), p.getSecond()));
        return m;
    }
    @Override public DataResult<Stream<Pair<Object, Object>>> getMapValues(Object input) {
        if (input instanceof Map<?, ?> m) return DataResult.success(m.entrySet().stream().map(e -> Pair.of((Object) e.getKey(), (Object) e.getValue())));
        return DataResult.error(() -> "Not a map: " + input);
    }
    @Override public <U> U convertTo(DynamicOps<U> outOps, Object input) {
        if (outOps == (Object) this) return (U) input;
        if (input == EMPTY || input == null) return outOps.empty();
        if (input instanceof Map<?, ?>) return convertMap(outOps, input);
        if (input instanceof List<?>) return convertList(outOps, input);
        if (input instanceof String s) return outOps.createString(s);
        if (input instanceof Boolean b) return outOps.createBoolean(b);
        if (input instanceof Byte b) return outOps.createByte(b);
        if (input instanceof Short s) return outOps.createShort(s);
        if (input instanceof Integer i) return outOps.createInt(i);
        if (input instanceof Long l) return outOps.createLong(l);
        if (input instanceof Float f) return outOps.createFloat(f);
        if (input instanceof Number n) return outOps.createDouble(n.doubleValue());
        throw new IllegalStateException("Don't know how to convert " + input);
    }
    @Override public String toString() { return "Java"; }
}
