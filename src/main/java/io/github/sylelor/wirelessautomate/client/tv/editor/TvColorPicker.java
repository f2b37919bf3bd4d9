/*
 * Builds color swatch controls for property forms and opens the color dialog when one is clicked.
 * add places a labelled swatch on the form's current row and then ends the row, while chip places
 * a bare swatch at given coordinates. A swatch reads its color through the supplier on each
 * refresh and never writes it itself: the popup it opens receives the same setter, so edits go
 * straight back to the property.
 */
package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.tv.TvColor;

import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Color swatches for property forms. Clicking a swatch opens a {@link TvColorPopup} beside it.
 */
final class TvColorPicker {

    private TvColorPicker() {
    }

    /** A labelled color swatch in a property section. */
    static TvColorField add(final TvForm form, final TvPropsCtx ctx, final String id, final Component title, final IntSupplier get, final IntConsumer set, final boolean allowNone, final boolean alpha) {
        // inline lays out the title and returns the row's y, so the swatch sits beside it at x 56,
        // 64 wide and 11 tall; endRow(11) then moves the form past that height.
        final int y = form.inline(id + ".title", title);
        final TvColorField field = form.add(new TvColorField(form.font, id, 56, y, 64, ctx, get, set, allowNone, alpha));
        form.endRow(11);
        return field;
    }

    /** A color chip in a horizontal row: the same swatch without a label column. */
    static TvColorField chip(final TvForm form, final TvPropsCtx ctx, final String id, final int x, final int y, final int w, final IntSupplier get, final IntConsumer set) {
        // Chips never offer the none choice or an alpha strip, and a width under 40 also drops
        // their text, leaving only the color.
        return form.add(new TvColorField(form.font, id, x, y, w, ctx, get, set, false, false));
    }

    /** The swatch itself: checkerboard behind so alpha reads as transparency rather than a shade of gray. */
    static final class TvColorField extends TvControl {

        private final Font font;
        private final TvPropsCtx ctx;
        private final IntSupplier get;
        private final IntConsumer set;
        private final boolean allowNone;
        private final boolean alpha;
        /**
         * The text field is still null at this point, and that alone makes the first refresh build
         * the label whatever value holds.
         */
        private int value = Integer.MIN_VALUE;
        /**
         * The color actually painted, which is the stored value resolved through the context's
         * theme; keeping it lets a theme change repaint even when the stored value is the same.
         */
        private int resolved;
        private GuiText.Fitted text;

        TvColorField(final Font font, final String id, final int x, final int y, final int w, final TvPropsCtx ctx, final IntSupplier get, final IntConsumer set, final boolean allowNone, final boolean alpha) {
            super(id, x, y, w, 11);
            this.font = font;
            this.ctx = ctx;
            this.get = get;
            this.set = set;
            this.allowNone = allowNone;
            this.alpha = alpha;
            refresh();
        }

        @Override
        void refresh() {
            final int now = this.get.getAsInt();
            final int shown = TvColor.resolve(now, this.ctx.theme());
            // Rebuilding is skipped only when both the stored value and its resolved color are
            // unchanged and a label exists, so a stored role whose theme color changed still
            // rebuilds.
            if (now == this.value && shown == this.resolved && this.text != null) {
                return;
            }
            this.value = now;
            this.resolved = shown;
            // The label has three cases: 0 means no color; a theme value picks ROLES[now - 1], so
            // 3 reads the text role; anything else shows as hex.
            final Component label = now == 0 ? TvEditorText.key("color.none")
                    : TvColor.isTheme(now) ? TvEditorText.key("base.role." + TvColorPicker.ROLES[now - 1])
                    : Component.literal(TvColor.hex(now));
            // Swatches narrower than 40 get an empty label; wider ones fit the label into the
            // width less 6 pixels, matching the 3-pixel inset used when drawing it.
            this.text = this.w < 40 ? GuiText.fit(this.font, Component.empty(), this.w) : GuiText.fit(this.font, label, this.w - 6);
        }

        @Override
        void render(final GuiGraphics g, final int mouseX, final int mouseY) {
            /* Checkerboard behind, so a translucent color reads as such. */
            g.fill(this.ax + 1, this.ay + 1, this.ax + this.w - 1, this.ay + this.h - 1, GuiPaint.BEVEL_LIGHT);
            // The cells are 4 pixels inside the border. Each column's rows start at col & 1 and
            // step by 2, which alternates the squares; for the 11-pixel height the rows at 0, 4
            // and 8 are tried, and Math.min clips the last one to the inner edge.
            for (int col = 0; col * 4 < this.w - 2; col++) {
                for (int row = col & 1; row * 4 < this.h - 2; row += 2) {
                    g.fill(this.ax + 1 + col * 4, this.ay + 1 + row * 4, Math.min(this.ax + this.w - 1, this.ax + 5 + col * 4), Math.min(this.ay + this.h - 1, this.ay + 5 + row * 4), GuiPaint.INSET);
                }
            }
            // Value 0 leaves the bare checkerboard, which is how an empty color looks.
            if (this.value != 0) {
                g.fill(this.ax + 1, this.ay + 1, this.ax + this.w - 1, this.ay + this.h - 1, this.resolved);
            }
            GuiPaint.outline(g, this.ax, this.ay, this.w, this.h, this.contains(mouseX, mouseY) ? GuiPaint.BUTTON_HOVER_BORDER : GuiPaint.BUTTON_BORDER);
            // The default foreground is used over empty or mostly transparent swatches (alpha
            // under 128); otherwise dark ink goes over bright colors and light ink over dark ones.
            final int ink = this.value == 0 || this.resolved >>> 24 < 128 ? GuiPaint.FG
                    : luminance(this.resolved) > 140 ? 0xFF101010 : 0xFFF4F1EA;
            GuiText.draw(g, this.font, this.text, this.ax + 3, this.ay + 2, ink);
        }

        /** Rough BT.601 luma, 0 to 255, to choose dark or light ink over the swatch. */
        private static int luminance(final int argb) {
            // Weights 3, 6 and 1 over 10 approximate the luma factors. White gives 2550 / 10 =
            // 255, above 140, so it gets dark ink; pure red gives 765 / 10 = 76, so it gets light
            // ink.
            return ((argb >> 16 & 0xFF) * 3 + (argb >> 8 & 0xFF) * 6 + (argb & 0xFF)) / 10;
        }

        @Override
        boolean mouseClicked(final double mouseX, final double mouseY, final int button) {
            if (!this.contains(mouseX, mouseY)) {
                return false;
            }
            // The anchor is the swatch's absolute rectangle. The popup reads the current value
            // once, here, and writes every edit through the same setter.
            final TvRect anchor = new TvRect(this.ax, this.ay, this.w, this.h);
            this.ctx.popups().open(new TvColorPopup(this.font, anchor, this.ctx.popups().bounds(), this.get.getAsInt(),
                    this.allowNone, this.alpha, this.ctx.theme(), this.set));
            return true;
        }
    }

    /** Language key suffixes of the six theme roles, in role order. */
    private static final String[] ROLES = {"bg", "card", "text", "muted", "high", "low"};
}
