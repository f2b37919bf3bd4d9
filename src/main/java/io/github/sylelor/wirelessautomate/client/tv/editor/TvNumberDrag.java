package io.github.sylelor.wirelessautomate.client.tv.editor;

/**
 * The arithmetic of dragging a number field's value:
 * {@code value(dx) = clamp(start + (dx / PIXELS_PER_STEP) * step * (big ? 4 : 1))}.
 *
 * <p>Pure, like {@link TvImageFit}: the widget owns the mouse and hands over the numbers.
 */
final class TvNumberDrag {
    private TvNumberDrag() {}

    /** Pointer travel that equals one step. */
    static final int PIXELS_PER_STEP = 4;

    /**
     * Pixels travelled before a press on the body counts as a drag rather than a click. Below this a
     * press is still a click.
     */
    static final int THRESHOLD = 3;

    /** Whether {@code dx} has carried a press far enough to treat as a drag. */
    static boolean started(int dx) {
        return Math.abs(dx) >= THRESHOLD;
    }

    static int value(int start, int dx, int step, int min, int max, boolean detents) {
        // dx / 4 truncates toward zero, so up to 3 px either way makes no step. The long product
        // lets a large drag clamp instead of overflowing. Example: start 10, dx 9, step 1 gives
        // 12.
        long next = start + (long) (dx / PIXELS_PER_STEP) * step * (detents ? 4 : 1);
        return (int) Math.max(min, Math.min(max, next));
    }
}
