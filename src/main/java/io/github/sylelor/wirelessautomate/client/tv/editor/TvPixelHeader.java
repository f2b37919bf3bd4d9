/*
 * Lays out and drives the header row of the pixel editor: a title, a text field editing the shared
 * name[0] slot, and number fields for the canvas width and height. The size fields write into
 * wantedW and wantedH rather than the canvas. applyIfIdle resizes the session only once no size
 * field is being dragged or typed in, so a whole edit becomes one resize. render pulls size
 * changes made elsewhere back into the fields while they are idle. layout must run first, as it
 * builds the fields every other method uses, and calling it again replaces them.
 */
package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.client.tv.pixel.TvPixelSession;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Pixel-mode header: the document name on the left, the canvas size fields on the right. */
final class TvPixelHeader {
    private static final int NUMBER_W = 46;
    private static final int TIMES_W = 9;
    private static final Component TIMES = Component.literal("\u00D7");

    private final TvPixelSession session;
    /**
     * One-element array shared with the caller; the name field reads and writes index 0.
     */
    private final String[] name;
    private Font font;
    private TvRect box = TvRect.NONE;

    private GuiText.Fitted title;
    private GuiText.Fitted sizeLabel;
    private int sizeLabelX;
    private int timesX;

    private TvTextField nameField;
    private TvNumberField widthField;
    private TvNumberField heightField;

    /**
     * What the fields want to become. Committed when the drag ends or the fields stop taking keys.
     */
    private int wantedW;
    private int wantedH;

    /**
     * Canvas size last seen by render, used to spot resizes made outside the header.
     */
    private int shownW;
    private int shownH;
    /**
     * True from a mouse press on a size field until its release, while that field may be dragged.
     */
    private boolean pressed;

    TvPixelHeader(TvPixelSession session, String[] name) {
        this.session = session;
        this.name = name;
        wantedW = session.canvas().width();
        wantedH = session.canvas().height();
    }

    void layout(Font font, TvRect box) {
        this.font = font;
        this.box = box;

        title = GuiText.fit(font, TvEditorText.key("pixel.title"), 60);
        int titleW = font.width(title.shown());
        int right = box.right();
        // Fields are placed right to left from box.right(). With a right edge of 300, the height
        // field starts at 254, the × at 245 and the width field at 199, and the size label ends 4
        // pixels before that.
        int heightX = right - NUMBER_W;
        timesX = heightX - TIMES_W;
        int widthX = timesX - NUMBER_W;
        sizeLabel = GuiText.fit(font, TvEditorText.key("pixel.size"), 60);
        sizeLabelX = widthX - 4 - font.width(sizeLabel.shown());

        int nameX = box.x() + titleW + 6;
        // The name field fills the gap between the title and the size label, less 8 pixels,
        // clamped to between 40 and 170 pixels.
        int nameW = Math.max(40, Math.min(170, sizeLabelX - 8 - nameX));
        nameField = new TvTextField(font, "pixel.name", 0, 0, nameW, 32, null,
                TvEditorText.key("pixel.name"), () -> name[0], v -> name[0] = v);
        nameField.place(nameX, box.y());

        widthField = new TvNumberField(font, "pixel.width", 0, 0, NUMBER_W, 8, 128, 1,
                () -> wantedW, v -> wantedW = v);
        widthField.place(widthX, box.y());
        heightField = new TvNumberField(font, "pixel.height", 0, 0, NUMBER_W, 8, 128, 1,
                () -> wantedH, v -> wantedH = v);
        heightField.place(heightX, box.y());
    }

