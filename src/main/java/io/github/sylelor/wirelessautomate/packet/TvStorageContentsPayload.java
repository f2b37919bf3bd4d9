package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;

import java.util.List;

import net.minecraft.core.GlobalPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Uma página do estoque de um contêiner para a aba Filtro da Tela.
 *
 * <p>{@code total} é enviado à parte porque a lista {@code items} pode trazer menos entradas
 * do que o total; {@code available} diz se o estoque pôde ser lido.
 */
public record TvStorageContentsPayload(int containerId, GlobalPos pos, boolean available, int total,
        List<Entry> items)
        implements CustomPacketPayload {

    /** Uma linha: o id do registro do item e a quantidade. */
    public record Entry(ResourceLocation item, long count) {

        /**
         * Count travels as VAR_LONG, so amounts above the int range survive the trip.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Entry> STREAM_CODEC = StreamCodec.composite(
                ResourceLocation.STREAM_CODEC, Entry::item,
                ByteBufCodecs.VAR_LONG, Entry::count,
                Entry::new);
    }

    /** Acima disto o codec rejeitaria o pacote. */
    public static final int MAX_ITEMS = 256;

    /**
     * This id has to match on both ends, or the payload will not be recognised.
     */
    public static final Type<TvStorageContentsPayload> TYPE = new Type<>(
            WirelessAutomate.id("tv_storage_contents"));

    /**
     * Fields are written and read in this order: containerId, pos, available, total, items. A list
     * longer than MAX_ITEMS will not decode, so the sender caps items and puts the full count in
     * total.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TvStorageContentsPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, TvStorageContentsPayload::containerId,
                    GlobalPos.STREAM_CODEC, TvStorageContentsPayload::pos,
                    ByteBufCodecs.BOOL, TvStorageContentsPayload::available,
                    ByteBufCodecs.VAR_INT, TvStorageContentsPayload::total,
                    Entry.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_ITEMS)), TvStorageContentsPayload::items,
                    TvStorageContentsPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
