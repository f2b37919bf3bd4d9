package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.menu.TabletMenu;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.codec.NeoForgeStreamCodecs;

/**
 * C→S: a network or group action of the tablet's Networks tab.
 *
 * @param target the network or group acted on
 * @param other  the second target: a player, a team or a group's network
 * @param text   the typed name, icon id, nick or team
 * @param value  the colour, or 0/1 for public and pause
 */
public record TabletActionPayload(int containerId, TabletMenu.Action action, Optional<UUID> target,
                                  Optional<UUID> other, String text, int value) implements CustomPacketPayload {

    /** The typed text is capped on the wire; the server cleans and measures it again. */
    public static final int MAX_TEXT = 128;

    /** An action on one network or group by id alone. */
    public TabletActionPayload(int containerId, TabletMenu.Action action, UUID target) {
        this(containerId, action, Optional.of(target), Optional.empty(), "", 0);
    }

    public static final Type<TabletActionPayload> TYPE = new Type<>(WirelessAutomate.id("tablet_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TabletActionPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, TabletActionPayload::containerId,
            NeoForgeStreamCodecs.enumCodec(TabletMenu.Action.class), TabletActionPayload::action,
            ByteBufCodecs.optional(UUIDUtil.STREAM_CODEC), TabletActionPayload::target,
            ByteBufCodecs.optional(UUIDUtil.STREAM_CODEC), TabletActionPayload::other,
            ByteBufCodecs.stringUtf8(MAX_TEXT), TabletActionPayload::text,
            ByteBufCodecs.VAR_INT, TabletActionPayload::value,
            TabletActionPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
