// Stand-in for Mekanism's RelativeSide: a block face named relative to the machine's front.
package mekanism.api;

import net.minecraft.core.Direction;

public enum RelativeSide {
    FRONT, LEFT, RIGHT, BACK, TOP, BOTTOM;

    /** The face {@code side} of a machine whose front looks to {@code facing}; left as seen facing the front. */
    public static RelativeSide fromDirections(Direction facing, Direction side) {
        if (side == Direction.UP) return TOP;
        if (side == Direction.DOWN) return BOTTOM;
        if (side == facing) return FRONT;
        if (side == facing.getOpposite()) return BACK;
        return side == facing.getClockWise() ? LEFT : RIGHT;
    }
}
