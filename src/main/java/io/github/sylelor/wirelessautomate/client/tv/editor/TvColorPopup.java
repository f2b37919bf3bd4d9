/*
 * Runs the color dialog opened from a swatch. It turns the stored color into hue, saturation,
 * value and alpha, paints its controls from those, and every edit rebuilds the stored value and
 * passes it to the setter at once. take loads a color, applyHsv and applyColor write one back, and
 * the hex field reads value through hexText and reports typing through typed. A click picks a drag
 * target that later drag events keep updating until release, and picking stays on until picked
 * delivers a sampled color. closed adds a changed value to the recent colors.
 */
package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.tv.TvColor;
import io.github.sylelor.wirelessautomate.tv.TvTheme;

import java.util.function.IntConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * The dialog behind a swatch: the theme colors, a saturation/value square, a hue strip, and an alpha strip, then a hex field, the eyedropper, and the colors already used.
 * <p>
 * It edits HSV and A; the hex field is the type-it path and is kept in step with both. A theme role is resolved for display; clicking a theme swatch writes the role itself.
 * <p>
 * It opens to the left of the swatch, or to its right when there is no room, clamped into the bounds.
 */
final class TvColorPopup implements TvPopup {

    static final int W = 124;
    /** Full height; {@link #shift} less when there is no theme row. */
    static final int H = 134;
    private static final int PAD = 6;
    private static final int SV_W = 84;
    private static final int SV_H = 56;
    private static final int SV_Y = 32;
    private static final int STRIP = 8;
    private static final int COLUMN = 2;
    /** Number of columns the square is painted in. */
    private static final int SV_COLUMNS = SV_W / COLUMN;
    private static final int EYE_Y = 92;
    private static final int THEME_Y = 14;
    private static final int SWATCH = 14;
    /**
     * ROW2_Y works out to 94, just under the square, and RECENT_Y to 119, which leaves room for
     * the recent label drawn 10 pixels above that row.
     */
    private static final int ROW2_Y = SV_Y + SV_H + 6;
    private static final int RECENT_Y = ROW2_Y + 25;
    private static final int RECENT = 11;

    /** Which control a held button owns: a drag stays with the control it started on. */
    private enum Drag {NONE, SV, HUE, ALPHA}

    private final Font font;
    private final int x;
    private final int y;
    /** The theme row's height when there is no theme, so every row below moves up over it. */
    private final int shift;

    private final IntConsumer set;
    private final int initial;
    private final TvTextField hex;
    /**
     * Holds the opaque colors of roles 1 to 6 at indices 0 to 5. Without a theme it stays all
     * zero, which take treats as no color.
     */
    private final int[] themeColors = new int[6];
    /** Top color of each column of the square, at full value. */
    private final int[] columns = new int[SV_COLUMNS];
    private final GuiText.Fitted themeLabel;
    private final GuiText.Fitted recentLabel;
    private final Component eyeTip;
    private final boolean allowNone;
    private final boolean alpha;

    /** The hue the square is currently painted at; the only state that forces the columns to be recomputed. */
    private float columnsHue = -1f;
    private int value;
    private float h;
    private float s;
    private float v = 1f;
    /**
     * Ranges 0 to 255 with 255 opaque, and stays 255 when the alpha strip is off.
     */
    private int a = 0xFF;
    private Drag drag = Drag.NONE;
    private boolean picking;

