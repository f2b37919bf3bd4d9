package io.github.sylelor.wirelessautomate.range;

import java.util.Locale;

/**
 * Pure range rules: no Minecraft or loader classes, so they can be reproduced without booting the game.
 */
public final class RangeRules {
    private RangeRules() {
    }

    /**
     * Chebyshev distance: the cube a router covers with radius {@code r} spans {@code (2r+1)^3}
     * blocks.
     */
    public static int chebyshev(int x1, int y1, int z1, int x2, int y2, int z2) {
        // For example, (0,0,0) to (3,-5,2) is 5; a radius of 2 covers a 5x5x5 cube of 125 blocks.
        return Math.max(Math.abs(x1 - x2), Math.max(Math.abs(y1 - y2), Math.abs(z1 - z2)));
    }

    public static boolean withinRadius(int x1, int y1, int z1, int x2, int y2, int z2, int radius) {
        // Inclusive: a block exactly at the radius is within.
        return chebyshev(x1, y1, z1, x2, y2, z2) <= radius;
    }

    /** The state of one of a router's stored links; only {@link #ACTIVE} links count as used. */
    public enum Reach {
        ACTIVE,
        OUT_OF_RANGE,
        /** In range but past the cap. */
        OVER_LIMIT
    }

    /**
     * Resolves every link's state in one pass. The first {@code max} in-range links, in order,
     * are active.
     */
    public static Reach[] reach(int[] distances, int radius, int max) {
        // Earlier links win. For distances {2, 9, 3, 4} with radius 5 and max 2, the states are
        // ACTIVE, OUT_OF_RANGE, ACTIVE and OVER_LIMIT.
        Reach[] result = new Reach[distances.length];
        int active = 0;
        for (int i = 0; i < distances.length; i++) {
            if (distances[i] > radius) {
                result[i] = Reach.OUT_OF_RANGE;
            } else if (active < max) {
                result[i] = Reach.ACTIVE;
                active++;
            } else {
                result[i] = Reach.OVER_LIMIT;
            }
        }
        return result;
    }

    /** How many of {@link #reach} are active. */
    public static int used(Reach[] reach) {
        int used = 0;
        for (Reach state : reach) {
            if (state == Reach.ACTIVE) used++;
        }
        return used;
    }

    /** A way the linker, the upgrade, or the router can refuse a link. */
    public enum LinkRefusal {
        NONE,
        NO_UPGRADE,
        NO_RANGE,
        OTHER_DIMENSION,
        OUT_OF_RANGE,
        LIMIT,
        NOT_A_MACHINE,
        SELF,
        /** The tapped block is a router itself - never a machine, never resolved as one. */
        ROUTER,
        /** The tapped block is the router's own attached machine. */
        ATTACHED,
        /** The player may not edit the block. */
        PROTECTED,
        /** The tapped machine already belongs to another router. */
        OTHER_ROUTER;

        /** Lang key suffix after {@code item.wirelessautomate.linker.}. */
        public String key() {
            // OUT_OF_RANGE gives "range.refusal.out_of_range"; Locale.ROOT keeps the lowercasing
            // the same in every locale.
            return "range.refusal." + name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * The first refusal that applies, checked in order: upgrade, radius, dimension, distance, count.
     */
    public static LinkRefusal check(boolean upgraded, int radius, boolean sameDimension, int distance,
                                    int linked, int max) {
        // Order decides the message: a router without the upgrade reports NO_UPGRADE even when
        // also out of range. At the cap (8 used of 8) LIMIT applies, and a max of 0 always
        // refuses.
        if (!upgraded) return LinkRefusal.NO_UPGRADE;
        if (radius <= 0) return LinkRefusal.NO_RANGE;
        if (!sameDimension) return LinkRefusal.OTHER_DIMENSION;
        if (distance > radius) return LinkRefusal.OUT_OF_RANGE;
        if (linked >= max) return LinkRefusal.LIMIT;
        return LinkRefusal.NONE;
    }
}
