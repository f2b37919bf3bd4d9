// Stand-in for Minecraft's MappedRegistry: the in-memory registry (ids in registration order, holders, tags).
package net.minecraft.core;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements WritableRegistry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<T, Integer> toId = new IdentityHashMap<>();
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<ResourceKey<T>, Holder.Reference<T>> byKey = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, HolderSet.Named<T>> tags = new LinkedHashMap<>();
    private final Map<ResourceLocation, ResourceLocation> aliases = new HashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this.key = key; }
    /**
     * The lifecycle argument is dropped, so this registry keeps no lifecycle of its own, unlike
     * Minecraft's MappedRegistry, which stores it and reports it.
     */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, com.mojang.serialization.Lifecycle lifecycle) { this(key); }

    /**
     * The RegistrationInfo is ignored and there is no frozen check, so entries can be added at any
     * time in this stub; Minecraft's MappedRegistry records the info per entry and throws once the
     * registry has been frozen.
     */
    @Override public synchronized Holder.Reference<T> register(ResourceKey<T> k, T value, RegistrationInfo info) {
        if (byKey.containsKey(k)) throw new IllegalStateException("Adding duplicate key '" + k + "' to registry " + key.location());
        if (byValue.containsKey(value)) throw new IllegalStateException("Adding duplicate value '" + value + "' to registry " + key.location());
        Holder.Reference<T> ref = new Holder.Reference<>(this, k, value);
        toId.put(value, byId.size());
        byId.add(ref);
        byLocation.put(k.location(), ref);
        byKey.put(k, ref);
        byValue.put(value, ref);
        return ref;
    }
    @Override public boolean isEmpty() { return byKey.isEmpty(); }
    @Override public ResourceKey<? extends Registry<T>> key() { return key; }
    @Override public ResourceLocation getKey(T value) { Holder.Reference<T> r = byValue.get(value); return r == null ? null : r.key().location(); }
    @Override public Optional<ResourceKey<T>> getResourceKey(T value) { return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key); }
    @Override public int getId(T value) { Integer id = toId.get(value); return id == null ? -1 : id; }
    @Override public T byId(int id) { return id >= 0 && id < byId.size() ? byId.get(id).value() : null; }
    @Override public int size() { return byKey.size(); }
    @Override public T get(ResourceKey<T> k) { Holder.Reference<T> r = byKey.get(k); return r == null ? null : r.value(); }
    @Override public T get(ResourceLocation id) { Holder.Reference<T> r = byLocation.get(id); if (r == null && aliases.containsKey(id)) r = byLocation.get(aliases.get(id)); return r == null ? null : r.value(); }
    @Override public synchronized void addAlias(ResourceLocation from, ResourceLocation to) { if (!from.equals(to)) aliases.put(from, to); }
    @Override public Set<ResourceLocation> keySet() { return Collections.unmodifiableSet(byLocation.keySet()); }
    @Override public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Map<ResourceKey<T>, T> m = new LinkedHashMap<>();
        byKey.forEach((k, r) -> m.put(k, r.value()));
        return Collections.unmodifiableSet(m.entrySet());
    }
    @Override public Set<ResourceKey<T>> registryKeySet() { return Collections.unmodifiableSet(byKey.keySet()); }
    @Override public boolean containsKey(ResourceLocation id) { return byLocation.containsKey(id); }
    @Override public boolean containsKey(ResourceKey<T> k) { return byKey.containsKey(k); }
    @Override public Optional<Holder.Reference<T>> getHolder(int id) { return id >= 0 && id < byId.size() ? Optional.of(byId.get(id)) : Optional.empty(); }
    @Override public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> k) { return Optional.ofNullable(byKey.get(k)); }
    @Override public Holder<T> wrapAsHolder(T value) { Holder.Reference<T> r = byValue.get(value); return r != null ? r : Holder.direct(value); }
    @Override public Stream<Holder.Reference<T>> holders() { return new ArrayList<>(byId).stream(); }
    @Override public Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) { return Optional.ofNullable(tags.get(tag)); }
    @Override public HolderSet.Named<T> getOrCreateTag(TagKey<T> tag) { return tags.computeIfAbsent(tag, HolderSet.Named::new); }
    @Override public Stream<Pair<TagKey<T>, HolderSet.Named<T>>> getTags() { return new ArrayList<>(tags.entrySet()).stream().map(e -> Pair.of(e.getKey(), e.getValue())); }
    @Override public void bindTags(Map<TagKey<T>, List<Holder<T>>> newTags) {
        Map<Holder.Reference<T>, List<TagKey<T>>> perHolder = new HashMap<>();
        byId.forEach(r -> perHolder.put(r, new ArrayList<>()));
        newTags.forEach((tag, holders) -> holders.forEach(h -> {
            Holder.Reference<T> r = h instanceof Holder.Reference<T> ref ? ref : byValue.get(h.value());
            if (r != null) perHolder.computeIfAbsent(r, x -> new ArrayList<>()).add(tag);
        }));
        perHolder.forEach(Holder.Reference::bindTags);
        tags.values().forEach(s -> s.bind(List.of()));
        newTags.forEach((tag, holders) -> getOrCreateTag(tag).bind(holders));
    }
    @Override public void resetTags() { tags.values().forEach(s -> s.bind(List.of())); byId.forEach(r -> r.bindTags(List.of())); }
    @Override public HolderLookup.RegistryLookup<T> asLookup() {
        MappedRegistry<T> self = this;
        return new HolderLookup.RegistryLookup<>() {
            public ResourceKey<? extends Registry<? extends T>> key() { return self.key; }
            public Stream<Holder.Reference<T>> listElements() { return self.holders(); }
            public Stream<HolderSet.Named<T>> listTags() { return self.getTags().map(Pair::getSecond); }
            public Optional<Holder.Reference<T>> get(ResourceKey<T> k) { return self.getHolder(k); }
            public Optional<HolderSet.Named<T>> get(TagKey<T> tag) { return self.getTag(tag); }
        };
    }
    @Override public Iterator<T> iterator() { return byId.stream().map(Holder.Reference::value).collect(Collectors.toList()).iterator(); }
    @Override public String toString() { return "Registry[" + key.location() + "]"; }
}