    TvColorPopup(final Font font, final TvRect anchor, final TvRect bounds, final int value, final boolean allowNone, final boolean alpha, @Nullable final TvTheme theme, final IntConsumer set) {
        this.font = font;
        this.allowNone = allowNone;
        this.alpha = alpha;
        this.set = set;
        this.initial = value;
        // Without a theme, shift is 18 pixels, the 14-pixel theme row plus its 4-pixel gap, so the
        // dialog is 116 tall instead of 134.
        this.shift = theme == null ? SWATCH + 4 : 0;
        // The left side is tried first. With the swatch at x 100, left is 100 - 124 - 4 = -28; if
        // that falls before the bounds, the dialog moves to 4 pixels past the swatch's right edge.
        int left = anchor.x() - W - 4;
        if (left < bounds.x()) {
            left = anchor.right() + 4;
        }
        // Math.max keeps the clamp's upper end at least as large as its lower end when the bounds
        // are smaller than the dialog, so in that case the dialog pins to the left or top edge.
        this.x = Mth.clamp(left, bounds.x(), Math.max(bounds.x(), bounds.right() - W));
        this.y = Mth.clamp(anchor.y(), bounds.y(), Math.max(bounds.y(), bounds.bottom() - height()));
        if (theme != null) {
            for (int i = 0; i < 6; i++) {
                // The theme numbers roles from 1, and each color is forced opaque with 0xFF000000.
                this.themeColors[i] = theme.color(i + 1) | 0xFF000000;
            }
        }
        // take runs before the field is built, so value already holds the stored color when
        // hexText is read.
        take(value);
        // The filter accepts only an optional # followed by hex digits, so partial input can be
        // typed; typed receives the text and ignores anything that doesn't parse.
        this.hex = new TvTextField(font, "color.hex", PAD, ROW2_Y - this.shift, 70, 9,
                text -> text.matches("#?[0-9a-fA-F]*"), Component.literal("#RRGGBB"), this::hexText, this::typed);
        // The field's coordinates are offsets, and place fixes them against the dialog's origin.
        this.hex.place(this.x, this.y);
        this.themeLabel = GuiText.fit(font, TvEditorText.key("color.from_theme"), W - PAD * 2);
        this.recentLabel = GuiText.fit(font, TvEditorText.key("color.recent"), W - PAD * 2);
        this.eyeTip = TvEditorText.key("color.eyedropper");
    }

    /** Adopts {@code stored} for editing: a role previews as the color its theme resolves to. */
    private void take(final int stored) {
        this.value = stored;
        // A role previews through themeColors, so stored 2 shows as themeColors[1], while value
        // keeps the role itself.
        final int argb = TvColor.isTheme(stored) ? this.themeColors[stored - 1] : stored;
        // A zero color, meaning none or a role when there is no theme, leaves the previous HSV and
        // alpha untouched, so the marker stays where it was.
        if (argb == 0) {
            return;
        }
        final float[] hsv = TvHsv.fromRgb(argb & 0xFFFFFF);
        this.h = hsv[0];
        this.s = hsv[1];
        this.v = hsv[2];
        // Alpha is raised to at least 1, matching the strip's lower limit; without the alpha strip
        // it is fixed at 255.
        this.a = this.alpha ? Math.max(1, argb >>> 24) : 0xFF;
    }

    private String hexText() {
        return TvColor.hex(this.value);
    }

    private void typed(final String text) {
        final Integer parsed = TvColor.fromHex(text);
        // Unparsable text is ignored, and zero is accepted only when none is allowed. The hex
        // field isn't refreshed here, so the text being typed stays as it is.
        if (parsed != null && (parsed != 0 || this.allowNone)) {
            take(parsed);
            this.set.accept(this.value);
        }
    }

    private void applyHsv() {
        // Rebuilds ARGB from the edited channels, with a in the top byte; this replaces a stored
        // theme role with the concrete color it was previewed as.
        this.value = this.a << 24 | TvHsv.toRgb(this.h, this.s, this.v);
        this.set.accept(this.value);
        // refresh reads hexText again, so the field follows drags and clicks.
        this.hex.refresh();
    }

    /** Takes a recent or eyedropped color and writes it out; fully transparent colors are ignored. */
    private void applyColor(final int argb) {
        // Alpha 0 is rejected, and that also ignores a recent or sampled value of 0.
        if (argb >>> 24 == 0) {
            return;
        }
        // Without an alpha strip, the color is forced opaque before take.
        take(this.alpha ? argb : argb | 0xFF000000);
        this.set.accept(this.value);
        this.hex.refresh();
    }

    private int svX() {
        return this.x + PAD;
    }

