package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.client.ArmedClick;
import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.client.tv.pixel.TvPixelCanvas;
import io.github.sylelor.wirelessautomate.client.tv.pixel.TvPixelSession;
import io.github.sylelor.wirelessautomate.tv.TvColor;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Everything to the well's right: the palette, the current colour, the
 * preview tiles, and the actions under them.
 */
final class TvPixelSide {

    private static final int SWATCH_H = 12;
    /** Vertical space between rows of swatches. */
    private static final int ROW_GAP = 4;
    /** Horizontal space between two swatches in the same row. */
    private static final int COL_GAP = 2;
    private static final int BUTTON_H = 14;
    private static final long DOUBLE_CLICK_MS = 400;

    private final TvPixelSession session;
    private final TvPixelTexture texture;
    private final TvPixelPreview preview;

    /**
     * Index matches the canvas colour index, with 0 being transparent.
     */
    private final TvRect[] swatches = new TvRect[16];
    private final TvRect[] buttons = new TvRect[Button.values().length];
    private Font font;
    private GuiText.Fitted paletteLabel;
    private GuiText.Fitted previewLabel;
    /** Which caption {@link #previewLabel} holds, so a repaint rebuilds it only when it has changed. */
    @Nullable
    private String previewKey;
    private int previewW;

    /** Row positions and labels, built at layout rather than on every paint. */
    private int paletteY;
    private int previewY;
    private TvRect current = TvRect.NONE;
    private TvEditorPaint.Label editLabel;
    private TvEditorPaint.Label rampLabel;
    private TvEditorPaint.Label clearLabel;
    private TvEditorPaint.Label cancelLabel;
    private TvEditorPaint.Label discardLabel;
    private TvEditorPaint.Label saveLabel;
    private Component rampTip = Component.empty();
    private Component clearTip = Component.empty();
    private Component clearConfirmTip = Component.empty();
    /**
     * The slot the hex line was built for, and the colour it showed, so the
     * line is rebuilt only when either changes.
     */
    private int shownIndex = -1;
    private int shownColor;
    private GuiText.Fitted hexText;

    /** The last swatch pressed and when, for double-press detection. */
    private int lastClicked = -1;
    private long lastClickAt;

    /** Cancel with unsaved changes asks for a second press. */
    private final ArmedClick cancelClick = new ArmedClick();
    /** Clear works the same way. */
    private final ArmedClick clearClick = new ArmedClick();

    TvPixelSide(TvPixelSession session, TvPixelTexture texture) {
        this.session = session;
        this.texture = texture;
        this.preview = new TvPixelPreview(texture);
    }

    void layout(Font font, TvRect side, TvRect clear) {
        this.font = font;
        int x = side.x(), w = side.w(), y = side.y();
        paletteLabel = GuiText.fit(font, TvEditorText.key("pixel.palette"), w);
        paletteY = y;
        // Steps past the palette caption drawn at paletteY.
        y += 11;

        // Four rows of four swatches, index 0 (transparent) first in the top-left.
        int cw = (w - 3 * COL_GAP) / 4;
        for (int i = 0; i < 16; i++)
            swatches[i] = new TvRect(x + (i % 4) * (cw + COL_GAP), y + (i / 4) * (SWATCH_H + ROW_GAP), cw, SWATCH_H);
        // Four rows of 12 plus three gaps of 4 make 60, plus 5 of spacing.
        y += 65;

        current = new TvRect(x, y, SWATCH_H + 2, SWATCH_H + 2);
        // The 14-high current swatch plus 3 of spacing.
        y += 17;

        int half = (w - 4) / 2;
        Component edit = TvEditorText.key("pixel.edit_color");
        Component ramp = TvEditorText.key("pixel.ramp");
        // Hand the width out by how much each label needs.
        int editW = Math.max(30, Math.min(w - 34,
                (w - 4) * (font.width(edit) + 8) / (font.width(edit) + font.width(ramp) + 16)));
        buttons[Button.EDIT_COLOR.ordinal()] = new TvRect(x, y, editW, BUTTON_H);
        buttons[Button.RAMP.ordinal()] = new TvRect(x + editW + 4, y, w - editW - 4, BUTTON_H);
        y += BUTTON_H + 5;

        // Null forces the preview caption to be refitted to the new width on the next paint.
        previewKey = null;
        previewW = w;
        previewY = y;
        y += 11;

        // Clear sits where the caller placed it; Cancel and Save share the
        // bottom row. The preview takes the rest of the column.
        int actionsY = side.bottom() - BUTTON_H;
        buttons[Button.CLEAR.ordinal()] = clear;
        buttons[Button.CANCEL.ordinal()] = new TvRect(x, actionsY, half, BUTTON_H);
        buttons[Button.SAVE.ordinal()] = new TvRect(x + w - half, actionsY, half, BUTTON_H);
        // The 1-pixel inset keeps the slot outlines, drawn one pixel outside each slot, within the
        // column. The height is clamped at 0 when the actions row crowds it out.
        preview.layout(new TvRect(x + 1, y + 1, w - 2, Math.max(0, actionsY - 5 - y)));

        editLabel = TvEditorPaint.label(font, edit, editW - 4);
        rampLabel = TvEditorPaint.label(font, ramp, w - editW - 8);
        clearLabel = TvEditorPaint.label(font, TvEditorText.key("pixel.clear"), clear.w() - 4);
        clearTip = TvEditorText.key("pixel.clear.tip");
        clearConfirmTip = TvEditorText.key("pixel.clear.confirm");
        cancelLabel = TvEditorPaint.label(font, TvEditorText.key("pixel.cancel"), half - 4);
        discardLabel = TvEditorPaint.label(font, TvEditorText.key("pixel.discard"), half - 4);
        saveLabel = TvEditorPaint.label(font, TvEditorText.key("pixel.save"), half - 4);
        rampTip = TvEditorText.key("pixel.ramp.tip");
        // Forces the hex line to be refitted with the new font and width.
        shownIndex = -1;
    }

