/*
 * Draws the editor's pixel canvas and turns mouse input into selection, moving, resizing, panning
 * and zooming of pieces. layout sets the screen rect, and most entry points then call fit() so the
 * view matches the document's area before converting between screen and image coordinates. render
 * paints, inside a scissor, the backdrop, the requested image texture, the grid, the empty hint,
 * the hover outline, blank-image markers, the selection boxes and the resize handle, and then
 * draws the zoom-fit button. A press in mouseClicked may start a drag, mouseDragged rebuilds the
 * pieces from the snapshot taken at the start, and mouseReleased ends it. Selection bounds are
 * cached by boxes() and recomputed only when the model version, the selection object or the focus
 * group changes.
 */
package io.github.sylelor.wirelessautomate.client.tv.editor;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.tv.render.TvEditorImage;
import io.github.sylelor.wirelessautomate.tv.TvArea;
import io.github.sylelor.wirelessautomate.tv.TvPiece;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;

/** Pixel canvas: zoom, selection drawing and mouse editing of pieces. */
final class TvEditorCanvas
{
    private static final TvEditOps.Access<TvPiece> A = TvPieceAccess.INSTANCE;
    /**
     * Two presses on the same piece within this many milliseconds count as a double click.
     */
    private static final long TWICE_MS = 350L;
    private static final int HANDLE = 5;
    /**
     * Upper bound for either side of the canvas texture; requestImage also caps it at the GPU's
     * maximum.
     */
    static final int TEXTURE_CAP = 2048;
    private static final int GLASS = 0xFF0B0C10;

    private enum Drag { NONE, MOVE, RESIZE, PAN }

    private final TvEditorDoc doc;
    private final TvCanvasView view = new TvCanvasView();
    private TvRect rect = TvRect.NONE;
    private Font font;
    private List<FormattedCharSequence> emptyHint = List.of();
    private TvRect fitButton = TvRect.NONE;
    private TvEditorPaint.Label fitLabel;
    /**
     * Zoom factor the fit label was built for; 0 forces a rebuild after layout.
     */
    private int fitLabelFactor;

    private Drag drag = Drag.NONE;
    /**
     * Pieces as they were when the drag began; each drag step is computed from this snapshot, so
     * snapping never accumulates.
     */
    private List<TvPiece> dragFrom = List.of();
    private double dragX;
    private double dragY;
    /**
     * Last screen point a pan was applied up to; it advances only by whole pixels actually panned.
     */
    private double panX;
    private double panY;
    /**
     * Last snapped image delta, so repeated identical deltas are not reapplied.
     */
    private int lastDx;
    private int lastDy;
    /**
     * -1 means the last press hit no piece.
     */
    private int lastHit = -1;
    private long lastClick;
    /**
     * Bounds from TvEditOps.bounds in image pixels, with [2] and [3] as the far edges; all zeros
     * when nothing applies.
     */
    private int[] selectionBox = new int[4];
    private int[] focusBox = new int[4];
    private boolean resizable;
    private final TvBlankImages blankImages = new TvBlankImages();
    /**
     * -1 never matches a model version, forcing the first computation.
     */
    private int boxVersion = -1;
    private TvSelection boxSelection;
    private int boxFocus;

    TvEditorCanvas(TvEditorDoc doc) {
        this.doc = doc;
    }

    void layout(Font font, TvRect rect) {
        this.font = font;
        this.rect = rect;
        view.layout(rect);
        fitLabelFactor = 0;
        // The hint wraps to the canvas width minus margins, but never narrower than 40.
        emptyHint = font.split(TvEditorText.key("canvas_empty"), Math.max(40, rect.w() - 24));
    }

    private void fit() {
        view.fit(doc.area());
    }

    private void fitButton() {
        // The label is rebuilt only when the zoom factor changes.
        if (fitLabelFactor == view.factor()) return;
        fitLabelFactor = view.factor();
        fitLabel = TvEditorPaint.label(font, TvEditorText.key("zoom_fit", fitLabelFactor), rect.w() - 12);
        // 16 for the icon, the label width, and 6 of padding; placed 3 px inside the top-right
        // corner.
        int w = 16 + fitLabel.width() + 6;
        fitButton = new TvRect(rect.right() - w - 3, rect.y() + 3, w, 16);
    }

