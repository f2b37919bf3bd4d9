/*
 * Describes a client request to revert a group's machine exceptions, naming the menu by container
 * id, the group by number and the block by its id; the record itself holds no logic.
 */
package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** C→S: drops every machine exception of a group, so its members follow the profile again. */
public record RevertGroupPayload(int containerId, int group, ResourceLocation block) implements CustomPacketPayload {

    public static final Type<RevertGroupPayload> TYPE = new Type<>(WirelessAutomate.id("revert_group"));

    /**
     * Written in the listed order: VarInt container id, VarInt group, then the block's
     * ResourceLocation. Decoding reads them back in that order and calls the canonical
     * constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RevertGroupPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, RevertGroupPayload::containerId,
            ByteBufCodecs.VAR_INT, RevertGroupPayload::group,
            ResourceLocation.STREAM_CODEC, RevertGroupPayload::block,
            RevertGroupPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
