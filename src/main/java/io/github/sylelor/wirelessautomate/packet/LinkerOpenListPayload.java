/*
 * Sends the machine position and the list of candidate choices when opening the Linker has more
 * than one candidate to choose from.
 */
package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.linker.LinkerOpen;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Open with multiple candidates: the choices for {@code machine} (at most 16).
 */
public record LinkerOpenListPayload(BlockPos machine,
        List<LinkerOpen.Choice> choices) implements CustomPacketPayload {

    public static final Type<LinkerOpenListPayload> TYPE =
            new Type<>(WirelessAutomate.id("linker_open_list"));
    /**
     * The position is written first, then the length-prefixed list; each choice uses
     * LinkerOpen.Choice's own codec, and a list longer than LinkerOpen.MAX_CHOICES fails to encode
     * or decode rather than being truncated.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, LinkerOpenListPayload> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, LinkerOpenListPayload::machine,
                    LinkerOpen.Choice.STREAM_CODEC.apply(ByteBufCodecs.list(LinkerOpen.MAX_CHOICES)), LinkerOpenListPayload::choices,
                    LinkerOpenListPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
