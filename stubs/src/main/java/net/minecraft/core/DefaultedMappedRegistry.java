// Stand-in for Minecraft's DefaultedMappedRegistry: answers the entry at the default id for unknown ids/values.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DefaultedMappedRegistry<T> extends MappedRegistry<T> implements DefaultedRegistry<T> {
    private final ResourceLocation defaultKey;

    /**
     * Minecraft's constructor also takes a lifecycle and an intrusive-holders flag; here only the
     * default id and the registry key are given.
     */
    public DefaultedMappedRegistry(String defaultKey, ResourceKey<? extends Registry<T>> key) { super(key); this.defaultKey = ResourceLocation.parse(defaultKey); }

    private T defaultValue() { return super.get(defaultKey); }
    @Override public ResourceLocation getDefaultKey() { return defaultKey; }
    @Override public T get(ResourceLocation id) { T v = super.get(id); return v != null ? v : defaultValue(); }
    @Override public T get(ResourceKey<T> key) { T v = super.get(key); return v != null ? v : defaultValue(); }
    @Override public Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(super.get(id)); }
    @Override public Optional<T> getOptional(ResourceKey<T> key) { return Optional.ofNullable(super.get(key)); }
    @Override public ResourceLocation getKey(T value) { ResourceLocation id = super.getKey(value); return id != null ? id : defaultKey; }
    @Override public T byId(int id) { T v = super.byId(id); return v != null ? v : defaultValue(); }
    @Override public int getId(T value) { int id = super.getId(value); return id >= 0 ? id : super.getId(defaultValue()); }
}
