package io.github.sylelor.wirelessautomate.client.tv.editor;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * The tab's draft model: the saved snapshot, a local draft, the selection and
 * the undo history — pure data over an opaque layout, so every transition is
 * testable without rendering. The owner must not mutate the draft outside {@link #edit}.
 */
public final class TvEditorModel<D> {
    private D draft;
    private D saved;
    private TvSelection selection = TvSelection.EMPTY;
    private int focusGroup;
    private boolean dirty;
    private int version;
    private final TvEditHistory<D> history = new TvEditHistory<>();

    public TvEditorModel(D layout) {
        this.draft = layout;
        this.saved = layout;
    }

    /** Loads a fresh layout as both draft and saved, clearing the history. */
    public void load(D layout) {
        this.draft = layout;
        this.saved = layout;
        this.selection = TvSelection.EMPTY;
        this.focusGroup = 0;
        this.dirty = false;
        this.history.clear();
        // The bump lets the owner see the load as a change, the same as any edit.
        this.version++;
    }

    /** A mutation: records the previous draft and selection in the history,
     *  then sets the new draft. */
    public void edit(D layout, TvSelection selection) {
        this.edit(layout, selection, null);
    }

    /** {@code coalesceKey} non-null merges consecutive same-key edits into one history entry (text fields). */
    public void edit(D layout, TvSelection selection, @Nullable Object coalesceKey) {
        // Recording depends on reference change, not equality, so an equal but distinct layout
        // still makes a history entry.
        if (layout != this.draft) this.history.record(this.draft, this.selection, coalesceKey);
        this.selection = selection;
        // Same reference: a selection-only update with no history entry and no version bump.
        if (layout == this.draft) return;
        this.draft = layout;
        // Dirty compares by equals, so undoing back to the saved content clears it.
        this.dirty = !Objects.equals(this.draft, this.saved);
        this.version++;
    }

    /** Server-push adoption: same as {@link #edit} but WITHOUT recording
     *  an undo entry. */
    public void adopt(D layout, TvSelection selection) {
        this.selection = selection;
        // Unlike edit, nothing is recorded, so undo cannot step back past a server push.
        if (layout == this.draft) return;
        this.draft = layout;
        this.dirty = !Objects.equals(this.draft, this.saved);
        this.version++;
    }

    /** Reverts the last edit (the selection rides along in the entry); false
     *  when there is nothing to undo. */
    public boolean undo() {
        TvEditHistory.State<D> state = this.history.undo(this.draft, this.selection);
        return state != null && this.restore(state);
    }

    /** Re-applies the last undone edit; false when there is nothing to redo. */
    public boolean redo() {
        TvEditHistory.State<D> state = this.history.redo(this.draft, this.selection);
        return state != null && this.restore(state);
    }

    private boolean restore(TvEditHistory.State<D> state) {
        this.draft = state.layout();
        this.selection = state.selection();
        // A restored selection may belong to other groups, so the focus group resets to 0.
        this.focusGroup = 0;
        this.dirty = !Objects.equals(this.draft, this.saved);
        this.version++;
        return true;
    }

    public TvEditHistory<D> history() {
        return this.history;
    }

    /** Sets the selection and focus group without touching the history. */
    public void select(TvSelection selection, int focusGroup) {
        // Changes no version, so a failure shown by the owner survives selection changes.
        this.selection = selection;
        this.focusGroup = focusGroup;
    }

    /** Sets the saved baseline and recomputes the dirty flag. */
    public void rebase(D layout) {
        // Leaves the draft, history and version untouched; only the dirty flag follows.
        this.saved = layout;
        this.dirty = !Objects.equals(this.draft, this.saved);
    }

    public D draft() { return this.draft; }

    public D saved() { return this.saved; }

    public TvSelection selection() { return this.selection; }

    public int focusGroup() { return this.focusGroup; }

    public boolean dirty() { return this.dirty; }

    /** Bumped on every draft replacement. */
    public int version() { return this.version; }
}
