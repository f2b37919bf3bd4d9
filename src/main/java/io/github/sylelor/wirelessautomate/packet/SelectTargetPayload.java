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
 * C→S: escolhe o alvo de edição no menu aberto.
 *
 * @param containerId  menu aberto
 * @param kind         classe do alvo
 * @param id           id do alvo; num pedido de máquina, o índice dela
 * @param machinePos   posição da máquina quando {@code kind} é MACHINE
 * @param block        id do bloco quando {@code kind} é GROUP
 */
public record SelectTargetPayload(int containerId, EditTarget.Kind kind, int id,
                                  Optional<BlockPos> machinePos,
                                  Optional<ResourceLocation> block) implements CustomPacketPayload {

    public static final Type<SelectTargetPayload> TYPE =
            new Type<>(WirelessAutomate.id("select_target"));

    /**
     * Field order here is the wire order, and decode reads it back the same way. Kind goes by
     * ordinal through enumCodec, so reordering its constants changes what each number means on the
     * other side.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SelectTargetPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, SelectTargetPayload::containerId,
                    NeoForgeStreamCodecs.enumCodec(EditTarget.Kind.class), SelectTargetPayload::kind,
                    ByteBufCodecs.VAR_INT, SelectTargetPayload::id,
                    ByteBufCodecs.optional(BlockPos.STREAM_CODEC), SelectTargetPayload::machinePos,
                    ByteBufCodecs.optional(ResourceLocation.STREAM_CODEC), SelectTargetPayload::block,
                    SelectTargetPayload::new);

    /** Seleciona o alvo anexado. */
    public static SelectTargetPayload attached(int container) {
        // ATTACHED fills id with 0 and leaves both optionals empty.
        return new SelectTargetPayload(container, EditTarget.Kind.ATTACHED, 0,
                Optional.empty(), Optional.empty());
    }

    /** Seleciona o grupo {@code group} do bloco {@code block}. */
    public static SelectTargetPayload group(int container, int group, ResourceLocation block) {
        // Only block is present, so each factory fills just the optional its kind uses.
        return new SelectTargetPayload(container, EditTarget.Kind.GROUP, group,
                Optional.empty(), Optional.of(block));
    }

    /** Seleciona a máquina de índice {@code index} em {@code pos}. */
    public static SelectTargetPayload machine(int container, int index, BlockPos pos) {
        // Here id carries the machine's index, and machinePos gives where it sits.
        return new SelectTargetPayload(container, EditTarget.Kind.MACHINE, index,
                Optional.of(pos), Optional.empty());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
