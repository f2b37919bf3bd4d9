/*
 * A client-to-server payload carrying one int step, encoded as a VarInt. ModPayloads routes it to
 * LinkerItem.cycleMode exactly as it does CycleLinkerModePayload.
 */
package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Steps the tool of the Linker in the main hand by {@code direction} (Shift + wheel).
 */
public record CycleLinkerTypePayload(int direction) implements CustomPacketPayload {

    public static final Type<CycleLinkerTypePayload> TYPE =
            new Type<>(WirelessAutomate.id("cycle_linker_type"));
    /**
     * Writes direction as a VarInt and rebuilds the record through its canonical constructor when
     * reading.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CycleLinkerTypePayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_INT, CycleLinkerTypePayload::direction,
                    CycleLinkerTypePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