    void render(GuiGraphics g, int mouseX, int mouseY) {
        fit();
        GuiPaint.inset(g, rect.x(), rect.y(), rect.w(), rect.h());
        // The clip stays 1 px inside the inset border.
        g.enableScissor(rect.x() + 1, rect.y() + 1, rect.right() - 1, rect.bottom() - 1);
        g.fill(view.x(), view.y(), view.x() + view.width(), view.y() + view.height(), GLASS);
        if (!doc.draft().blank()) {
            requestImage();
            TvEditorImage.blit(g, view.x(), view.y(), view.width(), view.height());
        }
        if (doc.gridVisible()) grid(g);
        if (doc.pieces().isEmpty()) emptyHint(g);
        List<TvPiece> pieces = doc.pieces();
        boxes(pieces);
        // Hover is tracked only while no drag runs; a hovered piece gets a faint outline unless it
        // is already selected.
        int hover = drag == Drag.NONE && view.contains(mouseX, mouseY)
                ? TvEditOps.hit(A, pieces, view.toX(mouseX), view.toY(mouseY)) : -1;
        if (hover >= 0 && !doc.selection().contains(hover)) {
            outline(g, pieces.get(hover), GuiPaint.alpha(GuiPaint.FG, 144));
        }
        blankImages.render(g, view, pieces, doc.selection());
        selection(g, pieces);
        if (resizable) {
            GuiPaint.box(g, handleX(), handleY(), HANDLE, HANDLE, GuiPaint.ACCENT, GuiPaint.ACCENT_DEEP);
        }
        g.disableScissor();
        if (view.zoomed()) {
            fitButton();
            TvEditorPaint.iconButton(g, font, fitButton, TvIcons.Icon.FIT, fitLabel, fitButton.contains(mouseX, mouseY));
        }
    }

    private void emptyHint(GuiGraphics g) {
        // Each line is 10 px tall, so starting at half the total height above centre centres the
        // block; three lines start 15 px above.
        int top = rect.centerY() - emptyHint.size() * 5;
        for (int i = 0; i < emptyHint.size(); i++) {
            FormattedCharSequence line = emptyHint.get(i);
            GuiPaint.text(g, font, line, rect.centerX() - font.width(line) / 2, top + i * 10, GuiPaint.MUTED);
        }
    }

    /** Image-space point under the cursor, clamped to the image; null outside the canvas. */
    int @Nullable [] imagePoint(double mouseX, double mouseY) {
        if (!rect.contains(mouseX, mouseY)) return null;
        fit();
        TvArea area = doc.area();
        // Clamped to 0 through size minus 1, so points outside the image but inside the canvas
        // snap to the nearest edge pixel.
        return new int[] {
                (int) Math.max(0, Math.min(area.pixelWidth() - 1, view.toX(mouseX))),
                (int) Math.max(0, Math.min(area.pixelHeight() - 1, view.toY(mouseY)))};
    }

    /** Image pixel under the cursor as ARGB, null outside the view or on fully transparent pixels. */
    @Nullable
    Integer pixelAt(double mouseX, double mouseY) {
        if (!view.contains(mouseX, mouseY)) return null;
        // Position is passed as fractions 0 to 1 across the drawn view.
        int argb = TvEditorImage.pixelAt(
                (mouseX - view.x()) / (double) view.width(), (mouseY - view.y()) / (double) view.height());
        // An alpha byte of zero means fully transparent.
        return argb >>> 24 == 0 ? null : argb;
    }

    float guiScale() {
        fit();
        return view.scale();
    }

