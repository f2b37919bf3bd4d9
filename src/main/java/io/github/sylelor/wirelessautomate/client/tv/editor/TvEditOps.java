package io.github.sylelor.wirelessautomate.client.tv.editor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Editing operations of the TV editor over an abstract pixel area.
 *
 * <p>Plain static functions separated from Minecraft rendering and from the layout model.
 * Pieces arrive through {@link Access}, which exposes only the geometry and grouping an
 * operation reads.
 */
public final class TvEditOps {

    /**
     * The geometry an operation may read and change, without seeing what each piece draws.
     *
     * <p>{@code occupies} tells whether a piece blocks free-spot placement. {@code group} is
     * the snap group id, 0 for ungrouped.
     */
    public interface Access<T> {

        int x(T piece);

        int y(T piece);

        int width(T piece);

        int height(T piece);

        int group(T piece);

        boolean hidden(T piece);

        /**
         * Whether the piece claims its own spot on the canvas.
         */
        boolean occupies(T piece);

        /**
         * The piece moved to a new box, otherwise unchanged.
         */
        T withBox(T piece, int x, int y, int width, int height);

        /**
         * The piece assigned to a snap group.
         */
        T withGroup(T piece, int group);
    }

    /**
     * An edited piece list together with the selection it ends up with.
     */
    public record Edit<T>(List<T> pieces, TvSelection selection) {
    }

    /**
     * The selection a click produces together with the focus group.
     */
    public record Pick(TvSelection selection, int focusGroup) {
    }

    private TvEditOps() {
    }

