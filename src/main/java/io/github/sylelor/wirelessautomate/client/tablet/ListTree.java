package io.github.sylelor.wirelessautomate.client.tablet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The list as a tree: node headers at the top level, each with its rows
 * beneath it, indented one or two levels.
 *
 * <p>Pure navigation: which lines exist and where the arrow keys go, with no
 * GUI types.
 */
public final class ListTree {
    public enum Kind {
        NODE, ATTACHED, GROUP, MACHINE, MORE;

        /** The kinds that exist only inside the tree. */
        public boolean tree() {
            // Relies on NODE being the first constant, so reordering Kind changes this.
            return ordinal() >= ATTACHED.ordinal();
        }
    }

    /** A tree row under its parent node. */
    public record TreeRow(int parent, Kind kind, boolean collapsed) {
    }

    /** One painted line: a node header or one of its rows. */
    public record Line(Kind kind, boolean collapsed, int node, int row, int depth) {
        /** An attached row inside a group, two levels deep. */
        public boolean attachedInGroup() {
            return kind == Kind.ATTACHED && depth == 2;
        }
    }

    private final List<Line> lines = new ArrayList<>();
    private final int[] nodeLines;
    private final int[] rowLines;
    private final boolean[] open;
    private final boolean[] openable;

    /** No node can be opened with the Right key. */
    public ListTree(int nodes, List<TreeRow> rows) {
        // An all-false array, so the Right key never opens a node.
        this(nodes, rows, new boolean[nodes]);
    }

    public ListTree(int nodes, List<TreeRow> rows, boolean[] openable) {
        // The caller's array is kept as is, so later changes to it change which nodes are
        // openable.
        this.openable = openable;
        nodeLines = new int[nodes];
        rowLines = new int[rows.size()];
        open = new boolean[nodes];
        // Rows whose parent is out of range keep -1 and get no line.
        Arrays.fill(rowLines, -1);
        int[] first = new int[nodes];
        int[] remaining = new int[nodes];
        Arrays.fill(first, -1);
        // First pass: each node's first row and row count. A node with any row starts open; one
        // with none starts closed.
        for (int r = 0; r < rows.size(); r++) {
            int parent = rows.get(r).parent();
            if (parent >= 0 && parent < nodes) {
                if (first[parent] < 0) first[parent] = r;
                remaining[parent]++;
                open[parent] = true;
            }
        }
        for (int n = 0; n < nodes; n++) {
            nodeLines[n] = lines.size();
            lines.add(new Line(Kind.NODE, !open[n], n, -1, 0));
            addTree(rows, n, first[n], remaining[n]);
        }
    }

    /**
     * One node's rows under its header. {@code remaining} counts the node's rows
     * from {@code first}; rows of other nodes in between are skipped.
     */
    private void addTree(List<TreeRow> rows, int node, int first, int remaining) {
        if (first < 0) return;
        var previous = Kind.NODE;
        // Stops once the node's counted rows are seen, so the scan ends at its last row.
        for (int r = first, seen = 0; r < rows.size() && seen < remaining; r++) {
            var row = rows.get(r);
            if (row.parent() != node) continue;
            seen++;
            // An attached row directly after a group sits inside it.
            boolean grouped = row.kind() == Kind.ATTACHED && previous == Kind.GROUP;
            // Machine and more rows are always depth 2; other rows are depth 1 unless grouped.
            var depth = row.kind() == Kind.MACHINE || row.kind() == Kind.MORE || grouped ? 2 : 1;
            previous = row.kind();
            rowLines[r] = lines.size();
            lines.add(new Line(row.kind(), row.collapsed(), node, r, depth));
        }
    }

    public List<Line> lines() {
        return Collections.unmodifiableList(lines);
    }

    public boolean open(int node) {
        return node >= 0 && node < open.length && open[node];
    }

    /** The painted line of a node's header, or -1. */
    public int lineOfNode(int node) {
        return node >= 0 && node < nodeLines.length ? nodeLines[node] : -1;
    }

    /** Whether {@code row}'s line is an attached row inside a group. */
    public boolean attachedInGroup(int row) {
        int line = lineOfRow(row);
        return line >= 0 && lines.get(line).attachedInGroup();
    }

    /** The painted line a row lives on, or -1 when it has none. */
    public int lineOfRow(int row) {
        return row >= 0 && row < rowLines.length ? rowLines[row] : -1;
    }

    /** The nearest shallower line of the same node above a tree line, or -1. */
    public int parentLine(int line) {
        var at = line < 0 || line >= lines.size() ? null : lines.get(line);
        if (at == null || !at.kind().tree()) return -1;
        for (int up = line - 1; up >= 0; up--) {
            var above = lines.get(up);
            // The first shallower line above is returned only if it is the same node. Headers are
            // depth 0, so a tree line stops at its own header at the latest.
            if (above.depth() < at.depth()) return above.node() == at.node() ? up : -1;
        }
        return -1;
    }

    /** The line one step up or down; from outside the list, the first or last line.
     * Stays put at the ends. */
    public int next(int line, int direction) {
        int step = direction > 0 ? 1 : -1;
        boolean offTheEnds = line < 0 || line >= lines.size();
        // From outside, down starts before line 0 and up starts after the last line. On an empty
        // tree the result is -1.
        int from = offTheEnds ? (step > 0 ? -1 : lines.size()) : line;
        int to = from + step;
        // At either end inside the list the line stays put.
        return to >= 0 && to < lines.size() ? to : (offTheEnds ? -1 : line);
    }

    /** What the Left or Right key does. */
    public enum Step {
        NONE, CLOSE_NODE, OPEN_NODE, COLLAPSE_GROUP, EXPAND_GROUP, SHOW_ALL, MOVE_TO
    }

    /** The resolved arrow: its step and the line it acts on. */
    public record Arrow(Step step, int line) {
        static final Arrow NONE = new Arrow(Step.NONE, -1);
    }

    /** Right opens or expands; Left closes, collapses or moves to the line above in the tree. */
    public Arrow right(int line) {
        var at = line < 0 || line >= lines.size() ? null : lines.get(line);
        if (at == null) return Arrow.NONE;
        return switch (at.kind()) {
            // Only a closed node that the caller marked openable can be opened.
            case NODE -> openable(at.node()) && !open(at.node())
                    ? new Arrow(Step.OPEN_NODE, line) : Arrow.NONE;
            case GROUP -> at.collapsed() ? new Arrow(Step.EXPAND_GROUP, line) : Arrow.NONE;
            case MORE -> new Arrow(Step.SHOW_ALL, line);
            case ATTACHED, MACHINE -> Arrow.NONE;
        };
    }

    public Arrow left(int line) {
        var at = line < 0 || line >= lines.size() ? null : lines.get(line);
        if (at == null) return Arrow.NONE;
        return switch (at.kind()) {
            case NODE -> open(at.node()) ? new Arrow(Step.CLOSE_NODE, line) : Arrow.NONE;
            // Left on a collapsed group moves to its parent line; on an expanded group it
            // collapses it.
            case GROUP -> at.collapsed() ? up(line) : new Arrow(Step.COLLAPSE_GROUP, line);
            case MACHINE, MORE, ATTACHED -> up(line);
        };
    }

    private Arrow up(int line) {
        int parent = parentLine(line);
        return parent < 0 ? Arrow.NONE : new Arrow(Step.MOVE_TO, parent);
    }

    private boolean openable(int node) {
        return node >= 0 && node < openable.length && openable[node];
    }
}
