package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.client.GuiPaint;

import net.minecraft.client.gui.GuiGraphics;

import org.jetbrains.annotations.Nullable;

/**
 * Drag one pixel art or picture out of the props-panel grid straight onto the
 * canvas. A press-release without real movement (or one off the canvas)
 * inserts nothing.
 */
final class TvArtDrag {

    /**
     * This is the movement needed before a press counts as a drag, measured as |dx| + |dy| in GUI
     * pixels.
     */
    private static final int DRAG_START = 4;

    private final TvEditorDoc doc;
    private final TvEditorCanvas canvas;
    private final TvEditorActions actions;

    @Nullable
    private TvImageSource pressed;
    private double pressX;
    private double pressY;
    private boolean dragging;
    private int boxW;
    private int boxH;

    TvArtDrag(TvEditorDoc doc, TvEditorCanvas canvas, TvEditorActions actions) {
        this.doc = doc;
        this.canvas = canvas;
        this.actions = actions;
    }

    /** Grid press: start tracking the image that may become a drag. */
    void press(TvImageSource art, double mouseX, double mouseY) {
        pressed = art;
        pressX = mouseX;
        pressY = mouseY;
        dragging = false;
        // Size of the image fitted into the area, used for the ghost.
        int areaW = doc.area().pixelWidth();
        int areaH = doc.area().pixelHeight();
        // The image is fitted into the whole screen area at offset 0,0. Only the fitted width and
        // height (box[2], box[3]) are kept for the ghost.
        int[] box = TvImageFit.box(art.width(), art.height(),
                TvImageFit.scale(art.width(), art.height(), areaW, areaH),
                areaW, areaH, 0, 0);
        boxW = box[2];
        boxH = box[3];
    }

    /** Mouse moved: turns the press into a drag once it passes the threshold. */
    boolean mouseDragged(double mouseX, double mouseY) {
        if (pressed == null) {
            return false;
        }
        // Once set, dragging stays true until release, even if the cursor returns to the press
        // point.
        dragging = dragging || Math.abs(mouseX - pressX) + Math.abs(mouseY - pressY) >= DRAG_START;
        return true;
    }

    /** Releases: inserts the image at the release point, or no-ops. */
    boolean mouseReleased(double mouseX, double mouseY) {
        TvImageSource art = pressed;
        // pressed is cleared before anything else, so every release ends tracking whether or not
        // anything is inserted.
        pressed = null;
        if (art == null) {
            return false;
        }
        // A release without a drag never asks the canvas for a point. A null point, meaning off
        // the canvas, inserts nothing.
        int[] spot = dragging ? canvas.imagePoint(mouseX, mouseY) : null;
        dragging = false;
        if (spot != null) {
            TvImageOps.insert(doc, actions.maxImagePixels(), art, spot[0], spot[1]);
        }
        return true;
    }

    /** The drag ghost: the image box under the cursor, tinted when droppable. */
    void renderGhost(GuiGraphics g, int mouseX, int mouseY) {
        TvImageSource art = pressed;
        if (!dragging || art == null) {
            return;
        }
        boolean over = canvas.imagePoint(mouseX, mouseY) != null;
        float gui = canvas.guiScale();
        // The fitted box is converted to GUI size with a 4px minimum. For example, boxW 10 at
        // scale 2.5 gives 25.
        int w = Math.max(4, Math.round(boxW * gui));
        int h = Math.max(4, Math.round(boxH * gui));
        int x = mouseX - w / 2;
        int y = mouseY - h / 2;
        // Lift the whole ghost above the rest of the GUI.
        g.pose().pushPose();
        // A z offset of 400 draws the ghost and its outline over the other GUI elements.
        g.pose().translate(0.0F, 0.0F, 400.0F);
        art.draw(g, x, y, w, h);
        GuiPaint.outline(g, x - 1, y - 1, w + 2, h + 2,
                over ? GuiPaint.ACCENT : GuiPaint.DISABLED);
        g.pose().popPose();
    }
}
