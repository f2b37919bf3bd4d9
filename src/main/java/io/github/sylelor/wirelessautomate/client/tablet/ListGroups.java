/*
 * Flattens a per-node list of group keys into display rows. Each run of equal adjacent keys
 * becomes a header row, followed by one row per node unless the key is in the collapsed set. next,
 * rowOfNode and headerRow search these rows to move a cursor between visible nodes.
 */
package io.github.sylelor.wirelessautomate.client.tablet;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/** Rows = group headers + member nodes when their group is expanded. */
public final class ListGroups<K> {
    /**
     * Indexed by node; each entry is that node's group key. Only adjacent equal keys share a
     * header.
     */
    private final List<K> machines;

    /**
     * Header rows carry the run length and collapsed flag with node -1; node rows carry the node
     * index and count 0.
     */
    public record Row<K>(boolean header, K group, int count, boolean collapsed, int node) {}

    private final List<Row<K>> rows = new ArrayList<>();

    public ListGroups(List<K> machines, Set<K> collapsed) {
        this.machines = machines;
        // Example: [A,A,B,A] with {B} collapsed gives header A(2), node 0, node 1, header B(1,
        // closed), header A(1), node 3.
        for (int i = 0; i < machines.size(); ) {
            K group = machines.get(i);
            int end = i;
            while (end < machines.size() && Objects.equals(machines.get(end), group)) end++;
            boolean closed = collapsed.contains(group);
            rows.add(new Row<>(true, group, end - i, closed, -1));
            if (!closed) for (int node = i; node < end; node++) {
                rows.add(new Row<>(false, group, 0, false, node));
            }
            i = end;
        }
    }

    public List<Row<K>> rows() {
        return rows;
    }

    /** Next/prev visible row from {@code node} (−1 = none): steps over closed groups' members. */
    public int next(int node, int direction) {
        int step = direction > 0 ? 1 : -1;
        int from;
        if (node >= 0 && node < machines.size()) {
            from = rowOfNode(node);
            if (from < 0) from = headerRow(machines.get(node));
        } else {
            from = step > 0 ? -1 : rows.size();
        }
        for (int row = from + step; row >= 0 && row < rows.size(); row += step) {
            if (!rows.get(row).header()) return rows.get(row).node();
        }
        return node >= 0 && node < machines.size() ? node : -1;
    }

    @Nullable
    public K group(int node) {
        return node >= 0 && node < machines.size() ? machines.get(node) : null;
    }

    public int rowOfNode(int node) {
        for (int row = 0; row < rows.size(); row++) {
            if (!rows.get(row).header() && rows.get(row).node() == node) return row;
        }
        return -1;
    }

    public int headerRow(K group) {
        for (int row = 0; row < rows.size(); row++) {
            if (rows.get(row).header() && Objects.equals(rows.get(row).group(), group)) return row;
        }
        return -1;
    }
}
