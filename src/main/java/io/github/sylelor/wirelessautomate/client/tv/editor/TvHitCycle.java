package io.github.sylelor.wirelessautomate.client.tv.editor;

import java.util.List;

/**
 * Hit-topmost with repeat-click cycling: each click on the same pixel drills one
 * piece DOWN the stack (top → second → …), wrapping to the top after the deepest.
 * So a stack of three under the cursor reaches all three with three successive
 * clicks.
 */
final class TvHitCycle {
    private TvHitCycle() {}

    /**
     * The piece a click at ({@code x},{@code y}) should grab (as an index), or
     * {@code -1} for empty space. {@code selection} is the current selection: the
     * first hit below a selected piece under the cursor is the next layer, else
     * the topmost hit. Hidden pieces are never hits.
     */
    static <P> int next(TvEditOps.Access<P> a, List<P> pieces, double x, double y, TvSelection selection) {
        int top = -1;
        boolean armed = false;
        // Walks from the last index down, so a later piece counts as higher in the stack and the
        // first hit found is the topmost.
        for (int i = pieces.size() - 1; i >= 0; i--) {
            P p = pieces.get(i);
            if (a.hidden(p)) continue;
            // Left and top edges are inside the box; right and bottom edges are outside it.
            if (x < a.x(p) || x >= a.x(p) + a.width(p) || y < a.y(p) || y >= a.y(p) + a.height(p)) continue;
            if (top < 0) top = i;
            // This is tested before the selection check, so the hit directly below a selected
            // piece is returned.
            if (armed) return i;
            if (selection.contains(i)) armed = true;
        }
        // Reached when no hit lies below the selection, including when the deepest hit is the
        // selected one. That wraps back to the topmost, or gives -1 when nothing is hit.
        return top;
    }
}
