/*
 * Draws a two-line status inset: the selected piece's type or a multi-piece count, then the
 * selection's size and position from TvEditOps.bounds, or one "nothing" line. render calls
 * rebuild, which recomputes the fitted text only when the model version or selection instance
 * differs from the last build. layout must run first to supply the font and rect, and it forces
 * the next rebuild.
 */
package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.tv.TvPiece;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/** Status strip: what is selected and where its bounding box stands. */
final class TvSelectionInfo {

    /**
     * Vertical distance between the two text lines.
     */
    private static final int LINE = 11;

    private final TvEditorDoc doc;
    private TvRect rect = TvRect.NONE;
    private Font font;
    private final GuiText.Fitted[] lines = new GuiText.Fitted[2];
    private int count;
    // Memoised: the text changes only with the selection or with the model version.
    private int builtVersion = -1;
    /**
     * Compared by reference: every selection change yields a new instance, so an unchanged
     * reference means no change.
     */
    private TvSelection builtSelection;

    TvSelectionInfo(TvEditorDoc doc) {
        this.doc = doc;
    }

    void layout(Font font, TvRect rect) {
        this.font = font;
        this.rect = rect;
        this.builtVersion = -1;   // the text width depends on the rect
    }

    private void rebuild() {
        TvSelection sel = doc.selection();
        // Skips the work while neither the model version nor the selection instance changed.
        if (builtVersion == doc.model().version() && sel == builtSelection) return;
        builtVersion = doc.model().version();
        builtSelection = sel;
        // 6 px padding on each side of the text.
        int w = rect.w() - 12;
        List<TvPiece> pieces = doc.pieces();
        // Since items are sorted, last() is the highest index; if it is past the piece list, the
        // strip shows "nothing" instead of reading missing pieces.
        if (!sel.isEmpty() && sel.last() < pieces.size()) {
            // The geometry line passes b[2] - b[0] and b[3] - b[1] as the size and b[0], b[1] as
            // the position.
            int[] b = TvEditOps.bounds(TvPieceAccess.INSTANCE, pieces, sel);
            if (sel.size() == 1) {
                TvPiece p = pieces.get(sel.first());
                lines[0] = GuiText.fit(font, TvEditorText.typeName(p.type()), w);
            } else {
                lines[0] = GuiText.fit(font, TvEditorText.key("many", sel.size()), w);
            }
            lines[1] = GuiText.fit(font,
                    TvEditorText.key("geometry", b[2] - b[0], b[3] - b[1], b[0], b[1]), w);
            count = 2;
        } else {
            lines[0] = GuiText.fit(font, TvEditorText.key("nothing"), w);
            count = 1;
        }
    }

    void render(GuiGraphics g) {
        rebuild();
        GuiPaint.inset(g, rect.x(), rect.y(), rect.w(), rect.h());
        for (int i = 0; i < count; i++) {
            // The first line uses the foreground colour, the second the muted one, 11 px lower.
            GuiText.draw(g, font, lines[i], rect.x() + 6, rect.y() + 3 + i * LINE,
                    i == 0 ? GuiPaint.FG : GuiPaint.MUTED);
        }
    }
}
