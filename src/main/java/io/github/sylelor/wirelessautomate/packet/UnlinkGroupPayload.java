/*
 * Carries a request to unlink one group from a container menu. The record holds the container id,
 * the group id and the block id. Its stream codec writes them in that order, two VAR_INTs and then
 * a resource location, and reads them back in the same order into the constructor.
 */
package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Desvincula um grupo, identificado pelo id e pelo tipo de bloco. */
public record UnlinkGroupPayload(int containerId, int group, ResourceLocation block) implements CustomPacketPayload {

    public static final Type<UnlinkGroupPayload> TYPE = new Type<>(
            WirelessAutomate.id("unlink_group"));

    /**
     * Field order here is the order on the wire. Both sides must use this codec, and reordering a
     * line would misread every field that follows it.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, UnlinkGroupPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, UnlinkGroupPayload::containerId,
            ByteBufCodecs.VAR_INT, UnlinkGroupPayload::group,
            ResourceLocation.STREAM_CODEC, UnlinkGroupPayload::block,
            UnlinkGroupPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
