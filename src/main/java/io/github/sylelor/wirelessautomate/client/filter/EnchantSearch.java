package io.github.sylelor.wirelessautomate.client.filter;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;

/** Folded search over names and ids, and the level field's parsing and stepping. */
final class EnchantSearch {

    /** The highest level the level field accepts. */
    static final int MAX_LEVEL = 255;

    private EnchantSearch() {}

    /**
     * The items whose folded name or id contains the folded query: those whose name starts with
     * it first, then the other name matches, then id matches; each group keeps the input order.
     * A blank query returns everything.
     */
    static <T> List<T> search(List<T> items, Function<T, String> name, Function<T, String> id, String query) {
        String q = fold(query.strip());
        if (q.isEmpty()) return new ArrayList<>(items);
        List<T> starts = new ArrayList<>(), contains = new ArrayList<>(), ids = new ArrayList<>();
        for (T item : items) {
            String n = fold(name.apply(item));
            if (n.startsWith(q)) starts.add(item);
            else if (n.contains(q)) contains.add(item);
            else if (fold(id.apply(item)).contains(q)) ids.add(item);
        }
        starts.addAll(contains);
        starts.addAll(ids);
        return starts;
    }

    /**
     * Lower case without accents. Only combining marks are dropped, so a text made of plain and
     * accented letters keeps its length.
     */
    static String fold(String text) {
        String decomposed = Normalizer.normalize(text, Normalizer.Form.NFD);
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < decomposed.length(); i++) {
            char c = decomposed.charAt(i);
            if (Character.getType(c) != Character.NON_SPACING_MARK) out.append(c);
        }
        return out.toString().toLowerCase(Locale.ROOT);
    }

    /** A level from 1 to {@link #MAX_LEVEL}; anything else is empty. */
    static Optional<Integer> parseLevel(String text) {
        String t = text.strip();
        if (t.isEmpty() || t.length() > 3 || !t.chars().allMatch(Character::isDigit)) return Optional.empty();
        int level = Integer.parseInt(t);
        return level >= 1 && level <= MAX_LEVEL ? Optional.of(level) : Optional.empty();
    }

    /** The level moved by {@code delta}, kept within 1..{@link #MAX_LEVEL}. */
    static int stepLevel(int current, int delta) {
        return Math.max(1, Math.min(MAX_LEVEL, current + delta));
    }
}
