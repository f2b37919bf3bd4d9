/*
 * Carries a chat component for a panel message, together with the undo action the panel may offer
 * and the container id, resource type and block face that action works on. Both enums are encoded
 * by their position, so adding or reordering Undo or ResourceType constants changes the wire
 * format.
 */
package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.network.ResourceType;

import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.codec.NeoForgeStreamCodecs;

public record PanelNoticePayload(Component message, Undo undo, int containerId,
                                 ResourceType resource, Direction face) implements CustomPacketPayload {

    /**
     * NONE means the notice offers no undo. Each other constant names a distinct action that the
     * receiver dispatches on.
     */
    public enum Undo {NONE, UNDO_PASTE, CLEAR_FACE_NETWORK, RESTORE_IDLE_NETWORKS, UNDO_MACHINE_PASTE}

    public static final Type<PanelNoticePayload> TYPE = new Type<>(WirelessAutomate.id("panel_notice"));

    /**
     * The codec has no optional fields, so every notice writes all five values, including notices
     * whose undo is NONE.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PanelNoticePayload> STREAM_CODEC = StreamCodec.composite(
            ComponentSerialization.STREAM_CODEC, PanelNoticePayload::message,
            NeoForgeStreamCodecs.enumCodec(Undo.class), PanelNoticePayload::undo,
            ByteBufCodecs.VAR_INT, PanelNoticePayload::containerId,
            NeoForgeStreamCodecs.enumCodec(ResourceType.class), PanelNoticePayload::resource,
            Direction.STREAM_CODEC, PanelNoticePayload::face,
            PanelNoticePayload::new);

    /**
     * Builds a notice with no undo. The remaining fields are fixed at 0, ITEM and UP so the codec
     * always has values to write.
     */
    public static PanelNoticePayload plain(Component message) {
        return new PanelNoticePayload(message, Undo.NONE, 0, ResourceType.ITEM, Direction.UP);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
