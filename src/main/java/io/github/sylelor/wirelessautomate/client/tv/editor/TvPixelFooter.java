/*
 * Draws and hit-tests the one-row footer under the pixel canvas and the status line beneath it.
 * The footer holds the history buttons, a brush size stepper with its number, a brush shape
 * toggle, a grid checkbox and a fit button; the status line shows the hovered cell and the zoom.
 * layout must run before render, clicked or tooltip, because it fills the font, the button
 * rectangles and the tooltip texts they all read. render rebuilds each label only when the session
 * values it shows have changed, keeping the text and its pixel width in the shown* fields. clicked
 * reports a button only when it is enabled and leaves acting on it to the caller.
 */
package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.client.tv.pixel.TvPixelCanvas;
import io.github.sylelor.wirelessautomate.client.tv.pixel.TvPixelSelection;
import io.github.sylelor.wirelessautomate.client.tv.pixel.TvPixelSession;

import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** Canvas footer: undo/redo, brush size, brush shape, grid, zoom-to-fit, zoom, and the live cell readout. */
final class TvPixelFooter {
    /**
     * Order matters here: the ordinals index rects and tips, and render reads UNDO and REDO as
     * slots 0 and 1.
     */
    enum Button { UNDO, REDO, SMALLER, LARGER, SHAPE, GRID, FIT }

    private static final Button[] ALL = Button.values();
    private static final int GAP = 2;
    /**
     * Extra spacing between groups of buttons, added on top of GAP.
     */
    private static final int GROUP = 6;
    /**
     * Width of the slot between SMALLER and LARGER in which the brush number is centred.
     */
    private static final int SIZE_W = 26;

    private final TvPixelSession session;
    private final TvRect[] rects = new TvRect[ALL.length];
    private final Component[] tips = new Component[ALL.length];
    private Font font;
    private TvRect row = TvRect.NONE;
    private TvRect status = TvRect.NONE;

    private GuiText.Fitted gridLabel;

    /**
     * The values -1 and Long.MIN_VALUE mean nothing is remembered yet, so the first render builds
     * every text.
     */
    private int shownBrush = -1;
    private Component brushText = Component.empty();
    private int brushWidth;

    private long shownStatus = Long.MIN_VALUE;
    private GuiText.Fitted statusText;

    private int shownZoom = -1;
    private int shownSteps = -1;
    private Component zoomText = Component.empty();
    private int zoomWidth;

    TvPixelFooter(TvPixelSession session) {
        this.session = session;
    }

    void layout(Font font, TvRect row, TvRect status) {
        this.font = font;
        this.row = row;
        this.status = status;
        int x = row.x();
        // With row.x() = 0 the buttons land at UNDO 0, REDO 18, SMALLER 40, LARGER 82, SHAPE 100
        // and GRID 122, all 16 pixels square.
        int s = 16;
        rects[Button.UNDO.ordinal()] = new TvRect(x, row.y(), s, s);
        rects[Button.REDO.ordinal()] = new TvRect(x + s + GAP, row.y(), s, s);
        x += 2 * s + GAP + GROUP;
        rects[Button.SMALLER.ordinal()] = new TvRect(x, row.y(), s, s);
        rects[Button.LARGER.ordinal()] = new TvRect(x + s + SIZE_W, row.y(), s, s);
        rects[Button.SHAPE.ordinal()] = new TvRect(x + 2 * s + SIZE_W + GAP, row.y(), s, s);
        x += 3 * s + SIZE_W + GAP + GROUP;
        Component grid = TvEditorText.key("pixel.grid");
        // The grid box is 13 pixels of checkbox plus its label. Its width is capped so it ends a
        // group gap short of the fit button at the right edge, and the label is then fitted to
        // whatever width remains.
        rects[Button.GRID.ordinal()] = new TvRect(x, row.y(), Math.min(13 + font.width(grid),
                row.right() - s - GROUP - x), s);
        gridLabel = GuiText.fit(font, grid, rects[Button.GRID.ordinal()].w() - 13);
        rects[Button.FIT.ordinal()] = new TvRect(row.right() - s, row.y(), s, s);

        for (Button button : ALL) {
            tips[button.ordinal()] = TvEditorText.key("pixel.footer." + button.name().toLowerCase(Locale.ROOT));
        }
        // New font metrics invalidate every memoised width, even when the text itself is unchanged.
        shownBrush = -1;
        shownStatus = Long.MIN_VALUE;
        shownZoom = -1;
    }

    /**
     * The brush buttons grey out at the ends of the 1 to 8 range; shape, grid and fit always
     * report enabled.
     */
    private boolean enabled(Button button) {
        return switch (button) {
            case UNDO -> session.history().canUndo();
            case REDO -> session.history().canRedo();
            case SMALLER -> session.brush() > 1;
            case LARGER -> session.brush() < 8;
            default -> true;
        };
    }

