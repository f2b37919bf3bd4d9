/*
 * Sends a container id, a PLAYER or TEAM kind, up to MAX_TEXT characters of typed text and a
 * network UUID as one payload. The enum codec encodes Kind by its position in the enum. Reordering
 * the constants therefore changes what the other side reads.
 */
package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.codec.NeoForgeStreamCodecs;

public record NetworkSuggestPayload(int containerId, Kind kind, String text, UUID network) implements CustomPacketPayload {

    public enum Kind {PLAYER, TEAM}

    /**
     * This caps text on encode and on decode, so a longer string makes the codec fail.
     * NetworkSuggestionsPayload reuses the same cap for its echoed text.
     */
    public static final int MAX_TEXT = 32;

    public static final Type<NetworkSuggestPayload> TYPE = new Type<>(WirelessAutomate.id("network_suggest"));

    public static final StreamCodec<RegistryFriendlyByteBuf, NetworkSuggestPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, NetworkSuggestPayload::containerId,
            NeoForgeStreamCodecs.enumCodec(Kind.class), NetworkSuggestPayload::kind,
            ByteBufCodecs.stringUtf8(MAX_TEXT), NetworkSuggestPayload::text,
            UUIDUtil.STREAM_CODEC, NetworkSuggestPayload::network,
            NetworkSuggestPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
