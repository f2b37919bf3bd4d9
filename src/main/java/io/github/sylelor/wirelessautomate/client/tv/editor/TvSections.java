package io.github.sylelor.wirelessautomate.client.tv.editor;

import java.util.HashSet;
import java.util.Set;

/** Fold states of the editor's sections, stored as the sections whose default was flipped.
 *  Folds never reach the plan — it is UI. */
final class TvSections {

    /**
     * Static, so fold state is shared by every editor and lasts as long as the class is loaded.
     */
    private static final Set<String> FLIPPED = new HashSet<>();
    private static int version;

    private TvSections() {}

    /** Whether a section is open: its default, flipped if it was toggled an odd number of times. */
    static boolean open(String section, boolean defaultOpen) {
        // Example: a section that is open by default and present in FLIPPED reads as closed.
        return defaultOpen != FLIPPED.contains(section);
    }

    static void toggle(String section) {
        // remove() returns false when the section is absent, and it is then added, so each call
        // flips it.
        if (!FLIPPED.remove(section)) FLIPPED.add(section);
        version++;    // lets the editor notice a fold change
    }

    /** Bumped on every fold toggle, for the editor's structure fingerprint. */
    static int version() {
        return version;
    }
}
