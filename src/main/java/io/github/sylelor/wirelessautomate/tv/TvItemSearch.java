package io.github.sylelor.wirelessautomate.tv;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Item search syntax. Plain words filter by display name or item path; {@code @word}
 * filters by mod (namespace), so {@code @create} lists every Create item and
 * {@code @create cog} the cogwheels among them.
 */
public record TvItemSearch(List<String> words, List<String> mods) {
    /** The longest query that is searched; anything past it is cut off. */
    public static final int MAX_QUERY = 48;
    /**
     * Matches every item, because matches() has neither mods nor words to test.
     */
    public static final TvItemSearch EMPTY = new TvItemSearch(List.of(), List.of());

    /** Lower case with accents stripped, so {@code bau} finds {@code Baú}. */
    public static String fold(String text) {
        // Locale.ROOT keeps the lowering the same on every system locale.
        String lower = text.toLowerCase(Locale.ROOT);
        StringBuilder out = new StringBuilder(lower.length());
        // NFD splits a letter such as ú into u plus a combining mark, and the mark is dropped.
        for (char c : Normalizer.normalize(lower, Normalizer.Form.NFD).toCharArray()) {
            if (Character.getType(c) != Character.NON_SPACING_MARK) out.append(c);
        }
        return out.toString();
    }

    public static TvItemSearch parse(String query) {
        // The cut counts characters of the raw query before folding. Only spaces separate terms;
        // other whitespace stays inside a word.
        String text = fold(query.length() > MAX_QUERY ? query.substring(0, MAX_QUERY) : query).trim();
        if (text.isEmpty()) return EMPTY;
        List<String> words = new ArrayList<>();
        List<String> mods = new ArrayList<>();
        for (String word : text.split(" +")) {
            if (word.startsWith("@")) {
                // A lone "@" adds no mod filter. A query of only "@" gives EMPTY.
                if (word.length() > 1) mods.add(word.substring(1));
            } else {
                words.add(word);
            }
        }
        return words.isEmpty() && mods.isEmpty() ? EMPTY : new TvItemSearch(List.copyOf(words), List.copyOf(mods));
    }

    public boolean isEmpty() {
        return words.isEmpty() && mods.isEmpty();
    }

    /** The mod is matched against the registry namespace. */
    public boolean matches(String name, String namespace, String path) {
        // Every mod term must appear somewhere in the namespace, so "@cre" matches create. Terms
        // are already folded by parse().
        String mod = fold(namespace);
        for (String part : mods) {
            if (!mod.contains(part)) return false;
        }
        if (words.isEmpty()) return true;
        String folded = fold(name);
        String id = fold(path);
        // Each word must appear in the name or the path; different words may match different
        // fields.
        for (String word : words) {
            if (!folded.contains(word) && !id.contains(word)) return false;
        }
        return true;
    }
}
