/*
 * Describes a reach cube sent as a custom payload: its kind, origin, radius and tier, plus a list
 * of machine positions packed as longs, each with a color byte, and a tick count. The codec is
 * written by hand so it can shift the radius, cap the machine list on both sides and reject
 * oversized counts before any arrays are allocated.
 */
package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record LinkerReachPayload(byte kind, BlockPos origin, int radius, int tier, long[] machines, byte[] colors,
                                 int ticks)
        implements CustomPacketPayload {

    /**
     * Values for the kind byte; it is written as a signed byte and is not checked on decode.
     */
    public static final byte ROUTER = 0;
    public static final byte DOCK = 1;
    /**
     * A radius of NO_CUBE becomes 0 on the wire. Any lower radius is clamped up to it, so -5 is
     * also sent as 0 and decodes as -1.
     */
    public static final int NO_CUBE = -1;
    public static final byte INACTIVE = 6;
    public static final int MAX_MACHINES = 512;

    public static final Type<LinkerReachPayload> TYPE = new Type<>(WirelessAutomate.id("linker_reach"));

    public static final StreamCodec<RegistryFriendlyByteBuf, LinkerReachPayload> STREAM_CODEC = StreamCodec.of(
            LinkerReachPayload::encode, LinkerReachPayload::decode);

    /**
     * The order of writes here must match the order of reads in decode field for field, or every
     * later field is misread.
     */
    private static void encode(RegistryFriendlyByteBuf buf, LinkerReachPayload p) {
        buf.writeByte(p.kind);
        BlockPos.STREAM_CODEC.encode(buf, p.origin);
        // Radius is sent shifted by one so NO_CUBE fits in an unsigned VarInt
        ByteBufCodecs.VAR_INT.encode(buf, Math.max(p.radius, NO_CUBE) + 1);
        // The tier is read back as an unsigned byte, so only values 0 to 255 survive the round
        // trip.
        buf.writeByte(p.tier);
        // Pairs are sent only up to the shorter of the two arrays, capped at 512. For example, 600
        // machines with 590 colors send 512 pairs and drop the rest.
        int count = Math.min(Math.min(p.machines.length, p.colors.length), MAX_MACHINES);
        ByteBufCodecs.VAR_INT.encode(buf, count);
        for (int i = 0; i < count; i++) {
            buf.writeLong(p.machines[i]);
            buf.writeByte(p.colors[i]);
        }
        ByteBufCodecs.VAR_INT.encode(buf, p.ticks);
    }

    private static LinkerReachPayload decode(RegistryFriendlyByteBuf buf) {
        byte kind = buf.readByte();
        BlockPos origin = BlockPos.STREAM_CODEC.decode(buf);
        int radius = ByteBufCodecs.VAR_INT.decode(buf) - 1;
        int tier = buf.readUnsignedByte();
        int count = ByteBufCodecs.VAR_INT.decode(buf);
        // This rejects a count above the cap before the arrays are allocated, so one packet cannot
        // force a large allocation.
        if (count < 0 || count > MAX_MACHINES) {
            throw new IllegalArgumentException("Cubo: " + count + " máquinas, acima de " + MAX_MACHINES);
        }
        long[] machines = new long[count];
        byte[] colors = new byte[count];
        for (int i = 0; i < count; i++) {
            machines[i] = buf.readLong();
            colors[i] = buf.readByte();
        }
        int ticks = ByteBufCodecs.VAR_INT.decode(buf);
        return new LinkerReachPayload(kind, origin, radius, tier, machines, colors, ticks);
    }

    @Override
    public Type<LinkerReachPayload> type() {
        return TYPE;
    }
}
