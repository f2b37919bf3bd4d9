/*
 * Paints a layout's backdrop and its optional scanline overlay. fill chooses by the background
 * kind: the theme colour, a solid or two-colour vertical gradient resolved against the theme, or
 * the theme colour with the tiled mural drawn on top. scanlines darkens alternate rows only when
 * the layout enables it.
 */
package io.github.sylelor.wirelessautomate.client.tv.render;

import io.github.sylelor.wirelessautomate.tv.TvBackground;
import io.github.sylelor.wirelessautomate.tv.TvColor;
import io.github.sylelor.wirelessautomate.tv.TvLayout;

import net.minecraft.client.gui.GuiGraphics;

/** Backdrop fills, tiled mural, and the optional CRT scanlines. */
final class TvPaintBackground {
    /** The scanline darkness over alternate rows. */
    private static final int SCANLINE = 0x33000000;

    private TvPaintBackground() {}

    static void fill(GuiGraphics g, TvLayout layout, int width, int height) {
        TvBackground background = layout.background();
        switch (background.kind()) {
            case THEME -> g.fill(0, 0, width, height, layout.theme().bg());
            case TILED -> {
                // The theme colour goes down first so any gaps or transparent pixels in the tiled
                // mural show it instead of whatever lay beneath.
                g.fill(0, 0, width, height, layout.theme().bg());
                TvPaintImage.tiled(g, layout, width, height);
            }
            case SOLID -> g.fill(0, 0, width, height, TvColor.resolve(background.top(), layout.theme()));
            case GRADIENT -> g.fillGradient(0, 0, width, height,
                TvColor.resolve(background.top(), layout.theme()),
                TvColor.resolve(background.bottom(), layout.theme()));
            // Any other kind paints nothing and leaves the area as it was.
            default -> { }
        }
    }

    /** CRT scanlines — a property of the design, painted only when it opts in. */
    static void scanlines(GuiGraphics g, TvLayout layout, int width, int height) {
        if (!layout.scanlines()) return;
        // Starting at 1 and stepping by 2 darkens only the odd rows, so a height of 4 darkens rows
        // 1 and 3.
        for (int y = 1; y < height; y += 2) g.fill(0, y, width, y + 1, SCANLINE);
    }
}
