/*
 * Carries no data and only signals its TYPE. The unit codec writes no bytes and always decodes to
 * the shared INSTANCE.
 */
package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record OpenTabletPayload() implements CustomPacketPayload {
    public static final OpenTabletPayload INSTANCE = new OpenTabletPayload();
    public static final Type<OpenTabletPayload> TYPE = new Type<>(WirelessAutomate.id("open_tablet"));
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenTabletPayload> STREAM_CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
