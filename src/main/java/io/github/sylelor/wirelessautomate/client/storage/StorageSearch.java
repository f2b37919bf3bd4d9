package io.github.sylelor.wirelessautomate.client.storage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The search box split into its parts.
 *
 * <p>Three kinds of term, all ANDed: a free word matches the item's NAME,
 * {@code @modid} matches its MOD, and {@code #terms…} are matched against the
 * key's search text. {@code #} OPENS a phrase and the words that follow join
 * it (single spaces kept); the next {@code #} or {@code @} closes it.
 * {@code @}'s token is the mod alone.
 */
public record StorageSearch(List<String> words, List<String> mods, List<String> tags) {
    public static final StorageSearch EMPTY = new StorageSearch(List.of(), List.of(), List.of());

    /** Parse a raw query; it is trimmed and lowercased here. */
    public static StorageSearch parse(String query) {
        // Normalized again here so a raw query also parses correctly.
        String q = query.trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) {
            return EMPTY;
        }
        List<String> words = new ArrayList<>();
        List<String> mods = new ArrayList<>();
        List<String> tags = new ArrayList<>();
        StringBuilder phrase = null; // the open `#` token still accepting words
        // The query is already trimmed, so there is no leading empty token; runs of spaces count
        // as one separator.
        for (String word : q.split("\\s+")) {
            if (word.startsWith("@")) {
                phrase = close(phrase, tags);
                // A bare "@" still closes any open phrase but adds no mod.
                if (word.length() > 1) {
                    mods.add(word.substring(1));
                }
            } else if (word.startsWith("#")) {
                // The returned null is not needed, since phrase is replaced on the next line.
                close(phrase, tags); // one `#` per token — never nested
                phrase = new StringBuilder(word.substring(1));
            } else if (phrase != null) {
                // A bare "#" followed by words makes "# iron ingot" the tag "iron ingot", with no
                // leading space. For example, "pick @mine #tools iron" gives words [pick], mods
                // [mine] and tags ["tools iron"].
                if (!phrase.isEmpty()) {
                    phrase.append(' ');
                }
                phrase.append(word);
            } else {
                words.add(word);
            }
        }
        close(phrase, tags);
        // Immutable copies, so the record's lists cannot change afterwards.
        return new StorageSearch(List.copyOf(words), List.copyOf(mods), List.copyOf(tags));
    }

    /** Record the open phrase as a tag term (empty phrase — a bare {@code #} — vanishes) and close it. */
    private static StringBuilder close(StringBuilder phrase, List<String> tags) {
        if (phrase != null && !phrase.isEmpty()) {
            tags.add(phrase.toString());
        }
        return null;
    }

    public boolean isEmpty() {
        return words.isEmpty() && mods.isEmpty() && tags.isEmpty();
    }
}