    private void boxes(List<TvPiece> pieces) {
        TvSelection selection = doc.selection();
        int focus = doc.model().focusGroup();
        // The selection is compared by identity, so a new selection object always recomputes.
        if (boxVersion == doc.model().version() && selection == boxSelection && focus == boxFocus) return;
        boxVersion = doc.model().version();
        boxSelection = selection;
        boxFocus = focus;
        // The selection's last index must lie within the current piece list before any bounds are
        // read.
        boolean valid = !selection.isEmpty() && selection.last() < pieces.size();
        selectionBox = valid ? TvEditOps.bounds(A, pieces, selection) : new int[4];
        // Focus group 0 means no group is focused.
        focusBox = focus != 0 ? TvEditOps.bounds(A, pieces, TvEditOps.members(A, pieces, focus)) : new int[4];
        resizable = valid && TvEditOps.resizable(A, pieces, selection);
        blankImages.refresh(doc.draft());
    }

    private void requestImage() {
        double gui = Minecraft.getInstance().getWindow().getGuiScale();
        double max = Math.min(TEXTURE_CAP, RenderSystem.maxSupportedTextureSize());
        // Texture follows the GUI scale, but neither side may exceed the texture limit.
        int shownW = view.width();
        int shownH = view.height();
        // k is the GUI scale unless that would push a side past the limit. A 600-wide view at GUI
        // scale 3 gives min(3, 2048/600 ≈ 3.41) = 3 and a 1800-wide texture; at 800 wide, k = 2.56
        // gives 2048.
        double k = Math.min(gui, Math.min(max / shownW, max / shownH));
        TvArea area = doc.area();
        int texW = Math.max(1, (int) Math.round(shownW * k));
        // Height follows texW and the area's aspect ratio rather than shownH; a 128×64 area with
        // texW 1800 gives texH 900.
        int texH = (int) Math.round((double) (texW * area.pixelHeight()) / area.pixelWidth());
        TvEditorImage.request(doc.draft(), doc.model().saved(), area, doc.pos().asLong(), doc.revision(), texW, texH);
    }

    private void grid(GuiGraphics g) {
        float scale = view.scale();
        if (32 * scale < 3) return; // too dense to read
        TvArea area = doc.area();
        int fine = GuiPaint.alpha(GuiPaint.MUTED, 56);
        int block = GuiPaint.alpha(GuiPaint.ACCENT, 112);
        // At scale 0.5, 4 × 0.5 = 2 is below 3, so only the 32-pixel lines at 16 screen px apart
        // are drawn; at scale 1 every 4th pixel gets a line.
        int stepPx = 4 * scale >= 3 ? 4 : 32; // fine lines only once they read, else block lines only
        int left = view.x();
        int right = left + view.width();
        int top = view.y();
        int bottom = top + view.height();
        // Starting at stepPx leaves the left and top edges without a line.
        for (int px = stepPx; px < area.pixelWidth(); px += stepPx) {
            int x = view.screenX(px);
            // Every 32nd image pixel uses the stronger block colour.
            g.fill(x, top, x + 1, bottom, px % 32 == 0 ? block : fine);
        }
        for (int py = stepPx; py < area.pixelHeight(); py += stepPx) {
            int y = view.screenY(py);
            g.fill(left, y, right, y + 1, py % 32 == 0 ? block : fine);
        }
    }

    private void selection(GuiGraphics g, List<TvPiece> pieces) {
        TvSelection selection = doc.selection();
        if (selection.isEmpty() || selection.last() >= pieces.size()) return;
        if (doc.model().focusGroup() != 0) box(g, focusBox, GuiPaint.alpha(GuiPaint.ACCENT, 128));
        // Single pieces are outlined only in a multi-selection; a lone piece shows just the
        // selection box.
        if (selection.size() > 1) {
            for (int k = 0; k < selection.size(); k++) {
                outline(g, pieces.get(selection.get(k)), GuiPaint.alpha(GuiPaint.ACCENT, 144));
            }
        }
        box(g, selectionBox, GuiPaint.ACCENT);
    }

