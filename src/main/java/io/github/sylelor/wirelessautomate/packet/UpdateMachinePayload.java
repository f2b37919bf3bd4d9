/*
 * Carries an edit of one target in a container menu. The kind says whether id is a machine index
 * or a group id. The factory methods machine and group each fill only the optional that matches
 * the kind and leave the other empty. The codec writes both optionals with a presence flag, so a
 * record built directly with both slots or neither slot filled still encodes and decodes
 * unchanged.
 */
package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.range.EditTarget;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.codec.NeoForgeStreamCodecs;

/**
 * Altera um alvo de edição: {@link EditTarget.Kind#MACHINE} leva a posição da máquina e
 * {@link EditTarget.Kind#GROUP} leva o tipo de bloco do grupo.
 */
public record UpdateMachinePayload(int containerId, EditTarget.Kind kind, int id,
                                   Optional<BlockPos> pos, Optional<ResourceLocation> block)
        implements CustomPacketPayload {

    public static final Type<UpdateMachinePayload> TYPE = new Type<>(
            WirelessAutomate.id("update_machine"));

    /**
     * Each optional costs one presence byte before its value. For a machine edit, the empty block
     * slot is just that single byte.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, UpdateMachinePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, UpdateMachinePayload::containerId,
                    NeoForgeStreamCodecs.enumCodec(EditTarget.Kind.class), UpdateMachinePayload::kind,
                    ByteBufCodecs.VAR_INT, UpdateMachinePayload::id,
                    ByteBufCodecs.optional(BlockPos.STREAM_CODEC), UpdateMachinePayload::pos,
                    ByteBufCodecs.optional(ResourceLocation.STREAM_CODEC), UpdateMachinePayload::block,
                    UpdateMachinePayload::new);

    /**
     * Uses Kind.MACHINE with the list index as id. For example, machine(3, 0, pos) targets the
     * first listed machine in container 3 and sends an empty block.
     */
    public static UpdateMachinePayload machine(int containerId, int index, BlockPos pos) {
        return new UpdateMachinePayload(containerId, EditTarget.Kind.MACHINE, index,
                Optional.of(pos), Optional.empty());
    }

    /**
     * Uses Kind.GROUP with the group id, carrying the block type and an empty position.
     */
    public static UpdateMachinePayload group(int containerId, int id, ResourceLocation block) {
        return new UpdateMachinePayload(containerId, EditTarget.Kind.GROUP, id,
                Optional.empty(), Optional.of(block));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
