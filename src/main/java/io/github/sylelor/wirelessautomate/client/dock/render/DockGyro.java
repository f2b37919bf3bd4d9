package io.github.sylelor.wirelessautomate.client.dock.render;

/**
 * The parts that hang in the dock: the brass ring, the porcelain ring, the graphite ring, and the crystal at their
 * centre.
 *
 * @see DockTimeline for every number this reads
 */
final class DockGyro {
    /**
     * Block centre in pixels; every part turns about it.
     */
    private static final float C = 8F;

    /** The crystal's fixed tilt, in degrees, standing it on a corner. */
    static final double POINT_X = 45;

    /**
     * Goes through the same rotate call as POINT_X, which turns the vertices about X before Z.
     */
    static final double POINT_Z = 35.264;

    //region Geometry

    /** The brass ring's four bars. */
    private static final float[][] BRASS = {
            {4.8F, 7.65F, 10.5F, 11.2F, 8.35F, 11.2F},
            {4.8F, 7.65F, 4.8F, 11.2F, 8.35F, 5.5F},
            {4.8F, 7.65F, 5.5F, 5.5F, 8.35F, 10.5F},
            {10.5F, 7.65F, 5.5F, 11.2F, 8.35F, 10.5F}
    };

    /** The porcelain ring's four bars. */
    private static final float[][] PORCELAIN = {
            {3.5F, 12, 7.65F, 12.5F, 12.5F, 8.35F},
            {3.5F, 3.5F, 7.65F, 12.5F, 4, 8.35F},
            {3.5F, 4, 7.65F, 4, 12, 8.35F},
            {12, 4, 7.65F, 12.5F, 12, 8.35F}
    };

    /** The graphite ring's four bars. */
    private static final float[][] GRAPHITE = {
            {7.65F, 11.3F, 4.1F, 8.35F, 11.9F, 11.9F},
            {7.65F, 4.1F, 4.1F, 8.35F, 4.7F, 11.9F},
            {7.65F, 4.7F, 4.1F, 8.35F, 11.3F, 4.7F},
            {7.65F, 4.7F, 11.3F, 8.35F, 11.3F, 11.9F}
    };

    private static final float[][] BRASS_UV = {{0, 16, 6, 17}, {0, 16, 5, 17}};

    private static final float[][] PORCELAIN_UV = {{0, 20, 9, 21}, {0, 20, 8, 21}};

    private static final float[][] GRAPHITE_UV = {{0, 24, 8, 25}, {0, 24, 7, 25}};

    /** 3x3x3, centred on the block. */
    private static final float[] CRYSTAL = {6.5F, 6.5F, 6.5F, 9.5F, 9.5F, 9.5F};

    /** The crystal's six UV rows, in array order: DOWN, UP, NORTH, SOUTH, WEST, EAST. */
    static final float[] CRYSTAL_UV = {
            24, 24, 32, 32,  //  DOWN
            16, 16, 24, 24,  //  UP
            16, 16, 24, 24,  //  NORTH
            24, 24, 32, 32,  //  SOUTH
            16, 24, 24, 32,  //  WEST
            24, 16, 32, 24   //  EAST
    };
    //endregion

    private DockGyro() {
    }

    /** Render the three rings and the crystal. Returns boxes drawn. */
    static int render(DockPose pose) {
        // Glow persists across parts and the crystal leaves it on, so the rings switch it off
        // first.
        DockBoxes.glow(false);

        // Brass ring: spins about Y and tilts about X.
        DockBoxes.reset();
        // Arguments run X, Y, Z: the tilt goes on X and the spin on Y.
        DockBoxes.keyframe(C, C, C, pose.brassTilt, pose.brassSpin, 0);

        int n = ring(BRASS, BRASS_UV);

        // Porcelain ring: spins about Y, opposite to the brass ring.
        DockBoxes.reset();
        DockBoxes.keyframe(C, C, C, 0, pose.porcelainSpin, 0);

        n += ring(PORCELAIN, PORCELAIN_UV);

        // Graphite ring: spins about X.
        DockBoxes.reset();
        DockBoxes.keyframe(C, C, C, pose.graphiteSpin, 0, 0);

        n += ring(GRAPHITE, GRAPHITE_UV);

        // The crystal. Self-lit; lifts, spins about Y, pulses in scale, and sits tilted onto a corner.
        DockBoxes.glow(true);
        // The lift is added before the turns, so it acts outermost and stays vertical however the
        // crystal spins.
        DockBoxes.reset().translate(0, (float) pose.crystalLift, 0);
        DockBoxes.keyframe(C, C, C, 0, pose.crystalSpin, 0);
        DockBoxes.scale(C, C, C, (float) pose.crystalScale);
        // The corner tilt is the innermost transform: the cube is tipped first, then scaled and
        // spun about the vertical.
        DockBoxes.rotate(C, C, C, POINT_X, 0, POINT_Z);

        // Three rings of four bars plus the crystal: 13 boxes.
        return n + DockBoxes.box(CRYSTAL, CRYSTAL_UV);
    }

    private static int ring(float[][] boxes, float[][] uv) {
        for (int i = 0; i < boxes.length; i++) {
            // Bars 0 and 1 take the first UV row, bars 2 and 3 the second.
            DockBoxes.box(boxes[i], uv[i / 2]);
        }
        return boxes.length;
    }
}
