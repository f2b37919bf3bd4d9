/*
 * Carries a container id and two flags that choose between a paste and an undo.
 * RangePayloads.handleMachinePaste checks undo first and ignores wholeGroup when undo is set. The
 * factories below build each form with the unused flag fixed.
 */
package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record MachinePastePayload(int containerId, boolean wholeGroup, boolean undo)
        implements CustomPacketPayload {

    public static final Type<MachinePastePayload> TYPE = new Type<>(WirelessAutomate.id("machine_paste"));

    public static final StreamCodec<RegistryFriendlyByteBuf, MachinePastePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, MachinePastePayload::containerId,
                    ByteBufCodecs.BOOL, MachinePastePayload::wholeGroup,
                    ByteBufCodecs.BOOL, MachinePastePayload::undo,
                    MachinePastePayload::new);

    /**
     * Builds a paste request. wholeGroup is passed on to MachineCopyPaste.paste, and undo is
     * false.
     */
    public static MachinePastePayload paste(int containerId, boolean wholeGroup) {
        return new MachinePastePayload(containerId, wholeGroup, false);
    }

    /**
     * Builds an undo request. wholeGroup is fixed at false because the handler never reads it on
     * the undo path.
     */
    public static MachinePastePayload undo(int containerId) {
        return new MachinePastePayload(containerId, false, true);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
