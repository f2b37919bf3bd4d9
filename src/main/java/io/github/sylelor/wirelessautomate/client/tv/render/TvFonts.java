package io.github.sylelor.wirelessautomate.client.tv.render;

import io.github.sylelor.wirelessautomate.tv.TvFont;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;

/// The selectable TV fonts, mapped to their bundled fonts. A single pre-made
/// [Style] per choice is shared by every text placement.
public final class TvFonts {
    /**
     * One style per TvFont, indexed by ordinal.
     */
    private static final Style[] STYLES = new Style[TvFont.values().length];

    static {
        for (var font : TvFont.values()) {
            // MINECRAFT keeps the default font; every other choice uses wirelessautomate:tv_
            // followed by its serialized name.
            STYLES[font.ordinal()] = font == TvFont.MINECRAFT
                    ? Style.EMPTY
                    : Style.EMPTY.withFont(ResourceLocation.fromNamespaceAndPath("wirelessautomate",
                    "tv_" + font.getSerializedName()));
        }
    }

    private TvFonts() {
    }

    /// A component for one piece of text in the given font.
    public static Component text(TvFont font, String text) {
        return Component.literal(text).withStyle(STYLES[font.ordinal()]);
    }
}
