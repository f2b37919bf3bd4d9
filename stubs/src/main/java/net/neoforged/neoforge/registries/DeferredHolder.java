// Stand-in for NeoForge's DeferredHolder: a reference to a registry entry that resolves once registered.
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/**
 * Holds only a resource key. On first need, bind looks that key up in the registry found through
 * BuiltInRegistries.REGISTRY and caches the holder. So get, getDelegate and the tag queries need
 * the entry to be registered, while the key, id, name, equality and hash queries use the key
 * alone.
 */
public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    protected final ResourceKey<R> key;
    private Holder<R> holder;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey,
            ResourceLocation valueName) {
        return create(ResourceKey.create(registryKey, valueName));
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceLocation registryName, ResourceLocation valueName) {
        return create(ResourceKey.createRegistryKey(registryName), valueName);
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<R> key) {
        return new DeferredHolder<>(key);
    }

    /** The registered value; fails before the registry event has registered it. */
    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        bind(true);
        return (T) holder.value();
    }

    @Override
    public T value() {
        return get();
    }

    public Optional<T> asOptional() {
        return isBound() ? Optional.of(get()) : Optional.empty();
    }

    @SuppressWarnings("unchecked")
    public Registry<R> getRegistry() {
        return (Registry<R>) BuiltInRegistries.REGISTRY.get(key.registry());
    }

    @SuppressWarnings("unchecked")
    protected final void bind(boolean throwOnMissing) {
        if (holder != null) {
            return;
        }
        Registry<R> registry = getRegistry();
        if (registry != null) {
            Optional<? extends Holder<R>> found = (Optional<? extends Holder<R>>) (Optional<?>) registry.getHolder(key);
            if (found.isPresent()) {
                holder = found.get();
                return;
            }
        }
        if (throwOnMissing) {
            throw new IllegalStateException("Registry entry not present: " + key.location()
                    + (registry == null ? " (no registry " + key.registry() + ")" : ""));
        }
    }

    @Override
    public boolean isBound() {
        bind(false);
        return holder != null && holder.isBound();
    }

    /** The underlying registry holder. */
    @Override
    public Holder<R> getDelegate() {
        bind(true);
        return holder;
    }

    public ResourceLocation getId() {
        return key.location();
    }

    public ResourceKey<R> getKey() {
        return key;
    }

    @Override
    public Optional<ResourceKey<R>> unwrapKey() {
        return Optional.of(key);
    }

    @Override
    public String getRegisteredName() {
        return key.location().toString();
    }

    @Override
    public boolean is(ResourceLocation id) {
        return id.equals(key.location());
    }

    @Override
    public boolean is(ResourceKey<R> other) {
        return other == key || other.equals(key);
    }

    @Override
    public boolean is(TagKey<R> tag) {
        return isBound() && getDelegate().is(tag);
    }

    @Override
    public Stream<TagKey<R>> tags() {
        return isBound() ? getDelegate().tags() : Stream.empty();
    }

    @Override
    public Kind kind() {
        return Kind.REFERENCE;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof DeferredHolder<?, ?> h && h.key.equals(key));
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + key + "}";
    }
}
