// Stand-in for DataFixerUpper's RecordBuilder: collects the fields of a record being encoded.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RecordBuilder<T> {
    private final DynamicOps<T> ops;
    private final Map<String, T> fields = new LinkedHashMap<>();
    private final List<String> errors = new ArrayList<>();

    public RecordBuilder(DynamicOps<T> ops) { this.ops = ops; }
    public DynamicOps<T> ops() { return ops; }
    public RecordBuilder<T> add(String key, T value) { fields.put(key, value); return this; }
    public RecordBuilder<T> add(String key, DataResult<T> value) {
        value.resultOrPartial(errors::add).ifPresent(v -> fields.put(key, v));
        return this;
    }
    /**
     * A key that does not read as a string throws here, unlike DataFixerUpper's map builder, which
     * stores keys of the format's type as given.
     */
    public RecordBuilder<T> add(T key, T value) { return add(ops.getStringValue(key).getOrThrow(), value); }
    public <E> RecordBuilder<T> add(String key, E value, Encoder<E> encoder) { return add(key, encoder.encodeStart(ops, value)); }
    public RecordBuilder<T> withErrorsFrom(DataResult<?> result) { result.error().ifPresent(e -> errors.add(e.message())); return this; }
    public RecordBuilder<T> addError(String message) { errors.add(message); return this; }
    public DataResult<T> build(T prefix) {
        DataResult<T> merged = prefix == null || prefix.equals(ops.empty())
                ? DataResult.success(ops.createMap(fields.entrySet().stream().map(e -> Pair.of(ops.createString(e.getKey()), e.getValue()))))
                : ops.mergeToMap(prefix, mapOf());
        if (errors.isEmpty()) return merged;
        String msg = String.join("; ", errors);
        return merged.result().map(v -> DataResult.error(() -> msg, v)).orElseGet(() -> DataResult.error(() -> msg));
    }
    private Map<T, T> mapOf() {
        Map<T, T> m = new LinkedHashMap<>();
        fields.forEach((k, v) -> m.put(ops.createString(k), v));
        return m;
    }
    public DataResult<T> build(DataResult<T> prefix) { return prefix.flatMap(this::build); }
}
