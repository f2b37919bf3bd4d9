package io.github.sylelor.wirelessautomate.client.dock.render;

import io.github.sylelor.wirelessautomate.dock.DockWork;

/**
 * The animation state a frame is drawn with, filled from the keyframe timeline.
 *
 * @see DockTimeline for every number this calls
 */
final class DockPose {
    /**
     * One shared instance; each fill overwrites it, so it holds only the frame just filled.
     */
    static final DockPose INSTANCE = new DockPose();

    private static final double TICKS_PER_SECOND = 20D;

    /** Degrees, wrapped to one turn. */
    double brassSpin;

    double brassTilt;

    double porcelainSpin;

    double graphiteSpin;

    double crystalSpin;

    double crystalLift;

    double crystalScale;

    // Work-loop parts; their scales rest at zero outside the work loop.

    boolean work;

    double packetOffset;

    double packetScale;

    double packetSpin;

    double fragmentRadius;

    double fragmentScale;

    double fragmentSpin;

    private DockPose() {
    }

    /** Fill the pose for a frame. {@code extra} adds to the brass and crystal spins; tilt and lift blend by speed. */
    void fill(double ticks, double extra, double speed, boolean workLoop) {
        double loop = DockTimeline.LOOP * TICKS_PER_SECOND;
        // Fraction of the 120-tick loop; 150 ticks gives 0.25. Java's % keeps the sign, so
        // negative ticks give a negative fraction.
        double base = (ticks % loop) / loop;
        double more = (extra % loop) / loop;

        // For example, base 0.25 and more 0.25 give 90 + 90 = 180 degrees.
        brassSpin = turn(DockTimeline.BRASS_REST, base, DockTimeline.BRASS_WORK - DockTimeline.BRASS_REST, more);
        crystalSpin = turn(DockTimeline.CRYSTAL_REST, base, DockTimeline.CRYSTAL_WORK - DockTimeline.CRYSTAL_REST, more);
        porcelainSpin = turn(DockTimeline.PORCELAIN, base, 0, 0);
        graphiteSpin = turn(DockTimeline.GRAPHITE, base, 0, 0);

        // The loop's phase, in seconds into the timeline.
        double s = DockWork.loopPhase(ticks) * DockTimeline.LOOP;

        brassTilt = DockTimeline.brassTilt(s, speed);
        crystalLift = DockTimeline.crystalLift(s, speed);

        work = workLoop;
        // At rest only the scales are zeroed; DockPacket skips a part at zero scale and reads none
        // of its other fields.
        if (workLoop) {
            crystalScale = DockTimeline.crystalScaleWork(s);

            // Fraction of the loop, for the spins.
            double phase = s / DockTimeline.LOOP;
            packetOffset = DockTimeline.packetOffset(s);
            packetScale = DockTimeline.packetScale(s);
            // For example, phase 0.5 gives 1080, wrapped to 0.
            packetSpin = (DockTimeline.PACKET_SPIN * phase) % 360;
            fragmentRadius = DockTimeline.fragmentRadius(s);
            fragmentScale = DockTimeline.fragmentScale(s);
            fragmentSpin = (DockTimeline.FRAGMENT_SPIN * phase) % 360;
        } else {
            crystalScale = DockTimeline.crystalScaleRest(s);
            packetScale = 0;
            fragmentScale = 0;
        }
    }

    /** A frame at an absolute time, in seconds. */
    void fillAt(double seconds, boolean workLoop) {
        double ticks = seconds * TICKS_PER_SECOND;
        // A work frame feeds the ticks in twice, so brass and crystal turn at their full work
        // rate, with full work sway.
        fill(ticks, workLoop ? ticks : 0, workLoop ? 1 : 0, workLoop);
    }

    private static double turn(double perLoop, double base, double extraPerLoop, double more) {
        return (perLoop * base + extraPerLoop * more) % 360;
    }
}
