/*
 * Serializes the tablet list between server and client. Each row starts with a header byte: the
 * two low bits give the kind, bits 4, 8 and 16 are flags whose meaning depends on the kind, and
 * bit 128 means the row has the same parent as the previous row, so that parent's varint is left
 * out. Group blocks travel as indexes into a block map that addBlocks fills before encode, and
 * decode receives that map's list plus the size of the node table to check indexes. The rows are
 * followed by one live state per Machine row, and decode rejects the packet when the two counts
 * differ.
 */
package io.github.sylelor.wirelessautomate.menu;

import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.netty.handler.codec.DecoderException;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

/**
 * As linhas da lista do tablet, já prontas.
 * <p>
 * Cada linha leva o índice do nó pai; linhas seguidas com o mesmo pai não o
 * repetem na rede.
 *
 * @param lives o estado vivo das máquinas da página, na ordem em que aparecem nela
 */
public record TabletRows(List<Row> rows, List<MachineLive> lives) {

    public static final TabletRows EMPTY = new TabletRows(List.of(), List.of());
    private static final ResourceType[] TYPES = ResourceType.values();
    private static final Direction[] DIRECTIONS = Direction.values();
    /** Taxas todas zeradas: entrada e saída de cada tipo. */
    private static final long[] NO_RATES = new long[2 * TYPES.length];
    /**
     * Kinds take values 0 to 3 and are read back with w & 3, so they must fit in the two low bits.
     * No flag may overlap those bits or SAME_PARENT.
     */
    private static final int KIND_ATTACHED = 0;
    private static final int KIND_GROUP = 1;
    private static final int KIND_MACHINE = 2;
    private static final int KIND_MORE = 3;
    private static final int FLAG_A = 4;
    private static final int FLAG_B = 8;
    private static final int FLAG_C = 16;
    private static final int SAME_PARENT = 128;

    /**
     * Sealed, with these four records as its only implementations, so the pattern switches in
     * encode cover every case without a default.
     */
    public sealed interface Row {
        /** O índice do nó a que esta linha pertence. */
        int parent();
    }

    /**
     * Face presa: o lado, se houver, e se é exceção.
     */
    public record Attached(int parent, Optional<Direction> side, boolean exception) implements Row {
    }

    /**
     * Um grupo de máquinas do mesmo bloco sob um nó.
     */
    public record Group(int parent, int id, ResourceLocation block, String name, int total, int exceptions,
                        boolean collapsed, boolean showAll) implements Row {
    }

    /**
     * Uma máquina: o índice, a posição e o nome personalizado (vazio se não houver).
     */
    public record Machine(int parent, int index, long pos, String label, boolean exception) implements Row {
    }

    /**
     * A linha «mais N» de um grupo, com quantas máquinas ficaram escondidas.
     */
    public record More(int parent, int group, int hidden) implements Row {
    }

    /**
     * O estado mostrado na pílula de uma máquina.
     */
    public enum MachineStatus {
        /**
         * writeEnum sends the ordinal and STILL is indexed by it, so reordering these constants
         * changes what the same byte means on the other side.
         */
        UNLOADED,
        NO_UPGRADE,
        OUT_OF_RANGE,
        OVER_LIMIT,
        REPLACED,
        MISSING,
        MOVING,
        FULL,
        SLEEPING,
        NO_NETWORK,
        PAUSED
    }

    /**
     * O estado vivo de uma máquina: o estado e as taxas por tipo de recurso.
     * {@code rates[t]} é o recebido e {@code rates[TYPES.length + t]} o cedido.
     */
    public record MachineLive(MachineStatus status, long[] rates) {

        /** Um estado parado, sem taxas, por estado. */
        private static final TabletRows.MachineLive[] STILL = new MachineLive[MachineStatus.values().length];

        static {
            // One instance per status, all sharing NO_RATES, so still() returns the same object on
            // every call and that array must never be written.
            for (MachineStatus s : MachineStatus.values()) STILL[s.ordinal()] = new MachineLive(s, NO_RATES);
        }

        public static TabletRows.MachineLive still(TabletRows.MachineStatus status) {
            return STILL[status.ordinal()];
        }

        /**
         * With three resource types, received for type 1 is rates[1] and given is rates[4].
         */
        public long received(ResourceType type) {
            return rates[type.ordinal()];
        }

        public long given(ResourceType type) {
            return rates[TYPES.length + type.ordinal()];
        }

        @Override
        public boolean equals(Object other) {
            // Compares array contents, because the record's generated equals would compare the
            // array reference.
            return other instanceof MachineLive live && live.status == status && Arrays.equals(live.rates, rates);
        }

