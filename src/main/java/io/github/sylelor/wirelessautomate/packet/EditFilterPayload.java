package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.filter.Filter;
import io.github.sylelor.wirelessautomate.filter.FilterEntry;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.codec.NeoForgeStreamCodecs;

/**
 * C→S: one edit of the filter in the open filter menu ({@code containerId}). {@code index} names
 * the entry, {@code value} the amount or ordinal, {@code entries} the entries to add (index -1) or
 * the one replacing the entry at {@code index}.
 */
public record EditFilterPayload(int containerId, Op op, int index, long value, String text,
                                List<FilterEntry> entries) implements CustomPacketPayload {

    /** Sent as an ordinal: never reorder. */
    public enum Op {
        SET_STOCK,
        SET_KEEP,
        SET_TYPE_LIMIT,
        /** value = {@link Filter.ListMode} ordinal */
        SET_LIST_MODE,
        /** value = 1 to compare components */
        SET_MATCH_COMPONENTS,
        /** add {@code entries} (index -1) or replace the entry at index */
        ENTRIES,
        REMOVE,
        CLEAR,
        /** back to the menu the filter was opened from */
        BACK,
        /** copy the carried card's filter into this one */
        IMPORT_CARD,
        /** copy this filter onto the carried card */
        EXPORT_CARD
    }

    public static final Type<EditFilterPayload> TYPE = new Type<>(WirelessAutomate.id("edit_filter"));

    public static final StreamCodec<RegistryFriendlyByteBuf, EditFilterPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, EditFilterPayload::containerId,
                    NeoForgeStreamCodecs.enumCodec(Op.class), EditFilterPayload::op,
                    ByteBufCodecs.VAR_INT, EditFilterPayload::index,
                    ByteBufCodecs.VAR_LONG, EditFilterPayload::value,
                    ByteBufCodecs.stringUtf8(256), EditFilterPayload::text,
                    FilterEntry.STREAM_CODEC.apply(ByteBufCodecs.list(Filter.MAX_ENTRIES)), EditFilterPayload::entries,
                    EditFilterPayload::new);

    public EditFilterPayload {
        entries = List.copyOf(entries);
    }

    public EditFilterPayload(int containerId, Op op, int index, long value, String text) {
        this(containerId, op, index, value, text, List.of());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
