/*
 * Keeps a persistent index of every router node, keyed by dimension and position, so listings and
 * searches work without loading chunks. Static hooks (track, untrack, placedBy, chunkLoaded) are
 * called as routers load, unload, are placed, or as chunks load; each resolves the index through
 * the server, does nothing on the client, and adds, rescans or drops entries. scan builds a fresh
 * Entry from the live router, compares it with the stored one and copies it over only when the
 * data differ, then clears the cached save tag and bumps dataVersion. Read methods call refresh,
 * which rescans only routers whose change version moved. version counts entries added or removed;
 * dataVersion counts any data change.
 */
package io.github.sylelor.wirelessautomate.network;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.range.MachineConfig;
import io.github.sylelor.wirelessautomate.range.MachineGroup;
import io.github.sylelor.wirelessautomate.range.RemoteMachine;
import io.github.sylelor.wirelessautomate.range.RemoteMachines;
import io.github.sylelor.wirelessautomate.range.RemoteSide;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * Every router node any player placed, loaded or not, so the tablet can list, search and map
 * nodes without loading chunks: name, tier, machine, placer, networks per type, face roles and
 * modes, and the remote-machine table. Entries of live routers are re-read when the router's
 * change version moves; saving reuses the tags of entries that did not change.
 */
public final class NodeIndex extends SavedData {

    public static final String DATA_NAME = "wirelessautomate_nodes";

    public static final SavedData.Factory<NodeIndex> FACTORY = new SavedData.Factory<>(NodeIndex::new, NodeIndex::load);

    /**
     * Cached once, because each values() call returns a new array.
     */
    private static final ResourceType[] TYPES = ResourceType.values();
    private static final Direction[] DIRECTIONS = Direction.values();
    private static final RemoteSide[] SIDES = RemoteSide.values();

    /**
     * Insertion order keeps the saved node list stable across saves.
     */
    private final Map<NodeKey, Entry> entries = new LinkedHashMap<>();
    /**
     * Raised on any change to entry data, including entries coming or going; not saved.
     */
    private int dataVersion;
    /**
     * Raised only when entries are added or removed; not saved.
     */
    private int version;

    public NodeIndex() {}

    public static NodeIndex get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    @Nullable
    private static NodeIndex of(RouterBlockEntity router) {
        Level level = router.getLevel();
        // A null result turns every static hook into a no-op on the client or in a level without a
        // server.
        if (level == null || level.isClientSide || level.getServer() == null) return null;
        return get(level.getServer());
    }

    /** The role bit of a type: r is 0 for EXTRACT, 1 for INSERT, 2 for BOTH. */
    public static int role(ResourceType type, int r) {
        // Each type owns three adjacent bits. For example, a type with ordinal 1 and r = 2 gives 1
        // << (1 * 3 + 2) = 1 << 5 = 32.
        return 1 << (type.ordinal() * 3 + r);
    }

    /** The role bit of a face mode, 0 for NONE. */
    public static int roleOf(ResourceType type, PortMode mode) {
        return switch (mode) {
            case EXTRACT -> role(type, 0);
            case INSERT -> role(type, 1);
            case BOTH -> role(type, 2);
            case NONE -> 0;
        };
    }

    /** Creates or refreshes the entry of a live router. */
    public static void track(RouterBlockEntity router) {
        NodeIndex index = of(router);
        if (index == null) return;
        NodeKey key = NodeKey.of(router.getLevel(), router.getBlockPos());
        Entry entry = index.entries.get(key);
        // A new key bumps both counters: the entry set changed, and so did the data.
        if (entry == null) {
            entry = new Entry(key);
            index.entries.put(key, entry);
            index.version++;
            index.dataVersion++;
        }
        // Binding the live router lets refresh follow it from now on; scan then reads its current
        // state.
        entry.router = router;
        index.scan(entry);
    }

