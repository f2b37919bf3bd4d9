package io.github.sylelor.wirelessautomate.filter;

import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.tags.TagKey;

/**
 * Memoized expansion of a tag list into an identity map from each tagged value to the index of the
 * first tag containing it. Entries are rebuilt when the {@link FilterTags#generation()} changes.
 */
final class TagExpansions {
    /** Value-equal cache key: the registry and its tag list. */
    record TagList(Registry<?> registry, List<? extends TagKey<?>> tags) {

    }

    /** An expansion together with the tag generation it was built for. */
    record Expansion<K>(int generation, Reference2IntOpenHashMap<K> map) {

    }

    /**
     * Keys compare by registry and list equality, so equal tag lists built separately share one
     * entry.
     */
    private static final ConcurrentHashMap<TagList, Expansion<?>> CACHE =
            new ConcurrentHashMap<>();

    private TagExpansions() {

    }

    @SuppressWarnings("unchecked")
    static <K> Expansion<K> get(TagList list) {
        var gen = FilterTags.generation();
        Expansion<?> v = CACHE.get(list);
        // Concurrent callers may each rebuild. The last put stays in the cache, and each caller
        // returns the expansion it built.
        if (v == null || v.generation() != gen) {
            v = new Expansion<>(gen, expand((Registry<K>) list.registry(), (List<TagKey<K>>) list.tags()));
            CACHE.put(list, v);
        }
        return (Expansion<K>) v;
    }

    private static <K> Reference2IntOpenHashMap<K> expand(
            Registry<K> registry, List<TagKey<K>> tags) {
        var m = new Reference2IntOpenHashMap<K>();
        // -1 marks a value that is in none of the tags, since 0 is a valid tag index.
        m.defaultReturnValue(-1);
        for (int t = 0, n = tags.size(); t < n; t++) {
            for (Holder<K> value : registry.getTagOrEmpty(tags.get(t))) {
                // Example: with tags [A, B], a value in both maps to 0.
                m.putIfAbsent(value.value(), t); // the first tag containing the value wins
            }
        }
        m.trim(); // the map is read-only from here on
        return m;
    }

    /** Drops every cached expansion. */
    static void clear() {
        CACHE.clear();
    }

    /** Tests only: the number of cached expansions. */
    static int sizeForTests() {
        return CACHE.size();
    }
}
