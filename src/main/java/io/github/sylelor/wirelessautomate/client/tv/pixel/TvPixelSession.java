/*
 * Holds one sprite editing session and turns mouse gestures and commands into canvas edits. A
 * press either picks a color, starts a mark or move for the select tool, or records a history
 * snapshot and hands off to a fill or a stroke; drag extends whatever the Drag owner says, and
 * release ends it. Most edits call beginStep, which commits any floating selection piece before
 * the snapshot, so undo never sees a half-placed piece. The canvas version is compared against
 * cleanVersion to report unsaved changes.
 */
package io.github.sylelor.wirelessautomate.client.tv.pixel;

/**
 * Editor-independent sprite editing state: tools, selection, colors and undo.
 */
public final class TvPixelSession {
    private final TvPixelCanvas canvas;
    private final TvPixelHistory history = new TvPixelHistory();
    private final TvPixelSelection selection = new TvPixelSelection();
    private final TvPixelView view = new TvPixelView();
    private final TvPixelTools tools;
    private final TvPixelStroke stroke;

    private TvPixelTool tool = TvPixelTool.PEN;
    private boolean rectFilled;
    private boolean ellipseFilled;
    private boolean mirrorH;
    private boolean mirrorV;
    private boolean perfect;
    private boolean grid = true;
    private int brush = 1;
    private boolean round;
    /**
     * Palette indices for the active and the swap color; choose and swapColors keep them as a
     * pair.
     */
    private int current = 6;
    private int previous = 1;
    private TvPixelSelection.Clip clipboard;
    /**
     * True once the first setColor of a run has pushed its history step; beginColorEdit resets it
     * so the next edit pushes again.
     */
    private boolean colorEditing;
    /**
     * Canvas version at construction or at the last markClean.
     */
    private int cleanVersion;
    /** Active mouse-drag owner. Exactly one of these meanings is live at a time. */
    private enum Drag { NONE, STROKE, MARK, MOVE }
    private Drag drag = Drag.NONE;
    /**
     * Press position in canvas pixels for MARK and MOVE.
     */
    private int dragX;
    private int dragY;
    /**
     * Selection origin at press time, so MOVE positions are press-relative and do not accumulate
     * per drag event.
     */
    private int pieceX;
    private int pieceY;
    /**
     * Field initializers run before the constructor body, so TvPixelFrames receives this while
     * canvas, tools and stroke are still unassigned.
     */
    private final TvPixelFrames frames = new TvPixelFrames(this);

    public TvPixelSession(TvPixelCanvas canvas) {
        this.canvas = canvas;
        this.tools = new TvPixelTools(canvas);
        this.stroke = new TvPixelStroke(canvas, tools);
        cleanVersion = canvas.version();
    }

    public TvPixelCanvas canvas() {
        return canvas;
    }

    public TvPixelSelection selection() {
        return selection;
    }

    public TvPixelView view() {
        return view;
    }

    public TvPixelHistory history() {
        return history;
    }

    public TvPixelFrames frames() {
        return frames;
    }

    /** Interpret one mouse press in canvas pixel coordinates. */
    public void press(int x, int y, boolean right, boolean shift, boolean ctrl) {
        // Right clicks never pick; a pick outside the canvas still ends the press.
        if (!right && (tool == TvPixelTool.PICK || ctrl)) {
            if (canvas.inside(x, y)) {
                choose(canvas.get(x, y));
            }
            return;
        }
        // The select tool handles presses outside the canvas too, since the inside check comes
        // after it.
        if (tool == TvPixelTool.SELECT) {
            if (selection.contains(x, y)) {
                liftIfMarked();
                drag = Drag.MOVE;
                pieceX = selection.x();
                pieceY = selection.y();
            } else {
                selection.commit(canvas);
                selection.clear();
                drag = Drag.MARK;
            }
            dragX = x;
            dragY = y;
            return;
        }
        if (!canvas.inside(x, y)) {
            return;
        }

        // Right button: SHADE keeps itself and steps the other way, shape tools and DITHER keep
        // themselves with index zero, anything else becomes ERASE; a right click with PEN or FILL
        // erases.
        TvPixelTool used = right && tool != TvPixelTool.SHADE
                ? (tool.erasesWithSelf() ? tool : TvPixelTool.ERASE) : tool;
        int index = !right && used != TvPixelTool.ERASE ? current : 0;
        // beginStep commits a floating piece before applyHelpers reads the selection, so the mask
        // sees the committed plain mark.
        beginStep();
        applyHelpers();
        if (used == TvPixelTool.FILL) {
            // Fill is a single-shot edit, so the history step is settled at once and no drag
            // begins.
            tools.fill(x, y, index, shift);
            history.dropIfUnchanged(canvas);
            return;
        }
        boolean filled = used == TvPixelTool.RECT ? rectFilled : ellipseFilled;
        // dir -1 for the right button; pixel-perfect mode only applies to a one-pixel PEN.
        stroke.begin(used, index, x, y, right ? -1 : 1, perfect && brush == 1 && used == TvPixelTool.PEN, filled);
        drag = Drag.STROKE;
    }

