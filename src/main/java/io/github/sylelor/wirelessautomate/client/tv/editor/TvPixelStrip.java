/*
 * Lays out and drives the strip of frame controls and thumbnails for the pixel editor's session.
 * layout must run first: it fixes the button rects, builds the speed field and mode dropdown under
 * the buttons, and gives the rest of the row to the thumbnails; render and the input methods
 * return early or do little until then. Frame edits all go through the session's frames object,
 * and the strip reads the canvas back each frame, so thumbnails, button states and scroll follow
 * outside changes. A thumbnail drag is tracked in pressed from mouseClicked through mouseReleased,
 * which moves the frame when released over a different thumbnail.
 */
package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.tv.pixel.TvPixelCanvas;
import io.github.sylelor.wirelessautomate.client.tv.pixel.TvPixelFrames;
import io.github.sylelor.wirelessautomate.client.tv.pixel.TvPixelSession;
import io.github.sylelor.wirelessautomate.tv.TvPixels;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The frame strip under the board: frame buttons (add, duplicate, remove, play, onion skin), the
 * speed field and the play-mode list on the left, and a scrolling row of frame thumbnails on the
 * right. A click on a thumbnail edits that frame; dragging it onto another moves it there.
 */
final class TvPixelStrip {
    /** Ordinals index the button rects and tips. */
    enum Button { ADD, DUPLICATE, REMOVE, PLAY, ONION }

    private static final Button[] ALL = Button.values();
    /**
     * Side of each square frame button, in pixels.
     */
    private static final int BUTTON = 16;
    private static final int GAP = 2;
    /** Extra room between the frame buttons and the view toggles, and before the thumbnails. */
    private static final int GROUP = 6;
    private static final int SPEED_W = 38;
    private static final int ROW2_Y = 23;
    /**
     * The dropdown's choices, in the enum's declared order.
     */
    private static final List<TvPixels.Mode> MODES = List.of(TvPixels.Mode.values());

    private final TvPixelSession session;
    private final TvPixelTexture texture;
    private final TvPopups popups;
    /**
     * Filled by layout in Button ordinal order; entries are null before the first layout.
     */
    private final TvRect[] rects = new TvRect[ALL.length];
    private final Component[] tips = new Component[ALL.length];

    private TvRect row = TvRect.NONE;
    /** The thumbnails' viewport. */
    private TvRect thumbs = TvRect.NONE;
    /**
     * Thumbnail side in pixels, derived from the row height.
     */
    private int side;
    private @Nullable TvNumberField speed;
    private @Nullable TvDropdown<TvPixels.Mode> mode;

    /** Pixels the thumbnails are scrolled by. */
    private int scroll;
    /** The frame last revealed, so the row follows the edited frame once per change. */
    private int revealed = -1;
    /** The thumbnail pressed, -1 when none; a release over another thumbnail moves it there. */
    private int pressed = -1;
    /**
     * Thumbnail under the mouse as of the last render, -1 when none; it drives the hover border
     * and the drop marker.
     */
    private int hover = -1;

    TvPixelStrip(TvPixelSession session, TvPixelTexture texture, TvPopups popups) {
        this.session = session;
        this.texture = texture;
        this.popups = popups;
    }

    private TvPixelFrames frames() {
        return session.frames();
    }