    private int svY() {
        return this.y + SV_Y - this.shift;
    }

    private int height() {
        return H - this.shift;
    }

    private int row(final int offset) {
        return this.y + offset - this.shift;
    }

    private int hueX() {
        return this.svX() + SV_W + 4;
    }

    private int alphaX() {
        return this.hueX() + STRIP + 4;
    }

    private boolean in(final double mx, final double my, final int left, final int top, final int w, final int h) {
        return mx >= left && mx < left + w && my >= top && my < top + h;
    }

    private int eyeX() {
        // The eyedropper sits 74 pixels in, just past the 70-pixel hex field, and the none swatch
        // sits 18 pixels after it.
        return this.x + PAD + 74;
    }

    private int noneX() {
        return this.x + PAD + 92;
    }

    @Override
    public boolean contains(final double mouseX, final double mouseY) {
        // Uses height(), so a dialog without a theme takes clicks only over its shorter box.
        return this.in(mouseX, mouseY, this.x, this.y, W, this.height());
    }

    /** Each column is the hue at its saturation and full value; the square fades it to black downward. */
    private void refreshColumns() {
        // Only a hue change repaints the columns; saturation and value changes just move the
        // marker.
        if (this.columnsHue == this.h) {
            return;
        }
        this.columnsHue = this.h;
        for (int i = 0; i < this.columns.length; i++) {
            // Column i has saturation i / 41, so column 0 is white at full value and column 41 is
            // the pure hue; each column's gradient down to black supplies value.
            this.columns[i] = 0xFF000000 | TvHsv.toRgb(this.h, i / (float) (this.columns.length - 1), 1f);
        }
    }

    @Override
    public void render(final GuiGraphics g, final int mouseX, final int mouseY) {
        refreshColumns();
        g.pose().pushPose();
        // Raising z by 400 between push and pop lifts the dialog above what was drawn before it,
        // and popPose at the end restores the transform.
        g.pose().translate(0f, 0f, 400f);
        GuiPaint.box(g, this.x, this.y, W, this.height(), GuiPaint.BUTTON, GuiPaint.BUTTON_BORDER);
        if (this.shift == 0) {
            GuiText.draw(g, this.font, this.themeLabel, this.x + PAD, this.y + 4, GuiPaint.MUTED);
        }
        // Theme swatches are drawn only when a theme exists. Each is 14 by 11 with a 3-pixel gap,
        // and the one whose role number equals value gets the accent outline.
        for (int i = 0; this.shift == 0 && i < 6; i++) {
            final int left = this.x + PAD + i * (SWATCH + 3);
            this.fillSwatch(g, left, this.y + THEME_Y, SWATCH, SWATCH - 3, this.themeColors[i], this.value == i + 1, mouseX, mouseY);
        }
        final int svX = this.svX();
        final int svY = this.svY();
        for (int i = 0; i < this.columns.length; i++) {
            g.fillGradient(svX + i * COLUMN, svY, svX + (i + 1) * COLUMN, svY + SV_H, this.columns[i], 0xFF000000);
        }
        // Saturation maps across 0 to 83 pixels and value downward across 0 to 55. For s 0.5 and v
        // 0.5, Math.round gives 42 and 28 from the square's corner.
        final int markX = svX + Math.round(this.s * (SV_W - 1));
        final int markY = svY + Math.round((1f - this.v) * (SV_H - 1));
        // The white inner ring and black outer ring keep the marker visible on both light and dark
        // parts of the square.
        GuiPaint.outline(g, markX - 2, markY - 2, 5, 5, 0xFFFFFFFF);
        GuiPaint.outline(g, markX - 3, markY - 3, 7, 7, 0xFF000000);
        this.hueStrip(g);
        if (this.alpha) {
            this.alphaStrip(g);
        }
        this.hex.render(g, mouseX, mouseY);
        final boolean eyeOver = this.in(mouseX, mouseY, this.eyeX(), this.row(EYE_Y), SWATCH + 2, SWATCH + 2);
        GuiPaint.box(g, this.eyeX(), this.row(EYE_Y), SWATCH + 2, SWATCH + 2,
                this.picking ? GuiPaint.SELECTED : GuiPaint.BUTTON,
                this.picking ? GuiPaint.ACCENT : eyeOver ? GuiPaint.BUTTON_HOVER_BORDER : GuiPaint.BUTTON_BORDER);
        TvIcons.draw(g, TvIcons.Icon.EYEDROPPER, this.eyeX(), this.row(EYE_Y));
        if (this.allowNone) {
            // The none swatch is drawn with color 0, which fillSwatch marks with a diagonal; it
            // sits 2 pixels below the eyedropper's top.
            this.fillSwatch(g, this.noneX(), this.row(EYE_Y + 2), SWATCH - 3, SWATCH - 3, 0, this.value == 0, mouseX, mouseY);
        }
        if (TvRecentColors.size() > 0) {
            GuiText.draw(g, this.font, this.recentLabel, this.x + PAD, this.row(RECENT_Y) - 10, GuiPaint.MUTED);
        }
        for (int i = 0; i < TvRecentColors.size(); i++) {
            final int color = TvRecentColors.get(i);
            // Recent swatches are 11 pixels wide with a 2-pixel gap, so swatch i starts 13 * i
            // pixels in; the one equal to value is highlighted.
            this.fillSwatch(g, this.x + PAD + i * (RECENT + COLUMN), this.row(RECENT_Y), RECENT, RECENT, color, color == this.value, mouseX, mouseY);
        }
        g.pose().popPose();
    }

