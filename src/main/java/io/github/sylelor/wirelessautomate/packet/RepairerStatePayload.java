/*
 * Sends the repairer screen's figures with a hand-written codec: encode and decode walk one fixed
 * sequence of fields, and each array goes as a VarInt length followed by that many entries.
 * equals, hashCode and toString are written out because the record defaults would compare and
 * print the arrays by identity, not by content.
 */
package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;

import java.util.Arrays;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * S→C: the repairer screen's state. {@code ends} and {@code blocked} hold one entry per line;
 * equality compares their contents, so a decoded copy equals what was sent.
 */
public record RepairerStatePayload(int containerId, long energy, long capacity, long[] ends, boolean[] blocked,
                                   int duration, int needed, long cost0) implements CustomPacketPayload {

    public static final Type<RepairerStatePayload> TYPE = new Type<>(WirelessAutomate.id("repairer_state"));
    public static final StreamCodec<RegistryFriendlyByteBuf, RepairerStatePayload> STREAM_CODEC =
            StreamCodec.of(RepairerStatePayload::encode, RepairerStatePayload::decode);

    private static void encode(RegistryFriendlyByteBuf buf, RepairerStatePayload p) {
        buf.writeVarInt(p.containerId);
        buf.writeLong(p.energy);
        buf.writeLong(p.capacity);
        // Each array has its own length prefix, so ends and blocked are sized separately on the
        // wire. An empty array costs a single byte.
        buf.writeVarInt(p.ends.length);
        for (long end : p.ends) {
            buf.writeLong(end);
        }
        buf.writeVarInt(p.blocked.length);
        for (boolean b : p.blocked) {
            buf.writeBoolean(b);
        }
        buf.writeVarInt(p.duration);
        buf.writeVarInt(p.needed);
        buf.writeLong(p.cost0);
    }

    private static RepairerStatePayload decode(RegistryFriendlyByteBuf buf) {
        int containerId = buf.readVarInt();
        long energy = buf.readLong();
        long capacity = buf.readLong();
        // Array sizes come straight from the prefix the encoder wrote. Reads must stay in step
        // with encode field by field, since nothing marks where one field ends.
        long[] ends = new long[buf.readVarInt()];
        for (int i = 0; i < ends.length; i++) {
            ends[i] = buf.readLong();
        }
        boolean[] blocked = new boolean[buf.readVarInt()];
        for (int i = 0; i < blocked.length; i++) {
            blocked[i] = buf.readBoolean();
        }
        // Java evaluates arguments left to right, so these three reads take duration, needed and
        // cost0 in the order encode wrote them.
        return new RepairerStatePayload(containerId, energy, capacity, ends, blocked,
                buf.readVarInt(), buf.readVarInt(), buf.readLong());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RepairerStatePayload p && containerId == p.containerId && energy == p.energy
                && capacity == p.capacity && Arrays.equals(ends, p.ends) && Arrays.equals(blocked, p.blocked)
                && duration == p.duration && needed == p.needed && cost0 == p.cost0;
    }

    /**
     * Folds the fields in the same order as equals, with the usual multiplier of 31 and content
     * hashes for the arrays. Payloads that are equal therefore hash alike.
     */
    @Override
    public int hashCode() {
        int h = Integer.hashCode(containerId);
        h = 31 * h + Long.hashCode(energy);
        h = 31 * h + Long.hashCode(capacity);
        h = 31 * h + Arrays.hashCode(ends);
        h = 31 * h + Arrays.hashCode(blocked);
        h = 31 * h + duration;
        h = 31 * h + needed;
        return 31 * h + Long.hashCode(cost0);
    }

    @Override
    public String toString() {
        return "RepairerStatePayload[containerId=" + containerId + ", energy=" + energy + ", capacity=" + capacity
                + ", ends=" + Arrays.toString(ends) + ", blocked=" + Arrays.toString(blocked) + ", duration="
                + duration + ", needed=" + needed + ", cost0=" + cost0 + "]";
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
