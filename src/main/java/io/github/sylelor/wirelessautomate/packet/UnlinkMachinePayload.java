/*
 * Carries a request to unlink one machine from a container menu. The request names the machine
 * twice: by its index in the list and by its block position. The stream codec writes the container
 * id, the index and the position in that order and rebuilds the record from them.
 */
package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Desvincula uma máquina; leva o índice na lista e a posição da máquina. */
public record UnlinkMachinePayload(int containerId, int index, BlockPos pos) implements CustomPacketPayload {

    public static final Type<UnlinkMachinePayload> TYPE = new Type<>(
            WirelessAutomate.id("unlink_machine"));

    /**
     * VAR_INT sends a small non-negative index such as 0 in one byte, while a negative value
     * always takes five bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, UnlinkMachinePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, UnlinkMachinePayload::containerId,
            ByteBufCodecs.VAR_INT, UnlinkMachinePayload::index,
            BlockPos.STREAM_CODEC, UnlinkMachinePayload::pos,
            UnlinkMachinePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