    void render(GuiGraphics g, int mouseX, int mouseY) {
        // Follow size changes made elsewhere while the fields are not in use.
        int w = session.canvas().width();
        int h = session.canvas().height();
        if (w != shownW || h != shownH) {
            shownW = w;
            shownH = h;
            // shownW and shownH update even while a field is busy, so the pending value the user
            // is entering is not overwritten.
            if (!widthField.wantsKeys() && !heightField.wantsKeys() && !pressed) {
                wantedW = w;
                wantedH = h;
                widthField.refresh();
                heightField.refresh();
            }
        }

        GuiText.draw(g, font, title, box.x(), box.y() + 2, GuiPaint.FG);
        nameField.render(g, mouseX, mouseY);
        GuiText.draw(g, font, sizeLabel, sizeLabelX, box.y() + 2, GuiPaint.MUTED);
        widthField.render(g, mouseX, mouseY);
        GuiPaint.text(g, font, TIMES, timesX + 2, box.y() + 2, GuiPaint.MUTED);
        heightField.render(g, mouseX, mouseY);
    }

    boolean mouseClicked(double mouseX, double mouseY) {
        // Every field sees the click, without short-circuiting, so a click blurs the fields it
        // misses, and blurring a size field lets applyIfIdle below commit its value.
        boolean name = nameField.mouseClicked(mouseX, mouseY, 0);
        if (!name) {
            nameField.blur();
        }
        boolean width = widthField.mouseClicked(mouseX, mouseY, 0);
        if (!width) {
            widthField.blur();
        }
        boolean height = heightField.mouseClicked(mouseX, mouseY, 0);
        if (!height) {
            heightField.blur();
        }
        // A press on either size field starts a drag, which holds back the resize until
        // mouseReleased.
        pressed = width || height;
        applyIfIdle();
        return name || width || height;
    }

    boolean mouseDragged(double mouseX, double mouseY) {
        if (!pressed) {
            return false;
        }
        widthField.mouseDragged(mouseX, mouseY);
        heightField.mouseDragged(mouseX, mouseY);
        return true;
    }

    boolean mouseReleased(double mouseX, double mouseY) {
        if (!pressed) {
            return false;
        }
        widthField.mouseReleased(mouseX, mouseY);
        heightField.mouseReleased(mouseX, mouseY);
        pressed = false;
        applyIfIdle();
        return true;
    }

    boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The first field that uses the key stops the chain. Applying afterwards commits the size
        // if the key left both size fields no longer taking keys.
        boolean used = nameField.keyPressed(keyCode, scanCode, modifiers)
                || widthField.keyPressed(keyCode, scanCode, modifiers)
                || heightField.keyPressed(keyCode, scanCode, modifiers);
        applyIfIdle();
        return used;
    }

    /**
     * Typed characters only change the pending values; the resize waits for a key press, click,
     * release or blur to call applyIfIdle.
     */
    boolean charTyped(char c, int modifiers) {
        return nameField.charTyped(c, modifiers)
                || widthField.charTyped(c, modifiers)
                || heightField.charTyped(c, modifiers);
    }

    boolean textFocused() {
        return nameField.wantsKeys() || widthField.wantsKeys() || heightField.wantsKeys();
    }

    void blur() {
        nameField.blur();
        widthField.blur();
        heightField.blur();
        applyIfIdle();
    }

    /** Resize the canvas to the size the fields hold. No-op while anything edits. */
    private void applyIfIdle() {
        if (pressed || widthField.wantsKeys() || heightField.wantsKeys()) {
            return;
        }
        if (wantedW == session.canvas().width() && wantedH == session.canvas().height()) {
            return;
        }
        // The size is read back after resizing, so the fields and the pending values show what the
        // canvas actually became.
        session.resize(wantedW, wantedH);
        wantedW = session.canvas().width();
        wantedH = session.canvas().height();
        widthField.refresh();
        heightField.refresh();
    }

    void focusName() {
        nameField.focus();
    }

    void focusSize(boolean width) {
        (width ? widthField : heightField).focus();
    }

    /**
     * Screen position of the width field's left or right arrow, taken from that field.
     */
    int[] widthArrow(boolean right) {
        return widthField.arrowCenter(right);
    }

    int[] heightArrow(boolean right) {
        return heightField.arrowCenter(right);
    }
}