    /**
     * The topmost visible piece under the pointer, or -1.
     */
    public static <T> int hit(final Access<T> a, final List<T> pieces, final double x, final double y) {
        // Walks from the end because later pieces paint over earlier ones. Right and bottom edges
        // are exclusive, so a point on x + width misses.
        for (int i = pieces.size() - 1; i >= 0; i--) {
            final T p = pieces.get(i);
            if (!a.hidden(p) && x >= a.x(p) && x < a.x(p) + a.width(p) && y >= a.y(p) && y < a.y(p) + a.height(p)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * What a click selects, and which group a double click opens, given the current
     * selection and the group last opened.
     *
     * <p>Returns the selection to apply and the focus group: 0 when free space was touched
     * or a plain click picked a new piece outside the focused group, the hit's own group on
     * a double click or a click inside the focused group, the old focus otherwise.
     */
    public static <T> Pick click(
        final Access<T> a,
        final List<T> pieces,
        TvSelection selection,
        int focusGroup,
        final int hit,
        final boolean shift,
        final boolean twice
    ) {
        // Touching free space clears both the selection and the focus.
        if (hit < 0) {
            return new Pick(TvSelection.EMPTY, 0);
        }

        final int group = a.group(pieces.get(hit));

        // Shift toggles exactly the hit index and keeps the focus, whatever group the piece is in.
        if (shift) {
            return new Pick(selection.toggle(hit), focusGroup);
        }

        if (!twice && (focusGroup == 0 || group != focusGroup)) {
            //a plain click on an unselected grouped piece selects its whole group; single
            //members inside a group take a double click, and shift edits the exact member
            if (!selection.contains(hit)) {
                return group != 0
                    ? new Pick(members(a, pieces, group), 0)
                    : new Pick(TvSelection.of(hit), 0);
            }

            // A plain click on an already selected piece leaves a multi-piece selection as it is.
            return new Pick(selection, focusGroup);
        }

        // Reached on a double click or a click inside the focused group. It selects only the hit
        // and focuses its group, which is 0 for an ungrouped piece.
        return new Pick(TvSelection.of(hit), group);
    }

    /**
     * Every piece of the given snap group, in list order.
     */
    public static <T> TvSelection members(final Access<T> a, final List<T> pieces, final int group) {
        // The first pass only counts, so the result array is sized exactly before the second pass
        // fills it.
        int count = 0;

        for (final T p : pieces) {
            if (a.group(p) == group) {
                count++;
            }
        }

        final int[] out = new int[count];
        int k = 0;

        for (int i = 0; i < pieces.size(); i++) {
            if (a.group(pieces.get(i)) == group) {
                out[k++] = i;
            }
        }

        return TvSelection.of(out);
    }

    /**
     * The next unused group id.
     */
    public static <T> int nextGroup(final Access<T> a, final List<T> pieces) {
        // One past the largest id in use, so gaps are never refilled. An empty list gives 1;
        // groups {0, 3, 1} give 4.
        int max = 0;

        for (final T p : pieces) {
            max = Math.max(max, a.group(p));
        }

        return max + 1;
    }

    /**
     * The combined bounding box {@code {minX, minY, maxX, maxY}} of the selected pieces.
     */
    public static <T> int[] bounds(final Access<T> a, final List<T> pieces, final TvSelection selection) {
        // An empty selection yields {0, 0, 0, 0} rather than the MAX/MIN sentinels.
        if (selection.isEmpty()) {
            return new int[4];
        }

        // maxX and maxY are exclusive edges. Pieces at x=2 w=5 and x=10 w=3 give minX 2 and maxX
        // 13.
        int x0 = Integer.MAX_VALUE;
        int y0 = Integer.MAX_VALUE;
        int x1 = Integer.MIN_VALUE;
        int y1 = Integer.MIN_VALUE;

        for (int k = 0; k < selection.size(); k++) {
            final T p = pieces.get(selection.get(k));
            x0 = Math.min(x0, a.x(p));
            y0 = Math.min(y0, a.y(p));
            x1 = Math.max(x1, a.x(p) + a.width(p));
            y1 = Math.max(y1, a.y(p) + a.height(p));
        }

        return new int[]{x0, y0, x1, y1};
    }

    /**
     * Whether the selection can be resized in one go: a single piece, or a whole group.
     */
    public static <T> boolean resizable(final Access<T> a, final List<T> pieces, final TvSelection selection) {
        if (selection.size() == 1) {
            return true;
        }

        if (selection.isEmpty()) {
            return false;
        }

        // More than one selected piece counts only when it is exactly the full membership of one
        // nonzero group.
        final int group = a.group(pieces.get(selection.first()));

        return group != 0 && members(a, pieces, group).equals(selection);
    }

    /**
     * A grid spot for a new piece of the given size that overlaps nothing, or the origin
     * when the area is full.
     */
    public static <T> int[] freeSpot(final Access<T> a, final List<T> pieces, final int w, final int h, final int areaW, final int areaH) {
        // Rows advance in steps of 4. If h exceeds areaH, neither loop runs and the origin is
        // returned.
        for (int y = 0; y <= areaH - h; y += 4) {
            for (int x = 0; x <= areaW - w; ) {
                final int blockedRight = blockedRight(a, pieces, x, y, w, h);

                if (blockedRight >= 0) {
                    // Jumps past the rightmost blocker. The x + 4 floor keeps the scan moving even
                    // if the snapped edge is not past x.
                    x = Math.max(x + 4, TvSnap.ceil(blockedRight));
                    continue;
                }

                return new int[]{x, y};
            }
        }

        //nothing free: fall back to the origin
        return new int[]{0, 0};
    }

    /**
     * The right edge to jump past when {@code <x, y, w, h>} collides with an occupying
     * piece, or -1 when the spot is clear. Each collision lets the search skip to the
     * blocker's right instead of probing every pixel.
     */
    private static <T> int blockedRight(
        final Access<T> a,
        final List<T> pieces,
        final int x, final int y, final int w, final int h
    ) {
        // Hidden and non-occupying pieces never block. The overlap test is strict, so boxes that
        // only touch edges do not collide.
        int blockedRight = -1;

        for (final T o : pieces) {
            if (!a.hidden(o) && a.occupies(o) && x < a.x(o) + a.width(o) && x + w > a.x(o) && y < a.y(o) + a.height(o) && y + h > a.y(o)) {
                blockedRight = Math.max(blockedRight, a.x(o) + a.width(o));
            }
        }

        return blockedRight;
    }

    /**
     * The new piece added at a free spot, clamped into the area, with its selection.
     */
    public static <T> Edit<T> insert(final Access<T> a, final List<T> pieces, final T piece, final int areaW, final int areaH) {
        // The size is clamped to the area first, so freeSpot's ranges can never be negative.
        final int w = Math.min(a.width(piece), areaW);
        final int h = Math.min(a.height(piece), areaH);
        final int[] spot = freeSpot(a, pieces, w, h, areaW, areaH);
        final List<T> out = new ArrayList<>(pieces.size() + 1);
        out.addAll(pieces);
        // Appended last, so the new piece paints on top, and its index is the new selection.
        out.add(a.withBox(piece, spot[0], spot[1], w, h));

        return new Edit<>(out, TvSelection.of(out.size() - 1));
    }

    /**
     * The selection translated by {@code <dx, dy>} as one rigid body, snapping the
     * combined bounding box so every member keeps its relative position.
     *
     * <p>Operates on the {@code original} list throughout, so nothing accumulates across
     * calls made with the same original.
     */
    public static <T> List<T> move(
        final Access<T> a,
        final List<T> original,
        final TvSelection selection,
        final int dx, final int dy,
        final int areaW, final int areaH
    ) {
        final int[] b = bounds(a, original, selection);
        // One clamped delta per axis, computed from the combined box and applied to every member,
        // so relative offsets never change.
        final int cx = TvSnap.moveDelta(dx, b[0], b[2], areaW);
        final int cy = TvSnap.moveDelta(dy, b[1], b[3], areaH);
        // A copy of original. Callers pass the total drag delta, not an increment.
        final List<T> out = new ArrayList<>(original);

        for (int k = 0; k < selection.size(); k++) {
            final int i = selection.get(k);
            final T p = original.get(i);
            out.set(i, a.withBox(p, a.x(p) + cx, a.y(p) + cy, a.width(p), a.height(p)));
        }

        return out;
    }

    /**
     * The selection scaled by a drag of its bounding box's right-bottom corner.
     *
     * <p>Every piece is remapped proportionally from the box of {@code original}, so
     * members move and scale together. Degenerate picks keep at least one pixel.
     */
    public static <T> List<T> resize(
        final Access<T> a,
        final List<T> original,
        final TvSelection selection,
        final int dw, final int dh,
        final int areaW, final int areaH
    ) {
        // The size from bounds is exclusive, max minus min.
        final int[] b = bounds(a, original, selection);
        final int bw = b[2] - b[0];
        final int bh = b[3] - b[1];
        final int nw = TvSnap.size(bw, dw, b[0], areaW);
        final int nh = TvSnap.size(bh, dh, b[1], areaH);
        final List<T> out = new ArrayList<>(original);

        for (int k = 0; k < selection.size(); k++) {
            final int i = selection.get(k);
            final T p = original.get(i);
            //edges are mapped, not width and offset separately: rounding the two
            //independently would let neighbours overlap by a pixel as the group scales
            final int left = scale(a.x(p) - b[0], nw, bw);
            // Worked example: bw=20 and nw=30. A piece at offset 10 with width 10 maps to left 15
            // and right 30, giving width 15.
            final int right = scale(a.x(p) + a.width(p) - b[0], nw, bw);
            final int top = scale(a.y(p) - b[1], nh, bh);
            final int bottom = scale(a.y(p) + a.height(p) - b[1], nh, bh);

            // The one-pixel floor also covers a zero-span box, where every edge scales to 0.
            out.set(i, a.withBox(
                p,
                b[0] + left, b[1] + top,
                Math.max(1, right - left), Math.max(1, bottom - top)
            ));
        }

        return out;
    }

    /**
     * Uses double arithmetic, so offset * size cannot overflow int before the division.
     */
    private static int scale(final int offset, final int size, final int original) {
        //a zero-span box must not divide by zero
        return original == 0
            ? 0
            : (int) Math.round((double) offset * size / original);
    }

    /**
     * The list without the selected pieces.
     */
    public static <T> Edit<T> remove(final List<T> pieces, final TvSelection selection) {
        // Keeps the order of the survivors. The selection is cleared, because the old indices no
        // longer hold.
        final List<T> out = new ArrayList<>(pieces.size());

        for (int i = 0; i < pieces.size(); i++) {
            if (!selection.contains(i)) {
                out.add(pieces.get(i));
            }
        }

        return new Edit<>(out, TvSelection.EMPTY);
    }

    /**
     * The selected pieces copied alongside the originals.
     *
     * <p>Each picked group is renamed once, whatever its size: the copy is linked to
     * itself, never to the block it was copied from. Pieces sit {@code <+4, +4>} away,
     * clamped into the area.
     */
    public static <T> Edit<T> duplicate(final Access<T> a, final List<T> pieces, final TvSelection selection, final int areaW, final int areaH) {
        final List<T> out = new ArrayList<>(pieces.size() + selection.size());
        out.addAll(pieces);

        // from and to are parallel arrays mapping a source group to its copy's group. There are at
        // most selection.size() entries.
        int next = nextGroup(a, pieces);
        final int[] from = new int[selection.size()];
        final int[] to = new int[selection.size()];
        int mapped = 0;

        for (int k = 0; k < selection.size(); k++) {
            final T p = pieces.get(selection.get(k));
            final int group = a.group(p);

            int copyGroup = 0;

            if (group != 0) {
                for (int m = 0; m < mapped && copyGroup == 0; m++) {
                    if (from[m] == group) {
                        copyGroup = to[m];
                    }
                }

                if (copyGroup == 0) {
                    from[mapped] = group;
                    to[mapped++] = next;
                    copyGroup = next++;
                }
            }

            // The copy sits 4 pixels right and down, capped at the far edge. If the piece is wider
            // than the area, min goes negative and max pins it at 0.
            final int x = Math.max(0, Math.min(areaW - a.width(p), a.x(p) + 4));
            final int y = Math.max(0, Math.min(areaH - a.height(p), a.y(p) + 4));

            out.add(a.withGroup(a.withBox(p, x, y, a.width(p), a.height(p)), copyGroup));
        }

        // Copies are appended after all originals, in selection order, and become the whole new
        // selection.
        return new Edit<>(out, TvSelection.range(pieces.size(), out.size()));
    }

    /**
     * The selected pieces moved one place up in the paint order, keeping the selection.
     *
     * <p>A fully selected run of a snap group crosses its neighbour as one block; within a
     * partly selected run, the selected members move one place inside the run.
     */
    public static <T> Edit<T> raise(final Access<T> a, final List<T> pieces, final TvSelection selection) {
        return shift(a, pieces, selection, true);
    }

    /**
     * The selected pieces moved one place down in the paint order; same block rules as
     * {@link #raise}.
     */
    public static <T> Edit<T> lower(final Access<T> a, final List<T> pieces, final TvSelection selection) {
        return shift(a, pieces, selection, false);
    }

    /**
     * A maximal run of pieces sharing a nonzero group, or a single ungrouped piece.
     * {@code whole} is set when every piece of the run is selected.
     */
    private record Unit(int[] indices, boolean whole) {
    }

    private static <T> Edit<T> shift(final Access<T> a, final List<T> pieces, final TvSelection selection, final boolean up) {
        final List<Unit> units = new ArrayList<>();
        final int n = pieces.size();

        // Builds units. A nonzero group extends a run over consecutive equal ids; group 0 stops at
        // once, so each ungrouped piece is its own unit.
        for (int i = 0; i < n; ) {
            final int group = a.group(pieces.get(i));
            int j = i + 1;

            while (group != 0 && j < n && a.group(pieces.get(j)) == group) {
                j++;
            }

            final int[] idx = new int[j - i];
            int sel = 0;

            for (int k = 0; k < idx.length; k++) {
                idx[k] = i + k;
                sel += selection.contains(i + k) ? 1 : 0;
            }

            // A selected ungrouped piece is a whole unit. An unselected unit has sel 0 and is
            // never whole.
            final boolean whole = sel == idx.length;

            // A partly selected run is reordered inside itself and stays non-whole, so it never
            // crosses a neighbour.
            units.add(new Unit(sel > 0 && !whole ? inside(idx, selection, up) : idx, whole));
            i = j;
        }

        // A single pass toward the shift direction. After a swap, the next step compares against
        // the unit just passed, so each whole unit moves at most one place. Two adjacent whole
        // units keep their order.
        for (int step = 0; step < units.size() - 1; step++) {
            final int u = up ? units.size() - 2 - step : step + 1;
            final int other = up ? u + 1 : u - 1;

            if (units.get(u).whole() && !units.get(other).whole()) {
                final Unit t = units.get(u);
                units.set(u, units.get(other));
                units.set(other, t);
            }
        }

        final List<T> out = new ArrayList<>(n);
        final int[] chosen = new int[selection.size()];
        int count = 0;
        boolean reordered = false;

        for (final Unit unit : units) {
            for (final int i : unit.indices()) {
                // Detects whether any piece changed position. If none did, the original list and
                // selection are returned unchanged.
                reordered |= i != out.size();
                out.add(pieces.get(i));

                if (selection.contains(i)) {
                    chosen[count++] = out.size() - 1;
                }
            }
        }

        return reordered
            ? new Edit<>(out, TvSelection.of(Arrays.copyOf(chosen, count)))
            : new Edit<>(pieces, selection);
    }

    /**
     * One bubble pass moving each selected member one place in the shift direction,
     * past an unselected neighbour within the run.
     */
    private static int[] inside(final int[] indices, final TvSelection selection, final boolean up) {
        // The same one-place bubble as the unit pass, applied to indices inside one run.
        final int[] out = indices.clone();

        for (int step = 0; step < out.length - 1; step++) {
            final int p = up ? out.length - 2 - step : step + 1;
            final int q = up ? p + 1 : p - 1;

            if (selection.contains(out[p]) && !selection.contains(out[q])) {
                final int t = out[p];
                out[p] = out[q];
                out[q] = t;
            }
        }

        return out;
    }

    /**
     * The selection reinserted before {@code before}, moving pieces and composing the new
     * order in one list.
     */
    public static <T> Edit<T> moveTo(final Access<T> a, final List<T> pieces, final TvSelection block, final int before) {
        final List<T> rest = new ArrayList<>(pieces.size());
        final List<T> moved = new ArrayList<>(block.size());
        // below counts block pieces ahead of before, so before - below converts an index into the
        // full list into one into rest. Example: block {1, 2} and before=5 give at=3.
        int below = 0;

        for (int i = 0; i < pieces.size(); i++) {
            if (block.contains(i)) {
                moved.add(pieces.get(i));

                if (i < before) {
                    below++;
                }
            } else {
                rest.add(pieces.get(i));
            }
        }

        int at = Math.max(0, Math.min(rest.size(), before - below));

        //a block of one group stays within that group's run; any other block lands on an
        //outside edge of a group run rather than cutting it in two
        final int group = commonGroup(a, moved);
        final int first = group == 0 ? -1 : indexOfGroup(a, rest, group, false);

        // first is -1 when every member of the group is in the block, so a whole moved group is
        // placed like any other block.
        if (first >= 0) {
            at = Math.max(first, Math.min(indexOfGroup(a, rest, group, true) + 1, at));
        } else {
            at = outsideGroup(a, rest, at);
        }

        rest.addAll(at, moved);

        return new Edit<>(rest, TvSelection.range(at, at + moved.size()));
    }

    /**
     * Where an external piece at {@code at} may land: outside any snap group, on the
     * nearer side of the one that surrounds it.
     */
    private static <T> int outsideGroup(final Access<T> a, final List<T> rest, final int at) {
        // Returned unchanged at either end of the list, at an ungrouped piece, or where two
        // different groups meet.
        if (at <= 0 || at >= rest.size() || a.group(rest.get(at)) == 0 || a.group(rest.get(at - 1)) != a.group(rest.get(at))) {
            return at;
        }

        final int g = a.group(rest.get(at));
        int start = at;
        int end = at;

        while (start > 0 && a.group(rest.get(start - 1)) == g) {
            start--;
        }

        while (end < rest.size() && a.group(rest.get(end)) == g) {
            end++;
        }

        // Ties go to the start. For a run at 3..7 (end 8) and at=5, 2 <= 3 picks 3.
        return at - start <= end - at ? start : end;
    }

    /**
     * Returns 0 both for mixed groups and for an all-ungrouped list.
     */
    private static <T> int commonGroup(final Access<T> a, final List<T> pieces) {
        final int group = a.group(pieces.get(0));

        for (final T p : pieces) {
            if (a.group(p) != group) {
                return 0;
            }
        }

        return group;
    }

    private static <T> int indexOfGroup(final Access<T> a, final List<T> pieces, final int group, final boolean last) {
        int found = -1;

        for (int i = 0; i < pieces.size(); i++) {
            if (a.group(pieces.get(i)) == group) {
                if (!last) {
                    return i;
                }

                found = i;
            }
        }

        return found;
    }

    /**
     * A copied selection: pieces positioned relative to their own bounds, renamed to a
     * clipboard-local group space, with the source bounds kept.
     */
    public record Clip<T>(List<T> pieces, int x, int y, int width, int height) {
    }

    /**
     * Copies the selected pieces, with groups renumbered from 1 in order of appearance.
     */
    public static <T> Clip<T> copy(final Access<T> a, final List<T> pieces, final TvSelection selection) {
        // Positions become relative to the selection's top-left, so the clip's own origin is 0,0.
        final int[] b = bounds(a, pieces, selection);
        final List<T> out = new ArrayList<>(selection.size());
        final List<Integer> groups = new ArrayList<>();

        for (int k = 0; k < selection.size(); k++) {
            final T p = pieces.get(selection.get(k));
            final int group = a.group(p);
            int mapped = 0;

            if (group != 0) {
                int at = groups.indexOf(group);

                if (at < 0) {
                    groups.add(group);
                    at = groups.size() - 1;
                }

                // Dense renumbering in order of first appearance. Groups 7, 3, 7 become 1, 2, 1.
                mapped = at + 1;
            }

            out.add(a.withGroup(a.withBox(p, a.x(p) - b[0], a.y(p) - b[1], a.width(p), a.height(p)), mapped));
        }

        return new Clip<>(out, b[0], b[1], b[2] - b[0], b[3] - b[1]);
    }

    /**
     * Places a clip where it was copied from when that spot fits the area and is clear,
     * otherwise at a free spot, with clipboard groups mapped to fresh ids.
     */
    public static <T> Edit<T> paste(
        final Access<T> a,
        final List<T> pieces,
        final Clip<T> clip,
        final int areaW, final int areaH
    ) {
        final int w = Math.min(clip.width(), areaW);
        final int h = Math.min(clip.height(), areaH);
        // The copied spot is reused only if the whole clip fits there and it is clear, tested with
        // the clamped size.
        final boolean same = clip.x() + clip.width() <= areaW && clip.y() + clip.height() <= areaH
            && blockedRight(a, pieces, clip.x(), clip.y(), w, h) < 0;
        final int[] at = same ? new int[]{clip.x(), clip.y()} : freeSpot(a, pieces, w, h, areaW, areaH);
        final int next = nextGroup(a, pieces);
        final List<T> out = new ArrayList<>(pieces.size() + clip.pieces().size());
        out.addAll(pieces);

        for (final T p : clip.pieces()) {
            final int pw = Math.min(a.width(p), areaW);
            final int ph = Math.min(a.height(p), areaH);
            // Each piece is clamped on its own, so a clip larger than the area can lose its
            // relative layout.
            final int x = Math.max(0, Math.min(areaW - pw, at[0] + a.x(p)));
            final int y = Math.max(0, Math.min(areaH - ph, at[1] + a.y(p)));
            final int group = a.group(p);

            // Clip groups are dense from 1, so next + group - 1 gives ids at or above next, which
            // never collide with existing ones.
            out.add(a.withGroup(a.withBox(p, x, y, pw, ph), group == 0 ? 0 : next + group - 1));
        }

        return new Edit<>(out, TvSelection.range(pieces.size(), out.size()));
    }

    /**
     * Joins the selection into a fresh snap group, moved to one adjacent run.
     *
     * <p>Members keep their order relative to each other. The run lands at the topmost
     * member's depth, pushed outside any other group it would split.
     */
    public static <T> Edit<T> group(final Access<T> a, final List<T> pieces, final TvSelection selection) {
        // With fewer than two pieces, the same list and selection come back.
        if (selection.size() < 2) {
            return new Edit<>(pieces, selection);
        }

        final int group = nextGroup(a, pieces);
        final List<T> rest = new ArrayList<>(pieces.size());
        final List<T> moved = new ArrayList<>(selection.size());

        for (int i = 0; i < pieces.size(); i++) {
            if (selection.contains(i)) {
                moved.add(a.withGroup(pieces.get(i), group));
            } else {
                rest.add(pieces.get(i));
            }
        }

        // Unselected pieces below the topmost member number last - (size - 1). Example: {1, 4, 6}
        // gives 4, where piece 6 stood once the others are removed.
        final int at = outsideGroup(a, rest, Math.min(selection.last() - selection.size() + 1, rest.size()));

        rest.addAll(at, moved);

        return new Edit<>(rest, TvSelection.range(at, at + moved.size()));
    }

    /**
     * Removes the selected pieces from their snap groups.
     */
    public static <T> Edit<T> ungroup(final Access<T> a, final List<T> pieces, final TvSelection selection) {
        // Order is unchanged, so the selection indices stay valid.
        final List<T> out = new ArrayList<>(pieces);

        for (int k = 0; k < selection.size(); k++) {
            final int i = selection.get(k);
            out.set(i, a.withGroup(pieces.get(i), 0));
        }

        return new Edit<>(out, selection);
    }

    /**
     * Whether any selected piece belongs to a group.
     */
    public static <T> boolean anyGrouped(final Access<T> a, final List<T> pieces, final TvSelection selection) {
        for (int k = 0; k < selection.size(); k++) {
            if (a.group(pieces.get(selection.get(k))) != 0) {
                return true;
            }
        }

        return false;
    }
}
