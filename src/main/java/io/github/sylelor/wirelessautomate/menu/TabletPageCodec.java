/*
 * Serializes a tablet nodes page to a buffer and reads it back, with encodePage and decodePage
 * writing and reading fields in exactly the same order. Encoding first gathers palettes of the
 * dimensions, machines and network uuids the nodes use, lets the two row tables add their blocks
 * to the machine palette, writes the palettes, then writes each node with palette indexes in place
 * of the values. Decoding reads the palettes into lists, bounds every count with readCount and
 * checks every index with at, so a malformed buffer fails with a DecoderException rather than a
 * bad lookup. readLive reads the per-node status and rates that writeLive wrote.
 */
package io.github.sylelor.wirelessautomate.menu;

import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.preset.ProfileDiff;
import io.github.sylelor.wirelessautomate.range.RemoteSide;
import io.netty.handler.codec.DecoderException;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Streams the tablet's nodes page. Each value the page repeats -- the dimension,
 * the machine, a network's uuid -- ships once, in its table, and every node points
 * at it by index.
 */
final class TabletPageCodec {
    /**
     * Cached enum values; their order fixes how many network lists and rates each node carries on
     * the wire and in what order, so both sides must see the same ResourceType constants.
     */
    private static final ResourceType[] TYPES = ResourceType.values();

    private TabletPageCodec() {
    }

    static void encodePage(RegistryFriendlyByteBuf buf, TabletSnapshot.Page page) {
        TabletSnapshot.Query.STREAM_CODEC.encode(buf, page.query());
        buf.writeVarInt(page.totalNodes());
        buf.writeVarInt(page.matchingNodes());

        // Insertion-ordered maps whose value is the map size at first insertion, so keySet order
        // equals index order; for example dimensions overworld, nether, overworld give overworld 0
        // and nether 1, and the nodes then write 0, 1, 0.
        var dimensions = new Object2IntLinkedOpenHashMap<ResourceLocation>();
        var machines = new Object2IntLinkedOpenHashMap<ResourceLocation>();
        var networkIds = new Object2IntLinkedOpenHashMap<UUID>();
        for (var n : page.nodes()) {
            dimensions.putIfAbsent(n.key().dimension().location(), dimensions.size());
            machines.putIfAbsent(n.machine(), machines.size());
            for (var networks : n.networks()) {
                for (UUID id : networks) networkIds.putIfAbsent(id, networkIds.size());
            }
        }
        // The row tables index their blocks into the same machine palette.
        TabletRows.addBlocks(page.rows(), machines);
        // Both row tables must add their blocks before the machine palette is written, since a
        // block added after writeLocations would have no entry on the reading side.
        TabletMachineRows.addBlocks(page.machineRows(), machines);

        writeLocations(buf, dimensions);
        writeLocations(buf, machines);
        buf.writeVarInt(networkIds.size());
        for (UUID id : networkIds.keySet()) buf.writeUUID(id);

        buf.writeVarInt(page.nodes().size());
        for (var n : page.nodes()) {
            buf.writeVarInt(dimensions.getInt(n.key().dimension().location()));
            buf.writeLong(n.key().pos().asLong());
            buf.writeUtf(n.name(), 64);
            buf.writeUtf(n.attachedLabel(), 64);
            buf.writeVarInt(machines.getInt(n.machine()));
            buf.writeEnum(n.tier());
            // One list is written per element of networks(), while decodePage reads exactly
            // TYPES.length lists, so each node must hold one list per type in enum order.
            for (var networks : n.networks()) {
                buf.writeVarInt(networks.size());
                for (UUID id : networks) buf.writeVarInt(networkIds.getInt(id));
            }
            buf.writeVarInt(n.roles());
            buf.writeBoolean(n.removedNetwork());
            buf.writeLong(n.faceModes());
            writeLive(buf, n);
            // A matching profile costs one boolean; only a differing one adds the type, side and
            // what it differs in.
            buf.writeOptional(n.profile(), (b, match) -> {
                b.writeBoolean(match.equal());
                if (!match.equal()) {
                    b.writeEnum(match.type());
                    b.writeEnum(match.side());
                    b.writeEnum(match.what());
                }
            });
            buf.writeVarInt(n.linked());
        }
        // Rows go last and reuse the machine palette indexes, which is why the palette was filled
        // from them earlier.
        TabletRows.encode(buf, page.rows(), machines);
        TabletMachineRows.encode(buf, page.machineRows(), machines);
    }

    private static void writeLocations(
        RegistryFriendlyByteBuf buf,
        Object2IntLinkedOpenHashMap<ResourceLocation> palette
    ) {
        buf.writeVarInt(palette.size());
        for (ResourceLocation id : palette.keySet()) buf.writeResourceLocation(id);
    }

