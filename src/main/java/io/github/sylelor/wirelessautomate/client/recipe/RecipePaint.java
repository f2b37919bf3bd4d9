package io.github.sylelor.wirelessautomate.client.recipe;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.recipe.edit.RecipeEditor;

import net.minecraft.client.gui.GuiGraphics;

/** The recipe editor's small drawings. */
final class RecipePaint {

    private RecipePaint() {
    }

    /** The crafting arrow, 20 × 11, pointing right from (x, y). */
    static void arrow(GuiGraphics g, int x, int y, int color) {
        g.fill(x, y + 4, x + 14, y + 7, color);
        for (int i = 0; i < 6; i++) g.fill(x + 14 + i, y + i, x + 15 + i, y + 11 - i, color);
    }

    /** The ring centre: an inset slot crossed out, where the upgraded item goes. */
    static void lockedCenter(GuiGraphics g, int x, int y, boolean off) {
        GuiPaint.inset(g, x, y, 18, 18);
        int c = off ? GuiPaint.DISABLED : GuiPaint.MUTED;
        for (int i = 4; i < 14; i++) {
            g.fill(x + i, y + i, x + i + 1, y + i + 1, c);
            g.fill(x + 17 - i, y + i, x + 18 - i, y + i + 1, c);
        }
    }

    /** A translucent wash over a drawn item, above it. */
    static void overlay(GuiGraphics g, int x, int y, int w, int h, int color, int alpha) {
        g.pose().pushPose();
        g.pose().translate(0, 0, 250);
        g.fill(x, y, x + w, y + h, GuiPaint.alpha(color, alpha));
        g.pose().popPose();
    }

    static int stateColor(RecipeEditor.State state) {
        return switch (state) {
            case DEFAULT -> GuiPaint.MUTED;
            case EDITED -> GuiPaint.OK;
            case DISABLED -> GuiPaint.DANGER;
        };
    }

    /** A small "#" in the slot's top-right corner: the slot takes any item of a tag. */
    static void tagMark(GuiGraphics g, int x, int y, boolean off) {
        int c = off ? GuiPaint.DISABLED : GuiPaint.ACCENT;
        g.pose().pushPose();
        g.pose().translate(0, 0, 260);
        g.fill(x + 12, y + 2, x + 13, y + 7, c);
        g.fill(x + 14, y + 2, x + 15, y + 7, c);
        g.fill(x + 11, y + 3, x + 16, y + 4, c);
        g.fill(x + 11, y + 5, x + 16, y + 6, c);
        g.pose().popPose();
    }
}
