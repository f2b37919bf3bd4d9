package io.github.sylelor.wirelessautomate.client.tv.pixel;

import io.github.sylelor.wirelessautomate.tv.TvPixels;

/**
 * Frame timeline for the pixel-art editor, previewing playback of the session's
 * {@link TvPixelCanvas}. Selecting another frame first commits the open selection.
 */
public final class TvPixelFrames {

    private final TvPixelSession session;
    /**
     * There is no pixel budget until one is set.
     */
    private int maxPixels = Integer.MAX_VALUE;
    /**
     * Whether the preview is animating; a view flag only.
     */
    private boolean playing = true;
    /**
     * Whether the previous frame shows as a faint ghost behind the current one;
     * a view flag, like {@link #playing}, not part of the saved picture.
     */
    private boolean onion = true;

    TvPixelFrames(TvPixelSession session) {
        this.session = session;
    }

    private TvPixelCanvas canvas() {
        return session.canvas();
    }

    public int maxPixels() {
        return maxPixels;
    }

    public void maxPixels(int value) {
        this.maxPixels = value;
    }

    /** True when one more frame fits the caps (64 frames, pixel budget). */
    public boolean canAdd() {
        TvPixelCanvas canvas = canvas();
        // The count is capped at 64. The long multiply keeps the product from overflowing.
        // Example: 64x64 with 10 frames checks 45056 against maxPixels.
        return canvas.frames() < 64
                && (long) canvas.width() * canvas.height() * (canvas.frames() + 1) <= maxPixels;
    }

    public void select(int frame) {
        TvPixelCanvas canvas = canvas();
        if (frame == canvas.current() || frame < 0 || frame >= canvas.frames()) {
            return;
        }
        // The open selection is committed first, so it lands on the frame it was drawn on.
        session.selection().commit(canvas);
        canvas.select(frame);
    }

    /** Moves the current frame by {@code delta}, wrapping at the ends. */
    public void step(int delta) {
        // Example: current 0, delta -1 and 5 frames select frame 4.
        select(Math.floorMod(canvas().current() + delta, canvas().frames()));
    }

    /** Inserts an empty frame after the current one and selects it. */
    public boolean add() {
        if (!canAdd()) {
            return false;
        }
        // The undo point is taken before the change, so undo returns to the picture without the
        // new frame.
        session.beginStep();
        canvas().insertAfterCurrent(new byte[canvas().width() * canvas().height()]);
        return true;
    }

    /** Inserts a copy of the current frame after it and selects the copy. */
    public boolean duplicate() {
        if (!canAdd()) {
            return false;
        }
        session.beginStep();
        canvas().insertAfterCurrent(canvas().pixels().clone());
        return true;
    }

    /** Removes the current frame; the last one cannot go. */
    public boolean remove() {
        if (canvas().frames() <= 1) {
            return false;
        }
        // Frame indices shift, so the selection drops first.
        session.selection().clear();
        session.beginStep();
        canvas().removeCurrent();
        return true;
    }

    /** Moves a frame in the row; the current frame follows its content. */
    public void move(int from, int to) {
        int frames = canvas().frames();
        if (from == to || from < 0 || to < 0 || from >= frames || to >= frames) {
            return;
        }
        session.beginStep();
        canvas().move(from, to);
        // Swapping frames with identical content leaves the picture equal, so that undo point is
        // dropped.
        session.history().dropIfUnchanged(canvas());
    }

    /** Frame rate, clamped to 1..20. */
    public void setFps(int value) {
        // Example: 0 becomes 1 and 30 becomes 20. A value equal to the current rate after clamping
        // creates no undo step.
        int clamped = Math.max(1, Math.min(20, value));
        if (clamped == canvas().fps()) {
            return;
        }
        session.beginStep();
        canvas().setFps(clamped);
    }

    /** Sets the play mode. */
    public void setMode(TvPixels.Mode mode) {
        if (mode == canvas().mode()) {
            return;
        }
        session.beginStep();
        canvas().setMode(mode);
    }

    /** True while the preview animates. */
    public boolean playing() {
        return playing;
    }

    /** Play/pause toggle; view-state only, never an undo step. */
    public void togglePlaying() {
        playing = !playing;
    }

    /** Whether the previous frame previews as an onion-skin ghost. */
    public boolean onion() {
        return onion;
    }

    /** Onion-skin toggle; view-state only, never an undo step. */
    public void toggleOnion() {
        onion = !onion;
    }

    /**
     * The previous frame for onion skin, or {@code -1} when there is nothing to
     * ghost (toggle off or a single frame; frame 0 ghosts the last one).
     */
    public int onionFrame() {
        TvPixelCanvas canvas = canvas();
        // Example: frame 0 of 5 ghosts frame 4.
        return onion && canvas.frames() > 1
                ? Math.floorMod(canvas.current() - 1, canvas.frames()) : -1;
    }

    /** The previewed frame at {@code nowMs}: playback when playing, else the editor's. */
    public int previewFrame(long nowMs) {
        TvPixelCanvas canvas = canvas();
        // While playing, the preview ignores the edited frame. Paused, it shows exactly the frame
        // being edited.
        return playing ? TvPixels.frameAt(nowMs, canvas.frames(), canvas.fps(), canvas.mode())
                : canvas.current();
    }
}
