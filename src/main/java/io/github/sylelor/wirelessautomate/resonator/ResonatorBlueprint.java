package io.github.sylelor.wirelessautomate.resonator;

import java.util.Arrays;

/** The Resonator's structure as data, generated from {@link ResonatorLayout}'s axioms. */
public final class ResonatorBlueprint {
    private static final int SIZE = 5;
    private static final int LAST = SIZE - 1;

    private ResonatorBlueprint() {}

    /**
     * The expected part at every cell of the 5³ construction box for a core at (0, 0, 0) facing
     * {@code front}, indexed [wx - minX][wy][wz - minZ] where (minX, minZ) is the box's minimum
     * corner on the horizontal plane.
     */
    public static ResonatorLayout.Part[][][] expected(ResonatorLayout.Face front) {
        // The box is pre-filled with AIR so any cell the loop does not write reads as AIR, not
        // null.
        var parts = new ResonatorLayout.Part[SIZE][SIZE][SIZE];
        for (var plane : parts) {
            for (var row : plane) {
                Arrays.fill(row, ResonatorLayout.Part.AIR);
            }
        }
        int[] origin = origin(0, 0, 0, front);
        for (int lx = 0; lx < SIZE; lx++) {
            for (int ly = 0; ly < SIZE; ly++) {
                for (int lz = 0; lz < SIZE; lz++) {
                    int[] world = ResonatorLayout.world(front, 0, 0, 0, lx, ly, lz);
                    // Subtracting the box's minimum corner turns world offsets into array indices
                    // in 0..4 for any facing.
                    parts[world[0] - origin[0]][world[1] - origin[1]][world[2] - origin[2]] =
                            ResonatorLayout.expected(lx, ly, lz);
                }
            }
        }
        return parts;
    }

    /**
     * The construction box's minimum corner (world x, y, z) for a given core position and facing:
     * (minX, cy, minZ) — the y is always the core's own layer.
     */
    public static int[] origin(int cx, int cy, int cz, ResonatorLayout.Face front) {
        // The two opposite local corners map to opposite world corners under any facing; taking
        // the min of each axis gives the box's minimum whichever way the facing turns it.
        int[] a = ResonatorLayout.world(front, cx, cy, cz, 0, 0, 0);
        int[] b = ResonatorLayout.world(front, cx, cy, cz, LAST, 0, LAST);
        return new int[] {Math.min(a[0], b[0]), cy, Math.min(a[2], b[2])};
    }
}
