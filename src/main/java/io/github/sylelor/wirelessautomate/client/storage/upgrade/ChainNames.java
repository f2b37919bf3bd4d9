package io.github.sylelor.wirelessautomate.client.storage.upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.ToIntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/** The short names a row of the Compacting panel needs. */
final class ChainNames {
    /**
     * Matched against the lowercased word. Dropped only at the edges of a shared or cut name,
     * never from its middle.
     */
    private static final Set<String> JOINERS = Set.of(
        "de", "do", "da", "dos", "das", "of", "the", "del", "di", "du");
    /**
     * One or two digits and an `x` at the very end, after an underscore or at the start. So
     * `block_123x` has no corner, since `23x` is not preceded by `_`.
     */
    private static final Pattern CORNER = Pattern.compile("(?:^|_)(\\d{1,2})x$");

    private ChainNames() {}

    /** The path's trailing `NNx` factor (`block_8x` → `8x`), or null when the path has none. */
    @Nullable
    static String corner(String path) {
        Matcher match = CORNER.matcher(path);
        return match.find() ? match.group(1) + "x" : null;
    }

    /**
     * A chain worth showing a level ladder on: at least two levels, every level
     * above the first with a corner of its own.
     */
    static boolean ladder(@Nullable String[] corners) {
        // The first level's corner is never checked and may be null.
        if (corners.length < 2) {
            return false;
        }
        for (int i = 1; i < corners.length; i++) {
            if (corners[i] == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * The mod name when it fits; otherwise its initials (`Simple Storage Network`
     * → `SSN`) when those fit; otherwise the longest prefix that fits.
     */
    static String modShort(String name, ToIntFunction<String> width, int maxWidth) {
        String clean = name.trim();
        if (width.applyAsInt(clean) <= maxWidth) {
            return clean;
        }
        List<String> words = words(clean);
        if (words.size() > 1) {
            StringBuilder acronym = new StringBuilder();
            for (String word : words) {
                // Joiners count too, so `Lord of the Rings` gives `LOTR`. Uppercasing goes by code
                // point, so a first letter outside the BMP stays whole.
                acronym.appendCodePoint(Character.toUpperCase(word.codePointAt(0)));
            }
            if (width.applyAsInt(acronym.toString()) <= maxWidth) {
                return acronym.toString();
            }
        }
        // Shrinks one code point at a time so a surrogate pair is never split. If even one code
        // point is too wide, the result is the empty string.
        int cut = clean.length();
        while (cut > 0 && width.applyAsInt(clean.substring(0, cut)) > maxWidth) {
            cut = clean.offsetByCodePoints(cut, -1);
        }
        return clean.substring(0, cut);
    }

    /**
     * The words all names share, joiners trimmed at the edges; the first name
     * when they share none.
     */
    static String chainName(List<String> displays) {
        List<String> shared = new ArrayList<>();
        // Only the first name's words are candidates, and they keep its casing. An empty list
        // throws here.
        for (String word : words(displays.getFirst())) {
            if (inAll(word, displays)) {
                shared.add(word);
            }
        }
        String title = trimJoiners(shared);
        return title.isEmpty() ? displays.getFirst() : title;
    }

    /**
     * One name per level: each name with the shared words cut away, or the whole
     * names where that cut does not work.
     */
    static String[] shortNames(List<String> displays) {
        String[] cut = cut(displays);
        // A leading modifier would be cut away and leave only the base, so whole names are shown
        // instead.
        boolean whole = modifierFirst(displays);
        // A cut that leaves a level above the first with nothing would lose that level.
        for (int i = 1; i < cut.length && !whole; i++) {
            whole = cut[i].isEmpty();
        }
        return whole ? displays.toArray(new String[0]) : cut;
    }

    /**
     * True when the first shared word follows a word the names do not share —
     * the modifier comes before the shared part, as `Blazing` in `Blazing Iron`.
     */
    private static boolean modifierFirst(List<String> displays) {
        List<String> words = words(displays.getFirst());
        for (int i = 0; i < words.size(); i++) {
            String word = words.get(i);
            // Skips joiners and unshared words to find the first shared word.
            if (JOINERS.contains(word.toLowerCase(Locale.ROOT)) || !inAll(word, displays)) {
                continue;
            }
            if (i == 0) {
                return false;
            }
            String before = words.get(i - 1);
            // `Blazing Iron` / `Compressed Iron`: `Iron` is shared at index 1 and `Blazing` is
            // not, so this is true.
            return !JOINERS.contains(before.toLowerCase(Locale.ROOT)) && !inAll(before, displays);
        }
        return false;
    }

    /** Each name with the words all names share removed; a level may come out empty. */
    private static String[] cut(List<String> displays) {
        String[] names = new String[displays.size()];
        for (int i = 0; i < names.length; i++) {
            List<String> kept = new ArrayList<>();
            for (String word : words(displays.get(i))) {
                // A shared word repeated in one name is removed at every occurrence.
                if (!inAll(word, displays)) {
                    kept.add(word);
                }
            }
            names[i] = trimJoiners(kept);
        }
        return names;
    }

    private static boolean inAll(String word, List<String> displays) {
        String key = word.toLowerCase(Locale.ROOT);
        for (String display : displays) {
            boolean present = false;
            // Whole-word, case-insensitive match. Every name is split again on each call.
            for (String other : words(display)) {
                if (other.toLowerCase(Locale.ROOT).equals(key)) {
                    present = true;
                    break;
                }
            }
            if (!present) {
                return false;
            }
        }
        return true;
    }

    private static List<String> words(String name) {
        List<String> words = new ArrayList<>();
        // Trimming first keeps the split from yielding a leading empty word. An empty name still
        // splits to `[""]`, which is skipped.
        for (String word : name.trim().split("\\s+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }

    /**
     * `Blazing Iron De` → `Blazing Iron`: joiners at either edge are dropped.
     * One left in the middle stays — it is part of the name.
     */
    private static String trimJoiners(List<String> words) {
        int start = 0;
        int end = words.size();
        while (start < end && JOINERS.contains(words.get(start).toLowerCase(Locale.ROOT))) {
            start++;
        }
        while (end > start && JOINERS.contains(words.get(end - 1).toLowerCase(Locale.ROOT))) {
            end--;
        }
        // Empty when every word is a joiner or the list is empty.
        return String.join(" ", words.subList(start, end));
    }
}