    void layout(Font font, TvRect row) {
        this.row = row;
        int x = row.x();
        int y = row.y() + 1;
        for (Button button : ALL) {
            rects[button.ordinal()] = new TvRect(x, y, BUTTON, BUTTON);
            // The fourth button, REMOVE, gets an extra GROUP - GAP pixels after it, so the buttons
            // after it sit apart. Five buttons give 5 * 18 + 4 = 94 pixels of advance.
            x += BUTTON + GAP + (button == Button.REMOVE ? GROUP - GAP : 0);
            tips[button.ordinal()] = TvEditorText.key("pixel.frames." + button.name().toLowerCase(Locale.ROOT));
        }
        // Width of the button block without the trailing gap: 94 - 2 = 92 pixels.
        int controls = x - GAP - row.x();
        speed = new TvNumberField(font, "pixel.speed", 0, ROW2_Y, SPEED_W, 1, 20, 1,
                () -> session.canvas().fps(), value -> frames().setFps(value));
        // The field and dropdown take positions relative to the row, so they are placed at its
        // origin.
        speed.place(row.x(), row.y());
        // The dropdown starts right of the speed field with a double gap (38 + 4 = 42) and fills
        // the rest of the button block's width (92 - 42 = 50), at least 20 pixels.
        mode = new TvDropdown<>(font, "pixel.mode", SPEED_W + GAP * 2, ROW2_Y,
                Math.max(20, controls - SPEED_W - GAP * 2), popups, () -> MODES,
                value -> TvEditorText.key("pixel.frames.mode." + value.name().toLowerCase(Locale.ROOT)),
                () -> session.canvas().mode(), value -> frames().setMode(value));
        mode.place(row.x(), row.y());
        // Thumbnails begin GROUP pixels after the controls and take the rest of the row, or none
        // when the row is too narrow.
        int left = row.x() + controls + GROUP;
        thumbs = new TvRect(left, row.y(), Math.max(0, row.right() - left), row.h());
        side = Math.max(1, row.h() - 4);
        // Forces the next render to scroll the current frame into view under the new geometry.
        revealed = -1;
        clampScroll();
    }

    private boolean enabled(Button button) {
        return switch (button) {
            case ADD, DUPLICATE -> frames().canAdd();
            // At least one frame must remain, so removal needs two or more.
            case REMOVE -> session.canvas().frames() > 1;
            default -> true;
        };
    }

    void render(GuiGraphics g, int mouseX, int mouseY) {
        // Nothing has been laid out yet.
        if (speed == null || mode == null) {
            return;
        }
        for (Button button : ALL) {
            TvRect r = rects[button.ordinal()];
            TvEditorPaint.iconButton(g, r, icon(button), r.contains(mouseX, mouseY), enabled(button));
        }
        // The view toggles show their state with an accent ring.
        if (frames().playing()) {
            TvRect r = rects[Button.PLAY.ordinal()];
            GuiPaint.outline(g, r.x(), r.y(), r.w(), r.h(), GuiPaint.ACCENT);
        }
        if (frames().onion()) {
            TvRect r = rects[Button.ONION.ordinal()];
            GuiPaint.outline(g, r.x(), r.y(), r.w(), r.h(), GuiPaint.ACCENT);
        }
        speed.refresh();
        speed.render(g, mouseX, mouseY);
        mode.refresh();
        mode.render(g, mouseX, mouseY);
        renderThumbs(g, mouseX, mouseY);
    }

    private TvIcons.Icon icon(Button button) {
        return switch (button) {
            case ADD -> TvIcons.Icon.ADD;
            case DUPLICATE -> TvIcons.Icon.DUPLICATE;
            case REMOVE -> TvIcons.Icon.REMOVE;
            case PLAY -> frames().playing() ? TvIcons.Icon.FRAME_PAUSE : TvIcons.Icon.FRAME_PLAY;
            case ONION -> TvIcons.Icon.ONION;
        };
    }

