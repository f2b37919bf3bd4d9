package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.client.tv.render.TvArtThumbs;
import io.github.sylelor.wirelessautomate.client.tv.render.TvPictureThumbs;
import io.github.sylelor.wirelessautomate.tv.TvLayout;
import io.github.sylelor.wirelessautomate.tv.TvPicture;
import io.github.sylelor.wirelessautomate.tv.TvPixelArt;
import io.github.sylelor.wirelessautomate.tv.TvSavedLayouts;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;

import org.jetbrains.annotations.Nullable;

/** The one identity behind multi-source image placement: a pixel-art drawing or a
 *  picture. Both become an image piece or a mosaic background and draw scaled —
 *  only the registration and the drawing differ. */
record TvImageSource(@Nullable TvPixelArt art, @Nullable TvPicture picture) {
    /**
     * Built through these factories, exactly one of the two fields is set. Every accessor checks
     * art first and otherwise relies on picture.
     */
    static TvImageSource of(TvPixelArt art) { return new TvImageSource(art, null); }

    static TvImageSource of(TvPicture picture) { return new TvImageSource(null, picture); }

    UUID id() { return art != null ? art.id() : picture.id(); }

    int width() { return art != null ? art.width() : picture.width(); }

    int height() { return art != null ? art.height() : picture.height(); }

    /** The layout gains this source's image entry. */
    TvLayout addTo(TvLayout layout) {
        // A drawing goes through withArt, with its keep-if-in-use rule. A picture is registered
        // through the saved-layouts helper.
        return art != null ? TvImageOps.withArt(layout, art)
                : TvSavedLayouts.withPictures(layout, List.of(picture));
    }

    /** The miniature, fitted into a square of {@code side}. */
    void drawFitted(GuiGraphics g, int x, int y, int side) {
        if (art != null) {
            TvArtThumbs.drawFitted(g, art, x, y, side);
        } else {
            TvPictureThumbs.drawFitted(g, picture, x, y, side);
        }
    }

    /** The image drawn into the given box. */
    void draw(GuiGraphics g, int x, int y, int w, int h) {
        if (art != null) {
            TvArtThumbs.draw(g, art, x, y, w, h);
        } else {
            // The picture branch is bracketed by begin/end, which must stay paired. The art branch
            // draws without them.
            TvArtThumbs.begin(g);
            TvPictureThumbs.draw(g, picture, x, y, w, h);
            TvArtThumbs.end(g);
        }
    }
}
