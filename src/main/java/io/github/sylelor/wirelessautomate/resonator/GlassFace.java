package io.github.sylelor.wirelessautomate.resonator;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/**
 * Which face of a resonator a glass block occupies: one of the six faces, or
 * {@link #LOOSE}.
 */
public enum GlassFace implements StringRepresentable {
    LOOSE,
    DOWN, UP, NORTH, SOUTH, WEST, EAST;

    private final String serialized = name().toLowerCase(Locale.ROOT);

    @Override
    public String getSerializedName() {
        return serialized;
    }

    /** The glass face matching the given layout face. */
    public static GlassFace of(ResonatorLayout.Face face) {
        // Never yields LOOSE. With no default branch, adding a Face constant stops this compiling;
        // a null face throws.
        return switch (face) {
            case DOWN -> DOWN;
            case UP -> UP;
            case NORTH -> NORTH;
            case SOUTH -> SOUTH;
            case WEST -> WEST;
            case EAST -> EAST;
        };
    }
}
