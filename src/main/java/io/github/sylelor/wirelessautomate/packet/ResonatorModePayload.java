/*
 * Carries one on/off flag for the resonator menu with this container id, encoded as a VarInt id
 * followed by a single boolean byte.
 */
package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** C→S: asks for automatic tuning on or off; the server refuses "on" without a tuner. */
public record ResonatorModePayload(int containerId, boolean auto) implements CustomPacketPayload {
    public static final Type<ResonatorModePayload> TYPE = new Type<>(WirelessAutomate.id("resonator_mode"));
    /**
     * Decoding reads the id first and then the flag, matching the constructor's parameter order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ResonatorModePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, ResonatorModePayload::containerId,
            ByteBufCodecs.BOOL, ResonatorModePayload::auto,
            ResonatorModePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