    private void hueStrip(final GuiGraphics g) {
        final int left = this.hueX();
        final int top = this.svY();
        for (int k = 0; k < 6; k++) {
            // Six segments run between neighbouring primary and secondary hues. Rounding each
            // boundary tiles the 56 pixels without gaps: segment 0 covers 0 to 9 and segment 1
            // covers 9 to 19.
            final int from = top + Math.round(k * SV_H / 6f);
            final int to = top + Math.round((k + 1) * SV_H / 6f);
            g.fillGradient(left, from, left + STRIP, to,
                    0xFF000000 | TvHsv.toRgb(k / 6f, 1f, 1f),
                    0xFF000000 | TvHsv.toRgb((k + 1) / 6f, 1f, 1f));
        }
        // Hue 0 marks the top row, and the largest reachable hue, 0.9999, gives 54.99, which
        // rounds to 55, the last row.
        final int at = top + Math.round(this.h * (SV_H - 1));
        g.fill(left - 1, at, left + STRIP + 1, at + 1, 0xFFFFFFFF);
        g.fill(left - 1, at + 1, left + STRIP + 1, at + 2, 0xFF000000);
    }

    private void alphaStrip(final GuiGraphics g) {
        final int left = this.alphaX();
        final int top = this.svY();
        checker(g, left, top, STRIP, SV_H);
        final int rgb = 0xFF000000 | TvHsv.toRgb(this.h, this.s, this.v);
        // Fades from the opaque current color at the top to the same RGB with alpha 0 at the
        // bottom, so higher on the strip means more opaque.
        g.fillGradient(left, top, left + STRIP, top + SV_H, rgb, rgb & 0xFFFFFF);
        // Alpha 255 marks row 0; alpha 1 gives (1 - 1/255) * 55 = 54.78, which rounds to 55, the
        // bottom row.
        final int at = top + Math.round((1f - this.a / 255f) * (SV_H - 1));
        g.fill(left - 1, at, left + STRIP + 1, at + 1, 0xFFFFFFFF);
        g.fill(left - 1, at + 1, left + STRIP + 1, at + 2, 0xFF000000);
    }

    private static void checker(final GuiGraphics g, final int left, final int top, final int w, final int h) {
        g.fill(left, top, left + w, top + h, GuiPaint.BEVEL_LIGHT);
        // Each row starts at row & 1 and steps by 2, giving alternating 4-pixel squares; Math.min
        // clips the last row and column to the area.
        for (int row = 0; row * 4 < h; row++) {
            for (int col = row & 1; col * 4 < w; col += 2) {
                g.fill(left + col * 4, top + row * 4, Math.min(left + w, left + col * 4 + 4), Math.min(top + h, top + row * 4 + 4), GuiPaint.INSET);
            }
        }
    }

