package io.github.sylelor.wirelessautomate.client.tv.pixel;

import java.util.ArrayDeque;

/**
 * Snapshot undo/redo for a {@link TvPixelCanvas}. Each point is a whole-picture
 * snapshot (size, palette, every frame and the current-frame pointer) pushed
 * before an edit; pushes that changed nothing are dropped. Capacity 100; overflow
 * drops the oldest.
 */
public final class TvPixelHistory {

    public static final int MAX = 100;

    private final ArrayDeque<TvPixelCanvas.Snapshot> past = new ArrayDeque<>();
    /**
     * future and spare trade places on push and on restore, so neither can be final.
     */
    private ArrayDeque<TvPixelCanvas.Snapshot> future = new ArrayDeque<>();
    private ArrayDeque<TvPixelCanvas.Snapshot> spare = new ArrayDeque<>();
    private boolean pushed;

    /** Records a pre-edit point; the redo list is set aside. */
    public void push(TvPixelCanvas.Snapshot before) {
        // The 101st point evicts the oldest, so at most 100 undos remain.
        past.addLast(before);
        if (past.size() > MAX) {
            past.removeFirst();
        }
        // The redo list is shelved in spare and an emptied deque takes its place,
        // so dropIfUnchanged can put it back if the edit changed nothing.
        spare.clear();
        ArrayDeque<TvPixelCanvas.Snapshot> cleared = spare;
        spare = future;
        future = cleared;
        pushed = true;
    }

    /**
     * Discards the point when it left the picture untouched; a push that changed
     * nothing also gets its shelved redo list back.
     */
    public void dropIfUnchanged(TvPixelCanvas canvas) {
        if (!past.isEmpty() && canvas.same(past.peekLast())) {
            past.removeLast();
            // The redo list comes back only if nothing has refilled future since the push.
            if (pushed && future.isEmpty()) {
                // Restore the redo list shelved by the push.
                ArrayDeque<TvPixelCanvas.Snapshot> restored = future;
                future = spare;
                spare = restored;
            }
        }
        // The shelved list lives for one check only. A later call finds spare empty.
        spare.clear();
        pushed = false;
    }

    /** Reverts to the last point, shelving the current state for redo. */
    public boolean undo(TvPixelCanvas canvas) {
        // A pending push is settled first, so its shelved redo list can no longer return.
        settle();
        if (past.isEmpty()) {
            return false;
        }
        // The state being left goes onto future, which makes redo possible.
        future.addLast(canvas.snapshot());
        canvas.restore(past.removeLast());
        return true;
    }

    /** Re-enters the shelved future state. */
    public boolean redo(TvPixelCanvas canvas) {
        settle();
        if (future.isEmpty()) {
            return false;
        }
        past.addLast(canvas.snapshot());
        canvas.restore(future.removeLast());
        return true;
    }

    /**
     * Abandons the current edit: restores the last pushed point without adding
     * a redo entry.
     */
    public boolean cancel(TvPixelCanvas canvas) {
        settle();
        if (past.isEmpty()) {
            return false;
        }
        // Unlike undo, nothing is pushed to future, so the abandoned edit cannot be redone.
        canvas.restore(past.removeLast());
        return true;
    }

    /** Drops the redo list shelved by a pending push. */
    private void settle() {
        spare.clear();
        pushed = false;
    }

    public int size() {
        return past.size();
    }

    public boolean canUndo() {
        return !past.isEmpty();
    }

    public boolean canRedo() {
        return !future.isEmpty();
    }
}
