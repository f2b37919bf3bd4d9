// Stand-in for DataFixerUpper's MapLike: read access to a map in some data format, by string key.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.Map;
import java.util.stream.Stream;

public interface MapLike<T> {
    T get(String key);
    Stream<Pair<T, T>> entries();
    default T get(T key) { return null; }

    static <T> MapLike<T> of(DynamicOps<T> ops, Map<String, T> map) {
        return new MapLike<>() {
            @Override public T get(String key) { return map.get(key); }
            @Override public Stream<Pair<T, T>> entries() { return map.entrySet().stream().map(e -> Pair.of(ops.createString(e.getKey()), e.getValue())); }
            @Override public String toString() { return "MapLike" + map; }
        };
    }
}