    private void fillSwatch(final GuiGraphics g, final int left, final int top, final int w, final int h, final int color, final boolean on, final int mouseX, final int mouseY) {
        checker(g, left + 1, top + 1, w - 2, h - 2);
        // Color 0 gets a diagonal in the danger color across the shorter side instead of a fill,
        // so none reads as a struck-out swatch.
        if (color != 0) {
            g.fill(left + 1, top + 1, left + w - 1, top + h - 1, color);
        } else {
            for (int i = 1; i < Math.min(w, h) - 1; i++) {
                g.fill(left + i, top + i, left + i + 1, top + i + 1, GuiPaint.DANGER);
            }
        }
        // The selection outline takes precedence over the hover outline.
        GuiPaint.outline(g, left, top, w, h,
                on ? GuiPaint.ACCENT : this.in(mouseX, mouseY, left, top, w, h) ? GuiPaint.BUTTON_HOVER_BORDER : GuiPaint.BUTTON_BORDER);
    }

    @Override
    public void mouseClicked(final double mx, final double my, final int button) {
        // The hex field handles its own clicks first; any other click blurs it, ending typing
        // before the rest is handled.
        if (this.hex.contains(mx, my)) {
            this.hex.mouseClicked(mx, my, button);
            return;
        }
        this.hex.blur();
        for (int i = 0; this.shift == 0 && i < 6; i++) {
            if (this.in(mx, my, this.x + PAD + i * (SWATCH + 3), this.y + THEME_Y, SWATCH, SWATCH - 3)) {
                // A theme swatch stores the role number 1 to 6 itself rather than its color, and
                // leaves the HSV state as it was.
                this.value = i + 1;
                this.set.accept(this.value);
                this.hex.refresh();
                return;
            }
        }
        // The first area the click lands in becomes the drag target, and dragTo applies the click
        // point at once, so a plain click also sets the color.
        if (this.in(mx, my, this.svX(), this.svY(), SV_W, SV_H)) {
            this.drag = Drag.SV;
            this.dragTo(mx, my);
        } else if (this.in(mx, my, this.hueX(), this.svY(), STRIP, SV_H)) {
            this.drag = Drag.HUE;
            this.dragTo(mx, my);
        } else if (this.alpha && this.in(mx, my, this.alphaX(), this.svY(), STRIP, SV_H)) {
            this.drag = Drag.ALPHA;
            this.dragTo(mx, my);
        } else if (this.in(mx, my, this.eyeX(), this.row(EYE_Y), SWATCH + 2, SWATCH + 2)) {
            // Toggles picking; the sampled color arrives later through picked.
            this.picking = !this.picking;
        } else if (this.allowNone && this.in(mx, my, this.noneX(), this.row(EYE_Y + 2), SWATCH - 3, SWATCH - 3)) {
            // None writes 0 directly, and the HSV state keeps its last values.
            this.value = 0;
            this.set.accept(0);
            this.hex.refresh();
        } else {
            // Otherwise only a recent swatch can match; a click on empty space does nothing beyond
            // blurring the hex field.
            for (int i = 0; i < TvRecentColors.size(); i++) {
                if (this.in(mx, my, this.x + PAD + i * (RECENT + COLUMN), this.row(RECENT_Y), RECENT, RECENT)) {
                    this.applyColor(TvRecentColors.get(i));
                    return;
                }
            }
        }
    }

