package io.github.sylelor.wirelessautomate.resonator;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/**
 * Where a casing block sits within a resonator. {@link #byName} falls back to
 * {@link #LOOSE} for unknown names.
 */
public enum CasingPosition implements StringRepresentable {
    LOOSE,
    NNN, NNC, NNP, NCN, NCC, NCP, NPN, NPC, NPP,
    CNN, CNC, CNP, CCN, CCP, CPN, CPC, CPP,
    PNN, PNC, PNP, PCN, PCC, PCP, PPN, PPC, PPP;

    /**
     * Serialized names are the lowercased constant names, so renaming a constant changes its
     * stored name.
     */
    private final String serialized = name().toLowerCase(Locale.ROOT);

    @Override
    public String getSerializedName() {
        return serialized;
    }

    public static CasingPosition byName(String name) {
        for (CasingPosition position : values()) {
            if (position.serialized.equals(name)) {
                return position;
            }
        }
        // Unknown names, and null, map to LOOSE instead of failing.
        return LOOSE;
    }
}