    /** The router left the level: the entry stays, not loaded. */
    public static void untrack(RouterBlockEntity router) {
        NodeIndex index = of(router);
        if (index == null) return;
        Entry entry = index.entries.get(NodeKey.of(router.getLevel(), router.getBlockPos()));
        // Only the router bound to the entry may unbind it, so a stale block entity at the same
        // position cannot detach a newer one.
        if (entry != null && entry.router == router) {
            // A broken router (its block gone) leaves the index; an unloaded or vanished one stays
            // until its chunk loads again.
            Level level = router.getLevel();
            // Removal happens only when the position is loaded and holds a non-router block. An
            // unloaded position cannot be checked, so its entry stays.
            if (level.isLoaded(router.getBlockPos())
                    && !(level.getBlockState(router.getBlockPos()).getBlock() instanceof RouterBlock)) {
                index.entries.remove(entry.key);
                index.version++;
            }
            // Cleared in both cases so that loaded() and router() report the node as unloaded.
            entry.router = null;
            index.dataVersion++;
            index.setDirty();
        }
    }

    /** Records who placed the router. */
    public static void placedBy(RouterBlockEntity router, UUID player) {
        NodeIndex index = of(router);
        if (index == null) return;
        NodeKey key = NodeKey.of(router.getLevel(), router.getBlockPos());
        // Ensures an entry exists before the placer is recorded.
        if (!index.entries.containsKey(key)) track(router);
        Entry entry = index.entries.get(key);
        if (entry != null && !player.equals(entry.placedBy)) {
            entry.placedBy = player;
            // placedBy is saved but is not part of sameData, so the cached tag has to be dropped
            // here.
            entry.tag = null;
            index.dataVersion++;
            index.setDirty();
        }
    }

    /** A chunk loaded: entries in it whose router is gone leave; the engine's ports there wake. */
    public static void chunkLoaded(ServerLevel level, LevelChunk chunk) {
        ChunkPos pos = chunk.getPos();
        // The engine is notified first, whether or not any index entry lies in this chunk.
        NetworkManager.get().chunkLoaded(level, pos);
        NodeIndex index = get(level.getServer());
        boolean removed = false;
        for (Iterator<Entry> it = index.entries.values().iterator(); it.hasNext(); ) {
            Entry entry = it.next();
            // Only entries in this dimension whose position falls inside the loaded chunk are
            // checked.
            if (!entry.key.dimension().equals(level.dimension()) || !new ChunkPos(entry.key.pos()).equals(pos)) continue;
            if (entry.loaded()) continue;
            // An unloaded entry is removed only when its position no longer has a router block
            // entity. One that still has it stays and is rebound through track.
            if (level.getBlockEntity(entry.key.pos()) instanceof RouterBlockEntity) continue;
            it.remove();
            removed = true;
        }
        if (removed) {
            index.version++;
            index.dataVersion++;
            index.setDirty();
        }
    }

    // --- instance API ---

    @Nullable
    public Entry entry(NodeKey key) {
        Entry entry = entries.get(key);
        // Brings a live entry up to date before handing it out.
        if (entry != null) refresh(entry);
        return entry;
    }

    public Collection<Entry> entries() {
        refreshAll();
        return Collections.unmodifiableCollection(entries.values());
    }

    public int size() {
        // No refresh is needed, because scans never add or remove entries.
        return entries.size();
    }

    /** Every indexed machine: attached ones shown plus linked ones. */
    public int machines() {
        refreshAll();
        int total = 0;
        for (Entry entry : entries.values()) {
            // The attached machine counts as one when there is a block to show, plus every remote
            // machine the entry lists.
            total += (entry.showsAttached() ? 1 : 0) + entry.remotes.total();
        }
        return total;
    }

    /** Grows whenever any entry's data changes. */
    public int dataVersion() {
        refreshAll();
        return dataVersion;
    }

    /** Grows when entries come or go. */
    public int version() {
        return version;
    }

    private void refreshAll() {
        // Iterates a copy, so any change to the map while entries refresh cannot break the loop.
        for (Entry entry : List.copyOf(entries.values())) refresh(entry);
    }

    /** Re-reads a live entry whose router changed since the last scan. */
    private void refresh(Entry entry) {
        RouterBlockEntity router = entry.router;
        if (router == null) return;
        // A removed block entity is unbound and the entry keeps its last scanned data, staying
        // listed as unloaded.
        if (router.isRemoved()) {
            entry.router = null;
            return;
        }
        // Comparing change versions skips the full rescan when nothing in the router changed.
        if (router.changeVersion() != entry.scannedVersion) scan(entry);
    }

