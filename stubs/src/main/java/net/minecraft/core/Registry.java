// Stand-in for Minecraft's Registry: id <-> value map of one kind of game object, with holders and tags.
package net.minecraft.core;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();
    ResourceLocation getKey(T value);
    Optional<ResourceKey<T>> getResourceKey(T value);
    int getId(T value);
    T byId(int id);
    int size();
    T get(ResourceKey<T> key);
    T get(ResourceLocation id);
    Set<ResourceLocation> keySet();
    Set<Map.Entry<ResourceKey<T>, T>> entrySet();
    Set<ResourceKey<T>> registryKeySet();
    boolean containsKey(ResourceLocation id);
    boolean containsKey(ResourceKey<T> key);
    Optional<Holder.Reference<T>> getHolder(int id);
    Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key);
    Holder<T> wrapAsHolder(T value);
    Stream<Holder.Reference<T>> holders();
    Optional<HolderSet.Named<T>> getTag(TagKey<T> tag);
    HolderSet.Named<T> getOrCreateTag(TagKey<T> tag);
    Stream<Pair<TagKey<T>, HolderSet.Named<T>>> getTags();
    void bindTags(Map<TagKey<T>, List<Holder<T>>> tags);
    void resetTags();
    HolderLookup.RegistryLookup<T> asLookup();

    default Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(get(id)); }
    /** NeoForge registry extension: an old id that resolves to the entry at another id. */
    default void addAlias(ResourceLocation from, ResourceLocation to) { throw new UnsupportedOperationException("aliases: " + key()); }
    default Optional<T> getOptional(ResourceKey<T> key) { return Optional.ofNullable(get(key)); }
    default T getOrThrow(ResourceKey<T> key) { T v = get(key); if (v == null) throw new IllegalStateException("Missing key in " + key() + ": " + key); return v; }
    default Optional<Holder.Reference<T>> getHolder(ResourceLocation id) { return getHolder(ResourceKey.create(key(), id)); }
    default Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) { return getHolder(key).orElseThrow(() -> new IllegalStateException("Missing key in " + key() + ": " + key)); }
    default Optional<Holder.Reference<T>> getAny() { return holders().findFirst(); }
    default Optional<Holder.Reference<T>> getRandom(RandomSource random) { List<Holder.Reference<T>> l = holders().toList(); return l.isEmpty() ? Optional.empty() : Optional.of(l.get(random.nextInt(l.size()))); }
    default Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) { return getTag(tag).<Iterable<Holder<T>>>map(s -> s).orElse(List.of()); }
    default Stream<TagKey<T>> getTagNames() { return getTags().map(Pair::getFirst); }
    default Stream<T> stream() { return StreamSupport.stream(spliterator(), false); }
    default ResourceKey<T> getResourceKeyOrThrow(T value) { return getResourceKey(value).orElseThrow(() -> new IllegalStateException("Unregistered value " + value + " in " + key())); }
    default int getIdOrThrow(T value) { int id = getId(value); if (id < 0) throw new IllegalArgumentException("Can't find id for '" + value + "' in " + key()); return id; }
    default T byIdOrThrow(int id) { T v = byId(id); if (v == null) throw new IllegalArgumentException("No value with id " + id + " in " + key()); return v; }
    default ResourceKey<T> getKeyOrThrow(ResourceLocation id) { return ResourceKey.create(key(), id); }

    default Codec<T> byNameCodec() {
        return ResourceLocation.CODEC.flatXmap(id -> getOptional(id).map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Unknown registry key in " + key() + ": " + id)),
                v -> Optional.ofNullable(getKey(v)).map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Unknown registry element in " + key() + ": " + v)));
    }
    /**
     * Encodes any holder that has a key, whichever registry it belongs to; Minecraft's codec also
     * rejects holders owned by another registry.
     */
    default Codec<Holder<T>> holderByNameCodec() {
        return ResourceLocation.CODEC.flatXmap(id -> getHolder(id).<DataResult<Holder<T>>>map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Unknown registry key in " + key() + ": " + id)),
                h -> h.unwrapKey().map(k -> DataResult.success(k.location())).orElseGet(() -> DataResult.error(() -> "Unregistered holder in " + key() + ": " + h)));
    }

    static <T> T register(Registry<? super T> registry, String name, T value) { return register(registry, ResourceLocation.parse(name), value); }
    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) { return register(registry, ResourceKey.create(registry.key(), id), value); }
    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) { ((WritableRegistry<V>) registry).register(key, value, RegistrationInfo.BUILT_IN); return value; }
    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceKey<T> key, T value) { return ((WritableRegistry<T>) registry).register(key, value, RegistrationInfo.BUILT_IN); }
    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceLocation id, T value) { return registerForHolder(registry, ResourceKey.create(registry.key(), id), value); }
}
