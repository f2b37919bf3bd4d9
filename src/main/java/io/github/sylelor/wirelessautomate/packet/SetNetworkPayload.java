/*
 * Carries a client request that puts one face of the edited target on a network or takes it off
 * one, addressed by container id, resource type and face.
 */
package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.network.ResourceType;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.codec.NeoForgeStreamCodecs;

/** C→S: puts one face of the edited target on a network, or on none (empty). */
public record SetNetworkPayload(int containerId, ResourceType resource, Direction face, Optional<UUID> network)
        implements CustomPacketPayload {

    public static final Type<SetNetworkPayload> TYPE = new Type<>(WirelessAutomate.id("set_network"));

    /**
     * optional writes a presence flag and then the UUID only when one is present. Optional.empty()
     * therefore decodes back to empty, which is the "no network" case. The enum resource is sent
     * by its ordinal.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetNetworkPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SetNetworkPayload::containerId,
            NeoForgeStreamCodecs.enumCodec(ResourceType.class), SetNetworkPayload::resource,
            Direction.STREAM_CODEC, SetNetworkPayload::face,
            ByteBufCodecs.optional(UUIDUtil.STREAM_CODEC), SetNetworkPayload::network,
            SetNetworkPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
