/*
 * Draws a full-width fold header with a chevron reflecting the fold state it was built with, a
 * hover band and a bottom hairline, and on a click inside flips that section in TvSections.
 */
package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A clickable section header: a chevron, the title, a hairline under the band. */
final class TvSectionHeader extends TvControl {

    static final int HEIGHT = 16;

    private final Font font;
    private final String section;
    private final boolean open;   // fold state at construction time
    private final GuiText.Fitted title;

    TvSectionHeader(Font font, String id, String section, int y, int w, Component title, boolean open) {
        super(id, 0, y, w, HEIGHT);
        this.font = font;
        this.section = section;
        this.open = open;
        // The title gets the width minus 14 px, leaving room for the chevron before the text
        // starts at +12.
        this.title = GuiText.fit(font, title, w - 14);
    }

    @Override
    void render(GuiGraphics g, int mouseX, int mouseY) {
        if (contains(mouseX, mouseY)) {
            g.fill(ax, ay, ax + w, ay + h, GuiPaint.ROW_HOVER);
        }
        // The chevron is drawn 2 px left of the band and cannot change until a new header is
        // built.
        TvIcons.draw(g, open ? TvIcons.Icon.SECTION_OPEN : TvIcons.Icon.SECTION_CLOSED, ax - 2, ay);
        GuiText.draw(g, font, title, ax + 12, ay + 4, GuiPaint.FG);
        g.fill(ax, ay + h - 1, ax + w, ay + h, GuiPaint.LINE);
    }

    @Override
    boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Clicks outside are not consumed, so other controls can take them.
        if (!contains(mouseX, mouseY)) return false;
        TvSections.toggle(section);
        return true;
    }
}
