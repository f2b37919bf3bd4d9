// Stand-in for DataFixerUpper's Dynamic: a value together with the ops of its format.
package com.mojang.serialization;

import java.util.Objects;

public class Dynamic<T> {
    private final DynamicOps<T> ops;
    private final T value;

    public Dynamic(DynamicOps<T> ops) { this(ops, ops.empty()); }
    public Dynamic(DynamicOps<T> ops, T value) { this.ops = ops; this.value = value == null ? ops.empty() : value; }
    public DynamicOps<T> getOps() { return ops; }
    public T getValue() { return value; }
    public <U> Dynamic<U> convert(DynamicOps<U> outOps) { return new Dynamic<>(outOps, ops == (Object) outOps ? (U) value : ops.convertTo(outOps, value)); }
    public <U> U cast(DynamicOps<U> outOps) { return convert(outOps).getValue(); }
    public <A> DataResult<A> read(Decoder<A> decoder) { return decoder.parse(ops, value); }
    /**
     * Here get returns a DataResult holding the sub-Dynamic, while DataFixerUpper's Dynamic.get
     * returns an OptionalDynamic.
     */
    public DataResult<Dynamic<T>> get(String key) { return ops.get(value, key).map(v -> new Dynamic<>(ops, v)); }
    public DataResult<String> asString() { return ops.getStringValue(value); }
    public String asString(String def) { return asString().result().orElse(def); }
    public int asInt(int def) { return ops.getNumberValue(value).result().map(Number::intValue).orElse(def); }
    public long asLong(long def) { return ops.getNumberValue(value).result().map(Number::longValue).orElse(def); }
    public double asDouble(double def) { return ops.getNumberValue(value).result().map(Number::doubleValue).orElse(def); }
    public boolean asBoolean(boolean def) { return ops.getBooleanValue(value).result().orElse(def); }
    @Override public boolean equals(Object o) { return o instanceof Dynamic<?> d && ops == d.ops && Objects.equals(value, d.value); }
    @Override public int hashCode() { return Objects.hash(ops, value); }
    @Override public String toString() { return "Dynamic[" + value + "]"; }
}
