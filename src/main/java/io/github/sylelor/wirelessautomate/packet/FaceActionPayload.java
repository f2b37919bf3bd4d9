/*
 * Describes a clear or paste of face settings in an open Linker menu, for one resource type or, on
 * clear, for all types. Every field is encoded whatever the action, so the factories also fill the
 * fields an action does not use: clear sends UP for both directions, and paste always sends
 * allTypes false.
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
 * Clear/paste action on the faces in the open Linker menu ({@code containerId}).
 */
public record FaceActionPayload(int containerId, Action action, ResourceType resource,
                                Direction from, Direction to,
                                boolean allTypes) implements CustomPacketPayload {

    /**
     * Action, like ResourceType, goes on the wire through NeoForge's enum codec, so the order of
     * its constants is part of the protocol.
     */
    public enum Action { CLEAR, PASTE }

    public static final Type<FaceActionPayload> TYPE =
            new Type<>(WirelessAutomate.id("face_action"));
    /**
     * Field order is container id, action, resource, from, to, allTypes; both directions use
     * Minecraft's Direction codec.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FaceActionPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, FaceActionPayload::containerId,
                    NeoForgeStreamCodecs.enumCodec(Action.class), FaceActionPayload::action,
                    NeoForgeStreamCodecs.enumCodec(ResourceType.class), FaceActionPayload::resource,
                    Direction.STREAM_CODEC, FaceActionPayload::from,
                    Direction.STREAM_CODEC, FaceActionPayload::to,
                    ByteBufCodecs.BOOL, FaceActionPayload::allTypes,
                    FaceActionPayload::new);

    public static FaceActionPayload clear(int containerId, ResourceType resource, boolean allTypes) {
        return new FaceActionPayload(containerId, Action.CLEAR, resource, Direction.UP, Direction.UP, allTypes);
    }

    /**
     * The directions are stored in argument order, from and then to, for the single given resource
     * type, with allTypes fixed to false.
     */
    public static FaceActionPayload paste(int containerId, ResourceType resource,
                                          Direction from, Direction to) {
        return new FaceActionPayload(containerId, Action.PASTE, resource, from, to, false);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
