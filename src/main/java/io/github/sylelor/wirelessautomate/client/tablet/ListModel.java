package io.github.sylelor.wirelessautomate.client.tablet;

import io.github.sylelor.wirelessautomate.menu.TabletRows;
import io.github.sylelor.wirelessautomate.menu.TabletSnapshot;
import io.github.sylelor.wirelessautomate.network.NodeIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

/**
 * <p>The tablet's row tree for the snapshot it is drawing — the router rows and the visible row order —
 * held until the snapshot's lists change. Reference equality of the underlying lists is the change
 * signal.</p>
 */
final class ListModel {

    /**
     * Read on every call, so each method works on the snapshot current at that moment.
     */
    private final Supplier<TabletSnapshot> snapshot;
    @Nullable private ListTree tree;
    @Nullable private List<TabletSnapshot.NodeView> treeNodes;
    @Nullable private List<TabletRows.Row> treeRows;
    private boolean anyLinked;

    ListModel(Supplier<TabletSnapshot> snapshot) { this.snapshot = snapshot; }

    /** The row tree for the current snapshot, rebuilt only when its node or row list changes. */
    ListTree tree() {
        TabletSnapshot s = snapshot.get();
        List<TabletSnapshot.NodeView> nodes = s.nodes();
        List<TabletRows.Row> rows = s.rows().rows();
        // Identity, not equals: a new list instance forces a rebuild even with equal contents,
        // while an in-place change to the same list does not.
        if (tree == null || treeNodes != nodes || treeRows != rows) {
            // openable is indexed like nodes; a node is openable when it has at least one link.
            boolean[] openable = new boolean[nodes.size()];
            // Reset before recounting so a true left from the previous tree cannot survive.
            anyLinked = false;
            for (int i = 0; i < nodes.size(); i++) {
                openable[i] = nodes.get(i).linked() > 0;
                anyLinked |= openable[i];
            }
            List<ListTree.TreeRow> viewRows = new ArrayList<>(rows.size());
            for (TabletRows.Row row : rows) {
                // The switch has no default, so every row type needs its own case here.
                viewRows.add(switch (row) {
                    case TabletRows.Attached a -> new ListTree.TreeRow(a.parent(), ListTree.Kind.ATTACHED, false);
                    case TabletRows.Group g -> new ListTree.TreeRow(g.parent(), ListTree.Kind.GROUP, g.collapsed());
                    case TabletRows.Machine m -> new ListTree.TreeRow(m.parent(), ListTree.Kind.MACHINE, false);
                    case TabletRows.More m -> new ListTree.TreeRow(m.parent(), ListTree.Kind.MORE, false);
                });
            }
            tree = new ListTree(nodes.size(), viewRows, openable);
            treeNodes = nodes;
            treeRows = rows;
        }
        return tree;
    }

    /** Whether any row node has a link. */
    boolean anyLinked() { tree(); return anyLinked; }

    /** The snapshot row a tree line displays. */
    TabletRows.Row row(ListTree.Line line) { return snapshot.get().rows().rows().get(line.row()); }

    /** The index of {@code key} among the row nodes, or -1 when it is not among them. */
    int indexOf(@Nullable NodeIndex.NodeKey key) {
        List<TabletSnapshot.NodeView> nodes = snapshot.get().nodes();
        for (int i = 0; i < nodes.size(); i++) {
            // Linear scan where the first matching node wins.
            if (nodes.get(i).key().equals(key)) return i;
        }
        return -1;
    }

    @Nullable TabletSnapshot.NodeView node(@Nullable NodeIndex.NodeKey key) {
        int index = indexOf(key);
        return index < 0 ? null : snapshot.get().nodes().get(index);
    }
}
