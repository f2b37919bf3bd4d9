package io.github.sylelor.wirelessautomate.resonator;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/**
 * Em que parte de uma pilha de núcleos o bloco está.
 */
public enum StackPart implements StringRepresentable {
    LOOSE,
    LOWER,
    UPPER;

    /**
     * Cached so byName does not clone the array on every call.
     */
    private static final StackPart[] VALUES = values();

    /**
     * The saved name is the lowercased constant name. Renaming a constant makes old saved values
     * fall back to LOOSE.
     */
    private final String serialized = name().toLowerCase(Locale.ROOT);

    @Override
    public String getSerializedName() {
        return serialized;
    }

    public static StackPart byName(String name) {
        for (StackPart part : VALUES) {
            if (part.serialized.equals(name)) {
                return part;
            }
        }

        // Nome desconhecido cai em LOOSE.
        return LOOSE;
    }
}
