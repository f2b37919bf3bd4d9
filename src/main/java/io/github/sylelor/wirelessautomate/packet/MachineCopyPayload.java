/*
 * Carries a menu container id and a forget flag to the server. RangePayloads.handleMachineCopy
 * resolves the edit host from containerId. When forget is set it calls MachineCopyPaste.forget
 * instead of copy, and it returns true without copying.
 */
package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record MachineCopyPayload(int containerId, boolean forget) implements CustomPacketPayload {

    public static final Type<MachineCopyPayload> TYPE = new Type<>(WirelessAutomate.id("machine_copy"));

    public static final StreamCodec<RegistryFriendlyByteBuf, MachineCopyPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, MachineCopyPayload::containerId,
            ByteBufCodecs.BOOL, MachineCopyPayload::forget,
            MachineCopyPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
