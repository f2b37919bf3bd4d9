package io.github.sylelor.wirelessautomate.preset;

import io.github.sylelor.wirelessautomate.network.RelativeSide;
import io.github.sylelor.wirelessautomate.range.RemoteSide;

import java.util.Arrays;

import net.minecraft.core.Direction;

/**
 * A profile's frame: where the source machine's front and the world's up were, as router-relative
 * sides, so a profile copied from a router maps onto machine-relative {@link RemoteSide}s.
 * A frame is {@code front * 6 + top}; it is valid when the two sides are perpendicular.
 */
public final class ProfileSides {
    private static final int SIDES = RelativeSide.values().length;
    /** [frame][relative side] → remote side ordinal, -1 for invalid frames. */
    private static final int[][] TABLE = build();

    private ProfileSides() {}

    public static int frame(int frontRel, int topRel) {
        if (frontRel < 0 || frontRel >= SIDES || topRel < 0 || topRel >= SIDES) return -1;
        int frame = frontRel * SIDES + topRel;
        return valid(frame) ? frame : -1;
    }

    public static boolean valid(int frame) {
        return frame >= 0 && frame < TABLE.length && TABLE[frame][0] >= 0;
    }

    /** The machine side (a {@link RemoteSide} ordinal) of a router-relative side in the frame. */
    public static int toRemote(int relativeSide, int frame) {
        if (!valid(frame)) return relativeSide;
        return TABLE[frame][relativeSide];
    }

    /**
     * For every router orientation, the frame it gives with the machine facing north, and the
     * machine side each router side lands on. Rotations about the vertical keep machine sides,
     * so one orientation per frame is enough.
     */
    private static int[][] build() {
        int[][] table = new int[SIDES * SIDES][SIDES];
        for (int[] row : table) Arrays.fill(row, -1);
        RelativeSide[] sides = RelativeSide.values();
        for (Direction facing : Direction.values()) {
            for (int spin = 0; spin < 4; spin++) {
                int front = RelativeSide.fromAbsolute(facing, spin, Direction.NORTH).ordinal();
                int top = RelativeSide.fromAbsolute(facing, spin, Direction.UP).ordinal();
                int[] row = table[front * SIDES + top];
                if (row[0] >= 0) continue;
                for (RelativeSide side : sides) {
                    row[side.ordinal()] = RemoteSide.fromAbsolute(Direction.NORTH.ordinal(),
                            side.toAbsolute(facing, spin).ordinal()).ordinal();
                }
            }
        }
        return table;
    }
}
