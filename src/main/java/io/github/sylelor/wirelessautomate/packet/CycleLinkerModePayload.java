/*
 * Sends a signed step for cycling the Linker mode, with no container id or position attached.
 */
package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Cycles the Linker mode in the given {@code direction}.
 */
public record CycleLinkerModePayload(int direction) implements CustomPacketPayload {

    public static final Type<CycleLinkerModePayload> TYPE =
            new Type<>(WirelessAutomate.id("cycle_linker_mode"));
    /**
     * The direction is a VAR_INT, which takes one byte for small non-negative values such as 1 and
     * five bytes for any negative value such as -1.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CycleLinkerModePayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_INT, CycleLinkerModePayload::direction,
                    CycleLinkerModePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
