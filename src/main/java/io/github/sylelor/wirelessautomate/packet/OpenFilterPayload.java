/*
 * Turns a client's filter-open request into bytes and back. The menu's container id goes as a
 * VarInt, the resource kind through an enum codec and the face through the vanilla direction
 * codec. The network layer picks this codec by the id that type() returns.
 */
package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.network.ResourceType;

import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.codec.NeoForgeStreamCodecs;

/**
 * C→S: "Edit" on a face of the router menu ({@code containerId}): open the filter of that face
 * for {@code resource} on the menu's current target.
 */
public record OpenFilterPayload(int containerId, ResourceType resource, Direction face) implements CustomPacketPayload {

    public static final Type<OpenFilterPayload> TYPE = new Type<>(WirelessAutomate.id("open_filter"));

    /**
     * Entry order here is the wire order and follows the constructor's parameter order. Client and
     * server must share it, or fields decode into the wrong slots.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenFilterPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, OpenFilterPayload::containerId,
                    NeoForgeStreamCodecs.enumCodec(ResourceType.class), OpenFilterPayload::resource,
                    Direction.STREAM_CODEC, OpenFilterPayload::face,
                    OpenFilterPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
