// Stand-in for DataFixerUpper's JsonOps: DynamicOps over Gson's JsonElement.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.datafixers.util.Pair;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps(false);
    public static final JsonOps COMPRESSED = new JsonOps(true);
    private final boolean compressed;

    protected JsonOps(boolean compressed) { this.compressed = compressed; }

    @Override public JsonElement empty() { return JsonNull.INSTANCE; }
    @Override public JsonElement createNumeric(Number value) { return new JsonPrimitive(value); }
    @Override public JsonElement createBoolean(boolean value) { return new JsonPrimitive(value); }
    @Override public JsonElement createString(String value) { return new JsonPrimitive(value); }
    @Override public DataResult<Number> getNumberValue(JsonElement input) {
        if (input instanceof JsonPrimitive p) {
            if (p.isNumber()) return DataResult.success(p.getAsNumber());
            if (p.isBoolean()) return DataResult.success(p.getAsBoolean() ? 1 : 0);
            if (compressed && p.isString()) {
                try { return DataResult.success(Integer.parseInt(p.getAsString())); } catch (NumberFormatException ignored) { }
            }
        }
        return DataResult.error(() -> "Not a number: " + input);
    }
    @Override public DataResult<Boolean> getBooleanValue(JsonElement input) {
        if (input instanceof JsonPrimitive p) {
            if (p.isBoolean()) return DataResult.success(p.getAsBoolean());
            if (p.isNumber()) return DataResult.success(p.getAsNumber().byteValue() != 0);
        }
        return DataResult.error(() -> "Not a boolean: " + input);
    }
    @Override public DataResult<String> getStringValue(JsonElement input) {
        if (input instanceof JsonPrimitive p && (p.isString() || p.isNumber() && compressed)) return DataResult.success(p.getAsString());
        return DataResult.error(() -> "Not a string: " + input);
    }
    @Override public JsonElement createList(Stream<JsonElement> input) {
        JsonArray a = new JsonArray();
        input.forEach(a::add);
        return a;
    }
    @Override public DataResult<Stream<JsonElement>> getStream(JsonElement input) {
        if (input instanceof JsonArray a) return DataResult.success(StreamSupport.stream(a.spliterator(), false).map(e -> e.isJsonNull() ? null : e));
        return DataResult.error(() -> "Not a json array: " + input);
    }
    @Override public JsonElement createMap(Stream<Pair<JsonElement, JsonElement>> entries) {
        JsonObject o = new JsonObject();
        entries.forEach(p -> o.add(p.getFirst().getAsString(), p.getSecond()));
        return o;
    }
    @Override public DataResult<Stream<Pair<JsonElement, JsonElement>>> getMapValues(JsonElement input) {
        if (input instanceof JsonObject o) return DataResult.success(o.entrySet().stream().map(e -> Pair.of((JsonElement) new JsonPrimitive(e.getKey()), e.getValue() instanceof JsonNull ? null : e.getValue())));
        return DataResult.error(() -> "Not a JSON object: " + input);
    }
    @Override public DataResult<JsonElement> mergeToList(JsonElement list, JsonElement value) {
        if (!(list instanceof JsonArray) && list != empty()) return DataResult.error(() -> "mergeToList called with not a list: " + list, list);
        JsonArray a = new JsonArray();
        if (list instanceof JsonArray old) a.addAll(old);
        a.add(value);
        return DataResult.success(a);
    }
    @Override public DataResult<JsonElement> mergeToMap(JsonElement map, JsonElement key, JsonElement value) {
        if (!(map instanceof JsonObject) && map != empty()) return DataResult.error(() -> "mergeToMap called with not a map: " + map, map);
        // This stub rejects every key that is not a string primitive, whatever the compressed
        // flag; DataFixerUpper's JsonOps lets COMPRESSED take any primitive key, such as a number.
        if (!(key instanceof JsonPrimitive p && p.isString())) return DataResult.error(() -> "key is not a string: " + key, map);
        JsonObject o = new JsonObject();
        if (map instanceof JsonObject old) old.entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
        o.add(key.getAsString(), value);
        return DataResult.success(o);
    }
    @Override public JsonElement remove(JsonElement input, String key) {
        if (input instanceof JsonObject o) {
            JsonObject r = new JsonObject();
            o.entrySet().stream().filter(e -> !e.getKey().equals(key)).forEach(e -> r.add(e.getKey(), e.getValue()));
            return r;
        }
        return input;
    }
    @Override public <U> U convertTo(DynamicOps<U> outOps, JsonElement input) {
        if (outOps instanceof JsonOps) return (U) input;
        if (input == null || input instanceof JsonNull) return outOps.empty();
        if (input instanceof JsonObject) return convertMap(outOps, input);
        if (input instanceof JsonArray) return convertList(outOps, input);
        JsonPrimitive p = (JsonPrimitive) input;
        if (p.isString()) return outOps.createString(p.getAsString());
        if (p.isBoolean()) return outOps.createBoolean(p.getAsBoolean());
        java.math.BigDecimal d = p.getAsBigDecimal();
        try {
            long l = d.longValueExact();
            if ((byte) l == l) return outOps.createByte((byte) l);
            if ((short) l == l) return outOps.createShort((short) l);
            if ((int) l == l) return outOps.createInt((int) l);
            return outOps.createLong(l);
        } catch (ArithmeticException e) {
            double v = d.doubleValue();
            return (float) v == v ? outOps.createFloat((float) v) : outOps.createDouble(v);
        }
    }
    @Override public boolean compressMaps() { return compressed; }
    @Override public String toString() { return compressed ? "JSON (compressed)" : "JSON"; }
}
