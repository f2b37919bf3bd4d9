package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * C→S: drops one machine's exception so it follows its group profile again. {@code index} is the
 * linked machine's index, or {@link #ATTACHED} for the attached machine at {@code pos}.
 */
public record RevertMachinePayload(int containerId, int index, BlockPos pos) implements CustomPacketPayload {

    /** The index that names the attached machine. */
    public static final int ATTACHED = -1;

    public static final Type<RevertMachinePayload> TYPE = new Type<>(WirelessAutomate.id("revert_machine"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RevertMachinePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, RevertMachinePayload::containerId,
            ByteBufCodecs.VAR_INT, RevertMachinePayload::index,
            BlockPos.STREAM_CODEC, RevertMachinePayload::pos,
            RevertMachinePayload::new);

    /** Reverts the attached machine at {@code pos}. */
    public static RevertMachinePayload attached(int containerId, BlockPos pos) {
        return new RevertMachinePayload(containerId, ATTACHED, pos);
    }

    public boolean attached() {
        return index == ATTACHED;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
