package io.github.sylelor.wirelessautomate.network;

import it.unimi.dsi.fastutil.objects.Reference2ObjectOpenHashMap;

import java.util.ArrayList;

/**
 * The {@link EngineVisitor visitors} of one transfer engine, served round-robin within the
 * tick budget.
 *
 * <p>A visitor may be removed while a pass is running; the entry is only marked, and the list is
 * compacted once the pass returns.
 */
final class EngineVisitors {

    /**
     * The woken flag makes the next pass visit the entry whatever wakeAt says. The removed flag
     * marks a removal deferred until the pass returns.
     */
    private static final class Entry {
        final EngineVisitor visitor;
        boolean woken;
        boolean removed;
        /** Nanoseconds the last visit took, to judge whether a rerun fits the budget. */
        long visitNanos;

        Entry(EngineVisitor visitor) {
            this.visitor = visitor;
        }
    }

    private final ArrayList<Entry> list = new ArrayList<>();
    /**
     * Keyed by reference, so the same visitor object registers once, regardless of equals.
     */
    private final Reference2ObjectOpenHashMap<EngineVisitor, Entry> byVisitor =
            new Reference2ObjectOpenHashMap<>();
    /** Visits that asked for more, run again once the pass has gone all the way around. */
    private final ArrayList<Entry> hungry = new ArrayList<>();

    /** Where the round-robin continues. */
    private int cursor;
    /**
     * Whether {@link #pass} or {@link #configChanged} is running: holes left by removals wait for
     * it to return.
     */
    private boolean passing;
    /**
     * Set when a removal was deferred during a pass; compact clears it.
     */
    private boolean holes;
    /** A pass ran out of budget before serving every visitor. */
    private boolean starved;

    boolean isEmpty() {
        return list.isEmpty();
    }

    boolean starved() {
        return starved;
    }

    void starve() {
        // An empty list never counts as starved.
        starved = !list.isEmpty();
    }

    void fed() {
        starved = false;
    }

    void add(EngineVisitor visitor) {
        // Already registered.
        if (byVisitor.containsKey(visitor)) return;
        Entry entry = new Entry(visitor);
        byVisitor.put(visitor, entry);
        list.add(entry);
    }

    /**
     * Removal may happen from inside a running {@link #pass}: then the entry is only marked, and
     * the hole is pulled out when the pass returns.
     */
    void remove(EngineVisitor visitor) {
        Entry entry = byVisitor.remove(visitor);
        if (entry == null) return;
        entry.removed = true;
        if (passing) {
            holes = true;
            return;
        }
        int at = list.indexOf(entry);
        list.remove(at);
        // Keeps the cursor on the same visitor when an earlier one is removed.
        if (at < cursor) cursor--;
        if (list.isEmpty()) starved = false;
    }

    boolean contains(EngineVisitor visitor) {
        return byVisitor.containsKey(visitor);
    }

    /**
     * Shown to every visitor still on the list, woken or not.
     */
    void configChanged() {
        int n = list.size();
        boolean was = passing;
        passing = true;
        try {
            // Visitors added by a callback land past n and are not told this time.
            for (int i = 0; i < n; i++) {
                Entry entry = list.get(i);
                if (!entry.removed) entry.visitor.configChanged();
            }
        } finally {
            passing = was;
            if (!was && holes) compact();
        }
    }

    void wake(EngineVisitor visitor) {
        Entry entry = byVisitor.get(visitor);
        if (entry != null) entry.woken = true;
    }

    /**
     * One round-robin pass over the due visitors, then reruns of those that asked for more while
     * the budget allows. Returns the nanosecond clock at the end.
     *
     * <p>The cursor continues where the last pass stopped.
     */
    long pass(long tick, TickBudget budget, boolean served) {
        int size = list.size();
        // The cursor can sit past the end after removals, and then the pass starts from 0.
        int start = cursor < size ? cursor : 0;
        int at = start;
        int stoppedAt = -1;
        // When nothing has been served yet this tick, the first due visitor runs whatever the
        // budget, so every pass makes some progress.
        boolean ran = served;
        hungry.clear();
        passing = true;
        try {
            // Only size entries are visited, so visitors added during the pass wait for the next
            // one.
            for (int done = 0; done < size; done++) {
                Entry entry = list.get(at);
                if (!entry.removed && (entry.woken || entry.visitor.wakeAt() <= tick)) {
                    long now = System.nanoTime();
                    if (ran && !budget.hasTime(now)) {
                        // Resume on that one, so the visitors behind it get their turn.
                        cursor = at;
                        starved = true;
                        // The budget is spent: no reruns this tick.
                        hungry.clear();
                        return now;
                    }
                    ran = true;
                    entry.woken = false;
                    int result = entry.visitor.visit(tick);
                    if ((result & EngineVisitor.MOVED) != 0) stoppedAt = at;
                    if ((result & EngineVisitor.MORE) != 0) {
                        // Only hungry visits are timed, and that time sizes the budget check for
                        // their rerun.
                        entry.visitNanos = System.nanoTime() - now;
                        hungry.add(entry);
                    }
                }
                at = at + 1 == size ? 0 : at + 1;
            }
            // This is reached only once every entry was considered, so the pass is no longer
            // starved.
            cursor = SourceCursor.next(start, stoppedAt, size);
            starved = false;
            // Rerun the visitors that asked for more, while each next visit is expected to fit
            // the budget, until none asks again.
            while (!hungry.isEmpty()) {
                // Filters hungry in place, with i counting the entries kept for the next round.
                // Those that no longer fit the budget or stop asking drop out, so the loop ends
                // once a round keeps none.
                int i = 0;
                int count = hungry.size();
                for (int j = 0; j < count; j++) {
                    Entry entry = hungry.get(j);
                    long now = System.nanoTime();
                    if (!entry.removed && budget.fits(now, entry.visitNanos)) {
                        entry.woken = false;
                        if ((entry.visitor.visit(tick) & EngineVisitor.MORE) != 0) {
                            entry.visitNanos = System.nanoTime() - now;
                            hungry.set(i++, entry);
                        }
                    }
                }
                hungry.subList(i, hungry.size()).clear();
            }
            return System.nanoTime();
        } finally {
            passing = false;
            if (holes) compact();
        }
    }

    /** Pulls out the visitors removed while the list was in use, keeping the cursor in place. */
    private void compact() {
        holes = false;
        int write = 0;
        int moved = 0;
        int n = list.size();
        for (int read = 0; read < n; read++) {
            Entry entry = list.get(read);
            // The cursor moves to the first surviving entry at or after it. Example: [A, B
            // removed, C] with cursor 1 becomes [A, C] with cursor 1, on C. A cursor at or past
            // the end becomes 0.
            if (read == cursor) moved = write;
            if (!entry.removed) list.set(write++, entry);
        }
        list.subList(write, list.size()).clear();
        cursor = moved;
        if (list.isEmpty()) starved = false;
    }
}
