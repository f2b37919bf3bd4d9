package io.github.sylelor.wirelessautomate.client.tv.pixel;

import java.util.Arrays;

/**
 * The brush footprint: a square (or round) of {@code size} cells centred on the
 * cursor, as flat {dx,dy} pairs. Offsets depend only on size and shape and are
 * built once per size. Round cuts the corners once the size is big enough to
 * have any.
 */
public final class TvPixelBrush {

    public static final int MIN = 1;
    public static final int MAX = 8;

    /** Smallest size whose round footprint differs from the square one. */
    public static final int ROUND_FROM = 3;

    private static final int[][] SQUARE = new int[MAX + 1][];
    private static final int[][] ROUND = new int[MAX + 1][];

    static {
        for (int size = MIN; size <= MAX; size++) {
            SQUARE[size] = build(size, false);
            ROUND[size] = build(size, size >= ROUND_FROM);
        }
    }

    private TvPixelBrush() {
    }

    private static int[] build(int size, boolean round) {
        // A cell stays in a round brush when its squared distance from the centre is at most
        // size²/4 - 0.5. For size 3, the centre is 1 and the limit is 1.75, so the corners
        // (distance² 2) are cut and a 5-cell plus remains. For size 2 every cell sits at 0.5 and
        // all are kept.
        double centre = (size - 1) / 2.0;
        double limit = size * size / 4.0 - 0.5;
        // For even sizes the footprint sits one cell right and down of the cursor. Size 4 gives
        // offsets -1..2.
        int half = (size - 1) / 2;
        int[] out = new int[size * size * 2];
        int n = 0;
        for (int dy = 0; dy < size; dy++) {
            for (int dx = 0; dx < size; dx++) {
                if (round && (dx - centre) * (dx - centre) + (dy - centre) * (dy - centre) > limit) {
                    continue;
                }
                out[n++] = dx - half;
                out[n++] = dy - half;
            }
        }
        return Arrays.copyOf(out, n);
    }

    /** Cell offsets {dx,dy,...} for a brush of the given size and shape. */
    public static int[] offsets(int size, boolean round) {
        // Sizes outside 1..8 are clamped. The cached array itself is returned, so writing into it
        // changes that brush for every later caller.
        size = Math.max(MIN, Math.min(MAX, size));
        return round ? ROUND[size] : SQUARE[size];
    }
}