    private static List<ResourceLocation> readLocations(RegistryFriendlyByteBuf buf) {
        int count = readCount(buf, 512);
        var palette = new ArrayList<ResourceLocation>(count);
        for (int i = 0; i < count; i++) palette.add(buf.readResourceLocation());
        return palette;
    }

    /**
     * Rejects negative counts and any above max before a list is sized from them.
     */
    static int readCount(RegistryFriendlyByteBuf buf, int max) {
        int count = buf.readVarInt();
        if (count < 0 || count > max) {
            throw new DecoderException("count " + count + " > " + max);
        }
        return count;
    }

    /**
     * Bounds-checked palette lookup, so a bad index surfaces as a DecoderException instead of an
     * IndexOutOfBoundsException.
     */
    private static <T> T at(List<T> palette, int index) {
        if (index < 0 || index >= palette.size()) {
            throw new DecoderException("palette index " + index + " of " + palette.size());
        }
        return palette.get(index);
    }

    private static void writeLive(RegistryFriendlyByteBuf buf, TabletSnapshot.NodeView n) {
        buf.writeEnum(n.status());
        // One rate per resource type in enum order, with no count prefix; readLive relies on the
        // same TYPES length to know how many to read.
        for (ResourceType type : TYPES) buf.writeVarLong(n.rate(type));
    }

    static TabletSnapshot.Live readLive(RegistryFriendlyByteBuf buf) {
        var status = buf.readEnum(TabletSnapshot.NodeStatus.class);
        var rates = new ArrayList<Long>(TYPES.length);
        for (int t = 0; t < TYPES.length; t++) rates.add(buf.readVarLong());
        return new TabletSnapshot.Live(status, List.copyOf(rates));
    }

    static TabletSnapshot.Page decodePage(RegistryFriendlyByteBuf buf) {
        var query = TabletSnapshot.Query.STREAM_CODEC.decode(buf);
        int total = buf.readVarInt();
        int matching = buf.readVarInt();

        var dimensions = readLocations(buf);
        var machines = readLocations(buf);
        // The cap on distinct network ids grows with the number of resource types.
        int networkCount = readCount(buf, 256 * TYPES.length * 8);
        var networkIds = new ArrayList<UUID>(networkCount);
        for (int i = 0; i < networkCount; i++) networkIds.add(buf.readUUID());

        int nodeCount = readCount(buf, 256);
        var nodes = new ArrayList<TabletSnapshot.NodeView>(nodeCount);
        for (int i = 0; i < nodeCount; i++) {
            var key = new NodeIndex.NodeKey(
                ResourceKey.create(Registries.DIMENSION, at(dimensions, buf.readVarInt())),
                BlockPos.of(buf.readLong())
            );
            String name = buf.readUtf(64);
            String attachedLabel = buf.readUtf(64);
            var machine = at(machines, buf.readVarInt());
            var tier = buf.readEnum(RouterTier.class);
            var lists = new ArrayList<List<UUID>>(TYPES.length);
            for (int t = 0; t < TYPES.length; t++) {
                // A node's list for one type can't be longer than the network palette, and each
                // entry is resolved through at.
                int count = readCount(buf, networkCount);
                var list = new ArrayList<UUID>(count);
                for (int k = 0; k < count; k++) list.add(at(networkIds, buf.readVarInt()));
                lists.add(List.copyOf(list));
            }
            int roles = buf.readVarInt();
            boolean removed = buf.readBoolean();
            long faceModes = buf.readLong();
            // Status and rates are read together here and then spread into the NodeView's separate
            // fields.
            var live = readLive(buf);
            var profile = buf.readOptional(b ->
                b.readBoolean()
                    ? ProfileDiff.ProfileMatch.EQUAL
                    : ProfileDiff.ProfileMatch.differs(
                    b.readEnum(ResourceType.class), b.readEnum(RemoteSide.class), b.readEnum(ProfileDiff.What.class)
                )
            );
            int linked = buf.readVarInt();
            nodes.add(new TabletSnapshot.NodeView(
                key, name, attachedLabel, machine, tier, List.copyOf(lists),
                roles, live.status(), removed, faceModes, live.rates(), profile, linked
            ));
        }
        // Decoded after the nodes with the same machine palette; the node count is handed on as
        // well.
        var rows = TabletRows.decode(buf, machines, nodeCount);
        var machineRows = TabletMachineRows.decode(buf, machines);
        return new TabletSnapshot.Page(query, total, matching, List.copyOf(nodes), rows, machineRows);
    }
}
