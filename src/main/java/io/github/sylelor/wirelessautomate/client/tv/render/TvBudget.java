package io.github.sylelor.wirelessautomate.client.tv.render;

/**
 * Pure sizing math for monitor canvases.
 *
 * <p>A monitor of {@code width × height} blocks is backed by a raster of {@code width × ppb} by
 * {@code height × ppb} pixels. Its cost is measured against the mip-chained memory of that
 * raster, which is {@code 4/3} of the base level.
 *
 * <p>Everything here is plain integer and double arithmetic with no OpenGL or Minecraft references.
 */
public final class TvBudget {
    /** The rasterization floor: {@link #fit} never halves a monitor below this. */
    public static final int FLOOR_PPB = 4;
    /** The quality value that leaves the resolution unscaled. */
    private static final int NORMAL_QUALITY = 32;
    /** The largest texture side used, whatever the driver reports above it. */
    public static final int MAX_SIDE = 4096;

    /** Lower bound of the resolution before the quality multiplier. */
    public static final int MIN_PPB = 32;
    /** Upper bound of the resolution before the quality multiplier. */
    public static final int MAX_PPB = 512;
    /** The smallest facing factor, so a screen seen edge-on still gets some resolution. */
    public static final double MIN_FACING = 0.25;
    /** The most monitors {@link #choose} resizes in one frame. */
    public static final int MAX_RESIZES = 2;

    /** Oversampling over the on-screen pixel density. */
    private static final double MARGIN = 1.5;
    /**
     * Growing is asked at the plain estimate, but shrinking at this multiple of it, so a monitor
     * sitting on a level boundary does not keep switching between the two neighbouring levels.
     */
    private static final double SHRINK_MARGIN = Math.sqrt(2.0);

    private static final double MIN_DISTANCE = 0.5;

    private TvBudget() {
    }

    /**
     * Screen pixels a block occupies, perpendicular to the line of sight, at this distance.
     * {@code facing} is the cosine of the angle between the view ray and the screen normal.
     */
    public static double screenPixelsPerBlock(double windowHeightPixels, double distance,
                                              double fovDegrees, double facing) {
        double tanHalf = Math.tan(Math.toRadians(fovDegrees) / 2.0);
        // The view shows windowHeight pixels across 2·d·tan(fov/2) blocks, so 1080 px at 70° and
        // 10 blocks gives about 77 px/block. The floors keep the divisor positive.
        double perBlock = windowHeightPixels / (2.0 * Math.max(MIN_DISTANCE, distance) * Math.max(0.001, tanHalf));
        return perBlock * Math.max(MIN_FACING, Math.abs(facing));
    }

    /** The px/block ceiling that keeps the longer side within the texture size limit. */
    public static int maxPpb(int width, int height, int maxTextureSize) {
        int longSide = Math.max(1, Math.max(width, height));
        // Never below 1. An 8-block-long monitor under a 16384 driver limit gets 4096/8 = 512.
        return Math.max(1, Math.min(MAX_SIDE, maxTextureSize) / longSide);
    }

    public static int desired(double screenPixelsPerBlock, int quality, int width, int height,
                              int maxTextureSize) {
        // For example, 30 screen px/block times MARGIN is 45, which rounds up to 64; quality 16
        // halves that to 32, and then the size cap applies. A quality of 0 or less counts as 1.
        int wanted = ceilPow2(MARGIN * screenPixelsPerBlock);
        int quality32 = Math.max(MIN_PPB, Math.min(MAX_PPB, wanted));
        int byQuality = Math.max(1, quality32 * Math.max(1, quality) / NORMAL_QUALITY);
        return Math.min(byQuality, maxPpb(width, height, maxTextureSize));
    }

    /**
     * What the renderer actually asks for. Growing answers the plain estimate; shrinking happens
     * only when the estimate at {@link #SHRINK_MARGIN} is at most half of the current resolution.
     */
    public static int target(int current, double screenPixelsPerBlock, int quality, int width,
                             int height, int maxTextureSize) {
        int want = desired(screenPixelsPerBlock, quality, width, height, maxTextureSize);
        // A jump to at least twice the current resolution is taken at once. Otherwise the current
        // value holds unless the estimate at SHRINK_MARGIN still falls to half or less; min with
        // the cap lets a lower texture limit still shrink it. A current of 0 takes the estimate
        // directly.
        if (current > 0 && want < 2 * current) {
            int patient = desired(SHRINK_MARGIN * screenPixelsPerBlock, quality, width, height,
                    maxTextureSize);
            return 2 * patient <= current ? patient : Math.min(current, maxPpb(width, height, maxTextureSize));
        }
        return want;
    }

