/*
 * Holds everything one viewer's tablet shows and encodes it for the network in three pieces:
 * HEADER_CODEC carries every field except the page, Page.STREAM_CODEC carries the page, and
 * LIVE_CODEC carries only each node's status and rates. Header reading fills the page fields with
 * defaults, so a header is only complete once a page is attached. Page.sameExceptLive tells
 * whether two pages differ only in their live parts, and Page.withLives applies fresh statuses and
 * rates to a page already held. Nested records describe networks, groups, access lists, facets,
 * the query and the stored profile.
 */
package io.github.sylelor.wirelessautomate.menu;

import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.network.TeamAccess;
import io.github.sylelor.wirelessautomate.preset.ProfileDiff;
import io.github.sylelor.wirelessautomate.range.RemoteSide;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

/**
 * What one viewer's tablet shows: the header (networks, groups, facets, counts, profile, notice)
 * and the current page (nodes and the tree or machine rows). The header and the page travel in
 * separate payloads; the client puts them back together with {@link #withPage}.
 */
public record TabletSnapshot(
        boolean operator, ResourceLocation dimension, Optional<UUID> activeNetwork,
        Query query, int totalNodes, int matchingNodes,
        List<NetworkView> networks, List<GroupView> groups,
        List<Facet<ResourceLocation>> machineFacets, List<Facet<UUID>> networkFacets,
        QuickCounts quickCounts, int machines, Optional<ProfileSummary> profile,
        List<NodeView> nodes, TabletRows rows, TabletMachineRows machineRows,
        Component notice, int noticeId) {

    /**
     * Cached once; LIVE_CODEC writes one rate per entry in this array, so the wire order of rates
     * is the ResourceType ordinal order.
     */
    private static final ResourceType[] TYPES = ResourceType.values();
    /**
     * The number of sides per type in the faceModes packing, used to compute each face's bit
     * offset.
     */
    private static final int SIDES = RemoteSide.values().length;
    /**
     * Indexed by the two-bit value unpacked in faceMode, so a stored value is the ordinal of a
     * PortMode.
     */
    private static final PortMode[] MODES = PortMode.values();
    /**
     * The bound handed to TabletPageCodec.readCount for every list length read back from the
     * header.
     */
    private static final int MAX_LIST = 4096;

    /** Nothing seen yet: what a client menu shows before the first snapshot. */
    public static final TabletSnapshot EMPTY = new TabletSnapshot(false,
            ResourceLocation.withDefaultNamespace("overworld"), Optional.empty(), Query.DEFAULT, 0, 0,
            List.of(), List.of(), List.of(), List.of(), QuickCounts.NONE, 0, Optional.empty(),
            List.of(), TabletRows.EMPTY, TabletMachineRows.EMPTY, Component.empty(), 0);

    /** The page part of this snapshot. */
    public Page page() {
        // Copies the query, both counts, the nodes and both row sets; the header fields are left
        // out.
        return new Page(query, totalNodes, matchingNodes, nodes, rows, machineRows);
    }

    /** This header with another page. */
    public TabletSnapshot withPage(Page page) {
        // The query and counts come from the page rather than from this snapshot, so a header
        // decoded with its default page picks up the real ones here.
        return new TabletSnapshot(operator, dimension, activeNetwork, page.query(), page.totalNodes(),
                page.matchingNodes(), networks, groups, machineFacets, networkFacets, quickCounts, machines,
                profile, page.nodes(), page.rows(), page.machineRows(), notice, noticeId);
    }

    /**
     * A linear scan of the header's networks by id; empty when the viewer cannot see that network.
     */
    public Optional<NetworkView> network(UUID id) {
        for (NetworkView network : networks) {
            if (network.id().equals(id)) return Optional.of(network);
        }
        return Optional.empty();
    }

    /** Everything but the page; a decoded header carries an empty default page. */
    public static final StreamCodec<RegistryFriendlyByteBuf, TabletSnapshot> HEADER_CODEC =
            StreamCodec.of(TabletSnapshot::writeHeader, TabletSnapshot::readHeader);

    /** The live part of a page's nodes, in page order. */
    public static final StreamCodec<RegistryFriendlyByteBuf, List<Live>> LIVE_CODEC = StreamCodec.of(
            (buf, lives) -> {
                // Layout: the count, then for each live its status as an enum and one varlong per
                // ResourceType in ordinal order. Live.rate yields 0 past the end of a short rates
                // list, so every entry always writes TYPES.length rates.
                buf.writeVarInt(lives.size());
                for (Live live : lives) {
                    buf.writeEnum(live.status());
                    for (ResourceType type : TYPES) buf.writeVarLong(live.rate(type));
                }
            },
            buf -> {
                // The count read back is bounded with 256, a tighter limit than the header's
                // MAX_LIST, and each entry is read by TabletPageCodec.readLive.
                int count = TabletPageCodec.readCount(buf, 256);
                List<Live> lives = new ArrayList<>(count);
                for (int i = 0; i < count; i++) lives.add(TabletPageCodec.readLive(buf));
                // The result is unmodifiable.
                return List.copyOf(lives);
            });

    /**
     * The order of writes here must match readHeader field for field, because nothing in the
     * stream names the fields.
     */
    private static void writeHeader(RegistryFriendlyByteBuf buf, TabletSnapshot s) {
        buf.writeBoolean(s.operator);
        buf.writeResourceLocation(s.dimension);
        buf.writeOptional(s.activeNetwork, (b, id) -> b.writeUUID(id));
        buf.writeVarInt(s.networks.size());
        for (NetworkView n : s.networks) {
            buf.writeUUID(n.id());
            // Names and owners are written with a 64-character limit, the same limit readHeader
            // passes to readUtf.
            buf.writeUtf(n.name(), 64);
            buf.writeInt(n.color());
            buf.writeUtf(n.owner(), 64);
            buf.writeBoolean(n.owned());
            buf.writeBoolean(n.manageable());
            buf.writeBoolean(n.isPublic());
            buf.writeBoolean(n.paused());
            buf.writeVarInt(n.nodes());
            buf.writeVarInt(n.unloaded());
            // Written for every network, so a network without guests or teams still sends two zero
            // counts.
            n.access().write(buf);
        }
        buf.writeVarInt(s.groups.size());
        for (GroupView g : s.groups) {
            buf.writeUUID(g.id());
            buf.writeUtf(g.name(), 64);
            buf.writeUtf(g.owner(), 64);
            buf.writeBoolean(g.manageable());
            buf.writeBoolean(g.paused());
            // The member count comes before the member ids, and the optional icon follows them.
            buf.writeVarInt(g.networks().size());
            for (UUID id : g.networks()) buf.writeUUID(id);
            buf.writeOptional(g.icon(), (b, icon) -> b.writeResourceLocation(icon));
        }
        buf.writeVarInt(s.machineFacets.size());
        for (Facet<ResourceLocation> f : s.machineFacets) {
            buf.writeResourceLocation(f.id());
            buf.writeVarInt(f.count());
        }
        buf.writeVarInt(s.networkFacets.size());
        for (Facet<UUID> f : s.networkFacets) {
            buf.writeUUID(f.id());
            buf.writeVarInt(f.count());
        }
        // Written in the order problem, noNetwork, unloaded, which is the QuickCounts constructor
        // order that readHeader relies on.
        buf.writeVarInt(s.quickCounts.problem());
        buf.writeVarInt(s.quickCounts.noNetwork());
        buf.writeVarInt(s.quickCounts.unloaded());
        buf.writeVarInt(s.machines);
        // A presence flag followed, when set, by source name, machine, origin key, type count, the
        // types and the face count.
        buf.writeOptional(s.profile, (b, p) -> {
            b.writeUtf(p.sourceName(), 64);
            b.writeResourceLocation(p.machine());
            NodeIndex.NodeKey.STREAM_CODEC.encode(b, p.origin());
            b.writeVarInt(p.types().size());
            for (ResourceType type : p.types()) b.writeEnum(type);
            b.writeVarInt(p.faces());
        });
        // The notice and its id come last.
        ComponentSerialization.STREAM_CODEC.encode(buf, s.notice);
        buf.writeVarInt(s.noticeId);
    }

    /**
     * Rebuilds the header in write order. The page fields come back as Query.DEFAULT, zero counts
     * and empty nodes and rows until withPage replaces them.
     */
    private static TabletSnapshot readHeader(RegistryFriendlyByteBuf buf) {
        boolean operator = buf.readBoolean();
        ResourceLocation dimension = buf.readResourceLocation();
        Optional<UUID> active = buf.readOptional(b -> b.readUUID());
        int count = TabletPageCodec.readCount(buf, MAX_LIST);
        List<NetworkView> networks = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Java evaluates constructor arguments left to right, so these reads happen in the
            // same order writeHeader wrote the fields.
            networks.add(new NetworkView(buf.readUUID(), buf.readUtf(64), buf.readInt(), buf.readUtf(64),
                    buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(),
                    buf.readVarInt(), buf.readVarInt(), AccessView.read(buf)));
        }
        count = TabletPageCodec.readCount(buf, MAX_LIST);
        List<GroupView> groups = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            UUID id = buf.readUUID();
            String name = buf.readUtf(64);
            String owner = buf.readUtf(64);
            boolean manageable = buf.readBoolean();
            boolean paused = buf.readBoolean();
            // Member lists are bounded with MAX_LIST, like the outer lists.
            int members = TabletPageCodec.readCount(buf, MAX_LIST);
            List<UUID> ids = new ArrayList<>(members);
            for (int k = 0; k < members; k++) ids.add(buf.readUUID());
            // The icon is read inside the argument list after List.copyOf(ids), which keeps it
            // after the member ids as on the write side.
            groups.add(new GroupView(id, name, owner, manageable, paused, List.copyOf(ids),
                    buf.readOptional(b -> b.readResourceLocation())));
        }
        count = TabletPageCodec.readCount(buf, MAX_LIST);
        List<Facet<ResourceLocation>> machineFacets = new ArrayList<>(count);
        for (int i = 0; i < count; i++) machineFacets.add(new Facet<>(buf.readResourceLocation(), buf.readVarInt()));
        count = TabletPageCodec.readCount(buf, MAX_LIST);
        List<Facet<UUID>> networkFacets = new ArrayList<>(count);
        for (int i = 0; i < count; i++) networkFacets.add(new Facet<>(buf.readUUID(), buf.readVarInt()));
        // Arguments are evaluated left to right, so problem, noNetwork and unloaded are read in
        // their written order.
        QuickCounts quick = new QuickCounts(buf.readVarInt(), buf.readVarInt(), buf.readVarInt());
        int machines = buf.readVarInt();
        Optional<ProfileSummary> profile = buf.readOptional(b -> {
            String source = b.readUtf(64);
            ResourceLocation machine = b.readResourceLocation();
            NodeIndex.NodeKey origin = NodeIndex.NodeKey.STREAM_CODEC.decode(b);
            // The type count is bounded by the number of resource types.
            int types = TabletPageCodec.readCount(buf, TYPES.length);
            List<ResourceType> list = new ArrayList<>(types);
            for (int t = 0; t < types; t++) list.add(b.readEnum(ResourceType.class));
            // The face count is the last argument, so it is read after the type list, matching the
            // write order.
            return new ProfileSummary(source, machine, origin, List.copyOf(list), b.readVarInt());
        });
        Component notice = ComponentSerialization.STREAM_CODEC.decode(buf);
        int noticeId = buf.readVarInt();
        // The page slots hold the defaults used for a header alone.
        return new TabletSnapshot(operator, dimension, active, Query.DEFAULT, 0, 0,
                List.copyOf(networks), List.copyOf(groups), List.copyOf(machineFacets), List.copyOf(networkFacets),
                quick, machines, profile, List.of(), TabletRows.EMPTY, TabletMachineRows.EMPTY, notice, noticeId);
    }

    /** The list's search: text, label filters, quick filters and the resource type. */
    public record Query(String text, List<ResourceLocation> textMachines, List<ResourceLocation> machines,
                        List<UUID> networks, Set<QuickFilter> quick, Optional<ResourceType> type) {
        /**
         * Length limit for the search text on both encode and decode.
         */
        public static final int MAX_TEXT = 256;
        /**
         * Decode bound for each label list and for the network filter list.
         */
        public static final int MAX_LABELS = 64;
        public static final Query DEFAULT = new Query("", List.of(), List.of(), List.of(), Set.of(), Optional.empty());

        /**
         * Copies the lists and the set into unmodifiable ones, and List.copyOf and Set.copyOf
         * reject null elements. A Query therefore cannot change after construction, and the equals
         * used in Page.sameExceptLive compares by content.
         */
        public Query {
            textMachines = List.copyOf(textMachines);
            machines = List.copyOf(machines);
            networks = List.copyOf(networks);
            quick = Set.copyOf(quick);
        }

        /**
         * Starts from DEFAULT, so every filter except the text is empty.
         */
        public static Query of(String text) {
            return DEFAULT.withText(text);
        }

        /**
         * Each with-method builds a new Query through the copying constructor and leaves this one
         * unchanged.
         */
        public Query withText(String text) {
            return new Query(text, textMachines, machines, networks, quick, type);
        }

        public Query withTextMachines(List<ResourceLocation> textMachines) {
            return new Query(text, textMachines, machines, networks, quick, type);
        }

        public Query withMachines(List<ResourceLocation> machines) {
            return new Query(text, textMachines, machines, networks, quick, type);
        }

        public Query withNetworks(List<UUID> networks) {
            return new Query(text, textMachines, machines, networks, quick, type);
        }

        public Query withQuick(Set<QuickFilter> quick) {
            return new Query(text, textMachines, machines, networks, quick, type);
        }

        public Query withType(Optional<ResourceType> type) {
            return new Query(text, textMachines, machines, networks, quick, type);
        }

        public static final StreamCodec<RegistryFriendlyByteBuf, Query> STREAM_CODEC = StreamCodec.of(
                (buf, q) -> {
                    buf.writeUtf(q.text, MAX_TEXT);
                    writeLocations(buf, q.textMachines);
                    writeLocations(buf, q.machines);
                    buf.writeVarInt(q.networks.size());
                    for (UUID id : q.networks) buf.writeUUID(id);
                    // Quick filters travel as a bitmask by ordinal: PROBLEM is 1, NO_NETWORK is 2,
                    // UNLOADED is 4. For example, {PROBLEM, UNLOADED} is written as 5.
                    int bits = 0;
                    for (QuickFilter f : q.quick) bits |= 1 << f.ordinal();
                    buf.writeVarInt(bits);
                    buf.writeOptional(q.type, (b, t) -> b.writeEnum(t));
                },
                buf -> {
                    String text = buf.readUtf(MAX_TEXT);
                    List<ResourceLocation> textMachines = readLocations(buf);
                    List<ResourceLocation> machines = readLocations(buf);
                    // Network ids are bounded with MAX_LABELS, the same bound as the label lists.
                    int count = TabletPageCodec.readCount(buf, MAX_LABELS);
                    List<UUID> networks = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) networks.add(buf.readUUID());
                    int bits = buf.readVarInt();
                    Set<QuickFilter> quick = EnumSet.noneOf(QuickFilter.class);
                    // Only bits belonging to known filters are tested, so any other set bit is
                    // ignored; EnumSet keeps ordinal order.
                    for (QuickFilter f : QuickFilter.values()) if ((bits & 1 << f.ordinal()) != 0) quick.add(f);
                    Optional<ResourceType> type = buf.readOptional(b -> b.readEnum(ResourceType.class));
                    return new Query(text, textMachines, machines, networks, quick, type);
                });

        /**
         * Writes the count and then each id; readLocations reads the same layout back.
         */
        private static void writeLocations(RegistryFriendlyByteBuf buf, List<ResourceLocation> ids) {
            buf.writeVarInt(ids.size());
            for (ResourceLocation id : ids) buf.writeResourceLocation(id);
        }

        /**
         * Bounded by MAX_LABELS. The list returned is mutable, but the Query constructor copies
         * it.
         */
        private static List<ResourceLocation> readLocations(RegistryFriendlyByteBuf buf) {
            int count = TabletPageCodec.readCount(buf, MAX_LABELS);
            List<ResourceLocation> ids = new ArrayList<>(count);
            for (int i = 0; i < count; i++) ids.add(buf.readResourceLocation());
            return ids;
        }
    }

    /** The state buttons of the list; each one switched on demands its state. */
    public enum QuickFilter {
        /**
         * The ordinals fix the bit positions in the Query codec, so reordering these constants
         * changes what an encoded query means.
         */
        PROBLEM,
        NO_NETWORK,
        UNLOADED
    }

    /** How many visible nodes each quick filter would keep. */
    public record QuickCounts(int problem, int noNetwork, int unloaded) {
        public static final QuickCounts NONE = new QuickCounts(0, 0, 0);

        /**
         * The switch covers every constant, so adding a filter without a count here fails to
         * compile.
         */
        public int count(QuickFilter filter) {
            return switch (filter) {
                case PROBLEM -> problem;
                case NO_NETWORK -> noNetwork;
                case UNLOADED -> unloaded;
            };
        }
    }

    /** One value of a search facet with how many visible nodes have it. */
    public record Facet<T>(T id, int count) {
    }

    /** A node's status dot. Travels by ordinal (map points, pages). */
    public enum NodeStatus {
        /**
         * Sent by ordinal, so reordering these constants changes how an already encoded status is
         * read.
         */
        ACTIVE,
        IDLE,
        FULL,
        UNLOADED,
        PAUSED,
        NO_NETWORK
    }

    /** The live part of a node: status and one rate per resource type. */
    public record Live(NodeStatus status, List<Long> rates) {
        /**
         * Rates are indexed by type ordinal, and a type past the end of the list reads as 0 rather
         * than failing.
         */
        public long rate(ResourceType type) {
            return type.ordinal() < rates.size() ? rates.get(type.ordinal()) : 0L;
        }
    }

    /**
     * One router of the page.
     *
     * @param networks  one list per {@link ResourceType}, in ordinal order
     * @param faceModes two bits per type and side, the index's packing
     * @param rates     one rate per {@link ResourceType}, in ordinal order
     * @param profile   the comparison with the tablet's stored profile, when there is one
     * @param linked    how many machines the router links remotely
     */
    public record NodeView(NodeIndex.NodeKey key, String name, String attachedLabel, ResourceLocation machine,
                           RouterTier tier, List<List<UUID>> networks, int roles, NodeStatus status,
                           boolean removedNetwork, long faceModes, List<Long> rates,
                           Optional<ProfileDiff.ProfileMatch> profile, int linked) {

        /**
         * Indexed by type ordinal; a type past the end of the list yields an empty list.
         */
        public List<UUID> networks(ResourceType type) {
            return type.ordinal() < networks.size() ? networks.get(type.ordinal()) : List.of();
        }

        public long rate(ResourceType type) {
            return type.ordinal() < rates.size() ? rates.get(type.ordinal()) : 0L;
        }

        /**
         * Each face uses two bits at offset 2 * (typeOrdinal * SIDES + sideOrdinal). For type
         * ordinal 1 and side ordinal 2 the shift is (SIDES + 2) * 2. The unsigned shift keeps bits
         * from the top of the long from spreading sign bits into the result.
         */
        public PortMode faceMode(ResourceType type, RemoteSide side) {
            int shift = (type.ordinal() * SIDES + side.ordinal()) * 2;
            return MODES[(int) (faceModes >>> shift) & 0b11];
        }

        /**
         * Only the status and rates make up a node's live part; everything else is treated as
         * structure.
         */
        public Live live() {
            return new Live(status, rates);
        }

        /**
         * Replaces only the status and rates and keeps every other field.
         */
        public NodeView withLive(Live live) {
            return new NodeView(key, name, attachedLabel, machine, tier, networks, roles, live.status(),
                    removedNetwork, faceModes, live.rates(), profile, linked);
        }
    }

    /** The page: the query it answers, the counts, the nodes and the rows under them. */
    public record Page(Query query, int totalNodes, int matchingNodes, List<NodeView> nodes, TabletRows rows,
                       TabletMachineRows machineRows) {
        /**
         * Encoding and decoding are delegated to TabletPageCodec.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Page> STREAM_CODEC =
                StreamCodec.of(TabletPageCodec::encodePage, TabletPageCodec::decodePage);

        /** The live state of the nodes, in page order. */
        public List<Live> lives() {
            // Built in node order, which is the order LIVE_CODEC writes and withLives expects
            // back.
            List<Live> lives = new ArrayList<>(nodes.size());
            for (NodeView node : nodes) lives.add(node.live());
            return lives;
        }

        /** The live state of the machine rows shown: the machine view's or else the tree's. */
        public List<TabletRows.MachineLive> machineLives() {
            // Follows the same choice as withLives, so lives read from a page go back into the
            // same view.
            return machineRows.active() ? machineRows.lives() : rows.lives();
        }

        /** Equal but for the live states of nodes and machines. */
        boolean sameExceptLive(Page other) {
            // Compares the cheap non-live fields and the row sets first and returns early on any
            // difference.
            if (!query.equals(other.query) || totalNodes != other.totalNodes
                    || matchingNodes != other.matchingNodes || nodes.size() != other.nodes.size()
                    || !rows.sameExceptLive(other.rows) || !machineRows.sameExceptLive(other.machineRows)) {
                return false;
            }
            for (int i = 0; i < nodes.size(); i++) {
                NodeView a = nodes.get(i);
                // Puts the other node's live part into this node and compares the result with the
                // other node, so only differences outside the status and rates make the pages
                // unequal.
                if (!a.withLive(other.nodes.get(i).live()).equals(other.nodes.get(i))) return false;
            }
            return true;
        }

        /** This page with new live states; lists of another size leave that part as it was. */
        public Page withLives(List<Live> lives, List<TabletRows.MachineLive> machines) {
            // When the sizes differ, the nodes are kept unchanged instead of being paired by
            // position.
            List<NodeView> fresh = nodes;
            if (lives.size() == nodes.size()) {
                fresh = new ArrayList<>(nodes.size());
                for (int i = 0; i < nodes.size(); i++) fresh.add(nodes.get(i).withLive(lives.get(i)));
                fresh = List.copyOf(fresh);
            }
            // The machine lives go to the machine view when it is active and to the tree rows
            // otherwise, matching machineLives.
            return machineRows.active()
                    ? new Page(query, totalNodes, matchingNodes, fresh, rows, machineRows.withLives(machines))
                    : new Page(query, totalNodes, matchingNodes, fresh, rows.withLives(machines), machineRows);
        }
    }

    /** A network the viewer may see, with its counts and (when manageable) its access list. */
    public record NetworkView(UUID id, String name, int color, String owner, boolean owned, boolean manageable,
                              boolean isPublic, boolean paused, int nodes, int unloaded, AccessView access) {
        /**
         * For callers without an access list; it uses the shared EMPTY access view, which is
         * written as two zero counts.
         */
        public NetworkView(UUID id, String name, int color, String owner, boolean owned, boolean manageable,
                           boolean isPublic, boolean paused, int nodes, int unloaded) {
            this(id, name, color, owner, owned, manageable, isPublic, paused, nodes, unloaded, AccessView.EMPTY);
        }
    }

    /** A group of networks the viewer owns (or any, for an operator). */
    public record GroupView(UUID id, String name, String owner, boolean manageable, boolean paused,
                            List<UUID> networks, Optional<ResourceLocation> icon) {
    }

    /** A player guest of a network. */
    public record Guest(UUID id, String name, boolean online) {
    }

    /** Who besides the owner may use a network: the guests and the teams. */
    public record AccessView(List<Guest> guests, List<TeamAccess.TeamInfo> teams) {
        /**
         * Shared instance that read returns whenever both counts are zero.
         */
        public static final AccessView EMPTY = new AccessView(List.of(), List.of());

        /**
         * Copies both lists into unmodifiable lists, so an access view cannot change after
         * construction.
         */
        public AccessView {
            guests = List.copyOf(guests);
            teams = List.copyOf(teams);
        }

        /**
         * True only when there are neither guests nor teams.
         */
        public boolean isEmpty() {
            return guests.isEmpty() && teams.isEmpty();
        }

        /**
         * Layout: the guest count, then id, name and online flag per guest, then the team count,
         * then id, name, member count and gone flag per team.
         */
        public void write(RegistryFriendlyByteBuf buf) {
            buf.writeVarInt(guests.size());
            for (Guest guest : guests) {
                buf.writeUUID(guest.id());
                buf.writeUtf(guest.name(), 64);
                buf.writeBoolean(guest.online());
            }
            buf.writeVarInt(teams.size());
            for (TeamAccess.TeamInfo team : teams) {
                buf.writeUUID(team.id());
                buf.writeUtf(team.name(), 64);
                buf.writeVarInt(team.members());
                buf.writeBoolean(team.gone());
            }
        }

        /**
         * Reads the guest count first. When it is zero it reads the team count and returns EMPTY
         * if that is zero as well; either way the bytes consumed follow the layout write produced.
         */
        public static AccessView read(RegistryFriendlyByteBuf buf) {
            int count = TabletPageCodec.readCount(buf, MAX_LIST);
            if (count == 0) {
                int teams = TabletPageCodec.readCount(buf, MAX_LIST);
                if (teams == 0) return EMPTY;
                return new AccessView(List.of(), readTeams(buf, teams));
            }
            List<Guest> guests = new ArrayList<>(count);
            // Arguments are evaluated left to right, so id, name and online flag are read in the
            // order written.
            for (int i = 0; i < count; i++) guests.add(new Guest(buf.readUUID(), buf.readUtf(64), buf.readBoolean()));
            return new AccessView(guests, readTeams(buf, TabletPageCodec.readCount(buf, MAX_LIST)));
        }

        /**
         * The caller has already read the team count and passes it in.
         */
        private static List<TeamAccess.TeamInfo> readTeams(RegistryFriendlyByteBuf buf, int count) {
            List<TeamAccess.TeamInfo> teams = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                teams.add(new TeamAccess.TeamInfo(buf.readUUID(), buf.readUtf(64), buf.readVarInt(), buf.readBoolean()));
            }
            return teams;
        }
    }

    /** The stored profile as the header shows it. */
    public record ProfileSummary(String sourceName, ResourceLocation machine, NodeIndex.NodeKey origin,
                                 List<ResourceType> types, int faces) {
    }
}