        @Override
        public int hashCode() {
            return status.hashCode() * 31 + Arrays.hashCode(rates);
        }

        @Override
        public String toString() {
            return "MachineLive[" + status + ", " + Arrays.toString(rates) + "]";
        }
    }

    /**
     * Igualdade ignorando o estado vivo.
     */
    boolean sameExceptLive(TabletRows other) {
        // The rows are records holding only values, so list equality compares field by field.
        return rows.equals(other.rows);
    }

    /**
     * Troca o estado vivo mantendo as linhas; se o número de estados não bate,
     * fica como está.
     */
    TabletRows withLives(List<MachineLive> fresh) {
        // A live list of a different length belongs to some other page and is dropped, and the
        // current object is returned unchanged.
        return fresh.size() == lives.size() ? new TabletRows(rows, List.copyOf(fresh)) : this;
    }

    /** Junta ao mapa os blocos dos grupos que ainda não tem índice. */
    static void addBlocks(TabletRows data, Object2IntLinkedOpenHashMap<ResourceLocation> machines) {
        for (Row row : data.rows) {
            if (row instanceof Group g) {
                // Using the current size as the value gives new blocks consecutive indexes from 0
                // in insertion order. The linked map keeps that order, so the receiver can rebuild
                // the same list. encode looks every group's block up here, so this must run first
                // for the same data.
                machines.putIfAbsent(g.block, machines.size());
            }
        }
    }

    static void encode(RegistryFriendlyByteBuf buf, TabletRows data, Object2IntLinkedOpenHashMap<ResourceLocation> machines) {
        buf.writeVarInt(data.rows.size());
        // Parents are never negative (decode rejects them), so the first row always writes its
        // parent.
        int lastParent = -1;
        for (Row row : data.rows) {
            int verb;
            verb = switch (row) {
                case Attached a -> {
                    int w = KIND_ATTACHED;
                    if (a.side.isPresent()) w |= FLAG_A;
                    if (a.exception) w |= FLAG_B;
                    yield w;
                }
                case Group g -> {
                    int w = KIND_GROUP;
                    if (g.collapsed) w |= FLAG_A;
                    if (g.showAll) w |= FLAG_B;
                    if (!g.name.isEmpty()) w |= FLAG_C;
                    yield w;
                }
                case Machine s -> {
                    int w = KIND_MACHINE;
                    if (s.exception) w |= FLAG_A;
                    if (!s.label.isEmpty()) w |= FLAG_C;
                    yield w;
                }
                case More m -> KIND_MORE;
            };
            // For three rows under node 5, the first writes its header and the varint 5, and the
            // next two write only a header with 128 set.
            boolean same = row.parent() == lastParent;
            buf.writeByte(verb | (same ? SAME_PARENT : 0));
            if (!same) {
                buf.writeVarInt(row.parent());
                lastParent = row.parent();
            }
            switch (row) {
                case Attached a -> {
                    if (a.side.isPresent()) buf.writeByte(a.side.get().ordinal());
                }
                case Group g -> {
                    buf.writeVarInt(g.id);
                    buf.writeVarInt(machines.getInt(g.block));
                    // An empty name is encoded by leaving FLAG_C clear and writing nothing, and
                    // names are capped at 64 characters.
                    if (!g.name.isEmpty()) buf.writeUtf(g.name, 64);
                    buf.writeVarInt(g.total);
                    buf.writeVarInt(g.exceptions);
                }
                case Machine s -> {
                    buf.writeVarInt(s.index);
                    buf.writeLong(s.pos);
                    if (!s.label.isEmpty()) buf.writeUtf(s.label, 64);
                }
                case More m -> {
                    buf.writeVarInt(m.group);
                    buf.writeVarInt(m.hidden);
                }
            }
        }
        writeLives(buf, data.lives);
    }

