package io.github.sylelor.wirelessautomate.resonator;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/**
 * As quatro quinas da base 5&times;5 da estrutura.
 */
public enum Corner implements StringRepresentable {
    SE, SW, NW, NE;

    /**
     * Cached once so byName does not copy the values array on every lookup.
     */
    private static final Corner[] VALUES = values();

    /** Nome serializado minúsculo (`"se"`, `"sw"`...), cacheado para não realocar a cada consulta. */
    private final String serialized = name().toLowerCase(Locale.ROOT);

    @Override
    public String getSerializedName() {
        return serialized;
    }

    /** A quina com este nome serializado; {@link #SE} se nenhuma casar. */
    public static Corner byName(String name) {
        for (Corner corner : VALUES) {
            if (corner.serialized.equals(name)) {
                return corner;
            }
        }
        // An unknown or null name falls back to SE instead of failing.
        return SE;
    }
}
