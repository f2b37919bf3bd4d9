package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.range.EditTarget;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.codec.NeoForgeStreamCodecs;

/**
 * C→S: labels a target of the open router menu: the attached machine, a group (with its block, to
 * catch a stale id) or a linked machine (with its position). An empty name clears the label.
 */
public record RenameTargetPayload(int containerId, EditTarget.Kind kind, int id, Optional<BlockPos> machinePos,
                                  Optional<ResourceLocation> block, String name) implements CustomPacketPayload {

    public static final Type<RenameTargetPayload> TYPE = new Type<>(WirelessAutomate.id("rename_target"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RenameTargetPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, RenameTargetPayload::containerId,
            NeoForgeStreamCodecs.enumCodec(EditTarget.Kind.class), RenameTargetPayload::kind,
            ByteBufCodecs.VAR_INT, RenameTargetPayload::id,
            ByteBufCodecs.optional(BlockPos.STREAM_CODEC), RenameTargetPayload::machinePos,
            ByteBufCodecs.optional(ResourceLocation.STREAM_CODEC), RenameTargetPayload::block,
            ByteBufCodecs.stringUtf8(256), RenameTargetPayload::name,
            RenameTargetPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