    /** Reads the entry from its live router; a different result rebuilds the saved tag. */
    private void scan(Entry entry) {
        RouterBlockEntity router = entry.router;
        if (router == null) return;
        // Recorded before reading, so refresh will not rescan this router until its version moves
        // again.
        entry.scannedVersion = router.changeVersion();
        Entry fresh = new Entry(entry.key);
        Level level = router.getLevel();
        fresh.name = String.valueOf(router.name());
        fresh.tier = router.tier();
        BlockPos machinePos = router.machinePos();
        // The machine block is read only when its position is loaded; otherwise the last known id
        // is kept, so an unloaded neighbour does not turn into air.
        fresh.machine = level != null && level.isLoaded(machinePos)
                ? BuiltInRegistries.BLOCK.getKey(level.getBlockState(machinePos).getBlock())
                : entry.machine;
        fresh.attachedLabel = router.attachedLabel();
        // For each type, network ids are gathered in first-seen order: the faces in Direction
        // order, then each group profile, then the per-machine exceptions. add skips repeats.
        for (ResourceType type : TYPES) {
            List<UUID> nets = new ArrayList<>();
            for (Direction face : DIRECTIONS) add(nets, router.face(type, face));
            RemoteMachines remotes = router.remoteMachines();
            for (MachineGroup group : remotes.groups()) addAll(nets, group.profile(), type);
            for (RemoteMachine machine : remotes.machines()) {
                MachineConfig exception = machine.exception();
                if (exception != null) addAll(nets, exception, type);
            }
            fresh.networks[type.ordinal()] = List.copyOf(nets);
        }
        FaceSummary summary = new FaceSummary();
        // fresh.networkOrder() is computed from the networks just collected on fresh.
        summary.scan(router, fresh.networkOrder());
        fresh.roles = summary.roles;
        fresh.faceModes = summary.modes;
        fresh.attachedRoles = summary.attachedRoles;
        fresh.attachedNets = summary.attachedNets;
        // The previous remotes object is reused when it still matches. That makes the identity
        // check in sameData work: an unchanged table keeps the same instance, and a rebuilt one
        // always counts as a change.
        IndexRemotes remotes = entry.remotes.matches(router.remoteMachines(), summary)
                ? entry.remotes : IndexRemotes.of(router.remoteMachines(), summary);
        fresh.remotes = remotes;
        // Copying into the existing entry keeps its identity, router binding and placer. Only a
        // real difference clears the tag, bumps dataVersion and marks the index dirty.
        if (!fresh.sameData(entry)) {
            entry.copyData(fresh);
            entry.tag = null;
            dataVersion++;
            setDirty();
        }
        // Set after every scan, changed or not, since the values now come from the live router
        // rather than from saved data.
        entry.machineRolesRead = true;
    }

    private static void add(List<UUID> nets, FaceConfig face) {
        UUID id = face.network();
        // A face without a network, or one whose network is already listed, adds nothing.
        if (id != null && !nets.contains(id)) nets.add(id);
    }

    private static void addAll(List<UUID> nets, MachineConfig config, ResourceType type) {
        for (RemoteSide side : SIDES) add(nets, config.face(type, side));
    }

