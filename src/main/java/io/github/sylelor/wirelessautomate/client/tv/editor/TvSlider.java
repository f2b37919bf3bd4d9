/*
 * An 11 px high slider that fills its bar in proportion to the current value and centres a
 * value-plus-suffix label on it. refresh caches the getter's value and label; a click or drag maps
 * the cursor to a stepped value and passes it to the setter only if it differs from the cached
 * one.
 */
package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.client.GuiPaint;

import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/** A draggable integer over [min, max] in whole steps. A click or drag sets the value under the
 *  cursor, and only sends it when it differs from the current one. */
final class TvSlider extends TvControl {

    private final Font font;
    private final int min;
    private final int max;
    private final int step;
    private final String suffix;
    private final IntSupplier get;
    private final IntConsumer set;

    // The label is formatted and measured only when the value changes.
    private int current = Integer.MIN_VALUE;
    private Component shown = Component.empty();
    private int shownWidth;

    TvSlider(Font font, String id, int x, int y, int w, int min, int max, int step, String suffix,
             IntSupplier get, IntConsumer set) {
        super(id, x, y, w, 11);
        this.font = font;
        this.min = min;
        this.max = max;
        this.step = step;
        this.suffix = suffix;
        this.get = get;
        this.set = set;
        refresh();
    }

    /**
     * Skips formatting and measuring while the getter's value is unchanged.
     */
    @Override
    void refresh() {
        int now = get.getAsInt();
        if (now != current) {
            current = now;
            shown = Component.literal(now + suffix);
            shownWidth = font.width(shown);
        }
    }

    @Override
    void render(GuiGraphics g, int mouseX, int mouseY) {
        GuiPaint.box(g, ax, ay, w, h, GuiPaint.INSET,
                contains(mouseX, mouseY) ? GuiPaint.BUTTON_HOVER_BORDER : GuiPaint.BUTTON_BORDER);
        // Integer fill width over the inner width; example: w 100, range 0..20, value 5 gives 98 *
        // 5 / 20 = 24 px. The Math.max guard keeps a min equal to max from dividing by zero.
        int fill = (w - 2) * (current - min) / Math.max(1, max - min);
        g.fill(ax + 1, ay + 1, ax + 1 + fill, ay + h - 1, GuiPaint.alpha(GuiPaint.ACCENT, 0x90));
        GuiPaint.text(g, font, shown, ax + (w - shownWidth) / 2, ay + 2, GuiPaint.FG);
    }

    private void pick(double mouseX) {
        // Cursor position as a fraction of the inner width; it is clamped to 0..1 below, so
        // positions past either end pick min or max.
        double t = (mouseX - ax - 1.0) / Math.max(1, w - 2);
        // Example: range 0..8, step 5, t = 1 gives 8 / 5 = 1.6, rounded to 2 steps, which is 10
        // and is clamped to 8 on the next line.
        int v = min + (int) Math.round(Mth.clamp(t, 0.0, 1.0) * (max - min) / step) * step;
        v = Mth.clamp(v, min, max);
        // current only changes when refresh re-reads the getter, so until then a drag resends any
        // value that differs from it.
        if (v != current) set.accept(v);
    }

    @Override
    boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!contains(mouseX, mouseY)) return false;
        pick(mouseX);
        return true;
    }

    @Override
    void mouseDragged(double mouseX, double mouseY) {
        pick(mouseX);
    }
}