    /** Mip-chained RGBA8 size in bytes: each level is a quarter of the last. */
    public static long bytes(int width, int height, int ppb) {
        // Four bytes per pixel times the 4/3 mip factor gives 16/3 bytes per pixel, and the 16L
        // keeps the product in long. For example, a 2×1 monitor at 32 px/block is 64×32 pixels:
        // 8192 bytes at base and 10922 with mips, rounded down.
        return 16L * (long) width * height * ppb * ppb / 3L;
    }

    /**
     * Brings the total under {@code budget} by halving whichever monitor is most over-resolved for
     * its on-screen size. Mutates {@code ppb}.
     */
    public static void fit(int monitors, int[] width, int[] height, double[] screenPixelsPerBlock,
                           int[] ppb, long budget) {
        long used = 0;
        for (int i = 0; i < monitors; i++) {
            used += bytes(width[i], height[i], ppb[i]);
        }
        // Each pass halves one monitor, quartering its bytes. It returns once every monitor is at
        // or below FLOOR_PPB, so the total can remain over budget.
        while (used > budget) {
            int worst = -1;
            double over = -1;
            for (int i = 0; i < monitors; i++) {
                if (ppb[i] <= FLOOR_PPB) continue;
                double excess = ppb[i] / Math.max(0.001, screenPixelsPerBlock[i]);
                if (excess > over) {
                    over = excess;
                    worst = i;
                }
            }
            if (worst < 0) return;
            used -= bytes(width[worst], height[worst], ppb[worst]);
            ppb[worst] = Math.max(FLOOR_PPB, ppb[worst] / 2);
            used += bytes(width[worst], height[worst], ppb[worst]);
        }
    }

    /**
     * The monitors to resize this frame, at most {@link #MAX_RESIZES}. Shrinks come first, largest
     * saving first; then grows that still fit within {@code budget}, the most under-resolved first.
     *
     * @return how many monitors were chosen
     */
    public static int choose(int monitors, int[] width, int[] height, int[] current, int[] target,
                             long used, long budget, int[] out) {
        int chosen = 0;
        long total = used;
        while (chosen < MAX_RESIZES) {
            int pick = -1;
            long bestSaved = 0;
            for (int i = 0; i < monitors; i++) {
                if (target[i] >= current[i]) continue;
                // Only this frame's picks are checked, so a monitor is chosen at most once. out
                // needs room for MAX_RESIZES entries.
                if (contains(out, chosen, i)) continue;
                long saved = bytes(width[i], height[i], current[i]) - bytes(width[i], height[i], target[i]);
                if (pick < 0 || saved > bestSaved) {
                    pick = i;
                    bestSaved = saved;
                }
            }
            if (pick < 0) break;
            out[chosen++] = pick;
            // Shrinks are taken whatever the budget, and the bytes they free count toward the
            // grows below.
            total -= bestSaved;
        }
        while (chosen < MAX_RESIZES) {
            int pick = -1;
            double bestNeed = 0.0;
            long bestCost = 0;
            for (int i = 0; i < monitors; i++) {
                if (target[i] <= current[i]) continue;
                if (contains(out, chosen, i)) continue;
                long cost = bytes(width[i], height[i], target[i]) - bytes(width[i], height[i], current[i]);
                // A current of 0 counts as 1, so an unpainted monitor ranks by its full target.
                double need = (double) target[i] / Math.max(1, current[i]);
                if (total + cost <= budget && (pick < 0 || need > bestNeed)) {
                    pick = i;
                    bestNeed = need;
                    bestCost = cost;
                }
            }
            if (pick < 0) break;
            out[chosen++] = pick;
            total += bestCost;
        }
        return chosen;
    }

    private static boolean contains(int[] values, int count, int value) {
        for (int i = 0; i < count; i++) {
            if (values[i] == value) return true;
        }
        return false;
    }

    static int ceilPow2(double value) {
        if (value <= 1) return 1;
        // Past this the next power of two no longer fits in an int.
        if (value >= 0x4000_0000) return 0x4000_0000;
        int candidate = (int) Math.ceil(value);
        // For example, 40.3 becomes 41, and highestOneBit(40) is 32, shifted to 64. The minus one
        // maps an exact power such as 64 to itself.
        return Integer.highestOneBit(candidate - 1) << 1;
    }
}
