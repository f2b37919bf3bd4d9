package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.tv.TvPieceType;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

import org.jetbrains.annotations.Nullable;

/**
 * The piece palette: one button per piece type, each an icon with its name. A click inserts the piece
 * with its defaults; dragging a button and releasing it over the canvas places the piece where it was
 * let go. The panel draws its own drag ghost and handles the release itself.
 */
final class TvPalettePanel {
    /** The piece types, in the order the palette draws them. */
    private static final List<TvPieceType> TYPES = List.of(TvPieceType.VALUE,
            TvPieceType.TEXT, TvPieceType.SHAPE, TvPieceType.ICON, TvPieceType.IMAGE,
            TvPieceType.BAR, TvPieceType.GAUGE, TvPieceType.GRAPH, TvPieceType.ARROW);
    /** Pointer travel, in x plus y, before a press becomes a drag. */
    private static final int DRAG_START = 4;

    private final TvEditorDoc doc;
    private final TvEditorCanvas canvas;
    private final TvEditorActions actions;
    private final Supplier<TvImageSource> chosenArt;
    /**
     * Set by layout(). Rendering and clicks need layout() to have run first.
     */
    private TvEditorLayout layout;

    // Handed in by layout().
    private Font font;

    private final GuiText.Fitted[] names = new GuiText.Fitted[TYPES.size()];
    private String defaultText = "";

    // The press before it becomes anything: which button, and where the cursor was, so a click
    // inserts and a drag picks the piece up.
    private @Nullable TvPieceType pressed;
    /** Null for every kind but IMAGE; an IMAGE press carries the source it would place. */
    private @Nullable TvImageSource pressedArt;
    /**
     * The armed piece's footprint in display pixels. The ghost scales it, and it becomes the
     * dropped size.
     */
    private int pressedW;
    private int pressedH;
    private double pressX;
    private double pressY;
    private boolean dragging;

    TvPalettePanel(TvEditorDoc doc, TvEditorCanvas canvas, TvEditorActions actions, Supplier<TvImageSource> chosenArt) {
        this.doc = doc;
        this.canvas = canvas;
        this.actions = actions;
        this.chosenArt = chosenArt;
    }

    /** Fits each button's name to the room beside its icon and caches the default text for new pieces. */
    void layout(Font font, TvEditorLayout layout) {
        this.font = font;
        this.layout = layout;
        for (int i = 0; i < names.length; i++) {
            // Room beside the icon: the icon is drawn at +2 and is 16 px wide, and the name starts
            // at +22, with a 2 px right margin.
            names[i] = GuiText.fit(font, TvEditorText.typeName(TYPES.get(i)),
                    layout.pieceButtons()[i].w() - TvIcons.LABEL_OFFSET - TvIcons.PAD);
        }
        // Resolved once per layout, in the language current at that time.
        this.defaultText = TvEditorText.key("default_text").getString();
    }

    void render(GuiGraphics g, int mouseX, int mouseY) {
        for (int i = 0; i < TYPES.size(); i++) {
            TvRect r = layout.pieceButtons()[i];
            boolean hover = r.contains(mouseX, mouseY);
            GuiPaint.box(g, r.x(), r.y(), r.w(), r.h(), GuiPaint.BUTTON,
                    hover ? GuiPaint.BUTTON_HOVER_BORDER : GuiPaint.BUTTON_BORDER);
            TvIcons.draw(g, TvIcons.of(TYPES.get(i)), r.x() + TvIcons.PAD, r.y() + (r.h() - TvIcons.SIZE) / 2);
            GuiText.draw(g, font, names[i], r.x() + TvIcons.LABEL_OFFSET, r.y() + (r.h() - 8) / 2, GuiPaint.FG);
        }
    }

