package io.github.sylelor.wirelessautomate.network;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Autocomplete for the "grant access by name" field.
 */
public final class AccessSuggestions {

    /**
     * A player that can be suggested, whether online, and whether already on the access list.
     */
    public record Candidate(UUID id, String name, boolean online, boolean taken) {}

    /** Suggestions shown at most. */
    public static final int MAX = 8;

    /**
     * The id breaks ties between names that are equal once lowercased, so candidates with
     * different ids always get a fixed order.
     */
    private static final Comparator<Candidate> BY_NAME =
            Comparator.comparing((Candidate c) -> c.name().toLowerCase(Locale.ROOT))
                    .thenComparing(Candidate::id);

    private AccessSuggestions() {}

    /**
     * The candidates matching `text`, most relevant first, at most `max`.
     *
     * <p>Ordering: not-taken before taken, then names that *start* with the typed text before
     * names that merely contain it, then online before offline, then alphabetical.
     */
    public static List<Candidate> pick(Collection<Candidate> all, String text, int max) {
        // Surrounding spaces are ignored and matching is case-insensitive.
        String needle = text.strip().toLowerCase(Locale.ROOT);
        List<Candidate> out = new ArrayList<>();
        for (Candidate c : all) {
            if (c.name().toLowerCase(Locale.ROOT).contains(needle)) out.add(c);
        }
        // Booleans sort false first, hence the negations: a name that starts with the text
        // compares as false and comes first.
        out.sort(Comparator.comparing(Candidate::taken)
                .thenComparing(c -> !c.name().toLowerCase(Locale.ROOT).startsWith(needle))
                .thenComparing(c -> !c.online())
                .thenComparing(BY_NAME));
        // The copy keeps the result from being a view of the longer list. A negative max throws.
        return out.size() > max ? new ArrayList<>(out.subList(0, max)) : out;
    }
}
