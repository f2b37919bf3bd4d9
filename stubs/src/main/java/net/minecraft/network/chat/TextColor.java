// Stand-in for Minecraft's TextColor: an RGB text colour, optionally named after a ChatFormatting colour.
package net.minecraft.network.chat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.Locale;
import net.minecraft.ChatFormatting;

public final class TextColor {
    public static final Codec<TextColor> CODEC = Codec.STRING.comapFlatMap(TextColor::parseColor, TextColor::serialize);
    private final int value;
    private final String name;

    /**
     * Masking to the low 24 bits lets an out-of-range value silently wrap, so "#1000000" parses to
     * black (0x000000). The game's parseColor rejects any value above 0xFFFFFF with an error.
     */
    private TextColor(int value, String name) { this.value = value & 0xFFFFFF; this.name = name; }
    private TextColor(int value) { this(value, null); }

    public static TextColor fromLegacyFormat(ChatFormatting f) { return f.isColor() ? new TextColor(f.getColor(), f.getName()) : null; }
    public static TextColor fromRgb(int rgb) { return new TextColor(rgb); }
    public static DataResult<TextColor> parseColor(String s) {
        if (s.startsWith("#")) {
            try { return DataResult.success(fromRgb(Integer.parseInt(s.substring(1), 16))); } catch (NumberFormatException e) { return DataResult.error(() -> "Invalid color value: " + s); }
        }
        ChatFormatting f = ChatFormatting.getByName(s);
        return f != null && f.isColor() ? DataResult.success(fromLegacyFormat(f)) : DataResult.error(() -> "Invalid color name: " + s);
    }
    public int getValue() { return value; }
    public String formatValue() { return String.format(Locale.ROOT, "#%06X", value); }
    public String serialize() { return name != null ? name : formatValue(); }
    @Override public boolean equals(Object o) { return this == o || o instanceof TextColor t && t.value == value; }
    @Override public int hashCode() { return Integer.hashCode(value); }
    @Override public String toString() { return serialize(); }
}
