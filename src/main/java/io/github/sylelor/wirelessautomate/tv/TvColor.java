package io.github.sylelor.wirelessautomate.tv;

import org.jetbrains.annotations.Nullable;

/** Papéis temáticos serializados como valores positivos; ARGB real usa bits altos. */
public final class TvColor {
    /**
     * Values 1..6 are theme roles, not colors, and 0 means no color. hex and fromHex keep real
     * colors out of this range.
     */
    public static final int BG = 1;
    public static final int CARD = 2;
    public static final int TEXT = 3;
    public static final int MUTED = 4;
    public static final int HIGH = 5;
    public static final int LOW = 6;

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private TvColor() {
    }

    public static int theme(int role) {
        return role;
    }

    public static boolean isTheme(int color) {
        return color >= BG && color <= LOW;
    }

    public static int role(int color) {
        return isTheme(color) ? color : 0;
    }

    public static int resolve(int serialized, TvTheme theme) {
        return isTheme(serialized) ? theme.color(serialized) : serialized;
    }

    /** Hex curto para edição: temas voltam a vazio e alfa total não é poluído. */
    public static String hex(int color) {
        // Empty for 0 and for theme roles. Full alpha is omitted; for example 0xFF336699 gives
        // "#336699" and 0x80336699 gives "#33669980".
        if (color == 0 || isTheme(color)) return "";
        int alpha = color >>> 24;
        StringBuilder out = new StringBuilder(9).append('#');
        for (int i = 20; i >= 0; i -= 4) out.append(DIGITS[(color >> i) & 15]);
        if (alpha != 0xFF) out.append(DIGITS[alpha >> 4]).append(DIGITS[alpha & 15]);
        return out.toString();
    }

    /** Entrada curta assume alfa total; valor inválido é recusado sem efeito. */
    public static @Nullable Integer fromHex(String text) {
        String value = text.startsWith("#") ? text.substring(1) : text;
        if ((value.length() != 6 && value.length() != 8)
                || !value.matches("[0-9a-fA-F]+")) return null;
        int rgb = Integer.parseInt(value.substring(0, 6), 16);
        int alpha = value.length() == 8
                ? Integer.parseInt(value.substring(6), 16) : 0xFF;
        // Zero alpha collapses to 0, so input like "#00000300" cannot land in 1..6 and be read as
        // a theme role.
        return alpha == 0 ? 0 : (alpha << 24) | rgb;
    }
}
