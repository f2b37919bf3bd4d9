package io.github.sylelor.wirelessautomate.client.dock.render;

/**
 * The packet, and the crystal fragments that orbit the centre during the work loop.
 */
final class DockPacket {
    private static final float C = 8F;

    //region Geometry
    /** The packet: a body plus a band of tape around it. Two boxes. */
    private static final float PACKET_X = C + 7.5F;

    /**
     * Centred on PACKET_X on X: 14.7 to 16.3 gives 15.5, so the spin and scale act about the
     * packet itself.
     */
    private static final float[] BOX = {14.7F, 7.2F, 7.2F, 16.3F, 8.8F, 8.8F};

    private static final float[] BOX_UV = {40, 0, 44, 4};

    /**
     * Stands 0.1 px out from the body on X and Z, so its faces never coincide with the body's.
     */
    private static final float[] TAPE = {14.6F, 7.75F, 7.1F, 16.4F, 8.25F, 8.9F};

    private static final float[] TAPE_UV = {44, 0, 48, 1};

    /** A crystal fragment: a small cube centred on the block. */
    private static final float[] FRAGMENT = {7.15F, 7.15F, 7.15F, 8.85F, 8.85F, 8.85F};

    /** The fragment's UV rows, in the same face order as {@link DockGyro#CRYSTAL_UV}. */
    private static final float[] FRAGMENT_UV = {
            26, 26, 30, 30,  //  DOWN
            16, 16, 20, 20,  //  UP
            16, 16, 20, 20,  //  NORTH
            26, 26, 30, 30,  //  SOUTH
            16, 16, 20, 20,  //  WEST
            16, 16, 20, 20   //  EAST
    };

    /** Unit offsets of the four fragments around the centre, on X and Z. */
    private static final float[] FRAGMENT_X = {1, -1, 0, 0};

    private static final float[] FRAGMENT_Z = {0, 0, 1, -1};
    //endregion

    /** Per side, the turn about the block centre that points the packet's built +X at that side. */
    private static final double[] SIDE_Y = {0, 0, 90, -90, 180, 0};

    /**
     * Indexed DOWN, UP, NORTH, SOUTH, WEST, EAST, like SIDE_Y; a Y turn of 90 sends +X to -Z, a Z
     * turn of -90 sends it to -Y.
     */
    private static final double[] SIDE_Z = {-90, 90, 0, 0, 0, 0};

    /** At or below this scale a part is not drawn. */
    private static final double HIDDEN = 0.001;

    private DockPacket() {
    }

    /** Render whatever of the packet is in view. Returns boxes drawn, which is zero once both phases have finished. */
    static int render(DockPose pose, int side) {
        int n = 0;

        if (pose.packetScale > HIDDEN) {
            DockBoxes.glow(false);
            DockBoxes.reset();
            // Orient toward the side, then keyframe-translate along the built X.
            DockBoxes.rotate(C, C, C, 0, SIDE_Y[side], SIDE_Z[side]);
            // Applied after the side turn, so the offset runs toward the chosen side; at -7.5 the
            // packet centre moves from 15.5 to 8, the block centre.
            DockBoxes.matrix().translate((float) pose.packetOffset, 0, 0);
            DockBoxes.keyframe(PACKET_X, C, C, 0, pose.packetSpin, 0);
            DockBoxes.scale(PACKET_X, C, C, (float) pose.packetScale);

            n += DockBoxes.box(BOX, BOX_UV);
            n += DockBoxes.box(TAPE, TAPE_UV);
        }

        if (pose.fragmentScale > HIDDEN) {
            float r = (float) pose.fragmentRadius;
            float s = (float) pose.fragmentScale;
            DockBoxes.glow(true);

            for (int k = 0; k < FRAGMENT_X.length; k++) {
                DockBoxes.reset();
                // Spinning before the offset makes each fragment orbit the centre rather than turn
                // in place.
                DockBoxes.keyframe(C, C, C, 0, pose.fragmentSpin, 0);
                DockBoxes.matrix().translate(FRAGMENT_X[k] * r, 0, FRAGMENT_Z[k] * r);
                DockBoxes.scale(C, C, C, s);
                // The same corner tilt as the crystal, innermost so each cube is tipped before it
                // is scaled and carried round.
                DockBoxes.rotate(C, C, C, DockGyro.POINT_X, 0, DockGyro.POINT_Z);

                n += DockBoxes.box(FRAGMENT, FRAGMENT_UV);
            }
        }

        // At most 6: two packet boxes and four fragments.
        return n;
    }
}
