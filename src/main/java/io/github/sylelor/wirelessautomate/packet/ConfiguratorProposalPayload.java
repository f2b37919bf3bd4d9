/*
 * Describes a configurator proposal for one machine: a list of faces, each pairing a face number
 * with a resource type and a port mode, plus a tick count. The nested Face codec is applied to
 * each list element inside the outer codec, and clear builds the empty form with zero ticks.
 */
package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.codec.NeoForgeStreamCodecs;

/** Configurator proposal for a machine: the faces it would configure. */
public record ConfiguratorProposalPayload(
        BlockPos machine,
        /** Proposed faces (empty = clear). */
        List<Face> faces,
        /** 0 on clear. */
        int ticks) implements CustomPacketPayload {

    /** One face of the machine with its resource type and port mode. */
    public record Face(int face, ResourceType type, PortMode mode) {
        /**
         * The face index is a VAR_INT, while type and mode are enums written through NeoForge's
         * enum codec, so their declaration order is part of the wire format.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Face> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Face::face,
                NeoForgeStreamCodecs.enumCodec(ResourceType.class), Face::type,
                NeoForgeStreamCodecs.enumCodec(PortMode.class), Face::mode,
                Face::new);
    }

    /** At most one entry per face and resource type. */
    public static final int MAX_FACES = 6 * ResourceType.values().length;

    public static final Type<ConfiguratorProposalPayload> TYPE =
            new Type<>(WirelessAutomate.id("configurator_proposal"));
    /**
     * The face list is capped at MAX_FACES, which is six faces times the number of resource types,
     * for example 18 with three types; a longer list fails to encode or decode.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ConfiguratorProposalPayload> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, ConfiguratorProposalPayload::machine,
                    Face.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_FACES)), ConfiguratorProposalPayload::faces,
                    ByteBufCodecs.VAR_INT, ConfiguratorProposalPayload::ticks,
                    ConfiguratorProposalPayload::new);

    /** Empty proposal for the machine. */
    public static ConfiguratorProposalPayload clear(BlockPos machine) {
        // List.of() gives an immutable empty list, so callers cannot add faces to a proposal built
        // here.
        return new ConfiguratorProposalPayload(machine, List.of(), 0);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
