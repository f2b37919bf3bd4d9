package io.github.sylelor.wirelessautomate.client.tv.editor;

import java.util.ArrayDeque;
import java.util.Deque;

import org.jetbrains.annotations.Nullable;

/**
 * Snapshot undo/redo over the whole layout document.
 *
 * <p>Changes fed by streaming input record one entry for the burst, either inside a gesture or keyed by
 * what they touch, so a single undo steps over the whole burst instead of every intermediate frame.
 */
public final class TvEditHistory<D> {

    /** One step back: a layout and its selection. */
    public record State<D>(D layout, TvSelection selection) {
    }

    public static final int MAX = 100;

    private final Deque<State<D>> undo = new ArrayDeque<>();
    private final Deque<State<D>> redo = new ArrayDeque<>();
    private boolean gesture;
    private boolean gestureRecorded;
    private @Nullable Object lastKey;

    /** Records the state to return to, before a change is applied. */
    public void record(D layout, TvSelection selection, @Nullable Object key) {
        // Inside a gesture only the first call records, keeping the state from before the gesture
        // began.
        if (gesture) {
            if (gestureRecorded) {
                return;
            }
            gestureRecorded = true;
            // Clearing the key means a keyed edit right after the gesture starts a new entry.
            lastKey = null;
        } else {
            // The same key recorded again in a row is one edit.
            if (key != null && key.equals(lastKey)) {
                return;
            }
            lastKey = key;
        }

        undo.addLast(new State<>(layout, selection));
        // Past MAX the oldest entry is dropped.
        if (undo.size() > MAX) {
            undo.removeFirst();
        }
        // Any new edit discards the redo branch.
        redo.clear();
    }

    @Nullable
    public State<D> undo(D layout, TvSelection selection) {
        State<D> state = undo.pollLast();
        if (state != null) {
            // The current state goes to the opposite stack so the step can be reversed.
            redo.addLast(new State<>(layout, selection));
            // After undo or redo, the next keyed edit records again even if the key repeats.
            lastKey = null;
        }
        return state;
    }

    @Nullable
    public State<D> redo(D layout, TvSelection selection) {
        State<D> state = redo.pollLast();
        if (state != null) {
            undo.addLast(new State<>(layout, selection));
            lastKey = null;
        }
        return state;
    }

    /** Open a gesture: every change until {@link #endGesture()} records one entry. */
    public void beginGesture() {
        gesture = true;
        gestureRecorded = false;
    }

    public void endGesture() {
        gesture = false;
        gestureRecorded = false;
    }

    /** Ends the key run even when no snapshot was taken. */
    public void breakKey() {
        lastKey = null;
    }

    public boolean canUndo() {
        return !undo.isEmpty();
    }

    public boolean canRedo() {
        return !redo.isEmpty();
    }

    public int undoSize() {
        return undo.size();
    }

    public void clear() {
        undo.clear();
        redo.clear();
        gesture = false;
        gestureRecorded = false;
        lastKey = null;
    }
}
