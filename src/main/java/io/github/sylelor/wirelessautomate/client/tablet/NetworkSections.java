package io.github.sylelor.wirelessautomate.client.tablet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The tablet's Networks list, split into its collapsible groups. A network can be in
 * several groups at once, so a shown network appears under each of its own group headers.
 *
 * <ul>
 *   <li>rows are built from the snapshot's networks and groups, honouring collapsed groups;</li>
 *   <li>a network listed in more than one group lists {@code others}, so the row can say where else it lives.</li>
 * </ul>
 *
 * <p>Networks in no group collect under a no-group header — hidden while there is no group
 * at all, since a flat list reads better then.
 */
public final class NetworkSections {

    /** The collapsed-set key for the no-group header. */
    public static final UUID NO_GROUP = new UUID(0L, 0L);

    /**
     * One group handed to {@link #build(List, List, java.util.Set)}: its id and the networks it shows.
     *
     * @param id       the group's id
     * @param networks the ids of the networks the group shows
     */
    public record Group(UUID id, List<UUID> networks) {
    }

    /**
     * One row of the Networks list. A header's {@code network} is {@code -1}, told apart by {@link #header()}.
     *
     * @param group     the group a header or child belongs to — {@code -1} for the no-group header, its networks and a flat-list row
     * @param network   the network index a child row points at, or {@code -1} for a header
     * @param others    for a child, the groups that also list its network, so the row can say where else it lives; empty otherwise
     * @param collapsed whether a header's group is collapsed (always {@code false} on a child row)
     */
    public record Row(int group, int network, List<Integer> others, boolean collapsed) {
        /**
         * @return whether this row is a group header rather than a network
         */
        public boolean header() {return network < 0;}
    }

    private NetworkSections() {
    }

    /**
     * Builds the list rows.
     *
     * @param networks  the networks, in list order; a group references them by id
     * @param groups    the groups, in list order
     * @param collapsed fold keys: {@link #NO_GROUP} or a group id
     * @return the rows to draw, top to bottom — a header then its expanded networks
     */
    public static List<Row> build(List<UUID> networks, List<Group> groups, Set<UUID> collapsed) {
        List<Row> rows = new ArrayList<>();

        // With no groups at all the list stays flat: a "no group" header over everything
        // reads wrong for a player who has never made a group.
        if (groups.isEmpty()) {
            // Flat rows carry group -1 but are never headers, since their network index is not
            // negative.
            for (int n = 0; n < networks.size(); n++) rows.add(new Row(-1, n, List.of(), false));
            return rows;
        }

        // Each group's network ids; the union marks which ones are grouped.
        List<Set<UUID>> members = new ArrayList<>(groups.size());
        Set<UUID> grouped = new HashSet<>();
        for (Group group : groups) {
            // Repeated ids inside one group collapse to a single entry here.
            Set<UUID> set = new HashSet<>(group.networks());
            members.add(set);
            grouped.addAll(set);
        }

        for (int g = 0; g < groups.size(); g++) {
            boolean closed = collapsed.contains(groups.get(g).id());
            // The header is added even when the group lists no networks.
            rows.add(new Row(g, -1, List.of(), closed));
            if (closed) continue;
            // Children follow the networks list order, not the group's order. Ids in a group that
            // match no network produce no row.
            for (int n = 0; n < networks.size(); n++) {
                if (!members.get(g).contains(networks.get(n))) continue;
                rows.add(new Row(g, n, others(members, g, networks.get(n)), false));
            }
        }

        List<Integer> loose = new ArrayList<>();
        // Ungrouped networks always come after every group.
        for (int n = 0; n < networks.size(); n++) if (!grouped.contains(networks.get(n))) loose.add(n);
        if (!loose.isEmpty()) {
            boolean closed = collapsed.contains(NO_GROUP);
            // The no-group header appears only when at least one network is ungrouped.
            rows.add(new Row(-1, -1, List.of(), closed));
            if (!closed) for (int n : loose) rows.add(new Row(-1, n, List.of(), false));
        }
        return rows;
    }

    private static List<Integer> others(List<Set<UUID>> members, int group, UUID network) {
        // Allocated only on the first hit, so the usual single-group case returns the shared empty
        // list.
        List<Integer> others = null;
        for (int g = 0; g < members.size(); g++) {
            if (g != group && members.get(g).contains(network)) {
                if (others == null) others = new ArrayList<>();
                others.add(g);
            }
        }
        // Returned unmodifiable, so the caller can't change a Row's others list.
        return others == null ? List.of() : Collections.unmodifiableList(others);
    }
}
