/*
 * Wraps the translated "too small" message to fit a box and draws it centred there, in muted text.
 * `layout` caches the font, the box, the wrapped lines and each line's width, and `render` only
 * reads that cache. `layout` must therefore run before `render` and again whenever the box or font
 * changes; before the first layout there are no lines, so nothing is drawn.
 */
package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.client.GuiPaint;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.FormattedCharSequence;

/**
 * The "too small" message, wrapped to the box with the font it is drawn in and centred in it.
 */
final class TvTooSmall {
    private List<FormattedCharSequence> lines = List.of();
    private int[] widths = new int[0];
    private Font font;
    private TvRect box = TvRect.NONE;

    void layout(Font font, TvRect box) {
        this.font = font;
        this.box = box;
        // The wrap width keeps a 12-pixel margin on each side but never drops below 40. For
        // example, a 50-wide box wraps at 40, not 26.
        lines = font.split(TvEditorText.key("too_small"), Math.max(40, box.w() - 24));
        widths = new int[lines.size()];
        for (int i = 0; i < widths.length; i++) {
            widths[i] = font.width(lines.get(i));
        }
    }

    void render(GuiGraphics g) {
        // Each line takes 10 pixels, so the block is centred vertically. For example, three lines
        // in a 100-high box start 35 pixels below the top.
        int lineY = box.y() + (box.h() - lines.size() * 10) / 2;
        for (int i = 0; i < lines.size(); i++) {
            GuiPaint.text(g, font, lines.get(i),
                    box.x() + (box.w() - widths[i]) / 2, lineY + i * 10, GuiPaint.MUTED);
        }
    }
}
