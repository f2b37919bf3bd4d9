/*
 * Sends the resonator dial setting for the menu with this container id. The frequency travels as a
 * full 8-byte double, so the value the client snapped reaches the server bit for bit.
 */
package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** C→S: the dial of the open resonator screen, in MHz (already snapped by the client). */
public record ResonatorDialPayload(int containerId, double mhz) implements CustomPacketPayload {
    public static final Type<ResonatorDialPayload> TYPE = new Type<>(WirelessAutomate.id("resonator_dial"));
    /**
     * On the wire the container id comes first as a VarInt, then the frequency.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ResonatorDialPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, ResonatorDialPayload::containerId,
            ByteBufCodecs.DOUBLE, ResonatorDialPayload::mhz,
            ResonatorDialPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