    private void renderThumbs(GuiGraphics g, int mouseX, int mouseY) {
        if (thumbs.w() <= 0) {
            return;
        }
        TvPixelCanvas canvas = session.canvas();
        // Reveals only when the current frame changes, so a manual scroll is not undone on every
        // render.
        if (revealed != canvas.current()) {
            revealed = canvas.current();
            reveal(revealed);
        }
        // The frame count may have dropped since the last clamp, which shrinks the maximum scroll.
        clampScroll();
        GuiPaint.inset(g, thumbs.x(), thumbs.y(), thumbs.w(), thumbs.h());
        hover = thumbAt(mouseX, mouseY);
        // The scissor stays one pixel inside the inset border, so scrolled thumbnails are cut at
        // its edge.
        g.enableScissor(thumbs.x() + 1, thumbs.y() + 1, thumbs.right() - 1, thumbs.bottom() - 1);
        for (int i = 0; i < canvas.frames(); i++) {
            TvRect r = thumb(i);
            // Skips thumbnails wholly outside the viewport.
            if (r.right() < thumbs.x() || r.x() > thumbs.right()) {
                continue;
            }
            texture.drawChecker(g, r.x(), r.y(), r.right(), r.bottom(), r.x(), r.y(), 3);
            // The frame keeps its aspect, centred in the square.
            float scale = Math.min(r.w() / (float) canvas.width(), r.h() / (float) canvas.height());
            int w = Math.max(1, Math.round(canvas.width() * scale));
            int h = Math.max(1, Math.round(canvas.height() * scale));
            int x = r.x() + (r.w() - w) / 2;
            int y = r.y() + (r.h() - h) / 2;
            texture.drawFrame(g, canvas, i, 1f, x, y, x + w, y + h, 0f, 0f, 1f, 1f);
            // The current frame's accent border wins over the hover and drag highlight.
            int border = i == canvas.current() ? GuiPaint.ACCENT
                    : i == hover || i == pressed ? GuiPaint.BUTTON_HOVER_BORDER : GuiPaint.BUTTON_BORDER;
            GuiPaint.outline(g, r.x() - 1, r.y() - 1, r.w() + 2, r.h() + 2, border);
            // Where a dragged frame would land.
            if (pressed >= 0 && hover == i && hover != pressed) {
                // Moving forward marks the target's right side and moving back its left side,
                // showing where the frame will land.
                int mark = hover > pressed ? r.right() + 1 : r.x() - 2;
                g.fill(mark, r.y() - 1, mark + 1, r.bottom() + 1, GuiPaint.ACCENT);
            }
        }
        g.disableScissor();
    }

    /** Thumbnail {@code index}'s square on screen, after the scroll. */
    private TvRect thumb(int index) {
        // Thumbnails are spaced side + 3 pixels apart after a 3-pixel lead-in; with side 36,
        // thumbnail 2 starts at thumbs.x + 81 - scroll.
        return new TvRect(thumbs.x() + 3 + index * (side + GAP + 1) - scroll, thumbs.y() + 2, side, side);
    }

    private int thumbAt(double mouseX, double mouseY) {
        if (!thumbs.contains(mouseX, mouseY)) {
            return -1;
        }
        for (int i = 0; i < session.canvas().frames(); i++) {
            if (thumb(i).contains(mouseX, mouseY)) {
                return i;
            }
        }
        return -1;
    }

    private int maxScroll() {
        // Total strip width, lead-in included; 10 thumbnails of side 36 need 3 + 10 * 39 = 393
        // pixels, so a 200-pixel viewport scrolls up to 193.
        int content = 3 + session.canvas().frames() * (side + GAP + 1);
        return Math.max(0, content - thumbs.w());
    }

    private void clampScroll() {
        scroll = Math.max(0, Math.min(scroll, maxScroll()));
    }

    /** Scrolls just enough for the thumbnail to be in view. */
    private void reveal(int index) {
        TvRect r = thumb(index);
        if (r.x() < thumbs.x() + 1) {
            // Brings the thumbnail's left edge to 3 pixels inside the viewport.
            scroll -= thumbs.x() + 3 - r.x();
        } else if (r.right() > thumbs.right() - 1) {
            // Brings the thumbnail's right edge to 3 pixels inside the viewport's right side.
            scroll += r.right() - thumbs.right() + 3;
        }
        clampScroll();
    }

    /** Runs a frame button (also the keyboard shortcuts); a disabled one does nothing. */
    void press(Button button) {
        if (!enabled(button)) {
            return;
        }
        switch (button) {
            case ADD -> frames().add();
            case DUPLICATE -> frames().duplicate();
            case REMOVE -> frames().remove();
            case PLAY -> frames().togglePlaying();
            case ONION -> frames().toggleOnion();
        }
    }

