package io.github.sylelor.wirelessautomate.linker;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/** What a click of the Linker does: link machines to the chosen target, or open a router's panel. */
public enum LinkerMode implements StringRepresentable {
    LINK,
    OPEN;

    private static final LinkerMode[] VALUES = values();

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** The mode of a saved name; an unknown name reads as {@link #LINK}. */
    public static LinkerMode byName(String name) {
        for (LinkerMode mode : VALUES) {
            if (mode.getSerializedName().equals(name)) return mode;
        }
        return LINK;
    }

    /** The mode {@code steps} places further on, wrapping around. */
    public LinkerMode cycle(int steps) {
        return VALUES[Math.floorMod(ordinal() + steps, VALUES.length)];
    }
}
