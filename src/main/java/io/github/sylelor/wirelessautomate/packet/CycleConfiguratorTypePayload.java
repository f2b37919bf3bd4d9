package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Steps the resource type of the Configurator in the main hand by {@code direction} (Shift + wheel or the type wheel).
 */
public record CycleConfiguratorTypePayload(int direction) implements CustomPacketPayload {

    public static final Type<CycleConfiguratorTypePayload> TYPE =
            new Type<>(WirelessAutomate.id("cycle_configurator_type"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CycleConfiguratorTypePayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_INT, CycleConfiguratorTypePayload::direction,
                    CycleConfiguratorTypePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
