/*
 * Sends the tablet's map points to the client as packed block positions and status bytes held in
 * two parallel arrays. The compact constructor requires equal array lengths, and status(int) turns
 * a byte back into a TabletSnapshot.NodeStatus by clamping it into the constant range. The
 * hand-written codec writes a length prefix, then one long and one byte per point. Decoding
 * rejects negative lengths or lengths above MAX_POINTS before allocating. equals, hashCode and
 * toString are overridden because the record defaults would treat the arrays by identity.
 */
package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.menu.TabletSnapshot;
import io.netty.handler.codec.DecoderException;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * S→C: os pontos do mapa do tablet, cada um com o seu estado.
 *
 * @param otherDimension contagem em outras dimensões
 * @param total          quantos pontos havia ao todo
 * @param positions      os pontos, {@code BlockPos.asLong}
 * @param statuses       o estado de cada um, pelo ordinal
 */
public record TabletMapPayload(int containerId,
                               int otherDimension,
                               int total,
                               long[] positions,
                               byte[] statuses) implements CustomPacketPayload {

    /** Teto de pontos aceitos na decodificação. */
    public static final int MAX_POINTS = 1024;

    public static final Type<TabletMapPayload> TYPE =
            new Type<>(WirelessAutomate.id("tablet_map"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TabletMapPayload> STREAM_CODEC =
            StreamCodec.of(TabletMapPayload::encode, TabletMapPayload::decode);

    /**
     * The values() result is cached because each values() call returns a new array, and status()
     * would otherwise copy it on every lookup.
     */
    private static final TabletSnapshot.NodeStatus[] STATUSES =
            TabletSnapshot.NodeStatus.values();

    /**
     * This runs on every construction, decode included, so encode and status(i) can index both
     * arrays with the same index.
     */
    public TabletMapPayload {
        if (positions.length != statuses.length)
            throw new IllegalArgumentException("pontos e estados de tamanhos diferentes");
    }

    public int count() {
        return positions.length;
    }

    public TabletSnapshot.NodeStatus status(int index) {
        // Out-of-range bytes are clamped rather than rejected: a negative byte such as -3 maps to
        // the first status, and one past the last ordinal maps to the last; e.g. with four
        // statuses, 9 becomes index 3.
        return STATUSES[Math.min(Math.max(statuses[index], 0), STATUSES.length - 1)];
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Igualdade feita à mão: o registro gerado compara arrays pela identidade.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof TabletMapPayload p
                && containerId == p.containerId
                && otherDimension == p.otherDimension
                && total == p.total
                && java.util.Arrays.equals(positions, p.positions)
                && java.util.Arrays.equals(statuses, p.statuses);
    }

    @Override
    public int hashCode() {
        // Hashes both arrays by content, plus total; leaving out containerId and otherDimension
        // still gives equal payloads equal hashes.
        return 31 * (31 * java.util.Arrays.hashCode(positions)
                + java.util.Arrays.hashCode(statuses)) + total;
    }

    @Override
    public String toString() {
        // Reports only sizes, not array contents, which can hold up to MAX_POINTS entries.
        return "TabletMapPayload[" + positions.length + " pontos de " + total
                + ", outras dimens\u00f5es " + otherDimension + "]";
    }

    private static void encode(RegistryFriendlyByteBuf buf, TabletMapPayload p) {
        buf.writeVarInt(p.containerId);
        buf.writeVarInt(p.otherDimension);
        buf.writeVarInt(p.total);
        // The length is written once, and the constructor's equal-length rule lets statuses be
        // read at the same index as positions.
        buf.writeVarInt(p.positions.length);
        for (int i = 0; i < p.positions.length; i++) {
            buf.writeLong(p.positions[i]);
            buf.writeByte(p.statuses[i]);
        }
    }

    private static TabletMapPayload decode(RegistryFriendlyByteBuf buf) {
        int containerId = buf.readVarInt();
        int otherDimension = buf.readVarInt();
        int total = buf.readVarInt();
        int count = buf.readVarInt();
        // The bound is checked before new long[count], so a bad length cannot allocate large
        // arrays.
        if (count < 0 || count > MAX_POINTS)
            throw new DecoderException("pontos do mapa demais: " + count);
        long[] positions = new long[count];
        byte[] statuses = new byte[count];
        for (int i = 0; i < count; i++) {
            positions[i] = buf.readLong();
            statuses[i] = buf.readByte();
        }
        // The constructor check cannot fail here, because both arrays were allocated with the same
        // count.
        return new TabletMapPayload(containerId, otherDimension, total, positions, statuses);
    }
}
