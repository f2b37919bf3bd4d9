// Stand-in for Minecraft's RegistryAccess: the set of registries a world or server uses.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);
    Stream<RegistryEntry<?>> registries();

    Frozen EMPTY = new ImmutableRegistryAccess(Map.of()).freeze();

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }
    @Override default Stream<ResourceKey<? extends Registry<?>>> listRegistries() { return registries().map(RegistryEntry::key); }
    @Override default <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) { return this.<T>registry(key).map(Registry::asLookup); }
    /**
     * Unlike Minecraft, whose freeze copies the registries into a new access and freezes each of
     * them, this stub returns a view that forwards every lookup to this access, so later changes
     * show through and no registry is frozen.
     */
    default Frozen freeze() {
        RegistryAccess self = this;
        return new Frozen() {
            public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) { return self.registry(key); }
            public Stream<RegistryEntry<?>> registries() { return self.registries(); }
        };
    }

    /** Every registry held by the registry of registries (the built-in registries). */
    @SuppressWarnings("unchecked")
    static Frozen fromRegistryOfRegistries(Registry<? extends Registry<?>> root) {
        return new Frozen() {
            public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
                return Optional.ofNullable((Registry<E>) ((Registry<Registry<?>>) root).get((ResourceKey<Registry<?>>) (ResourceKey<?>) key));
            }
            public Stream<RegistryEntry<?>> registries() { return root.entrySet().stream().map(e -> RegistryEntry.fromMapEntry((Map.Entry) e)); }
        };
    }

    interface Frozen extends RegistryAccess {
        @Override default Frozen freeze() { return this; }
    }

    record RegistryEntry<T>(ResourceKey<? extends Registry<T>> key, Registry<T> value) {
        @SuppressWarnings("unchecked")
        static <T, R extends Registry<? extends T>> RegistryEntry<T> fromMapEntry(Map.Entry<? extends ResourceKey<? extends Registry<?>>, R> e) {
            return new RegistryEntry<>((ResourceKey<? extends Registry<T>>) e.getKey(), (Registry<T>) e.getValue());
        }
        static <T> RegistryEntry<T> fromUntyped(ResourceKey<? extends Registry<?>> key, Registry<?> registry) {
            return new RegistryEntry<>((ResourceKey<? extends Registry<T>>) key, (Registry<T>) registry);
        }
    }

    /** A fixed set of registries, e.g. the built-in ones plus a server's dynamic ones (enchantments, biomes, dimensions). */
    class ImmutableRegistryAccess implements RegistryAccess {
        private final Map<ResourceKey<? extends Registry<?>>, Registry<?>> registries = new LinkedHashMap<>();

        public ImmutableRegistryAccess(List<? extends Registry<?>> registries) { registries.forEach(r -> this.registries.put(r.key(), r)); }
        public ImmutableRegistryAccess(Map<? extends ResourceKey<? extends Registry<?>>, ? extends Registry<?>> registries) { this.registries.putAll(registries); }
        public ImmutableRegistryAccess(Stream<? extends Registry<?>> registries) { this(registries.toList()); }

        @SuppressWarnings("unchecked")
        @Override public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) { return Optional.ofNullable((Registry<E>) registries.get(key)); }
        @Override public Stream<RegistryEntry<?>> registries() { return registries.entrySet().stream().map(e -> RegistryEntry.fromUntyped(e.getKey(), e.getValue())); }
    }
}
