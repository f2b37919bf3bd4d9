/*
 * Carries one face setting from the client: the menu's container id, the resource type and face,
 * the port mode, a priority and a redstone rule. The record has no logic; its codec fixes the wire
 * order.
 */
package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.RedstoneMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;

import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.codec.NeoForgeStreamCodecs;

/** C→S: sets one face of the edited target: mode, priority and redstone rule. */
public record SetFacePayload(int containerId, ResourceType resource, Direction face, PortMode mode, int priority,
                             RedstoneMode redstone) implements CustomPacketPayload {

    public static final Type<SetFacePayload> TYPE = new Type<>(WirelessAutomate.id("set_face"));

    /**
     * The enum fields go through NeoForge's enumCodec, which sends the constant's ordinal, so
     * client and server need the same constants in the same order. The priority uses fixed-width
     * INT rather than VarInt, so any value, including a negative one, always takes four bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetFacePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SetFacePayload::containerId,
            NeoForgeStreamCodecs.enumCodec(ResourceType.class), SetFacePayload::resource,
            Direction.STREAM_CODEC, SetFacePayload::face,
            NeoForgeStreamCodecs.enumCodec(PortMode.class), SetFacePayload::mode,
            ByteBufCodecs.INT, SetFacePayload::priority,
            NeoForgeStreamCodecs.enumCodec(RedstoneMode.class), SetFacePayload::redstone,
            SetFacePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
