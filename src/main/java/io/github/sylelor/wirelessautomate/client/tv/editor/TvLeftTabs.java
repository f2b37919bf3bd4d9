package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The left column's tab strip: Pieces, Components, Layers, Arts. Closed tabs
 * are narrow and show their icon; the open tab takes the remaining width and
 * shows its icon and name, its name alone, or only its icon, whichever fits.
 */
final class TvLeftTabs {
    enum Tab { PIECES, COMPONENTS, LAYERS, ARTS }

    private static final Tab[] TABS = Tab.values();

    private static final int SMALL_W = 13;
    private static final int ICON_W = 18;
    private static final int GAP = 1;

    private Font font;
    private TvRect strip = TvRect.NONE;
    private final TvRect[] rects = new TvRect[TABS.length];
    private final GuiText.Fitted[] names = new GuiText.Fitted[TABS.length];
    private final int[] nameWidths = new int[TABS.length];
    private final Show[] shows = new Show[TABS.length];
    private final Component[] tips = new Component[TABS.length];
    private Tab tab = Tab.PIECES;

    /** Text keys for each tab's name, in {@code Tab} order; icons follow the same order. */
    private static final String[] NAMES = {"pieces", "components", "layers.tab", "arts.tab"};
    /** Tooltip text keys, in {@code Tab} order. */
    private static final String[] TIPS = {"pieces", "components", "layers", "arts.tab"};
    private static final TvIcons.Icon[] ICONS = {
        TvIcons.Icon.PIECES, TvIcons.Icon.COMPONENTS, TvIcons.Icon.LAYERS, TvIcons.Icon.PIXEL_ART
    };

    /** What the open tab shows, depending on how much of its name fits. */
    private enum Show { ICON_AND_NAME, NAME, ICON }

    /**
     * Place the tabs and fit their names against the current localization,
     * deciding for each tab what it shows while open.
     */
    void layout(Font font, TvRect strip) {
        this.font = font;
        this.strip = strip;

        int open = openWidth();
        for (Tab each : TABS) {
            int i = each.ordinal();
            Component name = TvEditorText.key(NAMES[i]);
            int width = font.width(name);
            shows[i] = width <= open - ICON_W - 4
                ? Show.ICON_AND_NAME
                : width <= open - 4 ? Show.NAME : Show.ICON;
            names[i] = GuiText.fit(font, name, open - 4);
            nameWidths[i] = width;
            tips[i] = TvEditorText.key(TIPS[i]);
        }
        place();
    }

    Tab tab() {
        return tab;
    }

    void select(Tab chosen) {
        if (chosen != tab) {
            tab = chosen;
            place();
        }
    }

    /** The open tab's width: the strip minus the closed tabs and their gaps. */
    private int openWidth() {
        return strip.w() - (TABS.length - 1) * (SMALL_W + GAP);
    }

    private void place() {
        int x = strip.x();
        for (Tab each : TABS) {
            int w = each == tab ? openWidth() : SMALL_W;
            rects[each.ordinal()] = new TvRect(x, strip.y(), w, strip.h());
            x += w + GAP;
        }
    }

    void render(GuiGraphics g, int mouseX, int mouseY) {
        for (Tab each : TABS) {
            int i = each.ordinal();
            TvRect r = rects[i];
            boolean active = each == tab;
            boolean hovered = r.contains(mouseX, mouseY);
            GuiPaint.tab(g, r.x(), r.y(), r.w(), r.h(), active, hovered);
            int text = GuiPaint.tabText(active, hovered);
            int textY = r.y() + (r.h() - 8) / 2;
            if (active && shows[i] == Show.ICON_AND_NAME) {
                int group = ICON_W + nameWidths[i];
                int left = r.x() + (r.w() - group) / 2;
                TvIcons.draw(g, ICONS[i], left, r.y() + (r.h() - TvIcons.SIZE) / 2);
                GuiText.draw(g, font, names[i], left + ICON_W, textY, text);
            } else if (active && shows[i] == Show.NAME) {
                GuiText.draw(g, font, names[i], r.x() + (r.w() - nameWidths[i]) / 2, textY, text);
            } else {
                TvIcons.draw(g, ICONS[i], r.x() + (r.w() - TvIcons.SIZE) / 2, r.y() + (r.h() - TvIcons.SIZE) / 2);
            }
        }
    }

    /** Which tab is under the cursor, if any. */
    @Nullable
    Tab at(double mouseX, double mouseY) {
        for (Tab each : TABS) {
            if (rects[each.ordinal()].contains(mouseX, mouseY)) {
                return each;
            }
        }
        return null;
    }

    /**
     * The hovered tab's tooltip; none for the open tab when it already shows
     * its name.
     */
    @Nullable
    Component tooltip(double mouseX, double mouseY) {
        Tab hovered = at(mouseX, mouseY);
        return hovered == null || hovered == tab && shows[hovered.ordinal()] != Show.ICON
            ? null : tips[hovered.ordinal()];
    }

    /** Center of a tab's rectangle. */
    int[] center(Tab wanted) {
        return rects[wanted.ordinal()].center();
    }
}
