/*
 * Sends the Tela grid size and its anchor column and row for a container, as five VAR_INTs.
 */
package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Tamanho da grade da Tela e posição de encaixe (coluna/linha) para um container.
 */
public record TvSizePayload(int containerId, int width, int height, int anchorCol, int anchorRow)
        implements CustomPacketPayload {

    public static final Type<TvSizePayload> TYPE =
            new Type<>(WirelessAutomate.id("tv_size"));

    /**
     * all five ints go as VAR_INTs in the order listed, matching the record constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TvSizePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, TvSizePayload::containerId,
            ByteBufCodecs.VAR_INT, TvSizePayload::width,
            ByteBufCodecs.VAR_INT, TvSizePayload::height,
            ByteBufCodecs.VAR_INT, TvSizePayload::anchorCol,
            ByteBufCodecs.VAR_INT, TvSizePayload::anchorRow,
            TvSizePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
