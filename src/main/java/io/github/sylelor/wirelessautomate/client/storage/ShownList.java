package io.github.sylelor.wirelessautomate.client.storage;

import io.github.sylelor.wirelessautomate.filter.FilterTags;
import io.github.sylelor.wirelessautomate.menu.StorageListMenu;
import io.github.sylelor.wirelessautomate.menu.StorageListView;

import it.unimi.dsi.fastutil.Hash;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * What is displayed: entries filtered by the search query, ordered by the
 * active sort — or, frozen, where they stand. Name / mod / tag texts are cached
 * per content key and dropped when the language or {@link FilterTags#generation()}
 * changes; the ordered list is rebuilt only when the menu's snapshot, the
 * search, the sort or the frozen state changes.
 */
final class ShownList {
    private final StorageListMenu<?> menu;
    /**
     * Every cache here is keyed by identity: a fresh instance with equal content is a different
     * key and gets its own entry.
     */
    private final Map<Object, String> names = new IdentityHashMap<>();
    private List<Object> shown = new ArrayList<>();
    private final Map<Object, Long> shownCounts = new IdentityHashMap<>();
    private final Map<Object, String> searchTexts = new IdentityHashMap<>();
    private final Map<Object, String> mods = new IdentityHashMap<>();
    private final Set<Object> known = Collections.newSetFromMap(new IdentityHashMap<>());
    private String textsLanguage = "";
    /**
     * -1 means no baseline has been recorded yet, so checkTexts does not report its first
     * detection as a change.
     */
    private int textsTags = -1;
    /**
     * -1 means nothing has been built yet; a freeze needs an earlier build to hold.
     */
    private int shownVersion = -1;
    private String shownSearch = "";
    private ListSort shownSort;
    private boolean shownFrozen;

    ShownList(StorageListMenu<?> menu, ListSort initialSort) {
        this.menu = menu;
        this.shownSort = initialSort;
    }

    @SuppressWarnings("unchecked")
    private StorageListView<Object> view() {
        return (StorageListView<Object>) menu.view();
    }

    List<Object> shown() {
        return shown;
    }

    int size() {
        return shown.size();
    }

    Object get(int index) {
        return shown.get(index);
    }

    boolean isEmpty() {
        return shown.isEmpty();
    }

    /**
     * Rebuild {@link #shown} if the snapshot, search, sort or frozen state
     * changed since the last build; returns whether it did.
     */
    boolean rebuild(String rawSearch, ListSort sort) {
        // Normalized the same way StorageSearch.parse does it, so " Iron" and "iron" compare equal
        // and do not force a reorder.
        String query = rawSearch.trim().toLowerCase(Locale.ROOT);
        boolean sameQuery = query.equals(shownSearch) && sort == shownSort;
        // FROZEN: hold the current ORDER (the grid stops jumping) while
        // Shift is held and the query is unchanged — only the counts advance
        // and new keys are appended. The first build or a new query reorders.
        boolean frozen = (Screen.hasShiftDown() || StorageListScreen.e2eShift)
            && sameQuery && shownVersion >= 0;
        if (view().version() == shownVersion && sameQuery && frozen == shownFrozen) {
            return false;
        }
        // Name/mod/tag texts follow the LANGUAGE and change when tags reload:
        // a change drops the cached texts, so they are recomputed on this
        // build rather than showing a mix of two languages.
        boolean textsGone = checkTexts();
        // Leaving the frozen state forces the full path below, because frozen rows may hold absent
        // keys and an unsorted order.
        boolean regained = shownFrozen;
        shownVersion = view().version();
        shownSearch = query;
        shownSort = sort;
        shownFrozen = frozen;
        // One pass over the snapshot collects every key's count.
        List<StorageListView.Entry<Object>> entries = view().entries();
        Map<Object, Long> counts = new IdentityHashMap<>();
        for (StorageListView.Entry<Object> e : entries) {
            // If one key instance appears twice, the later count wins.
            counts.put(e.key(), e.count());
        }
        StorageSearch search = StorageSearch.parse(query);
        if (frozen) {
            refreshFrozen(entries, counts, search);
            return true;
        }
        shownCounts.clear();
        shownCounts.putAll(counts);
        Comparator<Object> byName = Comparator.comparing(this::name);
        // Mod and count (descending) use their own primary: alphabetical
        // names within them make each group orderly and the order stable.
        Comparator<Object> sorted = switch (sort) {
            // Highest count first, with ties by name; for example 64 comes before 3, and two
            // stacks of 5 go alphabetically.
            case COUNT -> Comparator.<Object>comparingLong(this::count).reversed().thenComparing(byName);
            case NAME -> byName;
            case MOD -> Comparator.<Object, String>comparing(this::mod).thenComparing(byName);
        };
        // Same keys as last time (typically just a count tick): the filtered
        // list and the name/mod/tag caches still hold — only the counts advance.
        if (sameQuery && !textsGone && !regained && sameKeys(counts)) {
            // Count order must follow the new counts, so re-sort it.
            if (sort == ListSort.COUNT) {
                shown.sort(sorted);
            }
            return true;
        }
        // known is the key set of this full build. The frozen path never updates it, and the
        // regained check forces this path after a freeze.
        known.clear();
        known.addAll(counts.keySet());
        // Drop cached texts for keys that left the snapshot.
        names.keySet().retainAll(known);
        mods.keySet().retainAll(known);
        searchTexts.keySet().retainAll(known);
        // Filtered in snapshot order, then sorted; a key that matches nothing is never cached in
        // searchTexts unless tag terms ran.
        List<Object> shown = new ArrayList<>(entries.size());
        for (StorageListView.Entry<Object> e : entries) {
            if (matches(e.key(), search)) {
                shown.add(e.key());
            }
        }
        shown.sort(sorted);
        this.shown = shown;
        return true;
    }

    /** Same key set as the last build, derived from the counts map (no new set). */
    private boolean sameKeys(Map<Object, Long> counts) {
        // With identity sets, equal sizes plus full containment means the same set.
        if (counts.size() != known.size()) {
            return false;
        }
        for (Object k : counts.keySet()) {
            if (!known.contains(k)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Detect a language (or tag generation) change and drop the stale per-key
     * name and tag text caches. Returns whether it fired after a baseline was
     * recorded (the first detection is not reported as a change).
     */
    private boolean checkTexts() {
        Minecraft mc = Minecraft.getInstance();
        // Without a client instance the language reads as "", which still takes part in the change
        // check.
        String language = mc == null ? "" : mc.getLanguageManager().getSelected();
        int tags = FilterTags.generation();
        if (language.equals(textsLanguage) && tags == textsTags) {
            return false;
        }
        // Computed before textsTags is overwritten, so the very first call returns false.
        boolean warm = textsTags >= 0;
        textsLanguage = language;
        textsTags = tags;
        names.clear();
        searchTexts.clear();
        return warm;
    }

    /**
     * Frozen refresh: keep every row where it stands. A new key equal (by the
     * menu kind's strategy) to a shown key that left the snapshot takes that
     * row; any other new key that matches the search is appended at the end.
     * Rows whose key is gone stay, with a count of 0.
     */
    @SuppressWarnings("unchecked")
    private void refreshFrozen(List<StorageListView.Entry<Object>> entries,
                               Map<Object, Long> counts, StorageSearch search) {
        Hash.Strategy<Object> strategy = (Hash.Strategy<Object>) menu.kind().strategy;
        // This works on a copy, so a list handed out earlier by shown() is not altered.
        List<Object> shown = new ArrayList<>(this.shown);
        Set<Object> present = Collections.newSetFromMap(new IdentityHashMap<>());
        present.addAll(shown);
        for (StorageListView.Entry<Object> e : entries) {
            Object key = e.key();
            if (present.contains(key)) {
                continue; // same instance — kept in place
            }
            // Linear scan per new key. Only rows whose key is absent from the snapshot can be
            // taken over, so a present row is never overwritten.
            int free = -1; // shown-but-absent row with the same content
            for (int i = 0; i < shown.size(); i++) {
                // The takeover skips the search test; only appended keys must match.
                if (!counts.containsKey(shown.get(i)) && strategy.equals(shown.get(i), key)) {
                    free = i;
                    break;
                }
            }
            if (free >= 0) {
                shown.set(free, key); // the fresh instance takes the row
            } else if (matches(key, search)) {
                shown.add(key); // a new resource appends at the end
            }
            // Marking the key as present keeps a second occurrence of the same instance from being
            // appended again.
            present.add(key);
        }
        shownCounts.clear();
        for (Object shownKey : shown) {
            // Rows whose key left the snapshot keep their place with 0, which the grid draws
            // dimmed.
            shownCounts.put(shownKey, counts.getOrDefault(shownKey, 0L));
        }
        this.shown = shown;
    }

    long count(Object key) {
        Long count = shownCounts.get(key);
        return count == null ? 0L : count;
    }

    /** Every term must match — free words on the name, {@code @mod} terms on the namespace, {@code #tag} terms on the search text. */
    private boolean matches(Object key, StorageSearch search) {
        // An empty search matches everything without computing any name.
        if (search.isEmpty()) {
            return true;
        }
        // Substring tests on the ROOT-lowercased display name; the query terms are lowercased as
        // well.
        String name = name(key);
        for (String word : search.words()) {
            if (!name.contains(word)) {
                return false;
            }
        }
        for (String m : search.mods()) {
            if (!mod(key).contains(m)) {
                return false;
            }
        }
        if (!search.tags().isEmpty()) {
            // The search text is computed and cached only when there are tag terms.
            String text = searchTexts.computeIfAbsent(key, StorageKeys::searchText);
            for (String t : search.tags()) {
                if (!text.contains(t)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The key's namespace, cached. */
    private String mod(Object key) {
        return mods.computeIfAbsent(key, StorageKeys::namespace);
    }

    private String name(Object key) {
        return names.computeIfAbsent(key, k -> StorageKeys.displayName(k).getString().toLowerCase(Locale.ROOT));
    }
}
