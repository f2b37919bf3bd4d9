/*
 * Carries a list of suggestions along with the kind and text they belong to. Each suggestion holds
 * an id, a name, a detail number and a taken flag. The list is encoded with a size cap of
 * AccessSuggestions.MAX entries, so a longer list fails to encode or decode.
 */
package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.network.AccessSuggestions;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.codec.NeoForgeStreamCodecs;

public record NetworkSuggestionsPayload(NetworkSuggestPayload.Kind kind, String text,
                                        List<Suggestion> suggestions) implements CustomPacketPayload {

    /**
     * The name is limited to 64 characters by its codec. The detail number goes out as a VarInt,
     * so small non-negative values take the fewest bytes.
     */
    public record Suggestion(UUID id, String name, int detail, boolean taken) {
        public static final StreamCodec<RegistryFriendlyByteBuf, Suggestion> STREAM_CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, Suggestion::id,
                ByteBufCodecs.stringUtf8(64), Suggestion::name,
                ByteBufCodecs.VAR_INT, Suggestion::detail,
                ByteBufCodecs.BOOL, Suggestion::taken,
                Suggestion::new);
    }

    public static final Type<NetworkSuggestionsPayload> TYPE = new Type<>(WirelessAutomate.id("network_suggestions"));

    /**
     * Kind and text use the same enum codec and 32-character cap as NetworkSuggestPayload, so the
     * text of a request fits back into its reply.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NetworkSuggestionsPayload> STREAM_CODEC = StreamCodec.composite(
            NeoForgeStreamCodecs.enumCodec(NetworkSuggestPayload.Kind.class), NetworkSuggestionsPayload::kind,
            ByteBufCodecs.stringUtf8(NetworkSuggestPayload.MAX_TEXT), NetworkSuggestionsPayload::text,
            Suggestion.STREAM_CODEC.apply(ByteBufCodecs.list(AccessSuggestions.MAX)), NetworkSuggestionsPayload::suggestions,
            NetworkSuggestionsPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
