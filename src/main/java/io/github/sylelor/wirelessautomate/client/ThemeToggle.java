/*
 * Draws and handles an 11-pixel square theme button that screens place themselves. Callers pass
 * the same x and y to render, hovered, mouseClicked and tooltip, so hit testing matches what is
 * drawn. Both the 7x7 pixel icon and the tooltip are chosen from the current theme, which a left
 * click flips through GuiThemes.toggle.
 */
package io.github.sylelor.wirelessautomate.client;

import io.github.sylelor.wirelessautomate.GuiTheme;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/** A tiny moon/sun button that toggles the GUI theme. */
public final class ThemeToggle {
    public static final int SIZE = 11;

    private ThemeToggle() {}

    /**
     * The bounds are half-open: with x = 10 the button covers mouse x from 10 up to but not
     * including 21, so two widgets placed side by side never both report a hover.
     */
    public static boolean hovered(int x, int y, double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + SIZE && mouseY >= y && mouseY < y + SIZE;
    }

    public static void render(GuiGraphics g, int x, int y, int mouseX, int mouseY) {
        boolean hover = hovered(x, y, mouseX, mouseY);
        GuiPaint.box(g, x, y, SIZE, SIZE, GuiPaint.BUTTON, hover ? GuiPaint.BUTTON_HOVER_BORDER : GuiPaint.BUTTON_BORDER);
        // The 2-pixel offset centres the 7x7 icon in the 11-pixel box, leaving 2 pixels on each
        // side. The moon shows while the light theme is current.
        if (GuiThemes.current() == GuiTheme.LIGHT) moon(g, x + 2, y + 2, GuiPaint.FG);
        else sun(g, x + 2, y + 2, GuiPaint.FG);
    }

    /** Flips the theme on a left click over the button, playing the UI click. Returns true when consumed. */
    public static boolean mouseClicked(int x, int y, double mouseX, double mouseY, int button) {
        if (button != 0 || !hovered(x, y, mouseX, mouseY)) return false;
        GuiThemes.toggle();
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
        return true;
    }

    public static List<Component> tooltip() {
        // The tooltip names the theme a click would switch to: the dark key while light is
        // current, otherwise the light key.
        String key = GuiThemes.current() == GuiTheme.LIGHT ? "dark" : "light";
        return List.of(
            Component.translatable("gui.wirelessautomate.theme." + key),
            Component.translatable("gui.wirelessautomate.theme.hint").withColor(GuiPaint.TOOLTIP_MUTED)
        );
    }

    private static void moon(GuiGraphics g, int x, int y, int color) {
        pattern(g, x, y, color,
            "..X....",
            ".XX..X.",
            "XX.....",
            "XX.....",
            "XXX....",
            ".XXX...",
            "..XXX..");
    }

    private static void sun(GuiGraphics g, int x, int y, int color) {
        pattern(g, x, y, color,
            "...X...",
            ".X...X.",
            "..XXX..",
            "X.XXX.X",
            "..XXX..",
            ".X...X.",
            "...X...");
    }

    /**
     * Each 'X' fills one 1x1 pixel at (x + col, y + row), and any other character leaves that
     * pixel untouched. Rows may differ in length.
     */
    private static void pattern(GuiGraphics g, int x, int y, int color, String... rows) {
        for (int row = 0; row < rows.length; row++) {
            for (int col = 0; col < rows[row].length(); col++) {
                if (rows[row].charAt(col) == 'X') {
                    g.fill(x + col, y + row, x + col + 1, y + row + 1, color);
                }
            }
        }
    }
}
