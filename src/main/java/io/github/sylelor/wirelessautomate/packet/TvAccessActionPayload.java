/*
 * Carries one access-list button press from the client menu identified by containerId, with an
 * optional player or team UUID and a short text. STREAM_CODEC writes containerId as a varint, then
 * the action enum, the optional UUID and the text. It reads them back in the same order.
 */
package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.codec.NeoForgeStreamCodecs;

/**
 * Os botoes da lista de acesso da tela: adicionar ou remover jogadores e
 * times, e pedir sugestoes para o texto digitado.
 */
public record TvAccessActionPayload(
        int containerId,
        Action action,
        Optional<UUID> id,
        String text
) implements CustomPacketPayload {

    public enum Action {
        ADD_PLAYER,
        REMOVE_PLAYER,
        ADD_TEAM,
        REMOVE_TEAM,
        SUGGEST_PLAYER,
        SUGGEST_TEAM
    }

    public static final Type<TvAccessActionPayload> TYPE = new Type<>(WirelessAutomate.id("tv_access_action"));

    /**
     * The id goes out as a presence flag, followed by the UUID only when one is present, so
     * actions without a target can pass an empty Optional. The text is capped at 32 characters,
     * and encoding a longer string fails instead of cutting it.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TvAccessActionPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, TvAccessActionPayload::containerId,
            NeoForgeStreamCodecs.enumCodec(Action.class), TvAccessActionPayload::action,
            ByteBufCodecs.optional(UUIDUtil.STREAM_CODEC), TvAccessActionPayload::id,
            ByteBufCodecs.stringUtf8(32), TvAccessActionPayload::text,
            TvAccessActionPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
