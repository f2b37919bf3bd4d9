/*
 * Draws the resonator's single interference status line and answers hover tooltips for it, reading
 * the menu's latest state payload on every call. layout must run before render or tooltip, because
 * both offset the INTERFERENCE rectangle by the stored left and top. While the menu has no state
 * yet, render draws nothing and tooltip returns null.
 */
package io.github.sylelor.wirelessautomate.client.resonator.screen;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.menu.ResonatorMenu;
import io.github.sylelor.wirelessautomate.packet.ResonatorStatePayload;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Status line showing the current interference loss and the nearest count, or a muted
 * "no interference" text when there is no loss.
 */
final class InterferenceLine {

    private final ResonatorMenu menu;
    private int left;
    private int top;

    InterferenceLine(ResonatorMenu menu) {
        this.menu = menu;
    }

    void layout(int leftPos, int topPos) {
        left = leftPos;
        top = topPos;
    }

    void render(GuiGraphics g, Font font) {
        ResonatorStatePayload s = menu.state();
        if (s == null) {
            return;
        }
        // Only a positive permille counts as loss; zero or a negative value shows the "none" text
        // in the muted colour. For example, 125 permille reads as 12.5 (with the game language's
        // separator) in the warning colour.
        boolean loss = s.interferencePermille() > 0;
        Component text = loss
                ? ResonatorText.key("interference.loss", ResonatorText.loss(s.interferencePermille()),
                        s.nearest())
                : ResonatorText.key("interference.none");
        GuiText.draw(g, font, text, left + CoreScreenLayout.INTERFERENCE.x(),
                top + CoreScreenLayout.INTERFERENCE.y(), CoreScreenLayout.INTERFERENCE.w(),
                loss ? GuiPaint.WARN : GuiPaint.MUTED);
    }

    /** Explains the configured interference rule; adds the nearest count while there is a loss. */
    @Nullable
    List<Component> tooltip(int mouseX, int mouseY) {
        ResonatorStatePayload s = menu.state();
        if (s == null || !CoreScreenLayout.INTERFERENCE.contains(left, top, mouseX, mouseY)) {
            return null;
        }
        // A radius of zero or below means the rule is off. Otherwise penalty and max are fractions
        // turned into permille for loss(): 0.05 becomes 50, which prints as 5.
        Component rule = Config.interferenceRadius() <= 0
                ? ResonatorText.key("interference.tooltip.off")
                : ResonatorText.key("interference.tooltip.rule", Config.interferenceRadius(),
                        ResonatorText.loss((int) Math.round(Config.interferencePenalty() * 1000)),
                        ResonatorText.loss((int) Math.round(Config.interferenceMax() * 1000)));
        // The nearest-count line is added only while there is an actual loss.
        if (s.interferencePermille() <= 0) {
            return ResonatorText.tip(ResonatorText.key("interference.tooltip"), rule);
        }
        return ResonatorText.tip(ResonatorText.key("interference.tooltip"), rule,
                ResonatorText.key("interference.tooltip.nearest", s.nearest()));
    }
}
