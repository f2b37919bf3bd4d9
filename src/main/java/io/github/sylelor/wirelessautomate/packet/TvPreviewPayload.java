/*
 * Sends the Tela preview bindings for one container together with a version number. The stream
 * codec writes container id and version as VAR_INTs, then the binding list with each binding
 * carried as NBT from TvBinding.CODEC.
 */
package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.tv.TvBinding;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Vínculos da prévia da Tela para um container, marcados com uma versão.
 */
public record TvPreviewPayload(int containerId, int version, List<TvBinding> bindings)
        implements CustomPacketPayload {

    /** máximo de vínculos por pacote. */
    public static final int MAX_BINDINGS = 256;

    public static final Type<TvPreviewPayload> TYPE =
            new Type<>(WirelessAutomate.id("tv_preview"));

    /**
     * ByteBufCodecs.list(MAX_BINDINGS) rejects lists longer than 256 entries; fields are read back
     * in the order listed.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TvPreviewPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, TvPreviewPayload::containerId,
            ByteBufCodecs.VAR_INT, TvPreviewPayload::version,
            ByteBufCodecs.fromCodec(TvBinding.CODEC).apply(ByteBufCodecs.list(MAX_BINDINGS)),
            TvPreviewPayload::bindings,
            TvPreviewPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