    /** Extend the current gesture. */
    public void drag(int x, int y, boolean shift) {
        switch (drag) {
            case STROKE -> stroke.moveTo(x, y, shift);
            case MARK -> {
                // Anchors outside the canvas clamp to its edge pixels; both anchors lie inside the mark.
                int cx = clamp(x, canvas.width());
                int cy = clamp(y, canvas.height());
                int sx = clamp(dragX, canvas.width());
                int sy = clamp(dragY, canvas.height());
                // Press at (5,2) and drag to (2,7) gives left 2, top 2, width 4, height 6, so the
                // mark always covers both anchors.
                selection.select(canvas, Math.min(sx, cx), Math.min(sy, cy), Math.abs(cx - sx) + 1, Math.abs(cy - sy) + 1);
            }
            // selection.moveTo only acts on a floating piece, which the MOVE press ensured by
            // lifting.
            case MOVE -> selection.moveTo(pieceX + x - dragX, pieceY + y - dragY);
            case NONE -> { }
        }
    }

    /** Close one gesture; a floating piece stays floating. */
    public void release() {
        // Only strokes pushed a step at press that is still open here; MARK pushes none and MOVE
        // pushed its step when lifting.
        if (drag == Drag.STROKE) {
            history.dropIfUnchanged(canvas);
        }
        drag = Drag.NONE;
    }

    public boolean dragging() {
        return drag != Drag.NONE;
    }

    /**
     * Keeps a coordinate within 0 to size - 1; a size of zero still yields 0.
     */
    private static int clamp(int value, int size) {
        return Math.max(0, Math.min(size - 1, value));
    }

    // region State Transitions

    /** Commit any floating piece, then record a history step before the edit. */
    void beginStep() {
        // Committing first puts the piece into the snapshot and leaves it as a plain mark.
        selection.commit(canvas);
        history.push(canvas.snapshot());
    }

    private void applyHelpers() {
        // Helpers are pushed into the tools on every press, so toggles take effect on the next
        // press.
        tools.mirrors(mirrorH, mirrorV);
        tools.brush(brush, round);
        if (selection.active() && !selection.floating()) {
            tools.mask(selection.x(), selection.y(), selection.width(), selection.height());
        } else {
            tools.mask(0, 0, 0, 0);
        }
    }

    /** Lift a plain mark into a floating piece, recording a history step first. */
    private void liftIfMarked() {
        if (selection.active() && !selection.floating()) {
            // The snapshot is taken before the hole is cut, so undo brings the pixels back.
            history.push(canvas.snapshot());
            selection.lift(canvas);
        }
    }

    // endregion

    // region Query And Command Surface

    public TvPixelTool tool() {
        return tool;
    }

    public void pickTool(TvPixelTool chosen) {
        // Re-picking RECT or ELLIPSE toggles its fill; picking a different tool never toggles.
        if (chosen == tool && chosen == TvPixelTool.RECT) {
            rectFilled = !rectFilled;
        } else if (chosen == tool && chosen == TvPixelTool.ELLIPSE) {
            ellipseFilled = !ellipseFilled;
        }
        // Switching to SELECT keeps a floating piece movable; any other tool stamps it down.
        if (chosen != TvPixelTool.SELECT) {
            selection.commit(canvas);
        }
        tool = chosen;
    }

    public boolean rectFilled() {
        return rectFilled;
    }

    public boolean ellipseFilled() {
        return ellipseFilled;
    }

    public int brush() {
        return brush;
    }

    public boolean round() {
        return round;
    }

    public void brushBy(int delta) {
        // Brush size stays between 1 and 8.
        brush = Math.max(1, Math.min(8, brush + delta));
    }

    public void toggleRound() {
        round = !round;
    }

    public boolean mirrorH() {
        return mirrorH;
    }

    public boolean mirrorV() {
        return mirrorV;
    }

    public void toggleMirrorH() {
        mirrorH = !mirrorH;
    }

    public void toggleMirrorV() {
        mirrorV = !mirrorV;
    }

    public boolean perfect() {
        return perfect;
    }

    public void togglePerfect() {
        perfect = !perfect;
    }

    public boolean grid() {
        return grid;
    }

    public void toggleGrid() {
        grid = !grid;
    }

    // endregion

    // region Color

    public int current() {
        return current;
    }

    public void choose(int index) {
        // Choosing the current index leaves previous intact, so swapColors still has a distinct
        // color.
        if (index != current) {
            previous = current;
            current = index;
        }
    }

    public void swapColors() {
        int old = current;
        current = previous;
        previous = old;
    }

    public void beginColorEdit() {
        colorEditing = false;
    }

