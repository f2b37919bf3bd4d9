/*
 * Client-to-server profile operation from the tablet, addressing a single node through key or
 * several through keys, and carrying the client's marks. The composite codec writes the container
 * id, the action, the optional key, the key list and the marks, in that order. The key list is
 * capped at MAX_KEYS. The four-argument constructor fills marks with TabletMarks.EMPTY for callers
 * that have none.
 */
package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.menu.TabletMarks;
import io.github.sylelor.wirelessautomate.network.NodeIndex;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.codec.NeoForgeStreamCodecs;

/**
 * C→S: operação de perfil sobre um nó ({@code key}) ou vários ({@code keys}),
 * com os marcadores do cliente.
 */
public record TabletProfilePayload(int containerId, Action action,
                                   Optional<NodeIndex.NodeKey> key,
                                   List<NodeIndex.NodeKey> keys,
                                   TabletMarks marks) implements CustomPacketPayload {

    /**
     * The action travels by ordinal, so the constant order must match on client and server.
     */
    public enum Action {
        COPY,
        FORGET,
        PASTE_ONE,
        PASTE_SELECTED,
        UNDO
    }

    /** Teto da lista {@code keys} no codec. */
    public static final int MAX_KEYS = 256;

    /** Sem marcadores: usa {@link TabletMarks#EMPTY}. */
    public TabletProfilePayload(int containerId, Action action,
                                Optional<NodeIndex.NodeKey> key,
                                List<NodeIndex.NodeKey> keys) {
        // Callers without marks still produce a full payload, because the codec always writes a
        // marks value.
        this(containerId, action, key, keys, TabletMarks.EMPTY);
    }

    public static final Type<TabletProfilePayload> TYPE =
            new Type<>(WirelessAutomate.id("tablet_profile"));

    /**
     * ByteBufCodecs.list(MAX_KEYS) makes the codec refuse a keys list longer than 256 entries,
     * whatever the action.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TabletProfilePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, TabletProfilePayload::containerId,
                    NeoForgeStreamCodecs.enumCodec(Action.class), TabletProfilePayload::action,
                    ByteBufCodecs.optional(NodeIndex.NodeKey.STREAM_CODEC.cast()), TabletProfilePayload::key,
                    NodeIndex.NodeKey.STREAM_CODEC.cast().apply(ByteBufCodecs.list(MAX_KEYS)),
                    TabletProfilePayload::keys,
                    TabletMarks.STREAM_CODEC, TabletProfilePayload::marks,
                    TabletProfilePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
