/*
 * Carries the resonator screen's state to the client as one twenty-field record. ResonatorPayloads
 * registers it as play-to-client with ResonatorMenu::onState as the handler. The wire form comes
 * from a hand-written encode and decode pair wired into STREAM_CODEC. Both must list the fields in
 * exactly the same order, so a new field needs a write in encode and a read in decode at the same
 * position.
 */
package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * S→C: what the resonator screen shows. Fractions travel as permille. Written by hand (20 fields);
 * longs and ints go out as plain signed values, so negatives and {@code Long.MAX_VALUE} round-trip.
 */
public record ResonatorStatePayload(int containerId, long energy, long capacity, long generation, long maxGeneration,
                                    double dial, int efficiencyPermille, int ceilingPermille, boolean auto,
                                    boolean tuner, int deviationSteps, boolean tuned, int recharge, int rechargeTicks,
                                    int energyPorts, int crystalPorts, int interferencePermille, int nearest,
                                    long eco, long ecoBonusPermille) implements CustomPacketPayload {

    /**
     * The channel id this payload is registered and matched under on both sides of the connection.
     */
    public static final Type<ResonatorStatePayload> TYPE = new Type<>(WirelessAutomate.id("resonator_state"));
    /**
     * StreamCodec.of takes the encoder first and the decoder second, pairing the two private
     * methods below.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ResonatorStatePayload> STREAM_CODEC =
            StreamCodec.of(ResonatorStatePayload::encode, ResonatorStatePayload::decode);

    private static void encode(RegistryFriendlyByteBuf buf, ResonatorStatePayload p) {
        // Only the container id is a VarInt, so a small id takes one byte; the ints after it take
        // a fixed four bytes each.
        buf.writeVarInt(p.containerId);
        buf.writeLong(p.energy);
        buf.writeLong(p.capacity);
        buf.writeLong(p.generation);
        buf.writeLong(p.maxGeneration);
        // The dial travels as a raw double, unlike the fractions that follow, which are ints in
        // permille (a fraction of 0.875 is sent as 875).
        buf.writeDouble(p.dial);
        buf.writeInt(p.efficiencyPermille);
        buf.writeInt(p.ceilingPermille);
        buf.writeBoolean(p.auto);
        buf.writeBoolean(p.tuner);
        buf.writeInt(p.deviationSteps);
        buf.writeBoolean(p.tuned);
        buf.writeInt(p.recharge);
        buf.writeInt(p.rechargeTicks);
        buf.writeInt(p.energyPorts);
        buf.writeInt(p.crystalPorts);
        buf.writeInt(p.interferencePermille);
        buf.writeInt(p.nearest);
        buf.writeLong(p.eco);
        // The last write; decode's final readLong must match it, or every field after a mismatch
        // shifts.
        buf.writeLong(p.ecoBonusPermille);
    }

    private static ResonatorStatePayload decode(RegistryFriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so the reads follow the writes above.
        return new ResonatorStatePayload(buf.readVarInt(), buf.readLong(), buf.readLong(), buf.readLong(),
                buf.readLong(), buf.readDouble(), buf.readInt(), buf.readInt(), buf.readBoolean(), buf.readBoolean(),
                buf.readInt(), buf.readBoolean(), buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(),
                buf.readInt(), buf.readInt(), buf.readLong(), buf.readLong());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
