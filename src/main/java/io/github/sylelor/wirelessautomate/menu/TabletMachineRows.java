package io.github.sylelor.wirelessautomate.menu;

import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.netty.handler.codec.DecoderException;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

/**
 * O estado da aba Maquinas: as linhas (blocos, maquinas e "+N"), os roteadores a que as
 * maquinas se referem, os estados vivos das maquinas e os totais.
 */
public record TabletMachineRows(
        boolean active,
        List<Row> rows,
        List<RouterRef> routers,
        List<TabletRows.MachineLive> lives,
        int totalRows,
        int machines,
        int blocks) {

    /**
     * Inactive. It encodes as a single false and decodes back to EMPTY.
     */
    public static final TabletMachineRows EMPTY =
            new TabletMachineRows(false, List.of(), List.of(), List.of(), 0, 0, 0);

    /** Aba ativa, sem linhas. */
    public static final TabletMachineRows LIST_CLOSED =
            new TabletMachineRows(true, List.of(), List.of(), List.of(), 0, 0, 0);

    /** Uma linha da lista: o bloco, uma maquina sob ele, ou o "+N" das escondidas. */
    public sealed interface Row {}

    /**
     * A faixa do bloco: quantas maquinas e roteadores tem, se esta fechada, se mostra tudo, e
     * quantas maquinas o limite ainda esconde.
     */
    public record Block(ResourceLocation block, int machines, int routers, boolean collapsed,
                        boolean showAll, int hidden) implements Row {}

    /**
     * Uma maquina sob o bloco. {@code router} e o indice em {@code routers}; maquina atacada
     * nao leva {@code index} ({@code -1}) nem {@code number} ({@code 0}).
     */
    public record Machine(int router, boolean attached, int index, int number, long pos, String label,
                          boolean exception) implements Row {}

    /** As maquinas do bloco que o limite escondeu. */
    public record More(ResourceLocation block, int hidden) implements Row {}

    /** Um roteador referido pelas linhas de maquina pelo indice. */
    public record RouterRef(NodeIndex.NodeKey key, String name, RouterTier tier) {}

    /** Igual a {@code other}, ignorando os estados vivos. */
    boolean sameExceptLive(TabletMachineRows other) {
        // Live states are left out, so a change in live state alone can go through withLives
        // instead of a full rebuild.
        return active == other.active
                && totalRows == other.totalRows && machines == other.machines && blocks == other.blocks
                && rows.equals(other.rows) && routers.equals(other.routers);
    }

    /** Estas linhas com estados novos, se a contagem bate; senao, estas mesmas. */
    TabletMachineRows withLives(List<TabletRows.MachineLive> updated) {
        // States line up one to one with the Machine rows. A list of another size is ignored and
        // the old states are kept.
        return updated.size() == lives.size()
                ? new TabletMachineRows(active, rows, routers, List.copyOf(updated), totalRows, machines, blocks)
                : this;
    }

    // ── paleta de blocos ──

    /** Os blocos das linhas entram na paleta, na ordem em que aparecem. */
    static void addBlocks(TabletMachineRows rows, it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap<ResourceLocation> palette) {
        for (Row row : rows.rows) {
            switch (row) {
                case Block block -> palette.putIfAbsent(block.block, palette.size());
                case More more -> palette.putIfAbsent(more.block, palette.size());
                case Machine machines -> {}
            }
        }
    }

    static void encode(RegistryFriendlyByteBuf buf, TabletMachineRows rows,
                       it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap<ResourceLocation> palette) {
        // An inactive value writes only this flag. decode returns EMPTY for it without reading
        // anything else.
        buf.writeBoolean(rows.active);
        if (!rows.active) {
            return;
        }
        buf.writeVarInt(rows.routers.size());
        for (RouterRef router : rows.routers) {
            NodeIndex.NodeKey.STREAM_CODEC.encode(buf, router.key);
            // Names and labels are limited to 64 characters on both sides of the stream.
            buf.writeUtf(router.name, 64);
            buf.writeEnum(router.tier);
        }
        buf.writeVarInt(rows.rows.size());
        for (Row row : rows.rows) {
            switch (row) {
                case Block block -> {
                    // The header holds the kind in the low two bits and flags in bits 2 to 4. A
                    // collapsed block is 0|4 = 4. A remote machine with a label is 1|16 = 17.
                    buf.writeByte(KIND_BLOCK | (block.collapsed ? FLAG_A : 0) | (block.showAll ? FLAG_B : 0));
                    buf.writeVarInt(palette.getInt(block.block));
                    buf.writeVarInt(block.machines);
                    buf.writeVarInt(block.routers);
                    buf.writeVarInt(block.hidden);
                }
                case Machine machine -> {
                    buf.writeByte(KIND_MACHINE | (machine.attached ? FLAG_A : 0)
                            | (machine.exception ? FLAG_B : 0) | (machine.label.isEmpty() ? 0 : FLAG_C));
                    buf.writeVarInt(machine.router);
                    // Attached machines write neither index nor number; decode restores -1 and 0.
                    if (!machine.attached) {
                        buf.writeVarInt(machine.index);
                        buf.writeVarInt(machine.number);
                    }
                    buf.writeLong(machine.pos);
                    // An empty label is not written. FLAG_C tells decode whether to read one.
                    if (!machine.label.isEmpty()) {
                        buf.writeUtf(machine.label, 64);
                    }
                }
                case More more -> {
                    buf.writeByte(KIND_MORE);
                    buf.writeVarInt(palette.getInt(more.block));
                    buf.writeVarInt(more.hidden);
                }
            }
        }
        // States come after all rows, then the three totals. decode reads them in this same order.
        TabletRows.LIVE_CODEC.encode(buf, rows.lives);
        buf.writeVarInt(rows.totalRows);
        buf.writeVarInt(rows.machines);
        buf.writeVarInt(rows.blocks);
    }

    /**
     * Le as linhas; a paleta de blocos ja foi lida antes. Indices de roteador ou de bloco fora
     * da faixa, e estados que nao batem com as maquinas, recusam o pacote.
     */
    static TabletMachineRows decode(RegistryFriendlyByteBuf buf, List<ResourceLocation> palette) {
        if (!buf.readBoolean()) {
            return EMPTY;
        }
        // Both the router count and the row count are read with a cap of 256.
        int routerCount = TabletPageCodec.readCount(buf, 256);
        List<RouterRef> routers = new ArrayList<>(routerCount);
        for (int i = 0; i < routerCount; i++) {
            NodeIndex.NodeKey key = NodeIndex.NodeKey.STREAM_CODEC.decode(buf);
            String name = buf.readUtf(64);
            routers.add(new RouterRef(key, name, buf.readEnum(RouterTier.class)));
        }
        int count = TabletPageCodec.readCount(buf, 256);
        List<Row> rows = new ArrayList<>(count);
        int machineRows = 0;
        for (int i = 0; i < count; i++) {
            int header = buf.readUnsignedByte();
            // Kind value 3 has no case and rejects the packet.
            rows.add(switch (header & 0b11) {
                // Java evaluates arguments left to right, so these reads follow the encode order:
                // palette index, machines, routers, then hidden. The flags come from the header.
                case KIND_BLOCK -> new Block(block(palette, buf.readVarInt()), buf.readVarInt(),
                        buf.readVarInt(), (header & FLAG_A) != 0, (header & FLAG_B) != 0, buf.readVarInt());
                case KIND_MACHINE -> {
                    machineRows++;
                    int router = buf.readVarInt();
                    // Machine rows refer to routers by position in the list read above, so the
                    // index must fall within it.
                    if (router < 0 || router >= routerCount) {
                        throw new DecoderException("roteador " + router + " de " + routerCount);
                    }
                    boolean attached = (header & FLAG_A) != 0;
                    int index = attached ? -1 : buf.readVarInt();
                    int number = attached ? 0 : buf.readVarInt();
                    long pos = buf.readLong();
                    String label = (header & FLAG_C) == 0 ? "" : buf.readUtf(64);
                    yield new Machine(router, attached, index, number, pos, label, (header & FLAG_B) != 0);
                }
                case KIND_MORE -> new More(block(palette, buf.readVarInt()), buf.readVarInt());
                default -> throw new DecoderException("linha de máquina " + header);
            });
        }
        List<TabletRows.MachineLive> lives = TabletRows.LIVE_CODEC.decode(buf);
        // Each Machine row needs exactly one live state, the same pairing that withLives keeps.
        if (lives.size() != machineRows) {
            throw new DecoderException("estados " + lives.size() + " para " + machineRows + " máquinas");
        }
        // The totals are read last, in the order totalRows, machines, blocks.
        return new TabletMachineRows(true, List.copyOf(rows), List.copyOf(routers), lives,
                buf.readVarInt(), buf.readVarInt(), buf.readVarInt());
    }

    private static ResourceLocation block(List<ResourceLocation> palette, int index) {
        if (index < 0 || index >= palette.size()) {
            throw new DecoderException("bloco " + index + " de " + palette.size());
        }
        return palette.get(index);
    }

    /**
     * Kinds fit in the two low header bits. The flags start at bit 2, so kind and flags never
     * overlap.
     */
    private static final int KIND_BLOCK = 0;
    private static final int KIND_MACHINE = 1;
    private static final int KIND_MORE = 2;

    private static final int FLAG_A = 1 << 2;
    private static final int FLAG_B = 1 << 3;
    private static final int FLAG_C = 1 << 4;
}
