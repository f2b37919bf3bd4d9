/*
 * Lays out and draws the crafting upgrade panel: a 3×3 slot grid, a muted arrow, an inset result
 * box, a full-width return button and up to two muted hint lines. layout must run before render or
 * any coordinate getter, because it stores the panel origin and measures the title, hint and
 * button label; the constructor sets only empty placeholders. The grid and result getters give
 * item positions for whoever places the real slots. mouseClicked, isInside, tooltip and
 * returnCenter expose the button and the panel bounds to the screen.
 */
package io.github.sylelor.wirelessautomate.client.storage.upgrade;

import io.github.sylelor.wirelessautomate.client.FlatButton;
import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;

/** The crafting upgrade panel: a 3×3 grid, an arrow, the result box and a return button. */
final class CraftingPanelView {

    static final int WIDTH = 96;
    static final int HEIGHT = 118;

    private static final int PAD = 4;
    private static final int GRID_TOP = PAD + 15;    // room under the title
    private static final int RESULT_X = 67;          // arrow sits in the gap between grid and result
    /**
     * An 18px slot plus 4px on each side; the item is offset by 5, which centres 16px in 26px.
     */
    private static final int RESULT_SIZE = 18 + 8;
    private static final int BUTTON_Y = 77;
    /**
     * The hint starts below the 13px button, leaving a 4px gap.
     */
    private static final int HINT_Y = BUTTON_Y + 17;
    private static final int HINT_LINES = 2;

    private final Font font;
    private final FlatButton returnButton;

    private int x;
    private int y;
    private GuiText.Fitted title;
    private GuiText.Fitted[] hintLines = new GuiText.Fitted[0];
    private GuiText.Fitted label;
    private int labelX;

    CraftingPanelView(Font font, Runnable onReturn) {
        this.font = font;
        // Placeholders give the button renderer a label to draw before the first layout.
        this.title = GuiText.fit(font, Component.empty(), 0);
        this.label = title;
        this.returnButton = new FlatButton(0, 0, WIDTH - PAD * 2, 13,
                UpgradePanels.tr("crafting.return"), (g, b, hovered) -> {
            GuiPaint.box(g, b.getX(), b.getY(), b.getWidth(), b.getHeight(), GuiPaint.BUTTON,
                    hovered ? GuiPaint.BUTTON_HOVER_BORDER : GuiPaint.BUTTON_BORDER);
            // The renderer reads the label and labelX fields at draw time, so values re-measured
            // by layout take effect without rebuilding the button.
            GuiText.draw(g, font, label, b.getX() + labelX, b.getY() + 3, GuiPaint.FG);
        }, onReturn).tooltip(() -> UpgradePanels.tr("crafting.return.tooltip"));
    }

    void layout(int x, int y) {
        this.x = x;
        this.y = y;
        this.title = GuiText.fit(font, UpgradePanels.tr("crafting.title"), WIDTH - PAD * 2 + 1);
        this.hintLines = hintLines(UpgradePanels.tr("crafting.hint"), WIDTH - PAD * 2);
        returnButton.setPosition(x + PAD, y + BUTTON_Y);
        this.label = GuiText.fit(font, returnButton.getMessage(), returnButton.getWidth() - 4);
        // Centres the fitted label, e.g. a 60px label on the 88px button gets labelX (88 - 60) / 2
        // = 14.
        this.labelX = (returnButton.getWidth() - font.width(label.shown())) / 2;
    }

    /** At most two lines; a longer hint ends its second line in an ellipsis. */
    private GuiText.Fitted[] hintLines(Component hint, int width) {
        // The hint is split as a plain string, so any styling on the translated hint is dropped.
        List<FormattedText> parts = font.getSplitter().splitLines(hint.getString(), width, Style.EMPTY);
        int shown = Math.min(parts.size(), HINT_LINES);
        GuiText.Fitted[] lines = new GuiText.Fitted[shown];
        for (int i = 0; i < shown; i++) {
            lines[i] = GuiText.fit(font, Component.literal(parts.get(i).getString()), width);
        }
        if (parts.size() > HINT_LINES) { // too long: the second line carries the ellipsized rest
            StringBuilder rest = new StringBuilder();
            for (int i = 1; i < parts.size(); i++) rest.append(i == 1 ? "" : " ").append(parts.get(i).getString().strip());
            FormattedCharSequence cut = GuiPaint.ellipsize(font, Component.literal(rest.toString()), width);
            lines[HINT_LINES - 1] = new GuiText.Fitted(hint, cut, width, true);
        }
        return lines;
    }

    /** Item-stack coordinates for the crafting matrix and its output slot. */
    int gridItemX() {
        // The +1 puts items inside the slot frame.
        return x + PAD + 1;
    }

    int gridItemY() {
        return y + GRID_TOP + 1;
    }

    int resultItemX() {
        return x + RESULT_X + 5;
    }

    int resultItemY() {
        return resultBoxY() + 5;
    }

    /** The result box is centred on the grid's middle row. */
    private int resultBoxY() {
        // 18 * 3 / 2 = 27 is the grid's middle; subtracting RESULT_SIZE / 2 = 13 puts the box top
        // at y + GRID_TOP + 14, so its centre lines up with the grid's middle row.
        return y + GRID_TOP + 18 * 3 / 2 - RESULT_SIZE / 2;
    }

    void render(GuiGraphics g, int mouseX, int mouseY, int trim) {
        GuiPaint.panel(g, x - 1, y, WIDTH + 1, HEIGHT, trim); // one pixel further left, same right edge

        GuiText.draw(g, font, title, x + PAD, y + 7, GuiPaint.FG);

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                GuiPaint.slot(g, x + PAD + col * 18, y + GRID_TOP + row * 18);
            }
        }
        int arrowY = y + GRID_TOP + 18 * 3 / 2; // through the grid's centre
        // A 5px shaft ending at RESULT_X - 3, where the arrow head starts.
        g.fill(x + RESULT_X - 8, arrowY - 1, x + RESULT_X - 3, arrowY, GuiPaint.MUTED);
        GuiPaint.arrowRight(g, x + RESULT_X - 3, arrowY - 3, GuiPaint.MUTED);

        GuiPaint.inset(g, x + RESULT_X, resultBoxY(), RESULT_SIZE, RESULT_SIZE);

        returnButton.render(g, mouseX, mouseY, 0);
        for (int i = 0; i < hintLines.length; i++) {
            GuiText.draw(g, font, hintLines[i], x + PAD, y + HINT_Y + i * 10, GuiPaint.MUTED);
        }
    }

    boolean mouseClicked(double mouseX, double mouseY, int button) {
        return returnButton.mouseClicked(mouseX, mouseY, button);
    }

    boolean isInside(double mouseX, double mouseY) {
        // Hit bounds reach 1px left of x and 2px past the right and bottom edges.
        return mouseX >= x - 1 && mouseX < x + WIDTH + 2 && mouseY >= y && mouseY < y + HEIGHT + 2;
    }

    @Nullable Component tooltip() {
        return returnButton.isHovered() ? returnButton.currentTooltip() : null;
    }

    /** Centre of the return button. */
    int[] returnCenter() {
        // y + 6 is about the middle of the 13px button.
        return new int[]{returnButton.getX() + returnButton.getWidth() / 2, returnButton.getY() + 6};
    }
}