    /** Updates the control the current drag belongs to from the cursor, clamped to its range. */
    private void dragTo(final double mx, final double my) {
        switch (this.drag) {
            case SV:
                // The cursor position maps across the 84 by 56 square onto 0 to 1 and is clamped,
                // so dragging past an edge pins there; value runs from 1 at the top to 0 at the
                // bottom.
                this.s = (float) Mth.clamp((mx - this.svX()) / (SV_W - 1.0), 0, 1);
                this.v = 1f - (float) Mth.clamp((my - this.svY()) / (SV_H - 1.0), 0, 1);
                break;
            case HUE:
                // Hue is clamped to 0.9999, so the bottom of the strip stays just below 1.
                this.h = (float) Mth.clamp((my - this.svY()) / (SV_H - 1.0), 0, 0.9999);
                break;
            case ALPHA:
                // Alpha is 1 minus the fraction down the strip, scaled to 255 and clamped to 1 to
                // 255: the top row gives 255, and the bottom gives 0, which becomes 1, so a
                // dragged color is never fully transparent.
                this.a = Mth.clamp(Math.round((1f - (float) Mth.clamp((my - this.svY()) / (SV_H - 1.0), 0, 1)) * 255), 1, 0xFF);
                break;
            default:
                // With no drag target, nothing is written and applyHsv is skipped.
                return;
        }
        this.applyHsv();
    }

    @Override
    public boolean mouseDragged(final double mx, final double my) {
        // Returns false when no control owns the held button, leaving the event unused.
        if (this.drag == Drag.NONE) {
            return false;
        }
        this.dragTo(mx, my);
        return true;
    }

    @Override
    public boolean mouseReleased(final double mx, final double my) {
        // Reports whether a drag was ended and clears it in either case.
        final boolean was = this.drag != Drag.NONE;
        this.drag = Drag.NONE;
        return was;
    }

    /** Whether the eyedropper is waiting for a sampled color. */
    boolean picking() {
        return this.picking;
    }

    /** Takes a sampled color and ends picking. */
    void picked(final int argb) {
        // Picking ends even when the sample is fully transparent and applyColor ignores it.
        this.picking = false;
        this.applyColor(argb);
    }

    @Override
    public boolean keyPressed(final int keyCode, final int scanCode, final int modifiers) {
        // Keys reach the hex field only while it wants them; otherwise false is returned.
        return this.hex.wantsKeys() && this.hex.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(final char c, final int modifiers) {
        return this.hex.wantsKeys() && this.hex.charTyped(c, modifiers);
    }

    @Override
    public boolean wantsKeys() {
        return this.hex.wantsKeys();
    }

    @Nullable
    @Override
    public Component tooltip(final double mx, final double my) {
        // Only the eyedropper button has a tooltip.
        return this.in(mx, my, this.eyeX(), this.row(EYE_Y), SWATCH + 2, SWATCH + 2) ? this.eyeTip : null;
    }

    /** Adds the chosen color to the recents when it differs from the one the dialog opened with. */
    @Override
    public void closed() {
        this.hex.blur();
        // Whatever value holds at close is pushed when it differs from the opening value, whether
        // it is a role number, 0 or an edited color.
        if (this.value != this.initial) {
            TvRecentColors.push(this.value);
        }
    }

    /* Screen points of the controls, for clicking them from code. */

    /** Center of the theme swatch {@code role}. */
    int[] themeCenter(final int role) {
        // role is 1-based. The +7 is half a 14-pixel swatch and the +5 about half its 11-pixel
        // height, measured without shift, just as the theme row is drawn.
        return new int[]{this.x + PAD + (role - 1) * (SWATCH + 3) + 7, this.y + THEME_Y + 5};
    }

    int[] hexCenter() {
        return new int[]{this.hex.centerX(), this.hex.centerY()};
    }

    TvTextField hex() {
        return this.hex;
    }

    int[] svCenter() {
        // A fixed point 63 pixels in and a quarter of the way down the square; a click there gives
        // saturation 63/83, about 0.76, and value about 0.75.
        return new int[]{this.svX() + 63, this.svY() + SV_H / 4};
    }

    int[] eyeCenter() {
        // The center of the 16-pixel eyedropper button.
        return new int[]{this.eyeX() + (SWATCH + 2) / 2, this.row(EYE_Y) + (SWATCH + 2) / 2};
    }

    int value() {
        return this.value;
    }

}