    /**
     * The drag ghost: the piece's footprint at canvas scale, centred on the cursor, accented over the
     * canvas and greyed elsewhere. An image press draws the art itself.
     */
    void renderGhost(GuiGraphics g, int mouseX, int mouseY) {
        if (!dragging || pressed == null) return;
        // imagePoint gives null off the canvas, which greys the ghost.
        int[] spot = canvas.imagePoint(mouseX, mouseY);
        float scale = canvas.guiScale();
        // At least 4 px each way, so a small piece stays visible at low canvas scale.
        int w = Math.max(4, Math.round(pressedW * scale));
        int h = Math.max(4, Math.round(pressedH * scale));
        int color = spot == null ? GuiPaint.DISABLED : GuiPaint.ACCENT;
        // Lifted in z so the ghost draws above everything else on screen.
        g.pose().pushPose();
        g.pose().translate(0.0F, 0.0F, 400.0F);
        if (pressedArt != null) {
            pressedArt.draw(g, mouseX - w / 2, mouseY - h / 2, w, h);
        } else {
            g.fill(mouseX - w / 2, mouseY - h / 2,
                    mouseX - w / 2 + w, mouseY - h / 2 + h, GuiPaint.alpha(color, 80));
        }
        GuiPaint.outline(g, mouseX - w / 2, mouseY - h / 2, w, h, color);
        g.pose().popPose();
    }

    /** A press on a button arms it; the release decides whether it was a click or a drag. */
    boolean mouseClicked(double mouseX, double mouseY) {
        for (int i = 0; i < TYPES.size(); i++) {
            if (layout.pieceButtons()[i].contains(mouseX, mouseY)) {
                // TYPES order must match the order of layout.pieceButtons(), which needs at least
                // one button per type.
                press(TYPES.get(i));
                pressX = mouseX;
                pressY = mouseY;
                dragging = false;
                return true;
            }
        }
        return false;
    }

    /** Arms one button: its art for an image, and the footprint a drop lands at. */
    private void press(TvPieceType type) {
        pressed = type;
        // chosenArt is read at press time. If it gives null, an image press inserts through
        // doc.insert like any other type.
        pressedArt = type == TvPieceType.IMAGE ? chosenArt.get() : null;
        int[] size = TvPieceAccess.defaultSize(type);
        if (pressedArt != null) {
            // The art fitted to the display area, the size the drop will have.
            int budgetW = doc.area().pixelWidth();
            int budgetH = doc.area().pixelHeight();
            size = TvImageFit.box(pressedArt.width(), pressedArt.height(),
                    TvImageFit.scale(pressedArt.width(), pressedArt.height(), budgetW, budgetH),
                    budgetW, budgetH, 0, 0);
            // Only the last two entries of the box are kept, as width and height.
            size = new int[]{size[2], size[3]};
        }
        pressedW = size[0];
        pressedH = size[1];
    }

    /** A move past the threshold turns the press into a drag. Returns whether the palette took the motion. */
    boolean mouseDragged(double mouseX, double mouseY) {
        if (pressed == null) return false;
        // Travel is measured in x plus y. Example: 2 px right and 2 px down already start a drag.
        dragging = dragging || Math.abs(mouseX - pressX) + Math.abs(mouseY - pressY) >= DRAG_START;
        // The palette takes the motion for the whole press, even before the threshold.
        return true;
    }

    /**
     * A click inserts the piece with its defaults; a drag released over the canvas places it at the
     * release point, and one released elsewhere places nothing. Returns whether the palette owned
     * this release.
     */
    boolean mouseReleased(double mouseX, double mouseY) {
        TvPieceType type = pressed;
        if (type == null) return false;
        TvImageSource art = pressedArt;
        // Cleared before any insert, so every release ends the press.
        pressed = null;
        pressedArt = null;
        // Only a drag needs a drop point; a click inserts without one.
        int[] spot = dragging ? canvas.imagePoint(mouseX, mouseY) : null;
        if (art != null && !dragging) {
            TvImageOps.insertFree(doc, actions.maxImagePixels(), art);
        } else if (art != null && spot != null) {
            TvImageOps.insert(doc, actions.maxImagePixels(), art, spot[0], spot[1]);
        } else if (!dragging) {
            doc.insert(type, defaultText);
        } else if (spot != null) {
            doc.insertAt(type, defaultText, spot[0], spot[1]);
        }
        dragging = false;
        return true;
    }

    /** The centre of a piece type's button. */
    int[] center(TvPieceType type) {
        // type must be one of TYPES. A type outside it has no button.
        return layout.pieceButtons()[TYPES.indexOf(type)].center();
    }
}