    private void outline(GuiGraphics g, TvPiece p, int color) {
        int x0 = view.screenX(p.x());
        int y0 = view.screenY(p.y());
        // At least 2 px, so pieces smaller than a screen pixel stay visible.
        GuiPaint.outline(g, x0, y0, Math.max(2, view.screenX(p.x() + p.width()) - x0 + 1),
                Math.max(2, view.screenY(p.y() + p.height()) - y0 + 1), color);
    }

    private void box(GuiGraphics g, int[] b, int color) {
        int x0 = view.screenX(b[0]);
        int y0 = view.screenY(b[1]);
        GuiPaint.outline(g, x0, y0, view.screenX(b[2]) - x0 + 1, view.screenY(b[3]) - y0 + 1, color);
    }

    private int handleX() {
        // The handle is centred on the selection box's bottom-right corner.
        return view.screenX(selectionBox[2]) - HANDLE / 2;
    }

    private int handleY() {
        return view.screenY(selectionBox[3]) - HANDLE / 2;
    }

    boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!rect.contains(mouseX, mouseY)) return false;
        fit();
        // The fit button and panning exist only while zoomed.
        if (view.zoomed()) {
            fitButton();
            if (button == 0 && fitButton.contains(mouseX, mouseY)) {
                view.reset();
                return true;
            }
            // Pans on the middle button, or on the left button while space is held.
            if (button == 2 || button == 0 && spaceDown()) {
                start(Drag.PAN, mouseX, mouseY);
                return true;
            }
        }
        if (button != 0) return true; // inert, but owns the canvas
        List<TvPiece> pieces = doc.pieces();
        boxes(pieces);
        // The hit area extends one pixel past the handle on every side.
        if (resizable && mouseX >= handleX() - 1 && mouseX < handleX() + HANDLE + 1
                && mouseY >= handleY() - 1 && mouseY < handleY() + HANDLE + 1) {
            start(Drag.RESIZE, mouseX, mouseY);
            return true;
        }
        boolean inside = view.contains(mouseX, mouseY);
        // Alt-click picks the next piece under the point after the current selection.
        if (inside && Screen.hasAltDown()) {
            int below = TvHitCycle.next(A, pieces, view.toX(mouseX), view.toY(mouseY), doc.selection());
            if (below >= 0) {
                // One click both re-selects and starts dragging what is now visible.
                doc.select(TvSelection.of(below), pieces.get(below).group());
                start(Drag.MOVE, mouseX, mouseY);
                return true;
            }
        }
        int hit = inside ? TvEditOps.hit(A, pieces, view.toX(mouseX), view.toY(mouseY)) : -1;
        long now = System.currentTimeMillis();
        // A double click needs the same piece hit twice within TWICE_MS.
        boolean twice = hit >= 0 && hit == lastHit && now - lastClick < TWICE_MS;
        // Updated even on a miss, so a click on empty space breaks a pending double click.
        lastHit = hit;
        lastClick = now;
        // TvEditorTab.e2eShift counts the same as a held shift key.
        boolean shift = Screen.hasShiftDown() || TvEditorTab.e2eShift;
        TvEditOps.Pick pick = TvEditOps.click(A, pieces, doc.selection(), doc.model().focusGroup(), hit, shift, twice);
        doc.select(pick.selection(), pick.focusGroup());
        // A drag starts only on a plain click whose piece remains selected after the pick.
        if (hit >= 0 && !shift && pick.selection().contains(hit)) start(Drag.MOVE, mouseX, mouseY);
        return true;
    }

    /** The click target goes through the same rules as a left click. */
    int contextPick(double mouseX, double mouseY) {
        if (!rect.contains(mouseX, mouseY)) return -1;
        fit();
        List<TvPiece> pieces = doc.pieces();
        int hit = view.contains(mouseX, mouseY) ? TvEditOps.hit(A, pieces, view.toX(mouseX), view.toY(mouseY)) : -1;
        // A right press on an unselected piece selects it as a plain left click would; a press on
        // a selected piece keeps a multi-selection intact.
        if (hit >= 0 && !doc.selection().contains(hit)) {
            TvEditOps.Pick pick = TvEditOps.click(A, pieces, doc.selection(), doc.model().focusGroup(), hit, false, false);
            doc.select(pick.selection(), pick.focusGroup());
        }
        return hit;
    }

    boolean mouseScrolled(double mouseX, double mouseY, double delta, boolean ctrl) {
        // Only ctrl plus the wheel zooms; any other scroll is left to the caller.
        if (!ctrl || !rect.contains(mouseX, mouseY)) return false;
        fit();
        // Each event zooms one step about the cursor, in the direction of the scroll's sign.
        view.zoom(delta > 0 ? 1 : -1, mouseX, mouseY);
        return true;
    }

    private static boolean spaceDown() {
        return InputConstants.isKeyDown(Minecraft.getInstance().getWindow().getWindow(), InputConstants.KEY_SPACE);
    }

    private void start(Drag mode, double mouseX, double mouseY) {
        drag = mode;
        // Panning leaves the pieces alone, so only moves and resizes open a gesture on the
        // document.
        if (mode != Drag.PAN) doc.beginGesture();
        dragFrom = doc.pieces();
        dragX = mouseX;
        dragY = mouseY;
        panX = mouseX;
        panY = mouseY;
        lastDx = 0;
        lastDy = 0;
    }

    boolean mouseDragged(double mouseX, double mouseY) {
        if (drag == Drag.NONE) return false;
        if (drag == Drag.PAN) {
            // Pans by whole screen pixels and advances the anchor only by the amount applied, so
            // fractional remainders carry into the next event.
            int px = (int) Math.round(mouseX - panX);
            int py = (int) Math.round(mouseY - panY);
            view.pan(px, py);
            panX += px;
            panY += py;
            return true;
        }
        boolean fine = Screen.hasAltDown();
        // The screen offset divided by one image pixel's screen size gives an image delta, which
        // TvSnap snaps; Alt requests fine steps.
        int dx = TvSnap.delta((mouseX - dragX) / view.stepX(), fine);
        int dy = TvSnap.delta((mouseY - dragY) / view.stepY(), fine);
        if (dx == lastDx && dy == lastDy) return true;
        lastDx = dx;
        lastDy = dy;
        TvArea area = doc.area();
        TvSelection selection = doc.selection();
        List<TvPiece> moved = drag == Drag.MOVE
                ? TvEditOps.move(A, dragFrom, selection, dx, dy, area.pixelWidth(), area.pixelHeight())
                : TvEditOps.resize(A, dragFrom, selection, dx, dy, area.pixelWidth(), area.pixelHeight());
        // The result is built from the start snapshot, so dragging back to zero restores the
        // original positions.
        doc.apply(moved, selection);
        return true;
    }

    boolean mouseReleased() {
        if (drag == Drag.NONE) return false;
        // Closes the gesture opened in start for moves and resizes.
        if (drag != Drag.PAN) doc.endGesture();
        drag = Drag.NONE;
        dragFrom = List.of();
        return true;
    }

    /** Screen-space center of a piece. */
    int[] pieceCenter(int index) {
        fit();
        TvPiece p = doc.pieces().get(index);
        // Midpoint between the piece's left and right screen edges, and between its top and bottom
        // edges.
        return new int[] {
                (view.screenX(p.x()) + view.screenX(p.x() + p.width())) / 2,
                (view.screenY(p.y()) + view.screenY(p.y() + p.height())) / 2};
    }

    /** Screen center of the resize handle. */
    int[] handleCenter() {
        fit();
        // Refreshes the cached bounds before reading the handle position.
        boxes(doc.pieces());
        return new int[] {handleX() + HANDLE / 2, handleY() + HANDLE / 2};
    }

    float scale() {
        fit();
        return view.scale();
    }

    int zoomFactor() {
        fit();
        return view.factor();
    }

    int @Nullable [] fitCenter() {
        // No centre is returned while not zoomed, because the fit button is not shown.
        if (!view.zoomed()) return null;
        fitButton();
        return fitButton.center();
    }

    int[] center() {
        return rect.center();
    }
}
