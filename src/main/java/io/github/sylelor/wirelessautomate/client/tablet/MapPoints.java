package io.github.sylelor.wirelessautomate.client.tablet;

import io.github.sylelor.wirelessautomate.menu.TabletSnapshot;
import io.github.sylelor.wirelessautomate.packet.TabletMapPayload;

import java.util.List;
import java.util.function.Predicate;

/**
 * The tablet's radar data, read-only to every drawing and hit-testing method
 * on the map. Two sources produce it: the server's map payload or the
 * current page's nodes.
 */
final class MapPoints {
    static final MapPoints EMPTY = new MapPoints(new long[0], new byte[0], 0, 0);
    private static final TabletSnapshot.NodeStatus[] STATUSES = TabletSnapshot.NodeStatus.values();

    /** Packed block position per point. */
    final long[] positions;
    /** Status ordinals, parallel to {@link #positions}. */
    final byte[] statuses;
    /** Nodes counted by the payload but not sent as points. */
    final int omitted;
    /** Nodes in other dimensions. */
    final int otherDimension;

    private MapPoints(long[] positions, byte[] statuses, int omitted, int otherDimension) {
        this.positions = positions;
        this.statuses = statuses;
        this.omitted = omitted;
        this.otherDimension = otherDimension;
    }

    static MapPoints of(TabletMapPayload payload) {
        return new MapPoints(payload.positions(), payload.statuses(),
                Math.max(0, payload.total() - payload.count()), payload.otherDimension());
    }

    static MapPoints ofPage(List<TabletSnapshot.NodeView> nodes, Predicate<TabletSnapshot.NodeView> sameDimension) {
        int same = 0;
        for (TabletSnapshot.NodeView node : nodes) {
            if (sameDimension.test(node)) {
                same++;
            }
        }
        long[] positions = new long[same];
        byte[] statuses = new byte[same];
        int i = 0;
        for (TabletSnapshot.NodeView node : nodes) {
            if (sameDimension.test(node)) {
                positions[i] = node.key().pos().asLong();
                statuses[i++] = (byte) node.status().ordinal();
            }
        }
        return new MapPoints(positions, statuses, 0, nodes.size() - same);
    }

    int count() {
        return positions.length;
    }

    TabletSnapshot.NodeStatus status(int index) {
        return STATUSES[Math.min(Math.max(statuses[index], 0), STATUSES.length - 1)];
    }

    /** The point at {@code pos}, or -1. */
    int indexOf(long pos) {
        for (int i = 0; i < positions.length; i++) {
            if (positions[i] == pos) {
                return i;
            }
        }
        return -1;
    }
}
