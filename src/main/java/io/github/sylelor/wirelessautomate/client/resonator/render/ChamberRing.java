package io.github.sylelor.wirelessautomate.client.resonator.render;

/**
 * Where the crystals sit around the coil: evenly spaced slots on a ring turned by one clock.
 */
final class ChamberRing {
    static final double RADIUS = 0.95;
    static final double HEIGHT = -0.15;
    /** One revolution per 42 s of game time. */
    static final long ORBIT_TICKS = 840L;

    private static final double TAU = Math.PI * 2;

    private ChamberRing() {}

    /** A slot's fixed angle on the ring, before the orbit turns it. */
    static double angle(int i, int count) {
        // count must be positive. Example: 4 slots sit at 45°, 135°, 225° and 315°.
        return TAU * i / count + Math.PI / 4;
    }

    /** Radians the whole ring has turned at a game time, wrapped to a full turn. */
    static double orbit(double ticks) {
        long whole = (long) Math.floor(ticks);
        // Wrapping the whole ticks first keeps the angle small at large game times. Example:
        // 1000.5 ticks gives 160.5 / 840 of a turn.
        return TAU * (Math.floorMod(whole, ORBIT_TICKS) + (ticks - whole)) / ORBIT_TICKS;
    }

    /** Where a slot's center sits at a game time, block-local. Writes into {@code out}; allocates nothing. */
    static double[] position(int i, int count, double ticks, double[] out) {
        double a = angle(i, count) + orbit(ticks);
        out[0] = Math.cos(a) * RADIUS;
        out[1] = HEIGHT;
        out[2] = Math.sin(a) * RADIUS;
        return out;
    }

    /** A per-crystal phase offset, so they do not all turn in step. */
    static double seed(int i) {
        // 2.399963 rad is close to the golden angle, which spreads successive crystals' phases
        // apart.
        return (0.7 + i * 2.399963) % TAU;
    }

    /** Seconds into the current day, including the frame fraction. */
    static double seconds(long gameTime, float partialTick) {
        // Wraps every 24000 ticks, so the result stays below 1200 s.
        return (Math.floorMod(gameTime, 24000L) + partialTick) / 20.0;
    }
}
