package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.tv.TvPiece;
import io.github.sylelor.wirelessautomate.tv.TvPieceType;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * The layers panel: the pieces listed front to back, each with an eye toggle, and the pieces of a group
 * gathered under a collapsible header. Rows reorder by dragging; clicking a row selects its piece and
 * clicking a header selects the whole group. It follows the document version, so undo and redo rebuild it.
 *
 * <p>Row order is front to back: row 0 is the top of the stack and therefore the last piece in the array.
 * A drop maps onto the first piece of the block that should land after it, which is a valid
 * {@link TvEditOps#moveTo} index in array order.
 */
final class TvLayersPanel {
    /** Row height in pixels. */
    static final int ROW_H = 16;
    /** Eye toggle width. */
    private static final int EYE_W = 16;
    /** Drag threshold in screen pixels, so a click never becomes a 1-px move. */
    private static final int DRAG_START = 3;

    /** Child indent inside a group, in pixels. */
    private static final int CHILD_INDENT = 6;
    /** Left pad before an icon. */
    private static final int ROW_PAD = 3;
    /** Text inset past the caret column, so every title clears its caret. */
    private static final int TEXT_X = 15;
    /** Eye reserve at the row's right. */
    private static final int EYE_SPACE = 12;

    /**
     * A header row has piece -1 and its block is the group's contiguous run of pieces. A piece
     * row's block is that piece alone. before is always the array index just above the row's
     * topmost piece, and it is used as the moveTo target when something is dropped on this row.
     */
    private record Row(int piece, int group, boolean header, GuiText.Fitted label, Component count,
                       int countWidth,
                       int before, TvSelection block, TvPieceType type) {}

    private final TvEditorDoc doc;
    private final List<Row> rows = new ArrayList<>();
    private final IntOpenHashSet collapsed = new IntOpenHashSet();

    private TvRect rect = TvRect.NONE;
    private Font font;
    /** The empty placeholder, fitted once per layout. */
    private GuiText.Fitted empty;

    private int builtVersion = -1;
    private boolean stale = true;
    private int scroll;
    private int pressed = -1;
    private double pressY;
    private boolean dragging;
    /** Insertion gap being hovered during a drag, a row index in [scroll..count] or -1. */
    private int dropGap = -1;

    TvLayersPanel(TvEditorDoc doc) {
        this.doc = doc;
    }

    void layout(Font font, TvRect rect) {
        this.font = font;
        this.rect = rect;
        this.empty = GuiText.fit(font, TvEditorText.key("layers.empty"), rect.w() - 8);
        stale = true;
    }

    private int visible() {
        // Two pixels are lost to the inset border, and at least one row is always reported. For
        // example, h=130 gives 8 rows.
        return Math.max(1, (rect.h() - 2) / ROW_H);
    }

    private void rebuild() {
        // Rebuilds only when layout or a collapse toggle marked the rows stale, or when the
        // document version moved, such as after an edit, undo or redo.
        if (!stale && builtVersion == doc.model().version()) return;
        stale = false;
        builtVersion = doc.model().version();
        rows.clear();

        List<TvPiece> pieces = doc.pieces();
        int labelW = rect.w() - TEXT_X - EYE_SPACE - ROW_PAD;
        int lastGroup = -1;
        // Walks the array backwards so that row 0 is the frontmost piece.
        for (int i = pieces.size() - 1; i >= 0; i--) {
            TvPiece piece = pieces.get(i);
            int group = piece.group();
            // A header starts each contiguous run of a nonzero group. If the same group number
            // appears again after other pieces, that later run gets its own header.
            if (group != 0 && group != lastGroup) {
                int low = i;
                while (low > 0 && pieces.get(low - 1).group() == group) low--;
                // For example, pieces 3..5 in one group give i=5 and low=3. The header shows 3,
                // and its block is the range [3, 6).
                Component count = Component.literal(Integer.toString(i - low + 1));
                int countW = font.width(count);
                rows.add(new Row(-1, group, true,
                        GuiText.fit(font, TvEditorText.key("group", group), labelW - countW - 4),
                        count, countW,
                        i + 1, TvSelection.range(low, i + 1), piece.type()));
            }
            // lastGroup advances even for collapsed children, so a collapsed run still gets
            // exactly one header.
            lastGroup = group;
            if (group != 0 && collapsed.contains(group)) continue;
            int indent = group != 0 ? CHILD_INDENT : 0;
            rows.add(new Row(i, group, false,
                    GuiText.fit(font, TvEditorText.label(piece), labelW - indent),
                    Component.empty(), 0,
                    i + 1, TvSelection.of(i), piece.type()));
        }
        // When there are fewer rows than fit, rows.size() - visible() is negative and the outer
        // max pins scroll to 0.
        scroll = Math.max(0, Math.min(scroll, rows.size() - visible()));
    }

    void render(GuiGraphics g, int mouseX, int mouseY) {
        rebuild();
        int x = rect.x(), y = rect.y(), h = rect.h();
        GuiPaint.inset(g, x, y, rect.w(), h);
        if (rows.isEmpty()) {
            GuiText.draw(g, font, empty, x + 4, y + 4, GuiPaint.MUTED);
            return;
        }

        int end = Math.min(rows.size(), scroll + visible());
        for (int r = scroll; r < end; r++) {
            renderRow(g, rows.get(r), x, y + 1 + (r - scroll) * ROW_H,
                    mouseX, mouseY);
        }

        if (dragging && dropGap >= 0) {
            // The gap line sits on the top edge of row dropGap. A gap equal to the last shown
            // index + 1 draws under the last row.
            int lineY = y + 1 + (dropGap - scroll) * ROW_H;
            g.fill(x + 1, lineY - 1,
                    x + rect.w() - 1, lineY + 1, GuiPaint.ACCENT);
        }

        if (rows.size() > visible()) {
            int track = h - 2;
            // The thumb is proportional to the visible share but at least 6 px. For example, a
            // track of 128, 8 visible rows and 32 rows give 32 px.
            int thumb = Math.max(6, track * visible() / rows.size());
            int thumbY = y + 1 + (track - thumb) * scroll
                    / Math.max(1, rows.size() - visible());
            g.fill(x + rect.w() - 3, thumbY, x + rect.w() - 1,
                    thumbY + thumb, GuiPaint.BUTTON_BORDER);
        }
    }

    private void renderRow(GuiGraphics g, Row row, int x, int y, int mouseX, int mouseY) {
        int w = rect.w() - 4;
        boolean chosen = chosen(row);
        if (chosen) {
            g.fill(x + 1, y, x + w, y + ROW_H, GuiPaint.ROW_SELECTED);
            g.fill(x + 1, y, x + 3, y + ROW_H, GuiPaint.ACCENT);
        } else if (!dragging && mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + ROW_H) {
            g.fill(x + 1, y, x + w, y + ROW_H, GuiPaint.ROW_HOVER);
        }
        int textColor = GuiPaint.FG;

        if (row.header()) {
            TvIcons.draw(g, collapsed.contains(row.group())
                            ? TvIcons.Icon.SECTION_CLOSED : TvIcons.Icon.SECTION_OPEN, x, y);
            // The label was fitted to its column when the row was built; this only places it.
            GuiText.draw(g, font, row.label(), x + TEXT_X, y + 4, textColor);
            GuiPaint.text(g, font, row.count(), x + w - row.countWidth() - 2,
                    y + 4, GuiPaint.MUTED);
            return;
        }

        int indent = row.group() != 0 ? CHILD_INDENT : 0;
        // Hidden state is read from the live pieces at draw time, not from the row.
        boolean hidden = doc.pieces().get(row.piece()).hidden();
        TvIcons.draw(g, TvIcons.of(row.type()), x + indent, y);
        // Labels are fitted once when the row is built, so a whole-panel sweep stays cheap.
        GuiText.draw(g, font, row.label(), x + TEXT_X + indent, y + 4,
                hidden ? GuiPaint.MUTED : textColor);
        TvIcons.draw(g, hidden ? TvIcons.Icon.EYE_CLOSED : TvIcons.Icon.EYE, eyeX(), y);
    }

    private int eyeX() {
        return rect.x() + rect.w() - EYE_W - 1;
    }

    private boolean chosen(Row row) {
        TvSelection selection = doc.selection();
        // A header counts as chosen only when every piece of its block is selected.
        if (!row.header()) return selection.contains(row.piece());
        for (int k = 0; k < row.block().size(); k++) {
            if (!selection.contains(row.block().get(k))) return false;
        }
        return true;
    }

    private int rowAt(double mouseX, double mouseY) {
        int y = rect.y() + 1;
        // Returns -1 left or right of the panel, above the first row, or below the last shown row.
        if (mouseX < rect.x() || mouseX >= rect.right() || mouseY < y) return -1;
        int r = scroll + (int) ((mouseY - y) / ROW_H);
        return r < Math.min(rows.size(), scroll + visible()) ? r : -1;
    }

    boolean mouseClicked(double mouseX, double mouseY) {
        if (!rect.contains(mouseX, mouseY)) return false;
        rebuild();
        int r = rowAt(mouseX, mouseY);
        // A click inside the panel but off any row is still consumed.
        if (r < 0) return true;
        Row row = rows.get(r);

        if (row.header()) {
            // Clicking the caret column toggles the collapse only. It returns before pressed is
            // set, so it never selects or starts a drag.
            if (mouseX < rect.x() + EYE_W - 2) {
                if (!collapsed.remove(row.group())) collapsed.add(row.group());
                // Collapsing does not change the document version, so the rows must be marked
                // stale by hand.
                stale = true;
                return true;
            }
            // Selects every member of the group through TvEditOps.members, not just this run, and
            // passes group 0.
            doc.select(TvEditOps.members(TvPieceAccess.INSTANCE, doc.pieces(), row.group()), 0);
        } else {
            // Clicking the eye area toggles visibility without selecting the piece or starting a
            // drag.
            if (mouseX >= eyeX() - 2) {
                doc.toggleHidden(row.piece());
                return true;
            }
            doc.select(TvSelection.of(row.piece()), row.group());
        }
        pressed = r;
        pressY = mouseY;
        dragging = false;
        return true;
    }

    boolean mouseDragged(double mouseX, double mouseY) {
        if (pressed < 0) return false;
        // The drag starts only after a vertical move of DRAG_START px, so a plain click never
        // reorders.
        if (!dragging && Math.abs(mouseY - pressY) >= DRAG_START) dragging = true;
        if (dragging) {
            int y = rect.y() + 1;
            // Rounds to the nearest row boundary, then clamps to the gaps of the shown rows, from
            // scroll to the last shown row + 1.
            int gap = scroll + (int) Math.round((mouseY - y) / (double) ROW_H);
            dropGap = Math.max(scroll, Math.min(gap, Math.min(rows.size(), scroll + visible())));
        }
        return true;
    }

    boolean mouseReleased() {
        if (pressed < 0) return false;
        // pressed is checked against rows.size() because a rebuild since the press may have
        // shortened the list.
        if (dragging && dropGap >= 0 && pressed < rows.size()) {
            Row moved = rows.get(pressed);
            // A gap past the last row drops to index 0, the back of the stack. Otherwise the block
            // lands just above the piece shown at the gap.
            int before = dropGap >= rows.size() ? 0 : rows.get(dropGap).before();
            doc.moveTo(moved.block(), before);
        }
        pressed = -1;
        dragging = false;
        dropGap = -1;
        return true;
    }

    boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        if (!rect.contains(mouseX, mouseY)) return false;
        // Moves one row per wheel notch whatever the delta's size. The max comes last, so scroll
        // stays at 0 when every row fits.
        scroll = Math.max(0, Math.min(rows.size() - visible(), scroll - (int) Math.signum(delta)));
        return true;
    }

    /** Screen point at the center of a piece's row, or null when that row is not shown. */
    int[] rowCenter(int index) {
        rebuild();
        // Only shown rows count, so a piece that is collapsed or scrolled out of view gives null.
        for (int r = scroll; r < Math.min(rows.size(), scroll + visible()); r++) {
            if (!rows.get(r).header() && rows.get(r).piece() == index) {
                return new int[]{rect.x() + rect.w() / 2,
                        rect.y() + 1 + (r - scroll) * ROW_H + ROW_H / 2};
            }
        }
        return null;
    }
}
