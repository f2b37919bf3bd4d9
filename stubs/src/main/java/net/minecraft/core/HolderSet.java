// Stand-in for Minecraft's HolderSet: a list of holders, either direct or a named tag.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    List<Holder<T>> contents();
    default Stream<Holder<T>> stream() { return contents().stream(); }
    default int size() { return contents().size(); }
    default Holder<T> get(int i) { return contents().get(i); }
    /**
     * Scans the contents with equals or Holder.is, for named sets too; Minecraft's named set
     * instead asks whether the holder carries the set's tag, and its direct set tests set
     * membership by equals.
     */
    default boolean contains(Holder<T> holder) { return contents().stream().anyMatch(h -> h.equals(holder) || h.is(holder)); }
    default Optional<TagKey<T>> unwrapKey() { return Optional.empty(); }
    default Optional<Holder<T>> getRandomElement(RandomSource random) { return contents().isEmpty() ? Optional.empty() : Optional.of(get(random.nextInt(size()))); }
    @Override default Iterator<Holder<T>> iterator() { return contents().iterator(); }

    @SafeVarargs static <T> Direct<T> direct(Holder<T>... holders) { return new Direct<>(List.of(holders)); }
    static <T> Direct<T> direct(List<? extends Holder<T>> holders) { return new Direct<>(List.copyOf(holders)); }
    @SafeVarargs static <E, T> Direct<T> direct(Function<E, Holder<T>> f, E... values) { return direct(Stream.of(values).map(f).toList()); }
    static <E, T> Direct<T> direct(Function<E, Holder<T>> f, java.util.Collection<E> values) { return direct(values.stream().map(f).toList()); }
    static <T> Direct<T> empty() { return new Direct<>(List.of()); }

    record Direct<T>(List<Holder<T>> contents) implements HolderSet<T> { }

    /** The holders of one tag, bound by the registry when tags are loaded. */
    class Named<T> implements HolderSet<T> {
        private final TagKey<T> key;
        private List<Holder<T>> contents = List.of();
        public Named(TagKey<T> key) { this.key = key; }
        public TagKey<T> key() { return key; }
        public void bind(List<Holder<T>> contents) { this.contents = List.copyOf(new ArrayList<>(contents)); }
        @Override public List<Holder<T>> contents() { return contents; }
        @Override public Optional<TagKey<T>> unwrapKey() { return Optional.of(key); }
        @Override public String toString() { return "NamedSet(" + key + ")" + contents; }
    }
}
