/*
 * Folds the query and each candidate label character by character, then keeps the labels that
 * contain the folded query. suggest runs the machines, networks and names lists in that order,
 * sorts each group and caps it at PER_GROUP, and joins the groups. matchingIds instead returns
 * every matching id, in candidate order, with no sort or cap.
 */
package io.github.sylelor.wirelessautomate.client.tablet;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Matching logic for the tablet search box: accent- and case-insensitive substring search over
 * candidate labels.
 */
public final class TabletSearch {

    public static final int PER_GROUP = 3;

    public enum Group {
        MACHINES,
        NETWORKS,
        NAMES
    }

    public record Candidate<T>(T id, String label, int count) {
    }

    public record Suggestion<T>(Group group, T id, String label, int count, int start, int end) {
    }

    private TabletSearch() {
    }

    /**
     * Each char is decomposed on its own. It becomes the lowercased base letter when stripping
     * marks leaves exactly one char (É → "e"), else plain Character.toLowerCase. Since one char is
     * emitted per input char, folded offsets line up with the original label.
     */
    public static String fold(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String base = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD)
                    .replaceAll("\\p{M}", "")
                    .toLowerCase(Locale.ROOT);
            out.append(base.length() == 1 ? base.charAt(0) : Character.toLowerCase(c));
        }
        return out.toString();
    }

    public static List<Suggestion<?>> suggest(String text,
                                              List<? extends Candidate<?>> machines,
                                              List<? extends Candidate<?>> networks,
                                              List<? extends Candidate<?>> names) {
        String needle = fold(text.strip());
        List<Suggestion<?>> result = new ArrayList<>();
        // A blank or whitespace-only query yields no suggestions, not every candidate.
        if (needle.isEmpty()) return result;
        result.addAll(group(Group.MACHINES, needle, machines));
        result.addAll(group(Group.NETWORKS, needle, networks));
        result.addAll(group(Group.NAMES, needle, names));
        return result;
    }

    private static List<Suggestion<?>> group(Group group, String needle, List<? extends Candidate<?>> candidates) {
        List<Suggestion<?>> found = new ArrayList<>();
        for (Candidate<?> candidate : candidates) {
            // Because fold keeps length, start and end also index the unfolded label, e.g. for
            // highlighting the match.
            int start = fold(candidate.label()).indexOf(needle);
            if (start >= 0) found.add(suggestion(group, candidate, start, start + needle.length()));
        }
        // prefix matches first, then the larger counts, then alphabetical
        found.sort(Comparator
                .comparingInt((Suggestion<?> s) -> s.start() == 0 ? 0 : 1)
                .thenComparing(Comparator.comparingInt(Suggestion<?>::count).reversed())
                .thenComparing(s -> fold(s.label())));
        // Five matches come back as the first three after sorting; subList returns a view backed
        // by found, not a copy.
        return found.size() > PER_GROUP ? found.subList(0, PER_GROUP) : found;
    }

    private static <T> Suggestion<T> suggestion(Group group, Candidate<T> candidate, int start, int end) {
        return new Suggestion<>(group, candidate.id(), candidate.label(), candidate.count(), start, end);
    }

    /**
     * The same folding and blank-query rule as suggest, but with no grouping, ranking or limit.
     */
    public static <T> List<T> matchingIds(String text, List<Candidate<T>> candidates) {
        String needle = fold(text.strip());
        List<T> ids = new ArrayList<>();
        if (needle.isEmpty()) return ids;
        for (Candidate<T> candidate : candidates) {
            if (fold(candidate.label()).contains(needle)) ids.add(candidate.id());
        }
        return ids;
    }
}
