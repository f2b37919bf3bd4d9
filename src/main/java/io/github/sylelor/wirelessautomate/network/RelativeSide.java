package io.github.sylelor.wirelessautomate.network;

import java.util.Locale;

import net.minecraft.core.Direction;

/**
 * A side of the router relative to its orientation: {@code facing} is its TOP and {@code spin}
 * (0..3) turns its FRONT a quarter at a time around that axis. RIGHT is FRONT × TOP, so every
 * (facing, spin) is a proper rotation and {@link #fromAbsolute} inverts {@link #toAbsolute}.
 */
public enum RelativeSide {
    FRONT,
    BACK,
    LEFT,
    RIGHT,
    TOP,
    BOTTOM;

    private static final Direction[] HORIZONTAL = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

    /** The lower-case name, used as NBT key. */
    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    public Direction toAbsolute(Direction facing, int spin) {
        if (this == TOP) return facing;
        if (this == BOTTOM) return facing.getOpposite();
        Direction front = front(facing, spin);
        return switch (this) {
            case FRONT -> front;
            case BACK -> front.getOpposite();
            case RIGHT -> cross(front, facing);
            default -> cross(front, facing).getOpposite();
        };
    }

    public static RelativeSide fromAbsolute(Direction facing, int spin, Direction absolute) {
        for (RelativeSide side : values()) {
            if (side.toAbsolute(facing, spin) == absolute) return side;
        }
        return FRONT;
    }

    /** The front for an orientation: north turned clockwise for a vertical facing, up turned for a horizontal one. */
    private static Direction front(Direction facing, int spin) {
        int turns = Math.floorMod(spin, 4);
        if (facing.getAxis() == Direction.Axis.Y) {
            return HORIZONTAL[turns];
        }
        Direction front = Direction.UP;
        for (int i = 0; i < turns; i++) {
            front = cross(front, facing);
        }
        return front;
    }

    /** The direction of the cross product of two unit directions. */
    private static Direction cross(Direction a, Direction b) {
        int x = a.getStepY() * b.getStepZ() - a.getStepZ() * b.getStepY();
        int y = a.getStepZ() * b.getStepX() - a.getStepX() * b.getStepZ();
        int z = a.getStepX() * b.getStepY() - a.getStepY() * b.getStepX();
        for (Direction d : Direction.values()) {
            if (d.getStepX() == x && d.getStepY() == y && d.getStepZ() == z) return d;
        }
        return a;
    }
}
