// Stand-in for Minecraft's DataComponentMap: a read-only map from component type to value.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public interface DataComponentMap extends Iterable<TypedDataComponent<?>> {
    DataComponentMap EMPTY = new Simple(Map.of());
    Codec<DataComponentMap> CODEC = makeCodecFromMap(Codec.unboundedMap(DataComponentType.PERSISTENT_CODEC, Codec.PASSTHROUGH).flatXmap(
            raw -> {
                Map<DataComponentType<?>, Object> out = new LinkedHashMap<>();
                for (Map.Entry<DataComponentType<?>, com.mojang.serialization.Dynamic<?>> e : raw.entrySet()) {
                    DataResult<?> r = e.getKey().codecOrThrow().parse(e.getValue());
                    if (r.isError()) return DataResult.error(r.error().get().messageSupplier());
                    out.put(e.getKey(), r.getOrThrow());
                }
                return DataResult.success(out);
            },
            map -> {
                Map<DataComponentType<?>, com.mojang.serialization.Dynamic<?>> out = new LinkedHashMap<>();
                for (Map.Entry<DataComponentType<?>, Object> e : map.entrySet()) {
                    if (e.getKey().isTransient()) continue;
                    DataResult<net.minecraft.nbt.Tag> r = encode(e.getKey(), e.getValue());
                    if (r.isError()) return DataResult.error(r.error().get().messageSupplier());
                    // Each value is first encoded to NBT and wrapped as a Dynamic, so other
                    // formats get the NBT form (a boolean becomes a byte); Minecraft's map codec
                    // encodes each value straight into the target format.
                    out.put(e.getKey(), new com.mojang.serialization.Dynamic<>(net.minecraft.nbt.NbtOps.INSTANCE, r.getOrThrow()));
                }
                return DataResult.success(out);
            }));

    @SuppressWarnings("unchecked")
    private static <T> DataResult<net.minecraft.nbt.Tag> encode(DataComponentType<T> type, Object value) { return type.codecOrThrow().encodeStart(net.minecraft.nbt.NbtOps.INSTANCE, (T) value); }
    static Codec<DataComponentMap> makeCodecFromMap(Codec<Map<DataComponentType<?>, Object>> codec) {
        return codec.xmap(m -> m.isEmpty() ? EMPTY : new Simple(m), map -> {
            Map<DataComponentType<?>, Object> m = new LinkedHashMap<>();
            for (TypedDataComponent<?> t : map) if (!t.type().isTransient()) m.put(t.type(), t.value());
            return m;
        });
    }

    <T> T get(DataComponentType<? extends T> type);
    Set<DataComponentType<?>> keySet();

    default boolean has(DataComponentType<?> type) { return get(type) != null; }
    default <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) { T v = get(type); return v != null ? v : fallback; }
    default <T> TypedDataComponent<T> getTyped(DataComponentType<T> type) { T v = get(type); return v == null ? null : new TypedDataComponent<>(type, v); }
    @Override default Iterator<TypedDataComponent<?>> iterator() { return stream().iterator(); }
    default Stream<TypedDataComponent<?>> stream() { return keySet().stream().map(t -> TypedDataComponent.createUnchecked((DataComponentType<Object>) t, get(t))); }
    default int size() { return keySet().size(); }
    default boolean isEmpty() { return size() == 0; }
    default DataComponentMap filter(Predicate<DataComponentType<?>> pred) {
        Map<DataComponentType<?>, Object> m = new LinkedHashMap<>();
        for (TypedDataComponent<?> t : this) if (pred.test(t.type())) m.put(t.type(), t.value());
        return new Simple(m);
    }

    static DataComponentMap composite(DataComponentMap prototype, DataComponentMap overrides) {
        return new DataComponentMap() {
            public <T> T get(DataComponentType<? extends T> type) { T v = overrides.get(type); return v != null ? v : prototype.get(type); }
            public Set<DataComponentType<?>> keySet() { Set<DataComponentType<?>> s = new LinkedHashSet<>(prototype.keySet()); s.addAll(overrides.keySet()); return s; }
        };
    }
    static Builder builder() { return new Builder(); }

    class Builder {
        private final Map<DataComponentType<?>, Object> map = new IdentityHashMap<>();
        private final java.util.List<DataComponentType<?>> order = new java.util.ArrayList<>();
        Builder() { }
        public <T> Builder set(DataComponentType<T> type, T value) {
            if (value != null) { if (map.put(type, value) == null) order.add(type); }
            else if (map.remove(type) != null) order.remove(type);
            return this;
        }
        public <T> Builder set(java.util.function.Supplier<? extends DataComponentType<T>> type, T value) { return set(type.get(), value); }
        public Builder addAll(DataComponentMap other) { for (TypedDataComponent<?> t : other) setTyped(t); return this; }
        private <T> void setTyped(TypedDataComponent<T> t) { set(t.type(), t.value()); }
        public DataComponentMap build() {
            if (map.isEmpty()) return EMPTY;
            Map<DataComponentType<?>, Object> m = new LinkedHashMap<>();
            for (DataComponentType<?> t : order) m.put(t, map.get(t));
            return new Simple(m);
        }
    }

    final class Simple implements DataComponentMap {
        private final Map<DataComponentType<?>, Object> map;
        Simple(Map<DataComponentType<?>, Object> map) { this.map = java.util.Collections.unmodifiableMap(new LinkedHashMap<>(map)); }
        @SuppressWarnings("unchecked") @Override public <T> T get(DataComponentType<? extends T> type) { return (T) map.get(type); }
        @Override public Set<DataComponentType<?>> keySet() { return map.keySet(); }
        @Override public boolean equals(Object o) { return o instanceof DataComponentMap d && d.size() == size() && keySet().stream().allMatch(t -> java.util.Objects.equals(get(t), d.get(t))); }
        @Override public int hashCode() { return map.hashCode(); }
        @Override public String toString() { return map.entrySet().stream().map(e -> e.getKey() + "=>" + e.getValue()).collect(Collectors.joining(", ", "{", "}")); }
    }
}
