package io.github.sylelor.wirelessautomate.client.dock.render;

/**
 * The keyframe timeline the dock is drawn with, in seconds of one loop.
 */
final class DockTimeline {
    private DockTimeline() {
    }

    /** One loop, in seconds (6.0). */
    static final double LOOP = 6D;

    // Spins, in degrees per loop.

    static final double BRASS_REST = 360;

    /**
     * Work rates are totals; DockPose adds only their difference from the rest rate.
     */
    static final double BRASS_WORK = 720;

    static final double CRYSTAL_REST = -360;

    static final double CRYSTAL_WORK = -720;

    static final double PORCELAIN = -360;

    static final double GRAPHITE = 360;

    static final double PACKET_SPIN = 2160;

    static final double FRAGMENT_SPIN = 720;

    /** Fragment orbit radius the offset ramps are added to. */
    static final double FRAGMENT_ORBIT = 3;

    /** Packet offset ramps, as {start, end, from, to}: times within the loop, then values. */
    private static final double[] PACKET_OFFSET = {0.2, 1.2, 0, -7.5, 4.6, 5.7, -7.5, 0};

    /** Packet scale ramps, same shape. */
    private static final double[] PACKET_SCALE = {
            0.05, 0.3, 0, 1,
            0.3, 1, 1, 0.9,
            1, 1.25, 0.9, 0,
            4.55, 4.75, 0, 0.9,
            4.75, 5.45, 0.9, 1,
            5.45, 5.8, 1, 0
    };

    /** Fragment orbit-radius ramps. Before the first ramp, its start value holds. */
    private static final double[] FRAGMENT_OFFSET = {1.4, 1.8, -3, 0, 2.3, 2.8, 0, 3.6, 3.3, 4.4, 3.6, -3};

    /** Fragment scale ramps. */
    private static final double[] FRAGMENT_SCALE = {
            1.4, 1.75, 0, 1,
            2.3, 2.8, 1, 0,
            3.3, 3.5, 0, 0.7,
            3.5, 4.2, 0.7, 0.5,
            4.2, 4.4, 0.5, 0
    };

    /** The crystal's scale over the work loop, sampled every {@link #SAMPLE} seconds. */
    private static final float[] CRYSTAL_SCALE_WORK = {
            1F, 1.0062F, 1.0122F, 1.0176F, 1.0223F, 1.026F, 1.0285F, 1.0298F, 1.0298F, 1.0285F,
            1.026F, 1.0223F, 1.0176F, 1.0122F, 1.0062F, 1F, 0.9938F, 0.9878F, 0.9824F, 0.9777F,
            0.974F, 0.9715F, 1.1041F, 1.2177F, 1.2948F, 1.324F, 1.3011F, 1.2299F, 1.1217F, 0.9938F,
            1F, 1.0062F, 1.0122F, 1.0099F, 0.9942F, 0.969F, 0.9385F, 0.9068F, 0.878F, 0.8563F,
            0.846F, 0.8423F, 0.8376F, 0.8322F, 0.8262F, 0.82F, 0.8138F, 0.8078F, 0.8024F, 0.7977F,
            0.794F, 0.7915F, 0.7902F, 0.7902F, 0.7915F, 0.794F, 0.7977F, 0.8024F, 0.8078F, 0.8138F,
            0.82F, 0.8262F, 0.8322F, 0.8376F, 0.8423F, 0.846F, 0.8485F, 0.8498F, 0.8498F, 0.8485F,
            0.846F, 0.8423F, 0.8376F, 0.8322F, 0.8262F, 0.82F, 0.8138F, 0.8078F, 0.8024F, 0.7977F,
            0.794F, 0.7965F, 0.8089F, 0.829F, 0.8548F, 0.884F, 0.9526F, 1.0142F, 1.0615F, 1.0887F,
            1.0924F, 1.0769F, 1.0505F, 1.0176F, 1.0223F, 1.026F, 1.0285F, 1.0298F, 1.0298F, 1.0285F,
            1.026F, 1.0223F, 1.0176F, 1.0122F, 1.0062F, 1F, 0.9938F, 0.9878F, 0.9824F, 0.9777F,
            0.974F, 0.9715F, 0.9702F, 0.9702F, 0.9715F, 0.974F, 0.9777F, 0.9824F, 0.9878F, 0.9938F, 1F
    };

    /**
     * 121 samples at 0.05 s span 0 to 6 s.
     */
    private static final double SAMPLE = 0.05D;

    // Blends the rest sway and the work sway by speed.
    static double brassTilt(double s, double speed) {
        // Speed 0 gives a 6-degree sway over 6 s, speed 1 a 10-degree sway over 3 s; both periods
        // divide the loop, so the sway meets itself at the wrap.
        return (1 - speed) * 6 * wave(s, 6) + speed * 10 * wave(s, 3);
    }

    static double crystalLift(double s, double speed) {
        // Amplitude 0.3 px at rest and 0.25 px at work, over 3 s.
        return ((1 - speed) * 0.3D + speed * 0.25D) * wave(s, 3);
    }

    static double crystalScaleRest(double s) {
        // Plus or minus 5% over 1.5 s, four pulses per loop.
        return 1 + 0.05D * wave(s, 1.5D);
    }

    static double crystalScaleWork(double s) {
        // Linear between samples; the phase is clamped to the loop.
        double at = Math.max(0, Math.min(LOOP, s)) / SAMPLE;
        // Capping i at length - 2 keeps i + 1 in range: at s = 6, at = 120, i = 119 and f = 1
        // gives the last sample.
        int i = Math.min((int) at, CRYSTAL_SCALE_WORK.length - 2);
        // For example, s = 1.12 gives at = 22.4, i = 22, f = 0.4.
        double f = at - i;
        return CRYSTAL_SCALE_WORK[i] + (CRYSTAL_SCALE_WORK[i + 1] - CRYSTAL_SCALE_WORK[i]) * f;
    }

    static double packetOffset(double s) {
        return segments(PACKET_OFFSET, s);
    }

    static double packetScale(double s) {
        return segments(PACKET_SCALE, s);
    }

    static double fragmentRadius(double s) {
        // The first ramp starts at -3, so the radius is 0 and the fragments sit at the centre
        // until 1.4 s.
        return FRAGMENT_ORBIT + segments(FRAGMENT_OFFSET, s);
    }

    static double fragmentScale(double s) {
        return segments(FRAGMENT_SCALE, s);
    }

    static double segments(double[] parts, double s) {
        // Ramps come four entries each, in time order. Before the first, its from value holds;
        // after each, its to value holds until the next starts.
        double value = parts[2];

        for (int k = 0; k < parts.length; k += 4) {
            if (s < parts[k]) {
                return value;
            }
            if (s < parts[k + 1]) {
                // When start equals end the test above is false, so this never divides by zero.
                double f = smoothstep((s - parts[k]) / (parts[k + 1] - parts[k]));
                // For example, PACKET_OFFSET at 0.7 s: x = 0.5, smoothstep 0.5, value -3.75.
                return parts[k + 2] + (parts[k + 3] - parts[k + 2]) * f;
            }
            value = parts[k + 3];
        }

        return value;
    }

    /** Eases each ramp in and out. */
    static double smoothstep(double x) {
        // Maps 0 to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends.
        return x * x * (3 - 2 * x);
    }

    private static double wave(double s, double period) {
        // The period is in seconds of the timeline.
        return Math.sin(Math.PI * 2 * s / period);
    }
}