    // --- NBT ---

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        refreshAll();
        ListTag nodes = new ListTag();
        for (Entry entry : entries.values()) {
            // Entries whose data did not change since the last save reuse their cached tag; the
            // tag is cleared on any change.
            if (entry.tag == null) entry.tag = entry.save();
            nodes.add(entry.tag);
        }
        tag.put("nodes", nodes);
        return tag;
    }

    public static NodeIndex load(CompoundTag tag, HolderLookup.Provider registries) {
        NodeIndex index = new NodeIndex();
        for (Tag element : tag.getList("nodes", Tag.TAG_COMPOUND)) {
            Entry entry = Entry.load((CompoundTag) element);
            // Entries whose dimension cannot be parsed are dropped. Loaded entries have no router
            // until track binds one.
            if (entry != null) index.entries.put(entry.key, entry);
        }
        return index;
    }

    /** A node's identity: its dimension and position. */
    public record NodeKey(ResourceKey<Level> dimension, BlockPos pos) {
        public static final StreamCodec<ByteBuf, NodeKey> STREAM_CODEC = StreamCodec.composite(
                ResourceKey.streamCodec(Registries.DIMENSION), NodeKey::dimension,
                BlockPos.STREAM_CODEC, NodeKey::pos,
                NodeKey::new);

        public NodeKey {
            // Stores an immutable copy, so a mutable position passed in cannot shift the key
            // later.
            pos = pos.immutable();
        }

        public static NodeKey of(Level level, BlockPos pos) {
            return new NodeKey(level.dimension(), pos);
        }
    }

    /** One node of the index. */
    public static final class Entry {
        private final NodeKey key;
        private String name = "";
        private RouterTier tier = RouterTier.BASIC;
        private ResourceLocation machine = BuiltInRegistries.BLOCK.getKey(net.minecraft.world.level.block.Blocks.AIR);
        @Nullable
        private UUID placedBy;
        /**
         * One list per resource type, indexed by ordinal.
         */
        @SuppressWarnings("unchecked")
        private final List<UUID>[] networks = new List[TYPES.length];
        @Nullable
        private List<UUID> networkOrder;
        private int roles;
        private long faceModes;
        private int attachedRoles;
        private long attachedNets;
        private String attachedLabel = "";
        private IndexRemotes remotes = IndexRemotes.EMPTY;
        private boolean machineRolesRead;
        @Nullable
        private RouterBlockEntity router;
        /**
         * Starts at the lowest int, so the first refresh rescans unless the router reports that
         * exact value.
         */
        private int scannedVersion = Integer.MIN_VALUE;
        /** The saved tag, reused while the data does not change. */
        @Nullable
        private CompoundTag tag;

        private Entry(NodeKey key) {
            this.key = key;
            // Every type starts with an empty list, so networks(type) never returns null.
            Arrays.fill(networks, List.of());
        }

        public NodeKey key() {
            return key;
        }

        public String name() {
            return name;
        }

        public RouterTier tier() {
            return tier;
        }

        public ResourceLocation machine() {
            return machine;
        }

        @Nullable
        public UUID placedBy() {
            return placedBy;
        }

        /** The networks that type's faces use, in first-seen order. */
        public List<UUID> networks(ResourceType type) {
            return networks[type.ordinal()];
        }

        public List<UUID> networkOrder() {
            if (networkOrder == null) networkOrder = NetworkOrder.of(this);
            return networkOrder;
        }

        public boolean inNetwork(UUID network) {
            for (List<UUID> list : networks) {
                if (list.contains(network)) return true;
            }
            return false;
        }

        public int roles() {
            return roles;
        }

        public long faceModes() {
            return faceModes;
        }

        public PortMode faceMode(ResourceType type, RemoteSide side) {
            // Unpacks one type-and-side mode from the packed long using the shift FaceSummary
            // computes.
            return FaceSummary.mode(faceModes, FaceSummary.shift(type, side));
        }

        public int attachedRoles() {
            return attachedRoles;
        }

        public long attachedNets() {
            return attachedNets;
        }

        /** Whether the per-group and per-machine roles were read from the live router. */
        public boolean machineRolesRead() {
            return machineRolesRead;
        }

        public int attachedGroup() {
            return remotes.attachedGroup();
        }

        public ResourceLocation attachedBlock() {
            // A broken attached machine that still has its group shows the group's block.
            int g = machine.getPath().equals("air") ? remotes.groupIndex(remotes.attachedGroup()) : -1;
            return g >= 0 ? remotes.groupBlock(g) : machine;
        }

        public String attachedLabel() {
            return attachedLabel;
        }

        /** Whether an attached machine is there to show. */
        public boolean showsAttached() {
            return !attachedBlock().getPath().equals("air");
        }

        public IndexRemotes remotes() {
            return remotes;
        }

        @Nullable
        public RouterBlockEntity router() {
            // Hides a block entity that has been removed, even though it is still bound.
            return loaded() ? router : null;
        }

        public boolean loaded() {
            return router != null && !router.isRemoved();
        }

        /** Lower-case text the tablet search matches against. */
        public String searchText() {
            // Locale.ROOT keeps the lower-casing independent of the server's default locale.
            return (name + " " + machine + " " + attachedLabel + " " + tier.getSerializedName()).toLowerCase(Locale.ROOT);
        }

        private boolean sameData(Entry other) {
            // Compares only the scanned data. key, placedBy, the router binding and scan state are
            // left out, and remotes is compared by identity.
            return name.equals(other.name) && tier == other.tier && machine.equals(other.machine)
                    && Arrays.equals(networks, other.networks) && roles == other.roles
                    && faceModes == other.faceModes && attachedRoles == other.attachedRoles
                    && attachedNets == other.attachedNets && attachedLabel.equals(other.attachedLabel)
                    && remotes == other.remotes;
        }

        private void copyData(Entry other) {
            name = other.name;
            tier = other.tier;
            machine = other.machine;
            System.arraycopy(other.networks, 0, networks, 0, networks.length);
            // The order depends on the networks just copied, so it is recomputed on the next read.
            networkOrder = null;
            roles = other.roles;
            faceModes = other.faceModes;
            attachedRoles = other.attachedRoles;
            attachedNets = other.attachedNets;
            attachedLabel = other.attachedLabel;
            remotes = other.remotes;
        }

        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putString("dim", key.dimension().location().toString());
            tag.putLong("pos", key.pos().asLong());
            tag.putString("name", name);
            tag.putString("tier", tier.getSerializedName());
            CompoundTag nets = new CompoundTag();
            for (ResourceType type : TYPES) {
                List<UUID> list = networks[type.ordinal()];
                if (!list.isEmpty()) nets.put(type.key(), WaNetwork.uuids(list));
            }
            tag.put("networks", nets);
            // Zero or empty fields are left out of the tag; on load, the missing keys read back as
            // 0 or an empty string.
            if (roles != 0) tag.putInt("roles", roles);
            if (faceModes != 0L) tag.putLong("face_modes", faceModes);
            if (attachedRoles != 0 || attachedNets != 0L) {
                tag.putInt("attached_roles", attachedRoles);
                tag.putLong("attached_nets", attachedNets);
            }
            if (!attachedLabel.isEmpty()) tag.putString("attached_label", attachedLabel);
            tag.putString("machine", machine.toString());
            if (placedBy != null) tag.putUUID("placedBy", placedBy);
            remotes.save(tag);
            return tag;
        }

        @Nullable
        private static Entry load(CompoundTag tag) {
            ResourceLocation dim = ResourceLocation.tryParse(tag.getString("dim"));
            if (dim == null) return null;
            Entry entry = new Entry(new NodeKey(ResourceKey.create(Registries.DIMENSION, dim), BlockPos.of(tag.getLong("pos"))));
            entry.name = tag.getString("name");
            String tier = tag.getString("tier");
            for (RouterTier value : RouterTier.values()) {
                // A tier name that matches no RouterTier leaves the default BASIC.
                if (value.getSerializedName().equals(tier)) entry.tier = value;
            }
            CompoundTag nets = tag.getCompound("networks");
            for (ResourceType type : TYPES) {
                Tag value = nets.get(type.key());
                UUID single = WaNetwork.uuid(value);
                // Both forms are accepted: a value WaNetwork.uuid reads as one UUID becomes a
                // one-element list, and a list tag goes through WaNetwork.uuids. Anything else
                // leaves the empty list.
                if (single != null) {
                    entry.networks[type.ordinal()] = List.of(single);
                } else if (value instanceof ListTag) {
                    entry.networks[type.ordinal()] = WaNetwork.uuids(nets, type.key());
                }
            }
            entry.roles = tag.getInt("roles");
            entry.faceModes = tag.getLong("face_modes");
            entry.attachedRoles = tag.getInt("attached_roles");
            entry.attachedNets = tag.getLong("attached_nets");
            entry.attachedLabel = tag.getString("attached_label");
            ResourceLocation machine = ResourceLocation.tryParse(tag.getString("machine"));
            // An unparseable machine id keeps the default air.
            if (machine != null) entry.machine = machine;
            if (tag.hasUUID("placedBy")) entry.placedBy = tag.getUUID("placedBy");
            entry.remotes = IndexRemotes.load(tag);
            return entry;
        }

        @Override
        public String toString() {
            return "NodeIndex.Entry[" + key + ", " + name + ", " + tier + ", " + machine + "]";
        }

        @Override
        public boolean equals(Object o) {
            // Identity is the key alone, matching how the index map stores entries.
            return o instanceof Entry e && e.key.equals(key);
        }

        @Override
        public int hashCode() {
            return Objects.hash(key);
        }
    }
}
