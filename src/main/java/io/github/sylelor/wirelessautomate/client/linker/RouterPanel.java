/*
 * Paints the left column of the linker screen: a label, an inset box whose contents depend on the
 * router's status, and then the help lines. Positions in the box are fixed offsets from
 * LinkerLayout. Only the help lines flow, each placed below the height the previous one used.
 */
package io.github.sylelor.wirelessautomate.client.linker;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.linker.LinkerActions;
import io.github.sylelor.wirelessautomate.menu.LinkerSnapshot;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Left panel of the linker screen: the selected router and the help lines. */
final class RouterPanel {
    /**
     * Height of the inset router box; the help section starts 8 px below it.
     */
    private static final int BOX_H = 52;

    /**
     * Help keys are resolved through LinkerText.tr and drawn in this order.
     */
    private static final String[] HELP = {"help.click", "help.area", "help.mode"};

    void render(GuiGraphics g, LinkerSnapshot s, int x, int y) {
        Font font = Minecraft.getInstance().font;
        int left = x + LinkerLayout.X0, top = y + LinkerLayout.BODY_Y;
        GuiPaint.text(g, font, LinkerText.tr("router.label"), left, top, GuiPaint.MUTED);

        // The box starts 11 px below the router label.
        int boxY = top + 11;
        GuiPaint.inset(g, left, boxY, LinkerLayout.LW, BOX_H);
        // A 5-px inset on each side leaves LW-10 = 134 px for text.
        int textX = left + 5, textW = LinkerLayout.LW - 10, textY = boxY + 5;
        LinkerSnapshot.RouterInfo router = s.router();
        switch (router.status()) {
            case NONE -> GuiText.wrap(g, font,
                    LinkerText.tr("router.none"), textX, textY, textW, 4, GuiPaint.MUTED);
            case MISSING -> {
                GuiText.wrap(g, font,
                        LinkerText.tr("router.missing"), textX, textY, textW, 3, GuiPaint.WARN);
                // The position is drawn 32 px down, below the up to three wrapped lines of the
                // missing message.
                GuiText.draw(g, font, LinkerActions
                        .position(router.pos()), textX, textY + 32, textW, GuiPaint.MUTED);
            }
            case READY -> {
                GuiText.draw(g, font, Component.literal(router.name()), textX, textY, textW, GuiPaint.FG);
                GuiText.draw(g, font, LinkerActions.position(router.pos()), textX, textY + 11, textW, GuiPaint.MUTED);
                // The slot count turns to the warning colour once used reaches max.
                if (router.links()) {
                    GuiText.draw(g, font, LinkerText.tr("router.slots", router.used(), router.max()),
                            textX, textY + 22, textW, router.used() >= router.max() ? GuiPaint.WARN : GuiPaint.OK);
                } else {
                    // The refusal reason is a sentence, so it wraps over up to two lines.
                    GuiText.wrap(g, font,
                            LinkerText.refusal(router), textX, textY + 22, textW, 2, GuiPaint.WARN);
                }
            }
            // Any other status leaves the box empty.
            default -> {
            }
        }

        int helpY = boxY + BOX_H + 8;
        GuiPaint.text(g, font, LinkerText.tr("help.label"), left, helpY, GuiPaint.MUTED);
        int lineY = helpY + 11;
        // Each line may wrap to two lines; lineY moves down by the value wrap returns plus a 3-px
        // gap.
        for (String key : HELP)
            lineY += GuiText.wrap(g, font, LinkerText.tr(key), left, lineY, LinkerLayout.LW, 2, GuiPaint.FG) + 3;
    }
}