    void render(GuiGraphics g, int mouseX, int mouseY) {
        TvPixelCanvas canvas = session.canvas();
        GuiText.draw(g, font, paletteLabel, swatches[0].x(), paletteY, GuiPaint.MUTED);

        for (int i = 0; i < 16; i++) {
            swatch(g, swatches[i], canvas.color(i));
            // Double outline for the selected slot, single for the hovered one.
            boolean chosen = i == session.current();
            if (chosen) {
                GuiPaint.outline(g, swatches[i].x() - 1, swatches[i].y() - 1, swatches[i].w() + 2, swatches[i].h() + 2, GuiPaint.ACCENT);
                GuiPaint.outline(g, swatches[i].x() - 2, swatches[i].y() - 2, swatches[i].w() + 4, swatches[i].h() + 4, GuiPaint.ACCENT);
            } else if (swatches[i].contains(mouseX, mouseY))
                GuiPaint.outline(g, swatches[i].x() - 1, swatches[i].y() - 1, swatches[i].w() + 2, swatches[i].h() + 2, GuiPaint.BUTTON_HOVER_BORDER);
        }

        // The colour being painted, and the value it answers to as a number.
        int index = session.current();
        int color = canvas.color(index);
        if (index != shownIndex || color != shownColor) {
            shownIndex = index;
            shownColor = color;
            Component text = index == 0 ? TvEditorText.key("pixel.transparent") : TvEditorText.key("pixel.color", index, TvColor.hex(color));
            // Fits between the current swatch and the palette's right edge.
            hexText = GuiText.fit(font, text, swatches[3].right() - current.right() - 4);
        }
        swatch(g, current, color);
        GuiText.draw(g, font, hexText, current.right() + 4, current.y() + 3, GuiPaint.FG);

        // Transparent has no colour to edit or ramp from, so both are greyed out.
        TvRect edit = buttons[Button.EDIT_COLOR.ordinal()];
        TvEditorPaint.button(g, font, edit, editLabel, edit.contains(mouseX, mouseY), index != 0);
        TvRect ramp = buttons[Button.RAMP.ordinal()];
        TvEditorPaint.button(g, font, ramp, rampLabel, ramp.contains(mouseX, mouseY), index != 0);

        String key = preview.labelKey(canvas);
        if (!key.equals(previewKey)) {
            previewKey = key;
            previewLabel = GuiText.fit(font, TvEditorText.key(key), previewW);
        }
        GuiText.draw(g, font, previewLabel, swatches[0].x(), previewY, GuiPaint.MUTED);

        preview.render(g, canvas, session.frames().previewFrame(Util.getMillis()));

        TvRect clear = buttons[Button.CLEAR.ordinal()];
        // Armed state is read from the clock, so the danger look lapses without any further input.
        if (clearClick.armed(System.currentTimeMillis()))
            TvEditorPaint.danger(g, font, clear, clearLabel);
        else
            TvEditorPaint.button(g, font, clear, clearLabel, clear.contains(mouseX, mouseY), true);
        TvRect cancel = buttons[Button.CANCEL.ordinal()];
        if (cancelArmed())
            TvEditorPaint.danger(g, font, cancel, discardLabel);
        else
            TvEditorPaint.button(g, font, cancel, cancelLabel, cancel.contains(mouseX, mouseY), true);
        TvRect save = buttons[Button.SAVE.ordinal()];
        TvEditorPaint.primary(g, font, save, saveLabel, save.contains(mouseX, mouseY), true, GuiPaint.ACCENT);
    }

