/*
 * Client-to-server request carrying one tablet Machines-tab action for the menu with the given
 * container id. It adds an optional block id for actions that use one. The composite codec writes
 * the container id, then the action, then the block as a presence flag followed by the
 * ResourceLocation.
 */
package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.codec.NeoForgeStreamCodecs;

/**
 * C→S: ação na aba Máquinas do tablet; {@code block} indica o bloco nas ações
 * que o usam.
 */
public record TabletMachinesPayload(int containerId, Action action, Optional<ResourceLocation> block)
        implements CustomPacketPayload {

    /**
     * enumCodec sends the ordinal, so inserting or reordering constants changes what each existing
     * ordinal means on the wire.
     */
    public enum Action {
        ROUTERS,
        MACHINES,
        OPEN_BLOCK,
        CLOSE_BLOCK,
        SHOW_ALL,
        SHOW_FEW
    }

    public static final Type<TabletMachinesPayload> TYPE =
            new Type<>(WirelessAutomate.id("tablet_machines"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TabletMachinesPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, TabletMachinesPayload::containerId,
                    NeoForgeStreamCodecs.enumCodec(Action.class), TabletMachinesPayload::action,
                    ByteBufCodecs.optional(ResourceLocation.STREAM_CODEC), TabletMachinesPayload::block,
                    TabletMachinesPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
