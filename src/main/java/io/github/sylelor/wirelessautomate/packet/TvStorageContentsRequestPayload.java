package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;

import net.minecraft.core.GlobalPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Pedido do estoque do contêiner em {@code pos}, junto com o texto do filtro.
 *
 * <p>{@code pos} volta no {@link TvStorageContentsPayload} para a resposta ser ligada ao pedido.
 */
public record TvStorageContentsRequestPayload(int containerId, GlobalPos pos, String query)
        implements CustomPacketPayload {

    /**
     * STREAM_CODEC limits the query to 48 characters when writing and when reading, so text has to
     * be clipped to 48 before it is sent.
     */
    public static final Type<TvStorageContentsRequestPayload> TYPE = new Type<>(
            WirelessAutomate.id("tv_storage_contents_request"));

    /** O texto do filtro vai com no máximo 48 caracteres. */
    public static final StreamCodec<RegistryFriendlyByteBuf, TvStorageContentsRequestPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, TvStorageContentsRequestPayload::containerId,
                    GlobalPos.STREAM_CODEC, TvStorageContentsRequestPayload::pos,
                    ByteBufCodecs.stringUtf8(48), TvStorageContentsRequestPayload::query,
                    TvStorageContentsRequestPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