    static TabletRows decode(RegistryFriendlyByteBuf buf, List<ResourceLocation> machines, int table) {
        // At most 256 rows are accepted before any list is allocated.
        int count = readCount(buf, 256);
        List<Row> rows = new ArrayList<>(count);
        // If the first header already has SAME_PARENT set, parent is still -1 and the bounds check
        // below rejects the row.
        int parent = -1;
        int machineRows = 0;
        for (int i = 0; i < count; i++) {
            int w = buf.readUnsignedByte();
            if ((w & SAME_PARENT) == 0) parent = buf.readVarInt();
            if (parent < 0 || parent >= table)
                throw new DecoderException("linha sob o nó " + parent + " de " + table);
            Row row;
            // The default branch covers the remaining value 3, KIND_MORE.
            switch (w & 3) {
                case KIND_ATTACHED ->
                        row = new Attached(parent, (w & FLAG_A) == 0 ? Optional.empty() : Optional.of(direction(buf.readUnsignedByte())), (w & FLAG_B) != 0);
                case KIND_GROUP -> {
                    int id = buf.readVarInt();
                    int block = buf.readVarInt();
                    if (block < 0 || block >= machines.size())
                        throw new DecoderException("bloco " + block + " de " + machines.size());
                    String name = (w & FLAG_C) == 0 ? "" : buf.readUtf(64);
                    row = new Group(parent, id, machines.get(block), name, buf.readVarInt(), buf.readVarInt(), (w & FLAG_A) != 0, (w & FLAG_B) != 0);
                }
                case KIND_MACHINE -> {
                    // Counts Machine rows so the number of live states can be checked after the
                    // loop.
                    machineRows++;
                    int index = buf.readVarInt();
                    long pos = buf.readLong();
                    String label = (w & FLAG_C) == 0 ? "" : buf.readUtf(64);
                    row = new Machine(parent, index, pos, label, (w & FLAG_A) != 0);
                }
                // Arguments are evaluated left to right, so group is read before hidden, matching
                // the order encode writes them.
                default -> row = new More(parent, buf.readVarInt(), buf.readVarInt());
            }
            rows.add(row);
        }
        List<TabletRows.MachineLive> lives = readLives(buf);
        if (lives.size() != machineRows)
            throw new DecoderException("estados " + lives.size() + " para " + machineRows + " máquinas");
        return new TabletRows(List.copyOf(rows), List.copyOf(lives));
    }

    private static Direction direction(int ordinal) {
        // The byte is read unsigned, so it is never negative and only the upper bound needs
        // checking.
        if (ordinal >= TabletRows.DIRECTIONS.length) throw new DecoderException("lado " + ordinal);
        return TabletRows.DIRECTIONS[ordinal];
    }

    private static int readCount(RegistryFriendlyByteBuf buf, int cap) {
        int count = buf.readVarInt();
        // A negative count is rejected along with one above the cap.
        if (count < 0 || count > cap) throw new DecoderException("count " + count + " > " + cap);
        return count;
    }

    /**
     * Reads and writes the live list alone, in the same format that follows the rows in encode.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, List<MachineLive>> LIVE_CODEC =
            StreamCodec.of((buf, lives) -> writeLives(buf, lives), TabletRows::readLives);

    /**
     * Cada estado vai com uma máscara das taxas diferentes de zero, seguida só
     * dessas taxas.
     */
    private static void writeLives(RegistryFriendlyByteBuf buf, List<MachineLive> lives) {
        buf.writeVarInt(lives.size());
        for (MachineLive live : lives) {
            buf.writeEnum(live.status);
            long[] rates = live.rates;
            int mask = 0;
            // With rates [0, 7, 0, 3] the mask is 0b1010 = 10, followed by the varlongs 7 and 3.
            // Since 1 << r is an int, this works for up to 31 rates.
            for (int r = 0; r < rates.length; r++) {
                if (rates[r] != 0L) mask |= 1 << r;
            }
            buf.writeVarInt(mask);
            for (int r = 0; r < rates.length; r++) {
                if (rates[r] != 0L) buf.writeVarLong(rates[r]);
            }
        }
    }

    private static List<MachineLive> readLives(RegistryFriendlyByteBuf buf) {
        int count = readCount(buf, 256);
        List<MachineLive> lives = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            MachineStatus status = buf.readEnum(MachineStatus.class);
            int mask = buf.readVarInt();
            // A zero mask reuses the shared still instance instead of allocating an array of
            // zeros.
            if (mask == 0) {
                lives.add(MachineLive.still(status));
            } else {
                // Rejects bits beyond the rate array. With six rates, mask 64 gives 64 >>> 6 = 1
                // and is refused.
                if (mask >>> NO_RATES.length != 0)
                    throw new DecoderException("máscara de vazão " + mask);
                long[] rates = new long[NO_RATES.length];
                for (int r = 0; r < rates.length; r++) {
                    if ((mask & 1 << r) != 0) rates[r] = buf.readVarLong();
                }
                lives.add(new MachineLive(status, rates));
            }
        }
        // Returns an unmodifiable copy, like the rows.
        return List.copyOf(lives);
    }
}