    boolean mouseClicked(double mouseX, double mouseY, int button) {
        // A click outside the strip also ends any editing in the speed field.
        if (speed == null || mode == null || !row.contains(mouseX, mouseY)) {
            if (speed != null) {
                speed.blur();
            }
            return false;
        }
        if (speed.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        // The click hit something else in the strip, so editing in the speed field ends.
        speed.blur();
        if (mode.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        if (button == 0) {
            // Only the left button runs the frame buttons.
            for (Button each : ALL) {
                if (rects[each.ordinal()].contains(mouseX, mouseY)) {
                    press(each);
                    return true;
                }
            }
        }
        int index = thumbAt(mouseX, mouseY);
        if (index >= 0 && button == 0) {
            // Selecting the frame also starts a possible drag; the release decides whether it
            // moves.
            frames().select(index);
            pressed = index;
        }
        // The strip's own area takes the click either way.
        return true;
    }

    boolean mouseDragged(double mouseX, double mouseY) {
        if (speed != null) {
            speed.mouseDragged(mouseX, mouseY);
        }
        // Claims the drag only while a thumbnail is held, so other handlers keep other drags.
        return pressed >= 0;
    }

    boolean mouseReleased(double mouseX, double mouseY) {
        boolean used = speed != null && speed.mouseReleased(mouseX, mouseY);
        if (pressed < 0) {
            return used;
        }
        int from = pressed;
        // Cleared before the move, so the drag ends even when the release lands off any thumbnail.
        pressed = -1;
        int to = thumbAt(mouseX, mouseY);
        if (to >= 0 && to != from) {
            frames().move(from, to);
        }
        // The release ends a thumbnail press, so it is consumed even when nothing moves.
        return true;
    }

    boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        if (!thumbs.contains(mouseX, mouseY)) {
            return false;
        }
        // One wheel notch scrolls one thumbnail pitch; a positive delta scrolls toward the first
        // frame.
        scroll -= (int) Math.round(delta * (side + GAP + 1));
        clampScroll();
        return true;
    }

    boolean wantsKeys() {
        return speed != null && speed.wantsKeys();
    }

    void blur() {
        if (speed != null) {
            speed.blur();
        }
    }

    boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return speed != null && speed.keyPressed(keyCode, scanCode, modifiers);
    }

    boolean charTyped(char c, int modifiers) {
        return speed != null && speed.charTyped(c, modifiers);
    }

    @Nullable Component tooltip(double mouseX, double mouseY) {
        for (Button button : ALL) {
            // The null check lets the tooltip be asked for before layout has filled the rects.
            if (rects[button.ordinal()] != null && rects[button.ordinal()].contains(mouseX, mouseY)) {
                return tips[button.ordinal()];
            }
        }
        if (speed != null && speed.contains(mouseX, mouseY)) {
            return TvEditorText.key("pixel.frames.speed");
        }
        int index = thumbAt(mouseX, mouseY);
        // The tip shows the frame as 1-based, out of the frame count.
        return index >= 0 ? TvEditorText.key("pixel.frames.thumb", index + 1, session.canvas().frames()) : null;
    }

    // --- Test hooks: screen centres, valid after layout -------------------------------------

    int[] center(Button button) {
        // Reads the rect that layout stored for this button.
        return rects[button.ordinal()].center();
    }

    int[] thumbCenter(int index) {
        // Follows the current scroll, so an off-screen thumbnail gives an off-screen point.
        return thumb(index).center();
    }

    int[] speedArrow(boolean right) {
        // Before layout, the fallback is the point 0, 0.
        return speed == null ? new int[]{0, 0} : speed.arrowCenter(right);
    }

    int[] modeCenter() {
        return mode == null ? new int[]{0, 0} : new int[]{mode.centerX(), mode.centerY()};
    }
}
