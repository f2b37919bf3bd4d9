package io.github.sylelor.wirelessautomate.menu;

import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.netty.handler.codec.DecoderException;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

/**
 * O que está marcado no tablet: máquinas (pelo roteador e a posição), grupos
 * e blocos. Ao decodificar, cada lista tem um teto.
 */
public record TabletMarks(
        List<MachineKey> machines,
        List<TabletTree.GroupKey> groups,
        List<ResourceLocation> blocks
) {

    /**
     * Uma máquina marcada: o roteador e a posição no mundo, ou
     * {@link #ATTACHED} no lugar da posição.
     */
    public record MachineKey(NodeIndex.NodeKey node, long pos) {

        /** O valor de {@link #pos} que marca a máquina anexada, sem posição própria. */
        public static final long ATTACHED = Long.MIN_VALUE;

        public static MachineKey attached(NodeIndex.NodeKey node) {
            return new MachineKey(node, ATTACHED);
        }

        /** A marca é de máquina anexada? */
        public boolean isAttached() {
            // Any pos equal to Long.MIN_VALUE reads as attached.
            return pos == ATTACHED;
        }
    }

    /** Tetos do que a decodificação aceita. */
    public static final int MAX_GROUPS = 256;
    public static final int MAX_BLOCKS = 256;

    public static final TabletMarks EMPTY = new TabletMarks(List.of(), List.of(), List.of());

    public TabletMarks {
        // List.copyOf leaves the lists unmodifiable and throws on null elements.
        machines = List.copyOf(machines);
        groups = List.copyOf(groups);
        blocks = List.copyOf(blocks);
    }

    public boolean isEmpty() {
        return machines.isEmpty() && groups.isEmpty() && blocks.isEmpty();
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, TabletMarks> STREAM_CODEC =
            StreamCodec.of(TabletMarks::encode, TabletMarks::decode);

    /**
     * The caps are enforced only when decoding; encoding writes whatever the lists hold.
     */
    private static void encode(RegistryFriendlyByteBuf buf, TabletMarks marks) {
        // Agrupadas pelo roteador: a chave vai uma vez só.
        Map<NodeIndex.NodeKey, LongArrayList> byNode = new LinkedHashMap<>();
        for (MachineKey machine : marks.machines) {
            byNode.computeIfAbsent(machine.node, node -> new LongArrayList()).add(machine.pos);
        }
        buf.writeVarInt(byNode.size());
        for (Map.Entry<NodeIndex.NodeKey, LongArrayList> entry : byNode.entrySet()) {
            NodeIndex.NodeKey.STREAM_CODEC.encode(buf, entry.getKey());
            buf.writeVarInt(entry.getValue().size());
            for (int i = 0; i < entry.getValue().size(); i++) {
                buf.writeLong(entry.getValue().getLong(i));
            }
        }
        buf.writeVarInt(marks.groups.size());
        for (TabletTree.GroupKey group : marks.groups) {
            NodeIndex.NodeKey.STREAM_CODEC.encode(buf, group.node());
            buf.writeVarInt(group.group());
        }
        buf.writeVarInt(marks.blocks.size());
        for (ResourceLocation block : marks.blocks) {
            ResourceLocation.STREAM_CODEC.encode(buf, block);
        }
    }

    private static TabletMarks decode(RegistryFriendlyByteBuf buf) {
        int nodes = count(buf, 1024);
        // O teto das máquinas vale para a soma de todos os roteadores.
        List<MachineKey> machines = new ArrayList<>();
        for (int i = 0; i < nodes; i++) {
            NodeIndex.NodeKey node = NodeIndex.NodeKey.STREAM_CODEC.decode(buf);
            // The cap of 1024 machines is shared by all routers, and each router may declare only
            // what is left. Example: after 1000 machines the next router may declare at most 24,
            // and once 1024 are read every further router must declare 0.
            int n = count(buf, 1024 - machines.size());
            for (int m = 0; m < n; m++) {
                machines.add(new MachineKey(node, buf.readLong()));
            }
        }
        int groupCount = count(buf, MAX_GROUPS);
        // The capacity comes from the checked count, so it never exceeds 256.
        List<TabletTree.GroupKey> groups = new ArrayList<>(groupCount);
        for (int i = 0; i < groupCount; i++) {
            groups.add(new TabletTree.GroupKey(NodeIndex.NodeKey.STREAM_CODEC.decode(buf), buf.readVarInt()));
        }
        int blockCount = count(buf, MAX_BLOCKS);
        List<ResourceLocation> blocks = new ArrayList<>(blockCount);
        for (int i = 0; i < blockCount; i++) {
            blocks.add(ResourceLocation.STREAM_CODEC.decode(buf));
        }
        return new TabletMarks(machines, groups, blocks);
    }

    private static int count(RegistryFriendlyByteBuf buf, int max) {
        int n = buf.readVarInt();
        // A varint can read as negative, so both ends are checked. The DecoderException fails the
        // whole decode.
        if (n < 0 || n > max) {
            throw new DecoderException("marcados: " + n + " de no máximo " + max);
        }
        return n;
    }
}
