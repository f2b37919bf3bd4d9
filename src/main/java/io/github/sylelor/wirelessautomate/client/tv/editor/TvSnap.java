package io.github.sylelor.wirelessautomate.client.tv.editor;

/** Snap and clamp rules for editing geometry. */
public final class TvSnap {

    /** Model px a piece's edge snaps to. */
    public static final int GRID = 4;
    public static final int MIN_SIZE = 4;

    private TvSnap() {}

    /** Snap step: 1 px when fine, otherwise the grid. */
    public static int step(boolean force) {
        return force ? 1 : GRID;
    }

    /** A raw delta rounded to a whole number of snap steps. */
    public static int delta(double screenDelta, boolean force) {
        int s = step(force);
        // Math.round rounds halves up. Example on the grid: 6 gives 8, but -6 gives -4.
        return (int) Math.round(screenDelta / s) * s;
    }

    /** A move delta, limited so the span from {@code min} to {@code max} stays inside [0, area]. */
    public static int moveDelta(int d, int min, int max, int area) {
        // Example: a span from 10 to 50 in area 64. d=20 is cut to 14 and d=-30 to -10.
        return Math.max(-min, Math.min(area - max, d));
    }

    /** A resize: {@code d} added to {@code size} at {@code offset}, limited to stay >= MIN_SIZE
     *  px and inside [0, area]. A room narrower than the minimum is filled entirely. */
    public static int size(int size, int d, int offset, int area) {
        // At least 1 px of room even at or past the edge. Example: offset 62 in area 64 allows
        // only 2, so the size becomes 2 however large d is.
        int max = Math.max(1, area - offset);
        return Math.max(Math.min(MIN_SIZE, max), Math.min(max, size + d));
    }

    /** Rounds a model-px value down to the snap grid. */
    public static int floor(int v) {
        // floorDiv rounds negatives down too. Example: floor(-1) is -4, ceil(5) is 8 and ceil(-3)
        // is 0.
        return Math.floorDiv(v, GRID) * GRID;
    }

    /** Rounds a model-px value up to the snap grid. */
    public static int ceil(int v) {
        return Math.floorDiv(v + GRID - 1, GRID) * GRID;
    }
}