    void render(GuiGraphics g, int mouseX, int mouseY, int cellX, int cellY) {
        refreshTexts(cellX, cellY);

        TvEditorPaint.iconButton(g, rects[0], TvIcons.Icon.UNDO, rects[0].contains(mouseX, mouseY),
                enabled(Button.UNDO));
        TvEditorPaint.iconButton(g, rects[1], TvIcons.Icon.REDO, rects[1].contains(mouseX, mouseY),
                enabled(Button.REDO));

        TvRect smaller = rects[Button.SMALLER.ordinal()];
        TvRect larger = rects[Button.LARGER.ordinal()];
        TvEditorPaint.iconButton(g, smaller, TvIcons.Icon.STEP_LEFT, smaller.contains(mouseX, mouseY),
                enabled(Button.SMALLER));
        TvEditorPaint.iconButton(g, larger, TvIcons.Icon.STEP_RIGHT, larger.contains(mouseX, mouseY),
                enabled(Button.LARGER));
        // (SIZE_W - brushWidth) / 2 centres the number in the 26 pixel slot after SMALLER; for
        // example, a 6 pixel wide label starts 10 pixels past that button's right edge.
        GuiPaint.text(g, font, brushText, smaller.right() + (SIZE_W - brushWidth) / 2, row.y() + 4,
                GuiPaint.FG);

        TvRect shape = rects[Button.SHAPE.ordinal()];
        TvEditorPaint.iconButton(g, shape, session.round() ? TvIcons.Icon.PIXEL_BRUSH_ROUND
                : TvIcons.Icon.PIXEL_BRUSH_SQUARE, shape.contains(mouseX, mouseY), true);

        TvRect grid = rects[Button.GRID.ordinal()];
        GuiPaint.checkbox(g, grid.x(), grid.y() + 3, session.grid(), GuiPaint.ACCENT);
        GuiText.draw(g, font, gridLabel, grid.x() + 13, grid.y() + 4,
                grid.contains(mouseX, mouseY) ? GuiPaint.FG : GuiPaint.MUTED);

        TvRect fit = rects[Button.FIT.ordinal()];
        TvEditorPaint.iconButton(g, fit, TvIcons.Icon.FIT, fit.contains(mouseX, mouseY), true);

        // The zoom text is right-aligned and the cell readout left-aligned; refreshTexts fits the
        // readout to the room left of the zoom text.
        GuiPaint.text(g, font, zoomText, status.right() - zoomWidth, status.y() + 1, GuiPaint.MUTED);
        GuiText.draw(g, font, statusText, status.x(), status.y() + 1, GuiPaint.FG);
    }

    private void refreshTexts(int cellX, int cellY) {
        if (shownBrush != session.brush()) {
            shownBrush = session.brush();
            brushText = TvEditorText.key("pixel.brush", shownBrush);
            brushWidth = font.width(brushText);
        }

        int steps = session.history().size();
        if (shownZoom != session.view().zoom() || shownSteps != steps) {
            shownZoom = session.view().zoom();
            shownSteps = steps;
            zoomText = TvEditorText.key("pixel.zoom", shownZoom, steps, 100);
            zoomWidth = font.width(zoomText);
            // The status room depends on the zoom width, so the readout must be rebuilt too.
            shownStatus = Long.MIN_VALUE;
        }

        TvPixelCanvas canvas = session.canvas();
        TvPixelSelection selection = session.selection();
        boolean inside = canvas.inside(cellX, cellY);
        int index = inside ? canvas.get(cellX, cellY) : -1;
        // The key packs everything the readout shows into one long: cellX from bit 48, cellY from
        // bit 40 and the cell's index from bit 32, or -1 << 32 when off the canvas. This is XORed
        // with (width << 8 | height) + 1 for an active selection, where the +1 makes even a 0 by 0
        // selection change the key. For example, cell (3, 5) holding index 2 with no selection
        // gives 3 << 48 | 5 << 40 | 2 << 32.
        long key = (inside ? ((long) cellX << 48 | (long) cellY << 40 | (long) index << 32)
                : -1L << 32) ^ (selection.active() ? (long) (selection.width() << 8
                | selection.height()) + 1 : 0);
        // statusText starts null, so the first call builds the readout even if the key happens to
        // match.
        if (key == shownStatus && statusText != null) {
            return;
        }
        shownStatus = key;

        Component cell = inside ? TvEditorText.key("pixel.status.cell", cellX, cellY, index) : null;
        Component size = selection.active()
                ? TvEditorText.key("pixel.status.selection", selection.width(),
                selection.height()) : null;
        // Six pixels separate the readout from the zoom text; a zoom text wider than the whole
        // line leaves zero room.
        int room = Math.max(0, status.w() - zoomWidth - 6);
        // Both parts are joined when present, otherwise whichever one exists is used, and an em
        // dash when the cursor is off the canvas with no selection.
        Component chosen = cell != null && size != null
                ? TvEditorText.key("pixel.status.both", cell, size)
                : cell != null ? cell : size != null ? size : Component.literal("\u2014");
        if (font.width(chosen) > room && cell != null && size != null) {
            // Without room for both, show the selection size while dragging, otherwise the cell.
            chosen = session.dragging() ? size : cell;
        }
        // fit still clips the chosen text if even a single part is wider than the room.
        statusText = GuiText.fit(font, chosen, room);
    }

    /**
     * Returns the first button in enum order whose rectangle holds the cursor, or null when none
     * is hit or the hit one is disabled.
     */
    @Nullable Button clicked(double mouseX, double mouseY) {
        for (Button button : ALL) {
            if (rects[button.ordinal()].contains(mouseX, mouseY)) {
                return enabled(button) ? button : null;
            }
        }
        return null;
    }

    boolean contains(double mouseX, double mouseY) {
        return row.contains(mouseX, mouseY);
    }

    @Nullable Component tooltip(double mouseX, double mouseY) {
        for (Button button : ALL) {
            // GRID is skipped, so hovering the grid checkbox or its label shows no tooltip.
            if (button != Button.GRID && rects[button.ordinal()].contains(mouseX, mouseY)) {
                return tips[button.ordinal()];
            }
        }
        return null;
    }

    /**
     * Centre of a button's rectangle as placed by the last layout call.
     */
    int[] center(Button button) {
        return rects[button.ordinal()].center();
    }
}
