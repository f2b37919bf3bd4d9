package io.github.sylelor.wirelessautomate.resonator;

/**
 * The interference law as bare math: Chebyshev distance, radius membership, per-neighbour
 * penalty clamped to a total.
 */
public final class ResonatorInterference {

    private ResonatorInterference() {}

    /** Chebyshev distance. */
    public static int distance(int ax, int ay, int az, int bx, int by, int bz) {
        // Example: (0, 0, 0) to (3, -5, 2) gives max(3, 5, 2) = 5.
        return Math.max(Math.abs(ax - bx), Math.max(Math.abs(ay - by), Math.abs(az - bz)));
    }

    /**
     * Membership includes the edge: exactly {@code radius} blocks away still counts. A radius of
     * 0 or less counts nothing.
     */
    public static boolean counts(int distance, int radius) {
        return radius > 0 && distance <= radius;
    }

    /**
     * Loss in per-mille, linear per neighbour and clamped to the given total. Never negative,
     * never past 1000.
     */
    public static int lossPermille(int neighbours, double penalty, double clamp) {
        if (neighbours <= 0) {
            return 0;
        }
        // Negative penalty or clamp count as 0. Example: 3 neighbours, penalty 0.15, clamp 0.4
        // gives min(0.4, 0.45) = 0.4.
        double loss = Math.min(Math.max(0.0, clamp), neighbours * Math.max(0.0, penalty));
        // Rounded to whole per-mille, then capped at 1000 even when the clamp exceeds 1. Here 0.4
        // becomes 400.
        return (int) Math.max(0, Math.min(PERMILLE, Math.round(loss * 1000.0)));
    }

    /** Efficiency factor in [0, 1] for an already-computed loss. */
    public static double factor(int lossPermille) {
        // Example: 400 gives 0.6. Inputs outside 0 to 1000 are clamped first.
        return (PERMILLE - Math.max(0, Math.min(PERMILLE, lossPermille))) / 1000.0;
    }

    /** What one scan observed: the count inside the radius and its nearest member (or none). */
    public static final class Tally {
        private final int radius;
        private int count;
        /**
         * Starts at NONE, so the first counted distance always replaces it.
         */
        private int nearest = NONE;

        public Tally(int radius) {
            this.radius = radius;
        }

        public void add(int distance) {
            // Distances outside the radius change neither the count nor the nearest value.
            if (counts(distance, radius)) {
                count++;
                if (nearest == NONE || distance < nearest) {
                    nearest = distance;
                }
            }
        }

        public int count() {
            return count;
        }

        /** Nearest member's distance, or {@link #NONE}. */
        public int nearest() {
            return nearest;
        }
    }

    public static final int NONE = -1;
    public static final int PERMILLE = 1000;
}