    /** Consecutive color edits share one undo step until the next beginColorEdit. */
    public void setColor(int index, int argb) {
        // An unchanged color returns early so it never opens an empty undo step.
        if (canvas.color(index) == argb) {
            return;
        }
        if (!colorEditing) {
            beginStep();
            colorEditing = true;
        }
        canvas.setColor(index, argb);
    }

    public void makeRamp() {
        if (current == 0) {
            return;
        }
        // The ramp is built on a copy before beginStep, so the snapshot still holds the old
        // palette.
        int[] palette = canvas.palette().clone();
        TvPixelRamp.make(palette, current);
        beginStep();
        for (int i = 0; i < palette.length; i++) {
            canvas.setColor(i, palette[i]);
        }
        history.dropIfUnchanged(canvas);
    }

    // endregion

    // region Whole-Frame Editing

    public boolean undo() {
        // A floating piece is stamped and the mark dropped before history swaps frames.
        selection.commit(canvas);
        selection.clear();
        return history.undo(canvas);
    }

    public boolean redo() {
        selection.commit(canvas);
        selection.clear();
        return history.redo(canvas);
    }

    public void transform(TvPixelTransform kind) {
        // With a mark, the lifted piece is transformed instead of the canvas; ROTATE also swaps
        // its width and height.
        if (selection.active()) {
            liftIfMarked();
            selection.transform(kind);
        } else {
            beginStep();
            canvas.transformAll(kind);
        }
    }

    public void clearAll() {
        // Clearing first means beginStep has nothing floating to commit, so a floating piece is
        // discarded with the frame.
        selection.clear();
        beginStep();
        canvas.clear();
        history.dropIfUnchanged(canvas);
    }

    public void resize(int width, int height) {
        // The long product avoids int overflow; the new size times every frame must fit within
        // frames.maxPixels.
        if ((width != canvas.width() || height != canvas.height())
                && (long) width * height * canvas.frames() <= frames.maxPixels()) {
            beginStep();
            // beginStep has already committed any piece, so only the mark is lost on resize.
            selection.clear();
            canvas.resize(width, height);
            history.dropIfUnchanged(canvas);
        }
    }

    public void selectAll() {
        selection.commit(canvas);
        selection.select(canvas, 0, 0, canvas.width(), canvas.height());
        // Switching to SELECT lets the next press move or re-mark the full-canvas mark.
        tool = TvPixelTool.SELECT;
    }

    public void deselect() {
        selection.commit(canvas);
        selection.clear();
    }

    /** Put a pending floating piece back into the frame. */
    public void settle() {
        selection.commit(canvas);
    }

    // endregion

    // region Copy And Paste

    public void copy() {
        TvPixelSelection.Clip clip = selection.grab(canvas);
        if (clip != null) {
            clipboard = clip;
        }
    }

    public void cut() {
        copy();
        // delete drops a floating piece, whose hole is already in history, or erases a plain mark
        // under its own step.
        delete();
        selection.clear();
    }

    public void delete() {
        if (selection.floating()) {
            selection.clear();
        } else if (selection.active()) {
            history.push(canvas.snapshot());
            selection.erase(canvas);
            history.dropIfUnchanged(canvas);
        }
    }

    public boolean hasClipboard() {
        return clipboard != null;
    }

    /** Paste at the current mark's position when one exists, otherwise at the caller's viewport anchor. */
    public void paste(int viewX, int viewY) {
        if (clipboard == null) {
            return;
        }
        // A negative viewport anchor is raised to zero; positions read before beginStep use the
        // mark as it stood.
        int x = selection.active() ? selection.x() : Math.max(0, viewX);
        int y = selection.active() ? selection.y() : Math.max(0, viewY);
        // beginStep commits any previous floating piece so the paste replaces the selection
        // without losing it.
        beginStep();
        selection.paste(clipboard, x, y);
        tool = TvPixelTool.SELECT;
    }

    public void nudge(int dx, int dy) {
        if (!selection.active()) {
            return;
        }
        // Lifting first is needed because moveTo ignores a plain mark.
        liftIfMarked();
        selection.moveTo(selection.x() + dx, selection.y() + dy);
    }

    /** Escape is a structured cancellation: drop the floating piece or clear the mark. */
    public boolean escape() {
        if (selection.floating()) {
            // The lift or paste that made the piece pushed a step, and the canvas goes to
            // history.cancel after the piece is dropped.
            selection.clear();
            history.cancel(canvas);
            return true;
        }
        if (selection.active()) {
            selection.clear();
            return true;
        }
        return false;
    }

    // endregion

    // region Persistence State

    public void prepareSave() {
        // Committing puts a floating piece into the pixels that are saved.
        selection.commit(canvas);
    }

    public boolean dirty() {
        // A floating piece counts as unsaved even when the canvas version is unchanged, since it
        // is not in the canvas yet.
        return canvas.version() != cleanVersion
                || selection.floating();
    }

    public void markClean() {
        cleanVersion = canvas.version();
    }

    // endregion
}
