/*
 * Holds the immutable styling of one TV piece, and the codec that stores it. Every way of building
 * a style ends in the canonical constructor: the shorter constructors, each with-method and codec
 * decoding all get there. Its compact body bounds the border width, size, text, radius and
 * opacity. Colors, alignment, fit, font and part style pass through unchanged. A with-method
 * returns a new style that differs in one field, or two for the border, so a shared instance such
 * as DEFAULT keeps its values.
 */
package io.github.sylelor.wirelessautomate.tv;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/** Appearance of a piece; every color is ARGB. */
public record TvStyle(int color, int background, int border, int borderWidth, int size,
        TvAlign align, boolean fit, String text, int radius, int opacity, TvFont font, TvPartStyle part) {

    /**
     * Upper bounds for the compact constructor, where the lower bounds are 0 for radius and border
     * width and 1 for size; MAX_TEXT is the length handed to TvText.cut.
     */
    public static final int MAX_RADIUS = 8;
    public static final int MAX_BORDER = 4;
    public static final int MAX_SIZE = 128;
    public static final int MAX_TEXT = 128;

    /**
     * The codec falls back to this for every absent field, and for the three lenient fields when
     * their stored value fails to decode. Its text color is the same value as the GRAPHITE theme's
     * text role.
     */
    public static final TvStyle DEFAULT = new TvStyle(
            0xFFECE5D6, 0, 0, 0, 8, TvAlign.LEFT, true, "", 0, 100, TvFont.MINECRAFT, TvPartStyle.DEFAULT);

    /**
     * An absent key takes DEFAULT's value, and borderWidth is stored under border_width. The part
     * style's map codec is grouped in, so its keys sit beside these rather than under a nested
     * key.
     */
    public static final Codec<TvStyle> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.optionalFieldOf("color", DEFAULT.color).forGetter(TvStyle::color),
            Codec.INT.optionalFieldOf("background", DEFAULT.background).forGetter(TvStyle::background),
            Codec.INT.optionalFieldOf("border", DEFAULT.border).forGetter(TvStyle::border),
            Codec.INT.optionalFieldOf("border_width", DEFAULT.borderWidth).forGetter(TvStyle::borderWidth),
            Codec.INT.optionalFieldOf("size", DEFAULT.size).forGetter(TvStyle::size),
            TvAlign.CODEC.optionalFieldOf("align", DEFAULT.align).forGetter(TvStyle::align),
            Codec.BOOL.optionalFieldOf("fit", DEFAULT.fit).forGetter(TvStyle::fit),
            Codec.STRING.optionalFieldOf("text", DEFAULT.text).forGetter(TvStyle::text),
            // These fall back to the default when a stored value cannot be decoded.
            Codec.INT.lenientOptionalFieldOf("radius", DEFAULT.radius).forGetter(TvStyle::radius),
            Codec.INT.lenientOptionalFieldOf("opacity", DEFAULT.opacity).forGetter(TvStyle::opacity),
            TvFont.CODEC.lenientOptionalFieldOf("font", DEFAULT.font).forGetter(TvStyle::font),
            TvPartStyle.MAP_CODEC.forGetter(TvStyle::part)
    ).apply(i, TvStyle::new));

    /**
     * Runs on every construction path, decoded data included, so a value read from storage or set
     * by a with-method is bounded the same way as one passed in directly.
     */
    public TvStyle {
        borderWidth = TvText.clamp(borderWidth, 0, MAX_BORDER);
        size = TvText.clamp(size, 1, MAX_SIZE);
        text = TvText.cut(text, MAX_TEXT);
        radius = TvText.clamp(radius, 0, MAX_RADIUS);
        opacity = TvText.clamp(opacity, 0, 100);
    }

    /** With the default part style. */
    public TvStyle(int color, int background, int border, int borderWidth, int size,
            TvAlign align, boolean fit, String text, int radius, int opacity, TvFont font) {
        this(color, background, border, borderWidth, size, align, fit, text, radius, opacity, font, TvPartStyle.DEFAULT);
    }

    /** Square corners, full opacity, the Minecraft font and the default part style. */
    public TvStyle(int color, int background, int border, int borderWidth, int size, TvAlign align, boolean fit, String text) {
        // Fixes radius 0, opacity 100 and the MINECRAFT font, the same values DEFAULT uses; most
        // template styles are built through this form.
        this(color, background, border, borderWidth, size, align, fit, text, 0, 100, TvFont.MINECRAFT, TvPartStyle.DEFAULT);
    }

    /**
     * Each with-method copies every other field, part included, so adding a record component means
     * updating all of them.
     */
    public TvStyle withColor(int color) {
        return new TvStyle(color, background, border, borderWidth, size, align, fit, text, radius, opacity, font, part);
    }

    public TvStyle withBackground(int background) {
        return new TvStyle(color, background, border, borderWidth, size, align, fit, text, radius, opacity, font, part);
    }

    public TvStyle withSize(int size) {
        return new TvStyle(color, background, border, borderWidth, size, align, fit, text, radius, opacity, font, part);
    }

    public TvStyle withAlign(TvAlign align) {
        return new TvStyle(color, background, border, borderWidth, size, align, fit, text, radius, opacity, font, part);
    }

    public TvStyle withFit(boolean fit) {
        return new TvStyle(color, background, border, borderWidth, size, align, fit, text, radius, opacity, font, part);
    }

    public TvStyle withText(String text) {
        return new TvStyle(color, background, border, borderWidth, size, align, fit, text, radius, opacity, font, part);
    }

    public TvStyle withRadius(int radius) {
        return new TvStyle(color, background, border, borderWidth, size, align, fit, text, radius, opacity, font, part);
    }

    public TvStyle withOpacity(int opacity) {
        return new TvStyle(color, background, border, borderWidth, size, align, fit, text, radius, opacity, font, part);
    }

    public TvStyle withFont(TvFont font) {
        return new TvStyle(color, background, border, borderWidth, size, align, fit, text, radius, opacity, font, part);
    }

    /**
     * Sets the border color and its width together; the compact constructor bounds the width
     * again.
     */
    public TvStyle withBorder(int border, int borderWidth) {
        return new TvStyle(color, background, border, borderWidth, size, align, fit, text, radius, opacity, font, part);
    }

    public TvStyle withPart(TvPartStyle part) {
        return new TvStyle(color, background, border, borderWidth, size, align, fit, text, radius, opacity, font, part);
    }
}
