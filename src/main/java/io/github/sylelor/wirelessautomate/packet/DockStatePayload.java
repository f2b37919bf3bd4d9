/*
 * Carries the dock screen's summary from the server to the client: total, max and radius, then one
 * Line per side of the dock. The encoding is written by hand rather than composed, because
 * presence flags let free sides omit their name and let absent providers be skipped. decode must
 * read fields in exactly the order that encode writes them; any mismatch shifts every field that
 * follows.
 */
package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * State of the dock, sent from the server to the client with the dock screen open.
 *
 * @param lines    exactly {@link #SIDES} entries, one per side.
 */
public record DockStatePayload(int containerId, int total, int max, int radius,
                               List<Line> lines) implements CustomPacketPayload {

    public static final Type<DockStatePayload> TYPE =
            new Type<>(WirelessAutomate.id("dock_state"));
    /** Fixed number of entries: one per side. */
    public static final int SIDES = 6;

    /**
     * @param block    block id of the occupant; {@code null} = free side.
     * @param machine  display name of the occupant (empty when the side is free).
     * @param provider {@code null} when there is none.
     */
    public record Line(@Nullable ResourceLocation block, Component machine, @Nullable Component provider,
                       int linked, int working, int unloaded, int outOfReach, int state) {
    }

    /**
     * StreamCodec.of pairs the two private methods below; no list length is written, so both sides
     * rely on the fixed SIDES count to know how many lines follow.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DockStatePayload> STREAM_CODEC =
            StreamCodec.of(DockStatePayload::encode, DockStatePayload::decode);

    private static void encode(RegistryFriendlyByteBuf buf, DockStatePayload p) {
        ByteBufCodecs.VAR_INT.encode(buf, p.containerId);
        ByteBufCodecs.VAR_INT.encode(buf, p.total);
        ByteBufCodecs.VAR_INT.encode(buf, p.max);
        ByteBufCodecs.VAR_INT.encode(buf, p.radius);
        // Exactly SIDES lines are read from the list by index: a list with fewer entries throws
        // during encoding, and any extra entries are not sent.
        for (var i = 0; i < SIDES; i++) {
            var line = p.lines.get(i);
            // The block flag also gates the machine name, so a free side sends no name and decodes
            // with Component.empty(), whatever it held before.
            buf.writeBoolean(line.block != null);
            if (line.block != null) {
                ResourceLocation.STREAM_CODEC.encode(buf, line.block);
                ComponentSerialization.STREAM_CODEC.encode(buf, line.machine);
            }
            // The provider has its own flag, independent of whether the side is occupied.
            buf.writeBoolean(line.provider != null);
            if (line.provider != null) {
                ComponentSerialization.STREAM_CODEC.encode(buf, line.provider);
            }
            ByteBufCodecs.VAR_INT.encode(buf, line.linked);
            ByteBufCodecs.VAR_INT.encode(buf, line.working);
            ByteBufCodecs.VAR_INT.encode(buf, line.unloaded);
            ByteBufCodecs.VAR_INT.encode(buf, line.outOfReach);
            // writeByte keeps only the low eight bits and decode reads them back unsigned, so
            // state survives the round trip only in 0..255; for example, 300 arrives as 44.
            buf.writeByte(line.state);
        }
    }

    private static DockStatePayload decode(RegistryFriendlyByteBuf buf) {
        var containerId = ByteBufCodecs.VAR_INT.decode(buf);
        var total = ByteBufCodecs.VAR_INT.decode(buf);
        var max = ByteBufCodecs.VAR_INT.decode(buf);
        var radius = ByteBufCodecs.VAR_INT.decode(buf);
        var lines = new ArrayList<Line>(SIDES);
        for (var i = 0; i < SIDES; i++) {
            ResourceLocation block = null;
            Component machine = Component.empty();
            if (buf.readBoolean()) {
                block = ResourceLocation.STREAM_CODEC.decode(buf);
                machine = ComponentSerialization.STREAM_CODEC.decode(buf);
            }
            Component provider = buf.readBoolean() ? ComponentSerialization.STREAM_CODEC.decode(buf) : null;
            // Java evaluates arguments left to right, so the four VAR_INT reads fill linked,
            // working, unloaded and outOfReach in encode order, before the unsigned state byte.
            lines.add(new Line(block, machine, provider, ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf), buf.readUnsignedByte()));
        }
        // List.copyOf gives the record an immutable list of exactly SIDES lines.
        return new DockStatePayload(containerId, total, max, radius, List.copyOf(lines));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