    /** Clearing loses the whole canvas, so it takes two presses. */
    boolean clear() {
        return clearClick.click(System.currentTimeMillis());
    }

    /** A colour swatch over the checker: alpha 0 has to read as hole, not black. */
    private void swatch(GuiGraphics g, TvRect r, int color) {
        texture.drawChecker(g, r.x(), r.y(), r.right(), r.bottom(), r.x(), r.y(), 3);
        // Alpha 0 skips the fill so the checker shows through as a hole.
        if ((color >>> 24) != 0)
            g.fill(r.x(), r.y(), r.right(), r.bottom(), color);
        GuiPaint.outline(g, r.x(), r.y(), r.w(), r.h(), GuiPaint.BUTTON_BORDER);
    }

    /** Whether the next Cancel press discards, read from the clock rather than a stored flag. */
    boolean cancelArmed() {
        return cancelClick.armed(System.currentTimeMillis());
    }

    /** Leaving a clean session throws nothing away, so it never asks. */
    boolean cancel() {
        // A clean session returns true at once and never arms the confirmation.
        return !session.dirty() || cancelClick.click(System.currentTimeMillis());
    }

    /**
     * Routes a click to the palette, the preview (which re-centres the view)
     * or a button; a double-press on a swatch opens the colour editor.
     */
    @Nullable
    Button mouseClicked(double mouseX, double mouseY, TvPixelBoard board) {
        for (int i = 0; i < 16; i++) {
            if (swatches[i].contains(mouseX, mouseY)) {
                long now = System.currentTimeMillis();
                // Same swatch within the window. The stamp is renewed on every press, so a third
                // quick press counts as another double.
                boolean twice = i == lastClicked && now - lastClickAt < DOUBLE_CLICK_MS;
                lastClicked = i;
                lastClickAt = now;
                // The slot is chosen before EDIT_COLOR is returned, so the editor opens on the
                // slot just pressed.
                session.choose(i);
                return twice && i != 0 ? Button.EDIT_COLOR : null; // transparent has no hue to edit
            }
        }
        // Swatches win over the preview, and the preview wins over buttons. Neither swatch nor
        // preview clicks disarm Cancel or Clear.
        int[] cell = preview.cellAt(mouseX, mouseY, session.canvas());
        if (cell != null) {
            session.view().centerOn(cell[0], cell[1], board.box().w(), board.box().h());
            return null;
        }
        for (Button button : Button.values()) {
            if (buttons[button.ordinal()].contains(mouseX, mouseY)) {
                // Pressing any other button disarms Cancel and Clear.
                boolean colorButton = button == Button.EDIT_COLOR || button == Button.RAMP;
                // Cancel and Clear each disarm the other, and Save, Edit and Ramp disarm both.
                if (button != Button.CANCEL)
                    cancelClick.disarm();
                if (button != Button.CLEAR)
                    clearClick.disarm();
                // Edit and Ramp do nothing on transparent.
                return colorButton && session.current() == 0 ? null : button;
            }
        }
        return null;
    }

    /** The area covered by the palette swatches, gaps included. */
    TvRect paletteBox() {
        // Swatch 3 is the top-right corner and swatch 15 the bottom-right, giving the grid's right
        // and bottom edges.
        return new TvRect(swatches[0].x(), swatches[0].y(),
                swatches[3].right() - swatches[0].x(), swatches[15].bottom() - swatches[0].y());
    }

    @Nullable
    Component tooltip(double mouseX, double mouseY) {
        if (buttons[Button.RAMP.ordinal()].contains(mouseX, mouseY))
            return rampTip;
        if (buttons[Button.CLEAR.ordinal()].contains(mouseX, mouseY))
            return clearClick.armed(System.currentTimeMillis()) ? clearConfirmTip : clearTip;
        return null;
    }

    int[] swatchCenter(int index) {
        return swatches[index].center();
    }

    int[] center(Button button) {
        return buttons[button.ordinal()].center();
    }

    int[] previewCenter(int which) {
        return preview.center(which);
    }

    enum Button {
        EDIT_COLOR, RAMP, CLEAR, CANCEL, SAVE
    }
}
