// Stand-in for Minecraft's DataComponentPatch: component changes against a prototype (set values and removals).
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());
    private static final String REMOVED_PREFIX = "!";
    public static final Codec<DataComponentPatch> CODEC = Codec.unboundedMap(Codec.STRING, Codec.PASSTHROUGH).flatXmap(DataComponentPatch::fromRaw, DataComponentPatch::toRaw);
    public static final StreamCodec<RegistryFriendlyByteBuf, DataComponentPatch> STREAM_CODEC = StreamCodec.of(DataComponentPatch::write, DataComponentPatch::read);

    private final Map<DataComponentType<?>, Optional<?>> map;

    DataComponentPatch(Map<DataComponentType<?>, Optional<?>> map) { this.map = java.util.Collections.unmodifiableMap(new LinkedHashMap<>(map)); }

    public static Builder builder() { return new Builder(); }

    /** null: not in the patch; empty: removed; present: set. */
    @SuppressWarnings("unchecked")
    public <T> Optional<? extends T> get(DataComponentType<? extends T> type) { return (Optional<? extends T>) map.get(type); }
    public Set<Map.Entry<DataComponentType<?>, Optional<?>>> entrySet() { return map.entrySet(); }
    public int size() { return map.size(); }
    public boolean isEmpty() { return map.isEmpty(); }
    public DataComponentPatch forget(Predicate<DataComponentType<?>> pred) {
        Map<DataComponentType<?>, Optional<?>> m = new LinkedHashMap<>(map);
        m.keySet().removeIf(pred);
        return m.isEmpty() ? EMPTY : new DataComponentPatch(m);
    }
    public SplitResult split() {
        DataComponentMap.Builder added = DataComponentMap.builder();
        java.util.Set<DataComponentType<?>> removed = new java.util.LinkedHashSet<>();
        map.forEach((t, v) -> { if (v.isPresent()) setRaw(added, t, v.get()); else removed.add(t); });
        return new SplitResult(added.build(), removed);
    }
    @SuppressWarnings("unchecked") private static <T> void setRaw(DataComponentMap.Builder b, DataComponentType<T> t, Object v) { b.set(t, (T) v); }

    public record SplitResult(DataComponentMap added, Set<DataComponentType<?>> removed) {
        public static final SplitResult EMPTY = new SplitResult(DataComponentMap.EMPTY, Set.of());
    }

    private static DataResult<DataComponentPatch> fromRaw(Map<String, Dynamic<?>> raw) {
        Map<DataComponentType<?>, Optional<?>> out = new LinkedHashMap<>();
        for (Map.Entry<String, Dynamic<?>> e : raw.entrySet()) {
            boolean removed = e.getKey().startsWith(REMOVED_PREFIX);
            ResourceLocation id = ResourceLocation.tryParse(removed ? e.getKey().substring(1) : e.getKey());
            DataComponentType<?> type = id == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.get(id);
            if (type == null) return DataResult.error(() -> "Unknown component type: " + e.getKey());
            // This stub accepts a removal entry even for a transient type, while Minecraft's patch
            // key codec rejects a transient type whether or not the key has the removal prefix.
            if (removed) { out.put(type, Optional.empty()); continue; }
            if (type.isTransient()) return DataResult.error(() -> "Encountered transient component " + id);
            DataResult<?> v = type.codecOrThrow().parse(e.getValue());
            if (v.isError()) return DataResult.error(v.error().get().messageSupplier());
            out.put(type, Optional.of(v.getOrThrow()));
        }
        return DataResult.success(out.isEmpty() ? EMPTY : new DataComponentPatch(out));
    }
    private static DataResult<Map<String, Dynamic<?>>> toRaw(DataComponentPatch patch) {
        Map<String, Dynamic<?>> out = new LinkedHashMap<>();
        for (Map.Entry<DataComponentType<?>, Optional<?>> e : patch.map.entrySet()) {
            DataComponentType<?> type = e.getKey();
            if (type.isTransient()) continue;
            ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
            if (id == null) return DataResult.error(() -> "Unregistered component type " + type);
            if (e.getValue().isEmpty()) { out.put(REMOVED_PREFIX + id, new Dynamic<>(NbtOps.INSTANCE, new net.minecraft.nbt.CompoundTag())); continue; }
            DataResult<Tag> v = encode(type, e.getValue().get());
            if (v.isError()) return DataResult.error(v.error().get().messageSupplier());
            out.put(id.toString(), new Dynamic<>(NbtOps.INSTANCE, v.getOrThrow()));
        }
        return DataResult.success(out);
    }
    @SuppressWarnings("unchecked")
    private static <T> DataResult<Tag> encode(DataComponentType<T> type, Object v) { return type.codecOrThrow().encodeStart(NbtOps.INSTANCE, (T) v); }

    private static DataComponentPatch read(RegistryFriendlyByteBuf buf) {
        int added = buf.readVarInt(), removed = buf.readVarInt();
        if (added + removed == 0) return EMPTY;
        Map<DataComponentType<?>, Optional<?>> out = new LinkedHashMap<>();
        for (int i = 0; i < added; i++) {
            DataComponentType<?> type = DataComponentType.STREAM_CODEC.decode(buf);
            out.put(type, Optional.of(type.streamCodec().decode(buf)));
        }
        for (int i = 0; i < removed; i++) out.put(DataComponentType.STREAM_CODEC.decode(buf), Optional.empty());
        return new DataComponentPatch(out);
    }
    private static void write(RegistryFriendlyByteBuf buf, DataComponentPatch patch) {
        int added = (int) patch.map.values().stream().filter(Optional::isPresent).count();
        buf.writeVarInt(added);
        buf.writeVarInt(patch.map.size() - added);
        patch.map.forEach((t, v) -> { if (v.isPresent()) { DataComponentType.STREAM_CODEC.encode(buf, t); encodeValue(buf, t, v.get()); } });
        patch.map.forEach((t, v) -> { if (v.isEmpty()) DataComponentType.STREAM_CODEC.encode(buf, t); });
    }
    @SuppressWarnings("unchecked")
    private static <T> void encodeValue(RegistryFriendlyByteBuf buf, DataComponentType<T> t, Object v) { ((StreamCodec<RegistryFriendlyByteBuf, T>) t.streamCodec()).encode(buf, (T) v); }

    @Override public boolean equals(Object o) { return this == o || o instanceof DataComponentPatch p && p.map.equals(map); }
    @Override public int hashCode() { return map.hashCode(); }
    @Override public String toString() { return map.toString(); }

    public static class Builder {
        private final Map<DataComponentType<?>, Optional<?>> map = new LinkedHashMap<>();
        Builder() { }
        public <T> Builder set(DataComponentType<T> type, T value) { map.put(type, Optional.of(value)); return this; }
        public <T> Builder remove(DataComponentType<T> type) { map.put(type, Optional.empty()); return this; }
        public <T> Builder set(TypedDataComponent<T> t) { return set(t.type(), t.value()); }
        public DataComponentPatch build() { return map.isEmpty() ? EMPTY : new DataComponentPatch(map); }
    }
}
