// Stand-in for Minecraft's Holder: a reference to a registry entry (or a direct value) with its key and tags.
package net.minecraft.core;

import com.mojang.datafixers.util.Either;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();
    Optional<ResourceKey<T>> unwrapKey();

    default boolean isBound() { return true; }
    default boolean is(ResourceLocation id) { return unwrapKey().map(k -> k.location().equals(id)).orElse(false); }
    default boolean is(ResourceKey<T> key) { return unwrapKey().map(key::equals).orElse(false); }
    default boolean is(Predicate<ResourceKey<T>> pred) { return unwrapKey().map(pred::test).orElse(false); }
    default boolean is(TagKey<T> tag) { return false; }
    /**
     * Compares values with equals, and references use this too; in Minecraft a direct holder
     * compares values by identity and a reference asks whether the other holder has its key.
     */
    default boolean is(Holder<T> other) { return other == this || Objects.equals(value(), other.value()); }
    default Stream<TagKey<T>> tags() { return Stream.empty(); }
    default Either<ResourceKey<T>, T> unwrap() { return unwrapKey().<Either<ResourceKey<T>, T>>map(Either::left).orElseGet(() -> Either.right(value())); }
    default Kind kind() { return unwrapKey().isPresent() ? Kind.REFERENCE : Kind.DIRECT; }
    default String getRegisteredName() { return unwrapKey().map(k -> k.location().toString()).orElse("[unregistered]"); }
    default Holder<T> getDelegate() { return this; }

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    enum Kind { REFERENCE, DIRECT }

    record Direct<T>(T value) implements Holder<T> {
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }
        @Override public String toString() { return "Direct{" + value + "}"; }
    }

    /** A registered entry: key, value (bound when registered) and the tags the registry bound to it. */
    class Reference<T> implements Holder<T> {
        private final Registry<T> owner;
        private ResourceKey<T> key;
        private T value;
        /**
         * Starts as an empty set, so tag queries before bindTags answer false or an empty stream;
         * Minecraft's reference throws IllegalStateException until its tags are bound.
         */
        private Set<TagKey<T>> tags = Set.of();

        public Reference(Registry<T> owner, ResourceKey<T> key, T value) { this.owner = owner; this.key = key; this.value = value; }
        public static <T> Reference<T> createStandAlone(Registry<T> owner, ResourceKey<T> key) { return new Reference<>(owner, key, null); }

        public ResourceKey<T> key() { if (key == null) throw new IllegalStateException("Trying to access unbound value '" + value + "' from registry " + owner); return key; }
        @Override public T value() { if (value == null) throw new IllegalStateException("Trying to access unbound value '" + key + "' from registry " + owner); return value; }
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.ofNullable(key); }
        @Override public boolean isBound() { return key != null && value != null; }
        @Override public boolean is(TagKey<T> tag) { return tags.contains(tag); }
        @Override public Stream<TagKey<T>> tags() { return tags.stream(); }
        @Override public Kind kind() { return Kind.REFERENCE; }
        public Registry<T> owner() { return owner; }
        /**
         * Replaces the key with no check; Minecraft throws IllegalStateException when a holder
         * that already has a different key is given a new one.
         */
        public void bindKey(ResourceKey<T> key) { this.key = key; }
        public void bindValue(T value) { this.value = value; }
        public void bindTags(java.util.Collection<TagKey<T>> tags) { this.tags = Set.copyOf(new HashSet<>(tags)); }
        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
