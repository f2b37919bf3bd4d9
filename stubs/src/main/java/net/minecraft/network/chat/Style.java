// Stand-in for Minecraft's Style: immutable text style (colour, bold/italic/..., click/hover, insertion, font).
package net.minecraft.network.chat;

import java.util.Objects;
import java.util.function.Function;
import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;

/**
 * Immutable style: each with method builds a new instance through of, which hands back the shared
 * EMPTY whenever all ten fields are unset, so isEmpty can test identity. The package-private raw
 * accessors expose unset flags and the font as null, so the serializer can skip them; they belong
 * only to this stub.
 */
public final class Style {
    public static final ResourceLocation DEFAULT_FONT = ResourceLocation.withDefaultNamespace("default");
    public static final Style EMPTY = new Style(null, null, null, null, null, null, null, null, null, null);

    private final TextColor color;
    private final Boolean bold, italic, underlined, strikethrough, obfuscated;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;
    private final String insertion;
    private final ResourceLocation font;

    private Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough, Boolean obfuscated,
                  ClickEvent click, HoverEvent hover, String insertion, ResourceLocation font) {
        this.color = color; this.bold = bold; this.italic = italic; this.underlined = underlined; this.strikethrough = strikethrough;
        this.obfuscated = obfuscated; this.clickEvent = click; this.hoverEvent = hover; this.insertion = insertion; this.font = font;
    }
    private static Style of(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough, Boolean obfuscated,
                            ClickEvent click, HoverEvent hover, String insertion, ResourceLocation font) {
        Style s = new Style(color, bold, italic, underlined, strikethrough, obfuscated, click, hover, insertion, font);
        return s.equals(EMPTY) ? EMPTY : s;
    }

    public TextColor getColor() { return color; }
    public boolean isBold() { return bold == Boolean.TRUE; }
    public boolean isItalic() { return italic == Boolean.TRUE; }
    public boolean isStrikethrough() { return strikethrough == Boolean.TRUE; }
    public boolean isUnderlined() { return underlined == Boolean.TRUE; }
    public boolean isObfuscated() { return obfuscated == Boolean.TRUE; }
    public boolean isEmpty() { return this == EMPTY; }
    public ClickEvent getClickEvent() { return clickEvent; }
    public HoverEvent getHoverEvent() { return hoverEvent; }
    public String getInsertion() { return insertion; }
    public ResourceLocation getFont() { return font != null ? font : DEFAULT_FONT; }
    Boolean rawBold() { return bold; }
    Boolean rawItalic() { return italic; }
    Boolean rawUnderlined() { return underlined; }
    Boolean rawStrikethrough() { return strikethrough; }
    Boolean rawObfuscated() { return obfuscated; }
    ResourceLocation rawFont() { return font; }

    public Style withColor(TextColor c) { return of(c, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font); }
    public Style withColor(ChatFormatting f) { return withColor(f == null ? null : TextColor.fromLegacyFormat(f)); }
    public Style withColor(int rgb) { return withColor(TextColor.fromRgb(rgb)); }
    public Style withBold(Boolean v) { return of(color, v, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font); }
    public Style withItalic(Boolean v) { return of(color, bold, v, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font); }
    public Style withUnderlined(Boolean v) { return of(color, bold, italic, v, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font); }
    public Style withStrikethrough(Boolean v) { return of(color, bold, italic, underlined, v, obfuscated, clickEvent, hoverEvent, insertion, font); }
    public Style withObfuscated(Boolean v) { return of(color, bold, italic, underlined, strikethrough, v, clickEvent, hoverEvent, insertion, font); }
    public Style withClickEvent(ClickEvent v) { return of(color, bold, italic, underlined, strikethrough, obfuscated, v, hoverEvent, insertion, font); }
    public Style withHoverEvent(HoverEvent v) { return of(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, v, insertion, font); }
    public Style withInsertion(String v) { return of(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, v, font); }
    public Style withFont(ResourceLocation v) { return of(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, v); }

    public Style applyFormat(ChatFormatting f) {
        return switch (f) {
            case OBFUSCATED -> withObfuscated(true);
            case BOLD -> withBold(true);
            case STRIKETHROUGH -> withStrikethrough(true);
            case UNDERLINE -> withUnderlined(true);
            case ITALIC -> withItalic(true);
            case RESET -> EMPTY;
            default -> withColor(f);
        };
    }
    public Style applyLegacyFormat(ChatFormatting f) {
        return switch (f) {
            case OBFUSCATED, BOLD, STRIKETHROUGH, UNDERLINE, ITALIC -> applyFormat(f);
            case RESET -> EMPTY;
            default -> of(TextColor.fromLegacyFormat(f), false, false, false, false, false, clickEvent, hoverEvent, insertion, font);
        };
    }
    public Style applyFormats(ChatFormatting... formats) { Style s = this; for (ChatFormatting f : formats) s = s.applyFormat(f); return s; }
    /** This style with unset properties taken from parent. */
    public Style applyTo(Style parent) {
        if (this == EMPTY) return parent;
        if (parent == EMPTY) return this;
        return of(color != null ? color : parent.color, pick(bold, parent.bold), pick(italic, parent.italic), pick(underlined, parent.underlined),
                pick(strikethrough, parent.strikethrough), pick(obfuscated, parent.obfuscated), clickEvent != null ? clickEvent : parent.clickEvent,
                hoverEvent != null ? hoverEvent : parent.hoverEvent, insertion != null ? insertion : parent.insertion, font != null ? font : parent.font);
    }
    private static Boolean pick(Boolean a, Boolean b) { return a != null ? a : b; }

    @Override public boolean equals(Object o) {
        return this == o || o instanceof Style s && Objects.equals(color, s.color) && Objects.equals(bold, s.bold) && Objects.equals(italic, s.italic)
                && Objects.equals(underlined, s.underlined) && Objects.equals(strikethrough, s.strikethrough) && Objects.equals(obfuscated, s.obfuscated)
                && Objects.equals(clickEvent, s.clickEvent) && Objects.equals(hoverEvent, s.hoverEvent) && Objects.equals(insertion, s.insertion) && Objects.equals(font, s.font);
    }
    @Override public int hashCode() { return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion); }
    @Override public String toString() {
        StringBuilder b = new StringBuilder("{");
        Function<Object, String> f = String::valueOf;
        if (color != null) b.append("color=").append(color).append(',');
        if (bold != null) b.append("bold=").append(bold).append(',');
        if (italic != null) b.append("italic=").append(italic).append(',');
        if (underlined != null) b.append("underlined=").append(underlined).append(',');
        if (strikethrough != null) b.append("strikethrough=").append(strikethrough).append(',');
        if (obfuscated != null) b.append("obfuscated=").append(obfuscated).append(',');
        if (clickEvent != null) b.append("clickEvent=").append(clickEvent).append(',');
        if (hoverEvent != null) b.append("hoverEvent=").append(hoverEvent).append(',');
        if (insertion != null) b.append("insertion=").append(insertion).append(',');
        if (font != null) b.append("font=").append(f.apply(font)).append(',');
        if (b.length() > 1) b.setLength(b.length() - 1);
        return b.append('}').toString();
    }
}
