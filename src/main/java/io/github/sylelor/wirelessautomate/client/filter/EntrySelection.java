package io.github.sylelor.wirelessautomate.client.filter;

import io.github.sylelor.wirelessautomate.filter.Filter;
import io.github.sylelor.wirelessautomate.filter.FilterEntry;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Which entry - or the panel's global row - takes the right-panel tabs.
 */
final class EntrySelection {
    /** Sentinel row index for the global (whole-panel) pseudo-entry. */
    static final int GLOBAL = -3;

    private final FilterScreen screen;
    /**
     * These are set by bind after construction. select and revealPending need bind to have run.
     */
    private EntryList list;
    private EntryTab entry;

    @Nullable
    private FilterEntry selected;
    /** -1 = no entry selected. */
    private int selectedIndex = -1;
    /** Is the global pseudo-entry selected? */
    private boolean global;
    /** Entry to select and scroll to once it shows up in the filter. */
    @Nullable
    private FilterEntry pendingReveal;

    EntrySelection(FilterScreen screen) {
        this.screen = screen;
    }

    /** Wires in the list and the entry tab. */
    void bind(EntryList list, EntryTab entry) {
        this.list = list;
        this.entry = entry;
    }

    @Nullable
    FilterEntry selected() {
        return selected;
    }

    int selectedIndex() {
        return selectedIndex;
    }

    boolean global() {
        return global;
    }

    void clear() {
        selected = null;
        selectedIndex = -1;
        global = false;
    }

    /** Re-derives the index from the held selection, dropping it if the entry is gone. */
    void recover(Filter f) {
        // The selection follows the entry object rather than its index, so it survives reordering.
        // The global flag is left as it is.
        selectedIndex = selected == null ? -1 : f.indexOf(selected);
        selected = selectedIndex < 0 ? null : f.entries().get(selectedIndex);
    }

    /**
     * Selects an entry by its filter index, or the global row with {@link #GLOBAL}; any other
     * value clears the selection. The entry tab's pending stock edit is committed first.
     */
    void select(int index) {
        // The pending stock edit is committed first so it lands on the entry that was selected,
        // before that entry changes.
        entry.commitStock();
        List<FilterEntry> entries = screen.filter().entries();
        global = index == GLOBAL;
        // GLOBAL and out-of-range indices both leave no entry selected.
        selected = index >= 0 && index < entries.size() ? entries.get(index) : null;
        selectedIndex = selected == null ? -1 : index;
        // Swapping panes under a focused widget leaves keyboard input routed at a box that is no
        // longer on screen.
        if (entry.isLimitBox(screen.getFocused())) {
            screen.unfocus();
        }
        entry.resetLimitBoxes();
        // Clearing the selection keeps the current tab.
        if (selected != null || global) {
            screen.setTab(FilterScreen.Tab.ENTRY);
        }
    }

    void pendingReveal(FilterEntry pending) {
        pendingReveal = pending;
    }

    /**
     * Selects and scrolls to the pending entry once it is in the filter.
     */
    void revealPending() {
        if (pendingReveal == null) {
            return;
        }
        int index = screen.filter().indexOf(pendingReveal);
        if (index < 0) {
            return; // not in the filter yet - keep it pending
        }
        // Clearing first means the reveal happens only once.
        pendingReveal = null;
        select(index);
        // This may clear the search box to bring the row into view.
        list.scrollTo(index);
    }
}
