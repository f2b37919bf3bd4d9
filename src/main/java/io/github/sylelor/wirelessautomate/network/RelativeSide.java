package io.github.sylelor.wirelessautomate.network;

import java.util.Locale;

import net.minecraft.core.Direction;

/**
 * A side of the router relative to its orientation: {@code facing} is its FRONT and {@code spin}
 * (0..3) turns its TOP a quarter at a time around that axis. RIGHT is FRONT × TOP, so every
 * (facing, spin) is a proper rotation and {@link #fromAbsolute} inverts {@link #toAbsolute}.
 */
public enum RelativeSide {
    FRONT,
    BACK,
    LEFT,
    RIGHT,
    TOP,
    BOTTOM;

    /** The lower-case name, used as NBT key. */
    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    public Direction toAbsolute(Direction facing, int spin) {
        Direction top = top(facing, spin);
        return switch (this) {
            case FRONT -> facing;
            case BACK -> facing.getOpposite();
            case TOP -> top;
            case BOTTOM -> top.getOpposite();
            case RIGHT -> cross(facing, top);
            case LEFT -> cross(facing, top).getOpposite();
        };
    }

    public static RelativeSide fromAbsolute(Direction facing, int spin, Direction absolute) {
        for (RelativeSide side : values()) {
            if (side.toAbsolute(facing, spin) == absolute) return side;
        }
        return FRONT;
    }

    /** The top for an orientation: up for a horizontal facing (south facing up, north facing down), turned by spin. */
    private static Direction top(Direction facing, int spin) {
        Direction top = facing.getAxis() != Direction.Axis.Y ? Direction.UP
                : facing == Direction.UP ? Direction.SOUTH : Direction.NORTH;
        for (int i = 0; i < Math.floorMod(spin, 4); i++) {
            top = cross(top, facing);
        }
        return top;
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
