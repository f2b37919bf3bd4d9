/*
 * Draws the panel's top row: a fitted title and an energy bar whose fill and centered label come
 * from the menu's latest synced state. layout must run before render or energyHovered, since it
 * stores the screen origin they both add to the layout rects and fits the title to TITLE's width.
 * render paints the bar frame every frame, fills it from the energy fraction, and keeps the label
 * cached between frames, refitting it only when the synced energy or capacity differs from the
 * values it last showed.
 */
package io.github.sylelor.wirelessautomate.client.repairer;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.client.RateFormat;
import io.github.sylelor.wirelessautomate.menu.RepairerMenu;
import io.github.sylelor.wirelessautomate.packet.RepairerStatePayload;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Header of the Repairer panel: title and energy bar, sharing one row.
 */
final class RepairerHeader {
    private final RepairerMenu menu;
    private final Component title;

    private int left;
    private int top;
    @Nullable private GuiText.Fitted titleText;
    @Nullable private GuiText.Fitted energyText;
    /**
     * Both start at -1 and energyText starts null, so the first render that has state always
     * builds the label.
     */
    private long shownEnergy = -1;
    private long shownCapacity = -1;
    /**
     * Pixel width used to center the label, taken when the label is rebuilt rather than measured
     * every frame.
     */
    private int energyWidth;

    RepairerHeader(RepairerMenu menu, Component title) {
        this.menu = menu;
        this.title = title;
    }

    void layout(int leftPos, int topPos, Font font) {
        this.left = leftPos;
        this.top = topPos;
        // render skips the title while this is null.
        titleText = GuiText.fit(font, title, RepairerLayout.TITLE.w());
    }

    void render(GuiGraphics g, Font font) {
        if (titleText != null) {
            GuiText.draw(g, font, titleText, left + RepairerLayout.TITLE.x(), top + RepairerLayout.TITLE.y(), GuiPaint.FG);
        }

        RepairerStatePayload state = menu.state();
        int x = left + RepairerLayout.ENERGY_BAR.x();
        int y = top + RepairerLayout.ENERGY_BAR.y();
        GuiPaint.box(g, x, y, RepairerLayout.ENERGY_BAR.w(), RepairerLayout.ENERGY_BAR.h(),
                GuiPaint.INSET, GuiPaint.LINE);
        if (state == null) {
            return; // No data before the first sync.
        }

        // Clamped to 0..1, and a zero or negative capacity gives an empty bar rather than a
        // division by zero. Example: energy 3000 of 12000 gives 0.25, and 0.25 of the 148 px inner
        // width fills 37 px.
        double fraction = state.capacity() <= 0 ? 0 : Math.min(1.0, (double) state.energy() / state.capacity());
        // The 2 px removed keep the fill inside the 1 px frame on each side.
        int filled = (int) Math.round((RepairerLayout.ENERGY_BAR.w() - 2) * fraction);
        if (filled > 0) {
            int color = RepairerText.powerless(menu) ? GuiPaint.MUTED : GuiPaint.ACCENT;
            g.fill(x + 1, y + 1, x + 1 + filled, y + RepairerLayout.ENERGY_BAR.h() - 1, color);
            // A translucent white strip over the top 3 rows of the fill.
            g.fill(x + 1, y + 1, x + 1 + filled, y + 4, GuiPaint.alpha(0xFFFFFFFF, 0x38)); // gloss
        }
        // Text is rebuilt only when energy or capacity changes.
        if (energyText == null || shownEnergy != state.energy() || shownCapacity != state.capacity()) {
            shownEnergy = state.energy();
            shownCapacity = state.capacity();
            energyText = GuiText.fit(font, RepairerText.key("energy",
                    RateFormat.abbreviate(state.energy()), RateFormat.abbreviate(state.capacity())),
                    RepairerLayout.ENERGY_BAR.w() - 6);
            // The smaller of the fitted width and the drawn string's width, so centering follows
            // the text actually shown.
            energyWidth = Math.min(energyText.width(), font.width(energyText.shown()));
        }
        // Example: a 60 px label in the 150 px bar starts 45 px in.
        int textX = x + (RepairerLayout.ENERGY_BAR.w() - energyWidth) / 2;
        GuiText.draw(g, font, energyText, textX, y + 2, GuiPaint.FG);
    }

    /**
     * Whether the cursor is over the energy bar.
     */
    boolean energyHovered(double mouseX, double mouseY) {
        return RepairerLayout.ENERGY_BAR.contains(left, top, mouseX, mouseY);
    }
}
